// Stand-in for Minecraft's FlatLevelGeneratorSettings: a flat world's layers, biome and structure overrides.
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.data.worldgen.HolderCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelGeneratorSettings {
    /**
     * Vanilla's codec also reads a "lakes" boolean; this one has no such field and no lakes flag.
     */
    public static final Codec<FlatLevelGeneratorSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            HolderCodecs.list(Registries.STRUCTURE_SET).optionalFieldOf("structure_overrides")
                    .forGetter(FlatLevelGeneratorSettings::structureOverrides),
            FlatLayerInfo.CODEC.listOf().fieldOf("layers").forGetter(FlatLevelGeneratorSettings::getLayersInfo),
            Codec.BOOL.optionalFieldOf("features", false).forGetter(settings -> settings.decoration),
            Biome.CODEC.fieldOf("biome").forGetter(FlatLevelGeneratorSettings::getBiome)
    ).apply(instance, (overrides, layers, features, biome) -> {
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(overrides, biome, List.of()).withLayers(layers, overrides);
        if (features) settings.setDecoration();
        return settings;
    }));
    private final Optional<HolderSet<StructureSet>> structureOverrides;
    private final List<FlatLayerInfo> layersInfo = new ArrayList<>();
    private final Holder<Biome> biome;
    private final List<Holder<PlacedFeature>> lakes;
    private final List<BlockState> layers = new ArrayList<>();
    private boolean decoration;

    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome, List<Holder<PlacedFeature>> lakes) {
        this.structureOverrides = structureOverrides;
        this.biome = biome;
        this.lakes = lakes;
    }

    /** Bedrock, two dirt, grass over plains, with villages as the only structure set when it is registered. */
    public static FlatLevelGeneratorSettings getDefault(HolderLookup<Biome> biomes, HolderLookup<StructureSet> sets, HolderLookup<PlacedFeature> features) {
        Optional<HolderSet<StructureSet>> villages = sets.get(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace("villages")))
                .map(holder -> HolderSet.direct(List.<Holder<StructureSet>>of(holder)));
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(villages, biomes.getOrThrow(Biomes.PLAINS), List.of());
        settings.layersInfo.add(new FlatLayerInfo(1, Blocks.BEDROCK));
        settings.layersInfo.add(new FlatLayerInfo(2, Blocks.DIRT));
        settings.layersInfo.add(new FlatLayerInfo(1, Blocks.GRASS_BLOCK));
        settings.updateLayers();
        return settings;
    }

    public FlatLevelGeneratorSettings withBiomeAndLayers(List<FlatLayerInfo> layers, Optional<HolderSet<StructureSet>> overrides, Holder<Biome> biome) {
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(overrides, biome, lakes);
        // The given infos are shared; vanilla copies each into a new FlatLayerInfo.
        settings.layersInfo.addAll(layers);
        settings.updateLayers();
        settings.decoration = decoration;
        return settings;
    }

    private FlatLevelGeneratorSettings withLayers(List<FlatLayerInfo> layers, Optional<HolderSet<StructureSet>> overrides) {
        return withBiomeAndLayers(layers, overrides, biome);
    }

    public void setDecoration() { decoration = true; }

    /** Expands the layer infos into one state per Y. */
    public void updateLayers() {
        layers.clear();
        // Vanilla also marks the world as void here when every layer is air.
        for (FlatLayerInfo info : layersInfo) for (int i = 0; i < info.getHeight(); i++) layers.add(info.getBlockState());
    }

    public BiomeGenerationSettings adjustGenerationSettings(Holder<Biome> biome) {
        // Vanilla returns the biome's own settings for other biomes and rebuilds them for the flat
        // biome, adding lake features when enabled; here it is simply all or EMPTY.
        return decoration ? biome.value().getGenerationSettings() : BiomeGenerationSettings.EMPTY;
    }

    public Optional<HolderSet<StructureSet>> structureOverrides() { return structureOverrides; }
    public Holder<Biome> getBiome() { return biome; }
    public List<FlatLayerInfo> getLayersInfo() { return layersInfo; }
    public List<BlockState> getLayers() { return layers; }
}
