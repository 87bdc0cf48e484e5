// Stand-in for Minecraft's PlayerList: the logged-in players; system messages to them are printed.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    // Where system messages go (the host prints them).
    public Consumer<String> output = System.out::println;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    @Nullable public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    // Adds the player to the list and to its level.
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addNewPlayer(player);
    }

    public void addWorldborderListener(ServerLevel level) {}

    public void deliver(ServerPlayer player, Component message, boolean overlay) { output.accept((overlay ? "[overlay] " : "") + message.getString()); }
    public void saveAll() { for (ServerPlayer player : players) player.getAdvancements().save(); }
}
