/*
 * Defines an Age's season behaviour and how it is chosen. When a new Age is generated, select
 * gives cave profiles no seasons, then lets an authored season page decide. Without a page it
 * picks from the seed when Serene Seasons is installed, and otherwise returns null. from reads the
 * mode back from a stored definition or a plan. validate rejects seasonal pages that need the
 * missing mod.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.priredor.rivencraft.writing.SymbolSemantics;
import net.neoforged.fml.ModList;

public enum AgeSeasonMode {
    NO_SEASONS,
    SEASONS,
    ETERNAL_WINTER,
    ETERNAL_SUMMER,
    ETERNAL_FALL,
    ETERNAL_SPRING;

    /**
     * XORed into the Age seed so this draw gets its own Random sequence.
     */
    private static final long RANDOM_SALT = 0x5e450a5e5eed21L;

    /**
     * Resolves a seasonal mode for a newly generated selection.
     *
     * <p>Cave profiles never have seasons. An authored season page decides the mode;
     * otherwise, when Serene Seasons is installed, a mode is picked from the Age seed,
     * and without it no mode is chosen.</p>
     */
    public static AgeSeasonMode select(AgeGenerationPlan plan, long ageSeed, boolean sereneInstalled) {
        return select(plan, ageSeed, sereneInstalled, plan == null ? null : plan.runtimeProfile());
    }

    /**
     * A null result means no mode was picked, which happens only when there is no authored page
     * and Serene Seasons is absent.
     */
    public static AgeSeasonMode select(AgeGenerationPlan plan, long ageSeed, boolean sereneInstalled,
                                       net.priredor.rivencraft.book.AgeRuntimeProfile profile) {
        if (profile != null && net.priredor.rivencraft.book.AgeBiomeSelection.isCave(profile)) return NO_SEASONS;
        if (hasAuthoredPage(plan)) return from(plan);
        return sereneInstalled ? LegacyRankChoice.choose(new Random(ageSeed ^ RANDOM_SALT), List.of(
            new LegacyRankChoice.Option<>(SEASONS, 1),
            new LegacyRankChoice.Option<>(NO_SEASONS, 2),
            new LegacyRankChoice.Option<>(ETERNAL_WINTER, 3),
            new LegacyRankChoice.Option<>(ETERNAL_SUMMER, 3),
            new LegacyRankChoice.Option<>(ETERNAL_FALL, 3),
            new LegacyRankChoice.Option<>(ETERNAL_SPRING, 3))) : null;
    }

    /**
     * Cave terrain wins over a stored mode, and a stored mode wins over one derived from the plan.
     */
    public static AgeSeasonMode from(AgeDefinition age) {
        if (age.caveTerrain()) return NO_SEASONS;
        return age.seasonMode() != null ? age.seasonMode() : from(age.plan());
    }

    public static boolean hasAuthoredPage(AgeGenerationPlan plan) {
        return plan != null && plan.activeSymbols().stream().anyMatch(s -> s.semantics().role() == SymbolSemantics.Role.SEASON);
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name, which becomes null. A null
     * value still throws NullPointerException.
     */
    public static AgeSeasonMode parseOrNull(String value) {
        try {
            return valueOf(value);
        } catch (IllegalArgumentException missingType) {
            return null;
        }
    }

    /**
     * Unlike select, this never returns null: a null plan or a page without a season symbol gives
     * SEASONS. The first season symbol's choice id is upper-cased, so "eternal_winter" becomes
     * ETERNAL_WINTER.
     */
    public static AgeSeasonMode from(AgeGenerationPlan plan) {
        if (plan == null) return SEASONS;
        if (net.priredor.rivencraft.book.AgeBiomeSelection.isCave(plan.runtimeProfile())) return NO_SEASONS;
        return plan.activeSymbols().stream()
            .filter(s -> s.semantics().role() == SymbolSemantics.Role.SEASON)
            .map(s -> AgeSeasonMode.valueOf(((SymbolSemantics.ChoiceValue) s.semantics().value()).id().toUpperCase(Locale.ROOT)))
            .findFirst().orElse(SEASONS);
    }

    /**
     * A page that authors NO_SEASONS is allowed without Serene Seasons. Only modes that need
     * seasons to run require the mod.
     */
    public static void validate(AgeGenerationPlan plan) {
        if (plan == null) return;
        if (net.priredor.rivencraft.book.AgeBiomeSelection.isCave(plan.runtimeProfile())) return;
        if (hasAuthoredPage(plan) && from(plan) != NO_SEASONS && !ModList.get().isLoaded("sereneseasons"))
            throw new IllegalArgumentException("This seasonal page requires Serene Seasons to create the Age");
    }

    /**
     * True for exactly the four ETERNAL_ constants.
     */
    public boolean eternal() { return this != NO_SEASONS && this != SEASONS; }
}
