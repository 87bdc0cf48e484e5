/*
 * Picks one value at random, with weights derived from ranks: lower ranks weigh more, and each
 * rank group's combined weight exceeds that of the group one rank higher.
 */
package net.priredor.rivencraft.book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class LegacyRankChoice {
    private LegacyRankChoice() {
    }

    record Option<T>(T value, int rank) {
        Option {
            if (value == null || rank < 0) throw new IllegalArgumentException("Invalid ranked choice");
        }
    }

    static <T> T choose(Random random, List<Option<T>> options) {
        if (options.isEmpty()) throw new IllegalArgumentException("No ranked choices");
        Map<Integer, Integer> counts = new HashMap<>();
        int highestRank = 0;
        for (var option : options) {
            counts.merge(option.rank(), 1, Integer::sum);
            highestRank = Math.max(highestRank, option.rank());
        }

        Map<Integer, Integer> weights = new HashMap<>();
        int weight = 1;
        int previousTotal = 0;
        for (int rank = highestRank; rank >= 0; rank--) {
            int count = counts.getOrDefault(rank, 0);
            // Worked example: two options at rank 1 and one at rank 0 give rank 1 a weight of 1
            // (group total 2). Rank 0 then gets max(2, 2/1+1) = 3, so the total is 5 and the
            // rank-0 option wins 3 times in 5.
            if (weight != 1 && count > 0) weight = Math.max(weight, previousTotal / count + 1);
            weights.put(rank, weight);
            previousTotal = count * weight;
            weight++;
        }

        int total = options.stream().mapToInt(option -> weights.get(option.rank())).sum();
        // Options are walked in list order, each taking a span of tickets equal to its weight; the
        // ticket is below the sum of all spans, so the loop returns before it ends.
        int ticket = random.nextInt(total);
        for (var option : options) {
            ticket -= weights.get(option.rank());
            if (ticket < 0) return option.value();
        }
        throw new IllegalStateException("Ranked choice ticket was not consumed");
    }
}
