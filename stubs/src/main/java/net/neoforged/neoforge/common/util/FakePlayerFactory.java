// Stand-in for NeoForge's FakePlayerFactory: one cached FakePlayer per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    /**
     * Entries are never removed here; NeoForge drops a level's fake players through unloadLevel.
     */
    private static final Map<FakePlayerKey, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {}

    private record FakePlayerKey(ServerLevel level, GameProfile profile) {}

    public static FakePlayer getMinecraft(ServerLevel level) { return get(level, MINECRAFT); }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new FakePlayerKey(level, profile), key -> new FakePlayer(key.level(), key.profile()));
    }
}
