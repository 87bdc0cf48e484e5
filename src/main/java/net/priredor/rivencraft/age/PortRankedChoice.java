/*
 * Picks one option at random with per-option weights derived from ranks, so options at lower ranks
 * are more likely.
 */
package net.priredor.rivencraft.age;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Weighted choice that favours lower ranks over higher ones. Empty ranks consume
 * no probability.
 */
final class PortRankedChoice {
	private PortRankedChoice() {
	}

	record Option<T>(T value, int rank) {
	}

	static <T> T choose(Random random, List<Option<T>> options) {
		if (options.isEmpty()) {
			throw new IllegalArgumentException("No ranked choices");
		}
		HashMap<Integer, Integer> populated = new HashMap<>();
		int highest = 0;
		for (Option<T> option : options) {
			populated.merge(option.rank(), 1, Integer::sum);
			highest = Math.max(highest, option.rank());
		}
		HashMap<Integer, Integer> weights = new HashMap<>();
		int weight = 1;
		int previousMass = 0;
		// Going from the highest rank down, each populated rank's per-option weight rises until
		// that rank's total exceeds the rank just above. For example, three options at rank 4
		// weigh 1 each, so a lone option at rank 3 gets max(2, 3/1+1) = 4.
		for (int rank = highest; rank >= 0; rank--) {
			int count = populated.getOrDefault(rank, 0);
			if (weight != 1 && count > 0) {
				weight = Math.max(weight, previousMass / count + 1);
			}
			weights.put(rank, weight);
			previousMass = count * weight;
			weight++;
		}
		int total = 0;
		for (Option<T> option : options) {
			total += weights.get(option.rank());
		}
		int ticket = random.nextInt(total);
		// Tickets map to options in list order, so reordering the list changes the result for a
		// given seed.
		for (Option<T> option : options) {
			ticket -= weights.get(option.rank());
			if (ticket < 0) {
				return option.value();
			}
		}
		throw new IllegalStateException("Ranked choice ticket was not consumed");
	}
}
