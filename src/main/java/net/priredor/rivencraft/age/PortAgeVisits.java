/*
 * Persists the set of visited Age identifiers under rivencraft:age_visits. markFirstVisit returns
 * true only when an identifier is newly added, and only then marks the data dirty so it is saved.
 * The set is written as a sorted list, and duplicate entries in saved data collapse when loaded
 * into the HashSet.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved set of ages that have been visited at least once. */
final class PortAgeVisits extends SavedData {
	static final Codec<PortAgeVisits> CODEC =
			Identifier.CODEC.listOf().fieldOf("ages").codec().xmap(
					PortAgeVisits::new,
					visits -> visits.ages.stream().sorted().toList());

	static final SavedDataType<PortAgeVisits> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("rivencraft", "age_visits"),
			() -> new PortAgeVisits(List.of()), CODEC);

	private final Set<Identifier> ages;

	PortAgeVisits(List<Identifier> ages) {
		this.ages = new HashSet<>(ages);
	}

	boolean hasVisited(Identifier age) {
		return ages.contains(age);
	}

	boolean markFirstVisit(Identifier age) {
		if (!ages.add(age)) return false;
		setDirty();
		return true;
	}
}
