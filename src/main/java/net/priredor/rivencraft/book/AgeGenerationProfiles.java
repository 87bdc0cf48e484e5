/*
 * Lists the generator profiles a random Age can use, each with a rank, and picks one from a seed
 * through LegacyRankChoice. The other methods test whether a profile is in the list and map
 * profiles outside it to STANDARD.
 */
package net.priredor.rivencraft.book;

import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

/**
 * Generator profiles available to random Ages, each with a selection rank.
 */
public final class AgeGenerationProfiles {
    public static final ResourceLocation STANDARD = id("standard");
    public static final ResourceLocation AMPLIFIED = id("amplified");
    public static final ResourceLocation ISLAND = id("island");
    public static final ResourceLocation CAVE = id("cave");
    public static final ResourceLocation FLAT = id("flat");
    public static final ResourceLocation VOID = id("void");

    /**
     * all() returns ids in this declaration order, and the ranks here match randomRank.
     */
    private static final List<LegacyRankChoice.Option<ResourceLocation>> RANDOM_PROFILES = List.of(
            new LegacyRankChoice.Option<>(STANDARD, 1),
            new LegacyRankChoice.Option<>(FLAT, 2),
            new LegacyRankChoice.Option<>(AMPLIFIED, 3),
            new LegacyRankChoice.Option<>(ISLAND, 3),
            new LegacyRankChoice.Option<>(CAVE, 3),
            new LegacyRankChoice.Option<>(VOID, 3));
    /**
     * Sorting by id makes select depend only on the set of options, not on the order they are
     * declared in.
     */
    private static final List<LegacyRankChoice.Option<ResourceLocation>> SORTED_RANDOM_PROFILES = RANDOM_PROFILES.stream()
            .sorted(Comparator.comparing(LegacyRankChoice.Option::value))
            .toList();

    private AgeGenerationProfiles() {}

    public static ResourceLocation select(long seed) {
        // The seed is XORed with a fixed constant before seeding Random, so the same seed always
        // yields the same profile.
        return LegacyRankChoice.choose(new Random(seed ^ 0x5445525241494e4cL), SORTED_RANDOM_PROFILES);
    }

    public static boolean isSupported(ResourceLocation profile) {
        return RANDOM_PROFILES.stream().anyMatch(option -> option.value().equals(profile));
    }

    /** All profiles the random selection can pick from. */
    public static List<ResourceLocation> all() {
        return RANDOM_PROFILES.stream().map(LegacyRankChoice.Option::value).toList();
    }

    static int randomRank(ResourceLocation profile) {
        // Any id other than STANDARD or FLAT gets rank 3, even one not in the list.
        if (profile.equals(STANDARD)) return 1;
        if (profile.equals(FLAT)) return 2;
        return 3;
    }

    /**
     * Maps the random vanilla profile and any unsupported profile to STANDARD.
     */
    public static ResourceLocation migrationFallback(ResourceLocation profile) {
        // The random vanilla profile is checked first and always maps to STANDARD.
        if (profile.equals(AgeDefinition.RANDOM_VANILLA_PROFILE)) return STANDARD;
        return isSupported(profile) ? profile : STANDARD;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }
}
