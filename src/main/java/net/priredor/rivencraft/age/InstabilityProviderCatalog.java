/*
 * Builds fixed, immutable decks of instability cards when the class loads, with one deck per
 * `Deck` value. A card can appear several times in one deck and in several decks. Each deck is
 * looked up by the `Deck` ordinal.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class InstabilityProviderCatalog {
	public enum Deck {
		/**
		 * Entry costs run from 0 for BASIC up to 20,000 for DEATH.
		 */
		BASIC(0), HARSH(2_500), DESTRUCTIVE(10_000), EATING(15_000), DEATH(20_000);
		private final int entryCost;

		Deck(int entryCost) {
			this.entryCost = entryCost;
		}

		public int entryCost() {
			return entryCost;
		}
	}

	/**
	 * The compact constructor rejects costs of zero or less, so every catalog entry costs
	 * something.
	 */
	public record Card(Identifier id, int cost) {
		public Card {
			if (cost <= 0)
				throw new IllegalArgumentException("Provider cost must be positive");
		}
	}

	/**
	 * Row i belongs to the Deck with ordinal i, so reordering the enum values would reassign the
	 * decks.
	 */
	private static final List<List<Card>> DECKS = createDecks();

	private InstabilityProviderCatalog() {
	}

	public static List<Card> cards(Deck deck) {
		return DECKS.get(deck.ordinal());
	}

	public static boolean contains(Identifier id) {
		// Scans every copy in every deck, so it finds a card no matter which deck holds it.
		return DECKS.stream().flatMap(Collection::stream).anyMatch(card -> card.id().equals(id));
	}

	private static List<List<Card>> createDecks() {
		List<List<Card>> decks = new ArrayList<>();
		for (Deck ignored : Deck.values())
			decks.add(new ArrayList<>());

		// Copy counts are given per deck, in Deck declaration order.
		add(decks, "blindness", 1_000, 0, 0, 0, 1, 0);
		add(decks, "blindness_global", 1_500, 0, 0, 0, 0, 1);
		// Here the counts give five copies in BASIC, two in HARSH and none in the later decks.
		add(decks, "enemyregen_global", 1_000, 5, 2, 0, 0, 0);
		add(decks, "enemyresist_global", 1_000, 2, 1, 0, 0, 0);
		add(decks, "fatigue", 500, 5, 0, 0, 0, 0);
		add(decks, "fatigue_global", 1_000, 0, 5, 0, 0, 0);
		add(decks, "hunger", 500, 8, 2, 0, 0, 0);
		add(decks, "hunger_global", 1_000, 0, 5, 0, 0, 0);
		add(decks, "nausea", 1_000, 0, 0, 0, 1, 0);
		add(decks, "nausea_global", 1_500, 0, 0, 0, 0, 1);
		add(decks, "poison", 500, 9, 3, 0, 0, 0);
		add(decks, "poison_global", 1_000, 0, 5, 0, 0, 0);
		add(decks, "slow", 500, 6, 1, 0, 0, 0);
		add(decks, "slow_global", 1_000, 0, 5, 0, 0, 0);
		add(decks, "weakness", 500, 8, 2, 0, 0, 0);
		add(decks, "weakness_global", 1_000, 0, 5, 0, 0, 0);
		add(decks, "wither", 1_000, 0, 1, 1, 2, 0);
		add(decks, "wither_global", 2_000, 0, 0, 1, 1, 1);
		add(decks, "burning", 500, 0, 1, 0, 0, 0);
		add(decks, "crumble", 2_000, 0, 0, 6, 0, 0);
		add(decks, "decayblue", 2_000, 0, 0, 0, 2, 1);
		add(decks, "decaypurple", 2_000, 0, 0, 0, 2, 1);
		add(decks, "decayred", 2_000, 0, 0, 0, 2, 1);
		add(decks, "decaywhite", 5_000, 0, 0, 0, 1, 3);
		add(decks, "explosions", 1_000, 0, 0, 8, 0, 0);
		add(decks, "lightning", 1_000, 0, 4, 4, 0, 0);
		add(decks, "meteors", 1_000, 0, 0, 4, 0, 0);
		// Each deck is frozen with `List.copyOf` before being published.
		return decks.stream().map(List::copyOf).toList();
	}

	/**
	 * `copies` needs at least one count per Deck value or indexing throws; extra counts are
	 * ignored. All copies share one Card instance.
	 */
	private static void add(List<List<Card>> decks, String path, int cost, int... copies) {
		Card card = new Card(Identifier.fromNamespaceAndPath("rivencraft", path), cost);
		for (Deck deck : Deck.values())
			for (int copy = 0; copy < copies[deck.ordinal()]; copy++)
				decks.get(deck.ordinal()).add(card);
	}
}
