// Stand-in for Minecraft's structures and structure sets: registers the vanilla sets the structure pages name (the mod's fortresses
// and bastions come from its data files), each with one structure limited to fitting biomes. Structures themselves generate nothing.
package net.minecraft.data.worldgen;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.biome.BiomeData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class StructureSets {
    private static final List<String> SURFACE = List.of("plains", "desert", "savanna", "taiga", "snowy_plains", "meadow");
    private static final List<String> OCEAN = List.of("ocean", "deep_ocean", "warm_ocean", "beach");

    private StructureSets() {}

    /** Registers structures (Registries.STRUCTURE); needs the biomes registered first. */
    public static void bootstrapStructures(BootstrapContext<Structure> context) {
        HolderGetter<Biome> biomes = context.lookup(Registries.BIOME);
        List<String> overworld = BiomeData.OVERWORLD;
        structure(context, biomes, "minecraft", "village_plains", SURFACE);
        structure(context, biomes, "minecraft", "mineshaft", overworld);
        structure(context, biomes, "minecraft", "stronghold", overworld);
        structure(context, biomes, "minecraft", "trial_chambers", overworld);
        structure(context, biomes, "minecraft", "buried_treasure", OCEAN);
        structure(context, biomes, "minecraft", "shipwreck", OCEAN);
        structure(context, biomes, "minecraft", "ocean_ruin_cold", OCEAN);
        structure(context, biomes, "minecraft", "pillager_outpost", SURFACE);
        structure(context, biomes, "minecraft", "ruined_portal", overworld);
        structure(context, biomes, "minecraft", "nether_fossil", List.of("soul_sand_valley"));
        structure(context, biomes, "minecraft", "ancient_city", List.of("deep_dark"));
        structure(context, biomes, "minecraft", "trail_ruins", List.of("taiga", "birch_forest", "jungle", "old_growth_spruce_taiga"));
        structure(context, biomes, "minecraft", "abandoned_camp", List.of("forest", "plains", "taiga", "birch_forest"));
        structure(context, biomes, "minecraft", "fortress", BiomeData.NETHER);
        structure(context, biomes, "minecraft", "bastion_remnant", List.of("nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest"));
    }

    /** Registers structure sets (Registries.STRUCTURE_SET); needs the structures registered first. */
    public static void bootstrap(BootstrapContext<StructureSet> context) {
        HolderGetter<Structure> structures = context.lookup(Registries.STRUCTURE);
        spread(context, structures, "minecraft", "villages", "minecraft", "village_plains", 34, 8, 10387312);
        // Vanilla mineshafts keep about 0.4% of chunks through a legacy frequency reduction; with
        // this short placement every chunk is a candidate.
        spread(context, structures, "minecraft", "mineshafts", "minecraft", "mineshaft", 1, 0, 0);
        spread(context, structures, "minecraft", "trial_chambers", "minecraft", "trial_chambers", 34, 12, 94251327);
        // Vanilla buried treasure keeps 1% of chunks and offsets its locate point; here every
        // chunk is a candidate.
        spread(context, structures, "minecraft", "buried_treasures", "minecraft", "buried_treasure", 1, 0, 0);
        spread(context, structures, "minecraft", "shipwrecks", "minecraft", "shipwreck", 24, 4, 165745295);
        spread(context, structures, "minecraft", "ocean_ruins", "minecraft", "ocean_ruin_cold", 20, 8, 14357621);
        // Vanilla outposts also roll a 20% frequency and stay 10 chunks away from villages; this
        // placement has neither.
        spread(context, structures, "minecraft", "pillager_outposts", "minecraft", "pillager_outpost", 32, 8, 165745296);
        spread(context, structures, "minecraft", "ruined_portals", "minecraft", "ruined_portal", 40, 15, 34222645);
        spread(context, structures, "minecraft", "nether_fossils", "minecraft", "nether_fossil", 2, 1, 14357921);
        spread(context, structures, "minecraft", "ancient_cities", "minecraft", "ancient_city", 24, 8, 20083232);
        spread(context, structures, "minecraft", "trail_ruins", "minecraft", "trail_ruins", 34, 8, 83469867);
        spread(context, structures, "minecraft", "abandoned_camp", "minecraft", "abandoned_camp", 32, 8, 10387313);
        // Vanilla's nether_complexes set also weighs in bastion_remnant; here it holds the
        // fortress alone.
        spread(context, structures, "minecraft", "nether_complexes", "minecraft", "fortress", 27, 4, 30084232);
        // Vanilla biases stronghold rings toward a biome tag; the empty set here gives no
        // preferred biomes.
        context.register(key(Registries.STRUCTURE_SET, "minecraft", "strongholds"), new StructureSet(
                structures.getOrThrow(key(Registries.STRUCTURE, "minecraft", "stronghold")),
                new ConcentricRingsStructurePlacement(Vec3i.ZERO, AbstractSpreadingStructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0F,
                        0, Optional.empty(), 32, 3, 128, HolderSet.empty())));
    }

    private static <T> ResourceKey<T> key(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, String namespace, String path) {
        return ResourceKey.create(registry, Identifier.fromNamespaceAndPath(namespace, path));
    }

    private static void structure(BootstrapContext<Structure> context, HolderGetter<Biome> biomes, String namespace, String path, List<String> names) {
        List<Holder<Biome>> holders = names.stream().map(name -> (Holder<Biome>) biomes.getOrThrow(key(Registries.BIOME, "minecraft", name))).toList();
        // Vanilla structures draw their biomes from has_structure tags, not fixed lists.
        context.register(key(Registries.STRUCTURE, namespace, path), new Structure(HolderSet.direct(holders)));
    }

    private static void spread(BootstrapContext<StructureSet> context, HolderGetter<Structure> structures, String namespace, String path,
            String structureNamespace, String structure, int spacing, int separation, int salt) {
        context.register(key(Registries.STRUCTURE_SET, namespace, path), new StructureSet(
                structures.getOrThrow(key(Registries.STRUCTURE, structureNamespace, structure)),
                new RandomSpreadStructurePlacement(spacing, separation, RandomSpreadStructurePlacement.RandomSpreadType.LINEAR, salt)));
    }
}
