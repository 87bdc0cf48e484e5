/*
 * Holds the vegetation pages chosen for an Age and maps each page to the placed feature that
 * generates it, plus two classifications: whether a page adds logs and whether it needs a surface.
 * The constructor copies the list and accepts only 1 to 32 recognised pages.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.Identifier;

public record PortVegetationPlan(List<Identifier> pages) {
    public static final Identifier FLOWERS = page("flowers");
    public static final Identifier TREES = page("trees");
    public static final Identifier HUGE_TREES = page("huge_trees");
    public static final Identifier POPLAR_TREES = page("poplar_trees");
    public static final Identifier FALLEN_POPLAR_TREES = page("fallen_poplar_trees");
    public static final Identifier RED_SHRUBS = page("red_shrubs");
    public static final Identifier SHELF_MUSHROOMS = page("shelf_mushrooms");

    public static final Codec<PortVegetationPlan> CODEC = RecordCodecBuilder.create(
            inst -> inst.group(Identifier.CODEC.listOf().fieldOf("pages")
                            .forGetter(PortVegetationPlan::pages))
                    .apply(inst, PortVegetationPlan::new));

    /**
     * Duplicates are allowed and count toward the limit of 32.
     */
    public PortVegetationPlan {
        pages = List.copyOf(pages);
        if (pages.isEmpty() || pages.size() > 32
                || pages.stream().anyMatch(page -> !isVegetation(page))) {
            throw new IllegalArgumentException("Vegetation plan requires 1–32 supported pages");
        }
    }

    public static boolean isVegetation(Identifier page) {
        return page.equals(FLOWERS) || page.equals(TREES) || page.equals(HUGE_TREES)
                || page.equals(POPLAR_TREES) || page.equals(FALLEN_POPLAR_TREES)
                || page.equals(RED_SHRUBS) || page.equals(SHELF_MUSHROOMS);
    }

    /**
     * Returns default-namespace placed features for flowers, trees, huge trees and red shrubs, and
     * rivencraft ones for the two poplar pages. Shelf mushrooms pass isVegetation but have no
     * mapping here and throw, as do unknown pages.
     */
    public static Identifier placedFeature(Identifier page) {
        if (page.equals(FLOWERS)) {
            return Identifier.withDefaultNamespace("flower_default");
        }
        if (page.equals(TREES)) {
            return Identifier.withDefaultNamespace("trees_plains");
        }
        if (page.equals(HUGE_TREES)) {
            return Identifier.withDefaultNamespace("trees_old_growth_spruce_taiga");
        }
        if (page.equals(POPLAR_TREES)) {
            return Identifier.fromNamespaceAndPath("rivencraft", "poplar_trees");
        }
        if (page.equals(FALLEN_POPLAR_TREES)) {
            return Identifier.fromNamespaceAndPath("rivencraft", "fallen_poplar_trees");
        }
        if (page.equals(RED_SHRUBS)) {
            return Identifier.withDefaultNamespace("patch_red_shrub");
        }
        throw new IllegalArgumentException("Unsupported vegetation page " + page);
    }

    /**
     * True only for the four tree pages; flowers, shrubs and mushrooms add none.
     */
    public static boolean addsLogs(Identifier page) {
        return page.equals(TREES) || page.equals(HUGE_TREES) || page.equals(POPLAR_TREES)
                || page.equals(FALLEN_POPLAR_TREES);
    }

    /**
     * Every supported page except shelf mushrooms.
     */
    public static boolean requiresSurface(Identifier page) {
        return isVegetation(page) && !page.equals(SHELF_MUSHROOMS);
    }

    /**
     * Builds rivencraft:feature/<name>, the form every page constant here uses.
     */
    private static Identifier page(String name) {
        return Identifier.fromNamespaceAndPath("rivencraft", "feature/" + name);
    }
}
