/*
 * Returns a new, unregistered noise settings holder that copies every field of base except the
 * material rule. That rule becomes a sequence tried in order: the End rule for the five End
 * biomes, the Nether rule for the five vanilla Nether biomes plus any Nether biome ids
 * TerraBlenderBiomes reports, and finally base's own rule. Both registries are fetched with
 * lookupOrThrow, so a provider lacking the biome or material rule registry fails at once.
 */
package net.priredor.rivencraft.age;

import java.util.List;
import java.util.stream.Stream;

import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.material.EndMaterialRules;
import net.minecraft.data.worldgen.material.NetherMaterialRules;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

/** Puts the End and Nether material rules, including TerraBlender Nether biomes, ahead of the base rule. */
final class PortBiomeMaterialRules {
    private PortBiomeMaterialRules() {}

    static Holder<NoiseGeneratorSettings> apply(
            HolderLookup.Provider registries, NoiseGeneratorSettings base) {
        HolderLookup.RegistryLookup<Biome> biomes = registries.lookupOrThrow(
                Registries.BIOME);
        HolderLookup.RegistryLookup<MaterialRule> rules = registries.lookupOrThrow(
                Registries.MATERIAL_RULE);
        // distinct drops a TerraBlender id that repeats a vanilla key, so each biome appears once
        // in the Nether test.
        List<ResourceKey<Biome>> nether = Stream.concat(Stream.of(
                        Biomes.NETHER_WASTES, Biomes.SOUL_SAND_VALLEY, Biomes.CRIMSON_FOREST,
                        Biomes.WARPED_FOREST, Biomes.BASALT_DELTAS),
                TerraBlenderBiomes.nether(registries).stream()
                        .map(id -> ResourceKey.create(Registries.BIOME, id)))
                .distinct().toList();
        // Java cannot create a generic array directly, so a wildcard key array is cast for the
        // varargs isBiome call; every element is a biome key.
        @SuppressWarnings("unchecked")
        ResourceKey<Biome>[] netherKeys = nether.toArray(
                (ResourceKey<Biome>[]) new ResourceKey<?>[0]);
        // A sequence uses the first rule that yields a block, so base's rule only decides biomes
        // outside both lists.
        MaterialRule materials = MaterialRules.sequence(
                MaterialRules.ifTrue(
                        MaterialRules.isBiome(biomes, Biomes.THE_END,
                                Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS,
                                Biomes.SMALL_END_ISLANDS, Biomes.END_BARRENS),
                        MaterialRules.getRule(rules, EndMaterialRules.END)),
                MaterialRules.ifTrue(
                        MaterialRules.isBiome(biomes, netherKeys),
                        MaterialRules.getRule(rules, NetherMaterialRules.NETHER)),
                base.materialRule().value());
        // Arguments follow the constructor's field order, and only the material rule slot differs
        // from base.
        return Holder.direct(new NoiseGeneratorSettings(base.noiseSettings(),
                base.defaultBlock(), base.defaultFluid(), base.noiseRouter(),
                Holder.direct(materials), base.spawnTarget(), base.seaLevel(),
                base.disableMobGeneration(), base.aquifers(),
                base.useLegacyRandomSource(), base.debugFunctions()));
    }
}
