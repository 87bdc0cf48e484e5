/*
 * Decides, for each Rivencraft Age dimension (namespace rivencraft, path under "age/"), whether
 * Serene Seasons should run there. It applies that choice to the server whitelist, sends it to
 * players, and keeps eternal-season Ages pinned on every tick. The decision comes from the level's
 * PortSeasonPolicies policy and the auto-whitelist config. Calls into Serene Seasons catch runtime
 * and linkage errors and log only the first one. The entry points are level load, player login,
 * post tick, Age retirement and the client payload handler.
 */
package net.priredor.rivencraft.compat;

import java.util.concurrent.atomic.AtomicBoolean;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.PortSeasonPolicies;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.priredor.rivencraft.network.SereneAgeWhitelistPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Optional Serene Seasons dimension activation and authored-season enforcement. */
public final class SereneSeasonsCompatibility {
	/**
	 * Once set, later failures are not logged for the rest of the process.
	 */
	private static final AtomicBoolean WARNED = new AtomicBoolean();

	private SereneSeasonsCompatibility() {}

	public static boolean available() { return ModList.get().isLoaded("sereneseasons"); }

	private static boolean isAge(Identifier id) {
		return id.getNamespace().equals("rivencraft") && id.getPath().startsWith("age/");
	}

	/**
	 * Returns false for NO_SEASONS and true for any other authored mode. For an unauthored
	 * seasonal policy it returns true when auto-whitelisting is on, and null otherwise. Null means
	 * the whitelist is left as the user set it.
	 */
	private static Boolean enabled(ServerLevel level) {
		PortSeasonPolicies.Policy policy = PortSeasonPolicies.get(level.getServer()).forLevel(level);
		if (policy.mode() == PortSeasonPolicies.Mode.NO_SEASONS || policy.authored())
			return policy.mode() != PortSeasonPolicies.Mode.NO_SEASONS;
		if (!PortConfig.AUTO_WHITELIST_SERENE_AGES.get()) return null;
		return policy.mode() != PortSeasonPolicies.Mode.NO_SEASONS;
	}

	/**
	 * A null decision changes nothing and sends nothing. Every online player gets the state, not
	 * only those in this level, so every client's whitelist matches the server.
	 */
	public static void apply(ServerLevel level) {
		if (!available() || !isAge(level.dimension().identifier())) return;
		try {
			Boolean enabled = enabled(level);
			if (enabled == null) return;
			Identifier id = level.dimension().identifier();
			SereneSeasonsAdapter.setServerWhitelist(id, enabled);
			if (enabled) {
				// An eternal Age is pinned at once, without waiting for the first tick.
				var mode = PortSeasonPolicies.get(level.getServer()).forLevel(level).mode();
				if (mode.eternal()) SereneSeasonsAdapter.holdSeason(level, mode);
			}
			for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) send(player, id, enabled);
		} catch (RuntimeException | LinkageError e) { warn(e); }
	}

	public static void onLevelLoad(LevelEvent.Load event) {
		// Only saved Rivencraft Ages are touched.
		if (event.getLevel() instanceof ServerLevel level && isAge(level.dimension().identifier())
			&& RuntimeAgeBackend.savedAges(level.getServer()).containsKey(level.dimension().identifier()))
			apply(level);
	}

	/**
	 * Sends the state of each Age without changing the server, so a joining client's whitelist
	 * copy matches. Ages with a null decision are not sent.
	 */
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!available() || !(event.getEntity() instanceof ServerPlayer player)) return;
		for (ServerLevel level : player.level().getServer().getAllLevels())
			if (isAge(level.dimension().identifier())) {
				Boolean enabled = enabled(level);
				if (enabled != null) send(player, level.dimension().identifier(), enabled);
			}
	}

	/**
	 * Runs after every tick of an Age, but holdSeason writes only when the cycle leaves its
	 * window. The authored or auto-whitelist test mirrors enabled, so only whitelisted Ages are
	 * pinned.
	 */
	public static void onLevelTickPost(LevelTickEvent.Post event) {
		if (!available() || !(event.getLevel() instanceof ServerLevel level)
			|| !isAge(level.dimension().identifier())) return;
		var policy = PortSeasonPolicies.get(level.getServer()).forLevel(level);
		if (!policy.mode().eternal() || (!policy.authored()
			&& !PortConfig.AUTO_WHITELIST_SERENE_AGES.get())) return;
		try { SereneSeasonsAdapter.holdSeason(level, policy.mode()); }
		catch (RuntimeException | LinkageError e) { warn(e); }
	}

	/**
	 * Removes a retired Age from the whitelist and tells all players, whatever its policy was.
	 */
	public static void retired(MinecraftServer server, Identifier id) {
		if (!available()) return;
		try {
			SereneSeasonsAdapter.setServerWhitelist(id, false);
			for (ServerPlayer player : server.getPlayerList().getPlayers()) send(player, id, false);
		} catch (RuntimeException | LinkageError e) { warn(e); }
	}

	private static void send(ServerPlayer player, Identifier id, boolean enabled) {
		PacketDistributor.sendToPlayer(player, new SereneAgeWhitelistPayload(id, enabled));
	}

	/**
	 * Receives the server's payload on the client. IDs outside the Age namespace and path are
	 * ignored, so this path changes only Age entries.
	 */
	public static void acceptClient(Identifier id, boolean enabled) {
		if (!available() || !isAge(id)) return;
		try { SereneSeasonsAdapter.setClientWhitelist(id, enabled); }
		catch (RuntimeException | LinkageError e) { warn(e); }
	}

	private static void warn(Throwable e) {
		if (WARNED.compareAndSet(false, true))
			Rivencraft.LOGGER.warn("Could not apply optional Serene Seasons policy", e);
	}
}
