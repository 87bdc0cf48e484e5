/*
 * Records, for each Age dimension, which Ruins templates its terrain plan chose and how many times
 * each was chosen. registerAge turns a plan's ruin list into a map from template page ID to count
 * and fills two shared concurrent stores: the set of known Ages and the per-dimension counts.
 * Level unload and server stop remove these entries again. The query methods read only those
 * stores. Counts exist only while the Ruins mod is loaded and RuinsTemplatePages recognizes the
 * IDs.
 */
package net.priredor.rivencraft.compat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.priredor.rivencraft.age.PortTerrainFeaturePlan;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class RuinsCompatibility {
	/**
	 * Holds every dimension passed to registerAge while Ruins is loaded, even one whose plan kept
	 * no templates; such an Age is filtered but permits nothing.
	 */
	private static final Set<Identifier> KNOWN_AGES = ConcurrentHashMap.newKeySet();
	/**
	 * Maps a dimension to an immutable map of template page ID to selection count. Dimensions with
	 * no recognized templates have no entry here.
	 */
	private static final Map<Identifier, Map<Identifier, Integer>> AUTHORED_TEMPLATES = new ConcurrentHashMap<>();

	private RuinsCompatibility() {}

	/**
	 * The Ruins spawn listener is added only when that mod is loaded, so the adapter's Ruins
	 * classes are not touched otherwise. The other three listeners are added in every case.
	 */
	public static void register() {
		if (ModList.get().isLoaded("ruins")) {
			RuinsEventAdapter.register();
		}
		NeoForge.EVENT_BUS.addListener(RuinsCompatibility::onLevelUnload);
		NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent ignored) -> RuinsTemplatePages.refresh());
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> onServerStopping());
	}

	/**
	 * Without Ruins the Age is not even marked known. A null plan counts as an empty list.
	 * Registering again replaces the old counts, and an empty result removes them.
	 */
	public static void registerAge(Identifier id, PortTerrainFeaturePlan plan) {
		if (!ModList.get().isLoaded("ruins")) return;
		Map<Identifier, Integer> selected = templateCounts(
				plan == null ? List.of() : plan.ruins());
		if (selected.isEmpty()) AUTHORED_TEMPLATES.remove(id);
		else AUTHORED_TEMPLATES.put(id, selected);
		KNOWN_AGES.add(id);
	}

	/**
	 * Both entries go, so an Age that is loaded again must be registered again before filtering
	 * applies to it.
	 */
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			Identifier id = level.dimension().identifier();
			KNOWN_AGES.remove(id);
			AUTHORED_TEMPLATES.remove(id);
		}
	}

	public static boolean allowsAge(Identifier dimension) {
		return AUTHORED_TEMPLATES.containsKey(dimension);
	}

	public static boolean isKnownAge(Identifier dimension) {
		return KNOWN_AGES.contains(dimension);
	}

	public static boolean permits(Identifier dimension, Identifier template) {
		return templateCount(dimension, template) > 0;
	}

	public static int templateCount(Identifier dimension, Identifier template) {
		return AUTHORED_TEMPLATES.getOrDefault(dimension, Map.of()).getOrDefault(template, 0);
	}

	public static int attemptsPerChunk(Identifier dimension, int configuredAttempts) {
		return attemptsPerChunk(configuredAttempts, AUTHORED_TEMPLATES.get(dimension));
	}

	/**
	 * Example: counts {A:3, B:1} with 8 configured gives 2 duplicates and min(32, 10) = 10. With
	 * 40 duplicates it gives min(32, 48) = 32. The long sum keeps a large configured value from
	 * overflowing int.
	 */
	static int attemptsPerChunk(int configuredAttempts, Map<Identifier, Integer> counts) {
		if (counts == null || counts.isEmpty()) return configuredAttempts;
		// Each repeated choice of a template adds one attempt.
		int duplicates = counts.values().stream().mapToInt(count -> count - 1).sum();
		// The extra attempts stop at 32, unless the configured value is already higher.
		return (int) Math.min(Math.max(configuredAttempts, 32), (long) configuredAttempts + duplicates);
	}

	/**
	 * IDs that RuinsTemplatePages does not contain are dropped, so [A, A, X, B] with X unknown
	 * yields {A:2, B:1}. The contains call may trigger the first template scan.
	 */
	static Map<Identifier, Integer> templateCounts(List<Identifier> choices) {
		Map<Identifier, Integer> counts = new HashMap<>();
		for (Identifier choice : choices)
			if (RuinsTemplatePages.contains(choice))
				counts.merge(choice, 1, Integer::sum);
		return Map.copyOf(counts);
	}

	/**
	 * Wired to ServerStoppedEvent in register; it empties both stores so that a later server in
	 * the same process starts with no Ages.
	 */
	public static void onServerStopping() {
		KNOWN_AGES.clear();
		AUTHORED_TEMPLATES.clear();
	}
}
