/*
 * Describes which terrain features, dense ores, star fissures, structure, carver and ruins pages
 * one Age uses, decoded through CODEC, where every component except choices is optional. The
 * compact constructor copies all four lists and rejects out-of-range or empty plans; Choice pairs
 * a feature page with a material and validates itself. The shorter constructors chain downward,
 * each filling the next missing component with an empty list, false or zero.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;

import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.minecraft.resources.Identifier;

/** Terrain-feature assignment for one Age. */
public record PortTerrainFeaturePlan(
        List<Choice> choices,
        boolean skylands,
        int denseOres,
        boolean starFissures,
        List<Identifier> structures,
        List<Identifier> carvers,
        boolean structureControl,
        List<Identifier> ruins) {
    /**
     * Only floating islands, tendrils, spheres and the three surface pages pass isSupported, so
     * only those can appear in a Choice.
     */
    public static final Identifier FLOATING_ISLANDS =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/floating_islands");
    public static final Identifier TENDRILS =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/tendrils");
    public static final Identifier SKYLANDS =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/skylands");
    public static final Identifier SPHERES =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/spheres");
    public static final Identifier SPIKES =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/spikes");
    public static final Identifier OBELISKS =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/obelisks");
    public static final Identifier CRYSTAL_FORMATIONS =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/crystal_formations");
    public static final Identifier CRYSTAL_MATERIAL =
            Identifier.fromNamespaceAndPath("rivencraft", "crystal_block");
    public static final Identifier DENSE_ORES =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/dense_ores");
    public static final Identifier STAR_FISSURES =
            Identifier.fromNamespaceAndPath("rivencraft", "feature/star_fissures");
    /**
     * Cap on dense ore occurrences and on repeats of one page among the choices.
     */
    public static final int MAX_PER_FEATURE = 32;
    /**
     * The range check rejects bad dense_ores at decode time; the constructor repeats it for direct
     * construction.
     */
    public static final Codec<PortTerrainFeaturePlan> CODEC = RecordCodecBuilder.create(inst ->
            inst.group(
                    Choice.CODEC.listOf().fieldOf("choices").forGetter(PortTerrainFeaturePlan::choices),
                    Codec.BOOL.optionalFieldOf("skylands", false)
                            .forGetter(PortTerrainFeaturePlan::skylands),
                    Codec.intRange(0, MAX_PER_FEATURE).optionalFieldOf("dense_ores", 0)
                            .forGetter(PortTerrainFeaturePlan::denseOres),
                    Codec.BOOL.optionalFieldOf("star_fissures", false)
                            .forGetter(PortTerrainFeaturePlan::starFissures),
                    Identifier.CODEC.listOf().optionalFieldOf("structures", List.of())
                            .forGetter(PortTerrainFeaturePlan::structures),
                    Identifier.CODEC.listOf().optionalFieldOf("carvers", List.of())
                            .forGetter(PortTerrainFeaturePlan::carvers),
                    Codec.BOOL.optionalFieldOf("structure_control", false)
                            .forGetter(PortTerrainFeaturePlan::structureControl),
                    Identifier.CODEC.listOf().optionalFieldOf("ruins", List.of())
                            .forGetter(PortTerrainFeaturePlan::ruins)
            ).apply(inst, PortTerrainFeaturePlan::new));

    /**
     * One feature occurrence: the page to place and the identifier of its material.
     */
    public record Choice(Identifier page, Identifier material) {
        public static final Codec<Choice> CODEC = RecordCodecBuilder.create(inst ->
                inst.group(
                        Identifier.CODEC.fieldOf("page").forGetter(Choice::page),
                        Identifier.CODEC.fieldOf("material").forGetter(Choice::material)
                ).apply(inst, Choice::new));

        /**
         * A null page fails isSupported and is rejected like any unknown page. Crystal formations
         * accept only the crystal block identifier, so their material is fixed.
         */
        public Choice {
            if (!isSupported(page) || material == null) {
                throw new IllegalArgumentException("Invalid terrain feature choice");
            }
            if (CRYSTAL_FORMATIONS.equals(page) && !CRYSTAL_MATERIAL.equals(material)) {
                throw new IllegalArgumentException("Crystal formations use Rivencraft crystal, not a Block modifier");
            }
        }
    }

    /**
     * Lists are copied before validation, so later changes to the caller's list cannot bypass the
     * checks. Ruins may hold at most 252 entries, each accepted by RuinsTemplatePages.isSymbol.
     */
    public PortTerrainFeaturePlan {
        ruins = List.copyOf(ruins);
        if (ruins.size() > 252
                || ruins.stream().anyMatch(id -> !RuinsTemplatePages.isSymbol(id))) {
            throw new IllegalArgumentException("Invalid Ruins template pages");
        }
        choices = List.copyOf(choices);
        structures = List.copyOf(structures);
        carvers = List.copyOf(carvers);
        PortStructurePages.validateCounts(structures);
        PortCarverPages.validateCounts(carvers);
        if (denseOres < 0 || denseOres > MAX_PER_FEATURE) {
            throw new IllegalArgumentException("Dense Ores permits at most 32 occurrences");
        }
        // At least one of the eight components must be set; a plan with no choices, flags, ores or
        // pages is rejected.
        if (choices.isEmpty() && !skylands && denseOres == 0 && !starFissures
                && structures.isEmpty() && carvers.isEmpty() && !structureControl
                && ruins.isEmpty()) {
            throw new IllegalArgumentException("Terrain feature plan must not be empty");
        }
        // Counts occurrences per page. merge returns the running total, so a 33rd tendrils choice
        // throws, while 32 of each page pass.
        HashMap<Identifier, Integer> counts = new HashMap<>();
        for (Choice choice : choices) {
            if (counts.merge(choice.page(), 1, Integer::sum) > MAX_PER_FEATURE) {
                throw new IllegalArgumentException("Terrain feature plan permits at most 32 occurrences per feature");
            }
        }
    }

    /**
     * Each convenience constructor omits the last component and delegates with its default, ending
     * at the canonical constructor.
     */
    public PortTerrainFeaturePlan(
            List<Choice> choices,
            boolean skylands,
            int denseOres,
            boolean starFissures,
            List<Identifier> structures,
            List<Identifier> carvers,
            boolean structureControl) {
        this(choices, skylands, denseOres, starFissures, structures, carvers, structureControl, List.of());
    }

    public PortTerrainFeaturePlan(
            List<Choice> choices,
            boolean skylands,
            int denseOres,
            boolean starFissures,
            List<Identifier> structures,
            List<Identifier> carvers) {
        this(choices, skylands, denseOres, starFissures, structures, carvers, false);
    }

    public PortTerrainFeaturePlan(
            List<Choice> choices,
            boolean skylands,
            int denseOres,
            boolean starFissures,
            List<Identifier> structures) {
        this(choices, skylands, denseOres, starFissures, structures, List.of());
    }

    public PortTerrainFeaturePlan(
            List<Choice> choices,
            boolean skylands,
            int denseOres,
            boolean starFissures) {
        this(choices, skylands, denseOres, starFissures, List.of());
    }

    public PortTerrainFeaturePlan(List<Choice> choices, boolean skylands, int denseOres) {
        this(choices, skylands, denseOres, false);
    }

    public PortTerrainFeaturePlan(List<Choice> choices, boolean skylands) {
        this(choices, skylands, 0, false);
    }

    public PortTerrainFeaturePlan(List<Choice> choices) {
        this(choices, false, 0, false);
    }

    /**
     * Pages that a Choice may name.
     */
    public static boolean isSupported(Identifier page) {
        return FLOATING_ISLANDS.equals(page) || TENDRILS.equals(page) || SPHERES.equals(page) || isSurface(page);
    }

    /**
     * Crystal formations are excluded because Choice always fixes their material to the crystal
     * block.
     */
    public static boolean acceptsMaterial(Identifier page) {
        return isSupported(page) && !CRYSTAL_FORMATIONS.equals(page);
    }

    /**
     * Spikes, obelisks and crystal formations; all three also count as supported pages.
     */
    public static boolean isSurface(Identifier page) {
        return SPIKES.equals(page) || OBELISKS.equals(page) || CRYSTAL_FORMATIONS.equals(page);
    }
}
