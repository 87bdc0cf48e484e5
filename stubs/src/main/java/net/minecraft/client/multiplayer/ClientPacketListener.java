// Stand-in for Minecraft's ClientPacketListener: the client's connection state (its level and the known dimensions).
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    /** Dimensions the server told the client about; private in the game, written by the mod (access transformer). */
    public Set<ResourceKey<Level>> levels = new HashSet<>();
    private ClientLevel level;

    public ClientPacketListener(ClientLevel level) { this.level = level; }

    /** The registries the server sent (the level's registries). */
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public ClientLevel getLevel() { return level; }
    public void setLevel(ClientLevel level) { this.level = level; }

    public void handleBlockChangedAck(ClientboundBlockChangedAckPacket packet) {
        if (level != null) level.handleBlockChangedAck(packet.sequence());
    }
}
