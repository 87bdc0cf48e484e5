/*
 * Builds five fixed decks of instability provider cards once at class load, serves them by deck,
 * and offers a membership check across all decks. Each row in createDecks gives an id path, a cost
 * and a copy count per deck, so one Card object can appear many times in one deck and in several
 * decks.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Fixed decks of instability provider cards, one deck per severity level.
 */
public final class InstabilityProviderCatalog {
    /**
     * Declaration order matters: each constant's ordinal indexes DECKS and the copies arrays
     * passed to add.
     */
    public enum Deck {
        BASIC(0),
        HARSH(2500),
        DESTRUCTIVE(10000),
        EATING(15000),
        DEATH(20000);

        private final int entryCost;

        Deck(int entryCost) {
            this.entryCost = entryCost;
        }

        public int entryCost() {
            return entryCost;
        }
    }

    /**
     * The compact constructor rejects a zero or negative cost, so a mistyped table row fails class
     * initialisation.
     */
    public record Card(ResourceLocation id, int cost) {
        public Card {
            if (cost <= 0) throw new IllegalArgumentException("Provider cost must be positive");
        }
    }

    /**
     * Both the outer list and each deck are unmodifiable, so callers of cards cannot alter the
     * shared decks.
     */
    private static final List<List<Card>> DECKS = createDecks();

    private InstabilityProviderCatalog() {
    }

    public static List<Card> cards(Deck deck) {
        return DECKS.get(deck.ordinal());
    }

    /**
     * Scans every card of every deck, so it is true if the id has at least one copy anywhere.
     */
    public static boolean contains(ResourceLocation id) {
        return DECKS.stream().flatMap(Collection::stream).anyMatch(card -> card.id().equals(id));
    }

    private static List<List<Card>> createDecks() {
        List<List<Card>> decks = new ArrayList<>();
        for (Deck ignored : Deck.values()) decks.add(new ArrayList<>());
        add(decks, "blindness", 1000, 0,0,0,1,0);
        add(decks, "blindness_global", 1500, 0,0,0,0,1);
        // Example: enemyregen_global puts five copies in BASIC, two in HARSH and none in the later
        // decks.
        add(decks, "enemyregen_global", 1000, 5,2,0,0,0);
        add(decks, "enemyresist_global", 1000, 2,1,0,0,0);
        add(decks, "fatigue", 500, 5,0,0,0,0);
        add(decks, "fatigue_global", 1000, 0,5,0,0,0);
        add(decks, "hunger", 500, 8,2,0,0,0);
        add(decks, "hunger_global", 1000, 0,5,0,0,0);
        add(decks, "nausea", 1000, 0,0,0,1,0);
        add(decks, "nausea_global", 1500, 0,0,0,0,1);
        add(decks, "poison", 500, 9,3,0,0,0);
        add(decks, "poison_global", 1000, 0,5,0,0,0);
        add(decks, "slow", 500, 6,1,0,0,0);
        add(decks, "slow_global", 1000, 0,5,0,0,0);
        add(decks, "weakness", 500, 8,2,0,0,0);
        add(decks, "weakness_global", 1000, 0,5,0,0,0);
        add(decks, "wither", 1000, 0,1,1,2,0);
        add(decks, "wither_global", 2000, 0,0,1,1,1);

        add(decks, "burning", 500, 0,1,0,0,0);
        add(decks, "crumble", 2000, 0,0,6,0,0);
        add(decks, "decayblue", 2000, 0,0,0,2,1);
        add(decks, "decaypurple", 2000, 0,0,0,2,1);
        add(decks, "decayred", 2000, 0,0,0,2,1);
        add(decks, "decaywhite", 5000, 0,0,0,1,3);
        add(decks, "explosions", 1000, 0,0,8,0,0);
        add(decks, "lightning", 1000, 0,4,4,0,0);
        add(decks, "meteors", 1000, 0,0,4,0,0);
        return decks.stream().map(List::copyOf).toList();
    }

    // copies gives the number of copies of the card in each deck, in Deck order.
    private static void add(List<List<Card>> decks, String path, int cost, int... copies) {
        Card card = new Card(ResourceLocation.fromNamespaceAndPath("rivencraft", path), cost);
        for (Deck deck : Deck.values()) {
            for (int copy = 0; copy < copies[deck.ordinal()]; copy++) decks.get(deck.ordinal()).add(card);
        }
    }
}
