// Stand-in for Minecraft's MultiPlayerGameMode: forwards container clicks, menu buttons and closes to the
// server side the host installs (which applies them to the server menu and keeps any client copy in sync).
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    /** Where the host delivers what the client does in menus (the server player's menu). */
    public interface Server {
        void containerInput(int containerId, int slot, int button, ContainerInput input);
        void menuButton(int containerId, int buttonId);
        void closeContainer(int containerId);
    }

    private final Server server;

    public MultiPlayerGameMode(Server server) { this.server = server; }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        server.containerInput(containerId, slot, button, input);
    }
    public void handleInventoryButtonClick(int containerId, int buttonId) { server.menuButton(containerId, buttonId); }
    public void closeContainer(int containerId) { server.closeContainer(containerId); }
}
