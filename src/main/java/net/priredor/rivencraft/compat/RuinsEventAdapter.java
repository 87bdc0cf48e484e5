/*
 * Applies each Age's chosen Ruins templates to what Ruins spawns. onTemplateSpawn cancels a real
 * spawn in a known Age when the template is unrecognized or was not chosen for that dimension.
 * chooseTemplate draws one template from a pool, weighted by the Ruins weight times the selection
 * count. Both map a template name to its page ID through RuinsTemplatePages.featureId before
 * consulting RuinsCompatibility.
 */
package net.priredor.rivencraft.compat;

import atomicstryker.ruins.common.EventRuinTemplateSpawn;
import atomicstryker.ruins.common.RuinTemplate;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.common.NeoForge;

/**
 * All Ruins event access lives behind the actual optional dependency.
 */
public final class RuinsEventAdapter {
	private RuinsEventAdapter() {}

	static void register() {
		NeoForge.EVENT_BUS.addListener(RuinsEventAdapter::onTemplateSpawn);
	}

	/**
	 * Only the pre phase of a real spawn is filtered; test runs and dimensions never registered as
	 * Ages pass through unchanged.
	 */
	private static void onTemplateSpawn(EventRuinTemplateSpawn event) {
		if (!event.isPrePhase || event.testingRuin
				|| !(event.getLevel() instanceof ServerLevel level)
				|| !RuinsCompatibility.isKnownAge(level.dimension().identifier())) return;
		Identifier template =
				RuinsTemplatePages.featureId(event.template.getName());
		if (!RuinsTemplatePages.contains(template)
				|| !RuinsCompatibility.permits(level.dimension().identifier(), template))
			event.setCancelled(true);
	}

	/**
	 * Returns null for an empty pool or zero total weight and ignores entries that are not
	 * RuinTemplate. Sorting by name makes the pick depend only on the random value, not on pool
	 * order. Example: A weighs 2 with count 1 and B weighs 1 with count 3, so the total is 5. A
	 * roll of 1.5 gives A; a roll of 3.0 leaves 1.0 after A and then gives B.
	 */
	public static Object chooseTemplate(Identifier dimension, Collection<?> pool, RandomSource random) {
		if (pool == null || pool.isEmpty()) return null;
		List<RuinTemplate> candidates = pool.stream()
				.filter(RuinTemplate.class::isInstance)
				.map(RuinTemplate.class::cast)
				.filter(template -> RuinsCompatibility.permits(dimension,
						RuinsTemplatePages.featureId(template.getName())))
				.sorted(Comparator.comparing(RuinTemplate::getName))
				.toList();
		double total = candidates.stream()
				.mapToDouble(template -> authoredWeight(dimension, template))
				.sum();
		if (total <= 0.0) return null;
		double roll = random.nextDouble() * total;
		for (RuinTemplate candidate : candidates) {
			roll -= authoredWeight(dimension, candidate);
			if (roll < 0.0) return candidate;
		}
		// Reached only if floating-point rounding leaves the roll at or above zero after every
		// weight has been subtracted.
		return candidates.getLast();
	}

	/**
	 * Negative Ruins weights count as zero. A template chosen twice for the dimension counts
	 * double.
	 */
	private static double authoredWeight(Identifier dimension, RuinTemplate template) {
		return Math.max(0.0, template.getWeight())
				* RuinsCompatibility.templateCount(dimension,
					RuinsTemplatePages.featureId(template.getName()));
	}
}
