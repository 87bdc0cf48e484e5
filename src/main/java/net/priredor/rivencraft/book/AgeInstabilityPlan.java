/*
 * Records which instability providers an Age drew and at what level. `select` turns a frozen score
 * into card draws from every catalog deck, shuffled with the Age seed, so the same score and seed
 * always give the same plan. The constructor accepts only the current version and rejects
 * duplicate provider IDs. `save` and `load` round-trip the plan through NBT under those same
 * checks.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Saved instability provider draw for one Age. */
public record AgeInstabilityPlan(int version, List<ProviderLevel> providers) {
    public static final int CURRENT_VERSION = 1;

    public record ProviderLevel(ResourceLocation id, int level) {
        public ProviderLevel {
            Objects.requireNonNull(id, "id");
            // Levels are limited to 1 through 255.
            if (level < 1 || level > 255) {
                throw new IllegalArgumentException("Invalid provider level " + level);
            }
        }
    }

    public AgeInstabilityPlan {
        if (version != CURRENT_VERSION) {
            throw new IllegalArgumentException("Unsupported provider-plan version " + version);
        }
        providers = List.copyOf(providers);
        // Each provider ID may appear only once, because repeat draws are folded into the level
        // instead.
        if (providers.stream().map(ProviderLevel::id).distinct().count() != providers.size()) {
            throw new IllegalArgumentException("Duplicate provider ID in saved Age plan");
        }
    }

    public static AgeInstabilityPlan empty() {
        return new AgeInstabilityPlan(CURRENT_VERSION, List.of());
    }

    public static AgeInstabilityPlan select(AgeInstability instability, long ageSeed) {
        // The score is rounded down to a multiple of 500; for example, 1499 becomes 1000.
        int roundedScore = instability.score() / 500 * 500;
        var levels = new LinkedHashMap<ResourceLocation, Integer>();
        for (var deck : InstabilityProviderCatalog.Deck.values()) {
            int remaining = roundedScore - deck.entryCost();
            // A deck is used only when the rounded score strictly exceeds its entry cost, and the
            // excess becomes that deck's budget.
            if (remaining <= 0) continue;
            var cards = new ArrayList<>(InstabilityProviderCatalog.cards(deck));
            // The seed is mixed with the deck's ordinal, so each deck shuffles differently but
            // reproducibly.
            Collections.shuffle(cards, new Random(ageSeed
                    ^ 0x9E3779B97F4A7C15L * (deck.ordinal() + 1L)));
            for (var card : cards) {
                // Drawing stops at the first card that does not fit, rather than skipping it to
                // try cheaper ones.
                if (remaining < card.cost()) break;
                remaining -= card.cost();
                // Drawing the same provider again raises its level, and the `LinkedHashMap` keeps
                // providers in first-draw order.
                levels.merge(card.id(), 1, Integer::sum);
            }
        }
        return new AgeInstabilityPlan(CURRENT_VERSION, levels.entrySet().stream()
                .map(entry -> new ProviderLevel(entry.getKey(), entry.getValue())).toList());
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putInt("Version", version);
        var items = new ListTag();
        for (var provider : providers) {
            var child = new CompoundTag();
            child.putString("Id", provider.id().toString());
            child.putInt("Level", provider.level());
            items.add(child);
        }
        tag.put("Providers", items);
        return tag;
    }

    public static AgeInstabilityPlan load(CompoundTag tag) {
        var source = tag.getList("Providers", Tag.TAG_COMPOUND);
        var providers = new ArrayList<ProviderLevel>();
        for (int i = 0; i < source.size(); i++) {
            var entry = source.getCompound(i);
            var id = ResourceLocation.tryParse(entry.getString("Id"));
            // An unparsable ID aborts the load, and the message gives the entry's position.
            if (id == null) throw new IllegalArgumentException("Invalid saved instability provider ID at " + i);
            providers.add(new ProviderLevel(id, entry.getInt("Level")));
        }
        return new AgeInstabilityPlan(tag.getInt("Version"), providers);
    }
}
