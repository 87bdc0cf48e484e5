/*
 * Holds a versioned, immutable list of provider ids with levels, the per-Age effect plan that is
 * saved with each Age. The constructor rejects unknown versions and duplicate ids, so a malformed
 * saved plan fails when it is decoded. select builds a plan deterministically from a score and an
 * Age seed.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.resources.Identifier;

public record PortInstabilityPlan(int version, List<PortInstabilityPlan.ProviderLevel> providers) {
    public static final Codec<PortInstabilityPlan> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("version").forGetter(PortInstabilityPlan::version),
            ProviderLevel.CODEC.listOf().fieldOf("providers").forGetter(PortInstabilityPlan::providers)
    ).apply(i, PortInstabilityPlan::new));
    public static final int CURRENT_VERSION = 1;

    public PortInstabilityPlan {
        // Only version 1 is accepted; any other stored version throws when it is decoded.
        if (version != CURRENT_VERSION) throw new IllegalArgumentException("Unsupported provider-plan version " + version);
        providers = List.copyOf(providers);
        // A repeated id throws, so each provider appears at most once with a single level.
        if (providers.stream().map(ProviderLevel::id).distinct().count() != providers.size())
            throw new IllegalArgumentException("Duplicate provider ID in saved Age plan");
    }
    public static PortInstabilityPlan empty() { return new PortInstabilityPlan(CURRENT_VERSION, List.of()); }

    /** Spends the score, rounded down to 500, on each deck's cards in an order shuffled from the Age seed. */
    public static PortInstabilityPlan select(int score, long ageSeed) {
        // Integer division rounds down, so 1730 becomes 1500 and anything below 500 becomes 0.
        int roundedScore = score / 500 * 500;
        Map<Identifier, Integer> levels = new LinkedHashMap<>();
        for (InstabilityProviderCatalog.Deck deck : InstabilityProviderCatalog.Deck.values()) {
            int remaining = roundedScore - deck.entryCost();
            // A deck is skipped unless the rounded score exceeds its entry cost.
            if (remaining <= 0) continue;
            List<InstabilityProviderCatalog.Card> cards = new ArrayList<>(InstabilityProviderCatalog.cards(deck));
            // Multiplication binds tighter than XOR, so the seed is ageSeed ^ (constant * (ordinal
            // + 1)). The same Age always gets the same order, and each deck gets a different
            // shuffle.
            Collections.shuffle(cards, new Random(ageSeed ^ 0x9E3779B97F4A7C15L * (deck.ordinal() + 1)));
            for (InstabilityProviderCatalog.Card card : cards) {
                // The loop stops at the first card that does not fit, even if a cheaper card comes
                // later.
                if (remaining < card.cost()) break;
                remaining -= card.cost();
                // A card id chosen in more than one deck gains a level each time. The
                // LinkedHashMap keeps the order in which ids were first chosen.
                levels.merge(card.id(), 1, Integer::sum);
            }
        }
        return new PortInstabilityPlan(CURRENT_VERSION, levels.entrySet().stream()
                .map(entry -> new ProviderLevel(entry.getKey(), entry.getValue())).toList());
    }

    public record ProviderLevel(Identifier id, int level) {
        public static final Codec<ProviderLevel> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("id").forGetter(ProviderLevel::id),
                Codec.intRange(1, 255).fieldOf("level").forGetter(ProviderLevel::level)
        ).apply(i, ProviderLevel::new));
        public ProviderLevel {
            Objects.requireNonNull(id, "id");
            // Repeats the codec's 1 to 255 range so plans built in code obey the same bound.
            if (level < 1 || level > 255) throw new IllegalArgumentException("Invalid provider level " + level);
        }
    }
}
