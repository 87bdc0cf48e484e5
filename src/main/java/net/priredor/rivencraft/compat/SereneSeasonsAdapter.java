/*
 * Works on Serene Seasons directly: it adds a dimension to or removes it from that mod's dimension
 * whitelist, and it pins a level's season cycle to the middle of one sub-season. The server
 * variant saves the whitelist to the config file and updates the cached list. The client variant
 * updates only the cached list.
 */
package net.priredor.rivencraft.compat;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.age.PortSeasonPolicies;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import sereneseasons.api.season.Season;
import sereneseasons.config.SeasonsConfig;
import sereneseasons.init.ModConfig;
import sereneseasons.season.SeasonHandler;
import sereneseasons.season.SeasonSavedData;
import sereneseasons.season.SeasonTime;

/** Class-level Serene Seasons API use, isolated from the dependency-free player notification path. */
final class SereneSeasonsAdapter {
	private static final String WHITELIST_KEY = "dimension_settings.whitelisted_dimensions";

	private SereneSeasonsAdapter() {}

	/**
	 * Returns false when the config is not loaded or already matches. Otherwise it writes the new
	 * list under the config key, saves it, and only then replaces the cached field. Removal drops
	 * every copy of the ID.
	 */
	static boolean setServerWhitelist(Identifier dimensionId, boolean enabled) {
		SeasonsConfig config = ModConfig.seasons;
		if (config == null || config.whitelistedDimensions.contains(dimensionId.toString()) == enabled) return false;
		List<String> dimensions = new ArrayList<>(config.whitelistedDimensions);
		if (enabled) dimensions.add(dimensionId.toString());
		else dimensions.removeIf(dimensionId.toString()::equals);
		config.set(WHITELIST_KEY, dimensions);
		config.write();
		config.whitelistedDimensions = dimensions;
		return true;
	}

	/**
	 * Client copy only: the cached list changes and nothing is written to disk.
	 */
	static void setClientWhitelist(Identifier dimensionId, boolean enabled) {
		SeasonsConfig config = ModConfig.seasons;
		if (config == null || config.whitelistedDimensions.contains(dimensionId.toString()) == enabled) return;
		List<String> dimensions = new ArrayList<>(config.whitelistedDimensions);
		if (enabled) dimensions.add(dimensionId.toString());
		else dimensions.removeIf(dimensionId.toString()::equals);
		config.whitelistedDimensions = dimensions;
	}

	/**
	 * With ordinal n and duration d, the midpoint is n*d + d/2. For example, ordinal 4 and
	 * duration 1000 give 4500. Ticks 4500 to 4749 run on, and at 4750 the cycle jumps back to
	 * 4500.
	 */
	static void holdSeason(ServerLevel level, PortSeasonPolicies.Mode mode) {
		SeasonSavedData data = SeasonHandler.getSeasonSavedData(level);
		Season.SubSeason season = switch (mode) {
			case ETERNAL_SPRING -> Season.SubSeason.MID_SPRING;
			case ETERNAL_SUMMER -> Season.SubSeason.MID_SUMMER;
			case ETERNAL_FALL -> Season.SubSeason.MID_AUTUMN;
			case ETERNAL_WINTER -> Season.SubSeason.MID_WINTER;
			// Callers in this package check mode.eternal() before calling; any other mode throws
			// here.
			default -> throw new IllegalArgumentException("Not an eternal season: " + mode);
		};
		int duration = SeasonTime.ZERO.getSubSeasonDuration();
		int midpoint = season.ordinal() * duration + duration / 2;
		int current = data.seasonCycleTicks;
		// Leave the cycle running for a quarter sub-season past the midpoint, then reset it.
		if (current >= midpoint && current < midpoint + duration / 4) return;
		// Marking the data dirty saves the reset with the level, and sendSeasonUpdate passes it on
		// to clients.
		data.seasonCycleTicks = midpoint;
		data.setDirty();
		SeasonHandler.sendSeasonUpdate(level);
	}
}
