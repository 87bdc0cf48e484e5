/*
 * A fake player that keeps its own advancement progress, so triggers and recipe awards on it can
 * be checked as they would be for a real player.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Fake player with its own lazily created advancement progress.
 */
final class PortProgressionPlayer extends FakePlayer {
	private PlayerAdvancements progress;

	PortProgressionPlayer(ServerLevel level, GameProfile profile) {
		super(level, profile);
	}

	@Override
	public PlayerAdvancements getAdvancements() {
		// Built on the first call and reused after that, tied to the server's player list and to
		// an advancement file named by this player's UUID.
		if (progress == null) {
			MinecraftServer server = level().getServer();
			progress = new PlayerAdvancements(DataFixers.getDataFixer(), server.getPlayerList(),
					server.getAdvancements(),
					server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR)
							.resolve(getUUID() + ".json"),
					this);
		}
		return progress;
	}
}
