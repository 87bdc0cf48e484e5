package net.priredor.rivencraft.age;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.priredor.rivencraft.shared.FlatBiomeMaterials;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Util;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Flat-layer generator over a multi-biome source: each layer block is swapped per biome by
 * FlatBiomeMaterials, so Nether and End biomes get their own ground. Surface building, carvers,
 * mob spawning and debug info are left empty; PortFeatureChunkGenerator adds the Age features.
 */
public final class PortFlatChunkGenerator extends ChunkGenerator {
    /**
     * The nether biome list is optional and defaults to empty, so plain flat settings still
     * decode.
     */
    public static final MapCodec<PortFlatChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.getBiomeSource()),
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings").forGetter(PortFlatChunkGenerator::settings),
            Identifier.CODEC.listOf().optionalFieldOf("nether_biomes", List.of())
                    .forGetter(generator -> generator.netherBiomes)
    ).apply(instance, PortFlatChunkGenerator::new));
    private final FlatLevelGeneratorSettings settings;
    /** Biomes that get Nether ground even without the Nether tag (e.g. TerraBlender regions). */
    private final List<Identifier> netherBiomes;

    public PortFlatChunkGenerator(
            BiomeSource biomeSource,
            FlatLevelGeneratorSettings settings,
            List<Identifier> netherBiomes
    ) {
        // adjustGenerationSettings is cached per input biome, so it runs only once for each biome.
        super(biomeSource, Util.memoize(settings::adjustGenerationSettings));
        this.settings = settings;
        // Immutable copy, so later changes to the caller's list do not reach generation.
        // List.copyOf rejects null elements.
        this.netherBiomes = List.copyOf(netherBiomes);
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets,
            RandomState randomState,
            long seed
    ) {
        // Structure overrides in the flat settings, when present, replace the full registry of
        // structure sets.
        Stream<Holder<StructureSet>> sets = settings.structureOverrides()
                .map(HolderSet::stream)
                .orElseGet(() -> structureSets.listElements().map(reference -> reference));
        return ChunkGeneratorStructureState.createForFlat(
                randomState,
                seed,
                getOrigin(randomState),
                getBiomeSource(),
                sets
        );
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        // Example: a min build height of -64 and 4 layers give -60, the first block above the
        // layers. The layer count is capped at the level height.
        return level.getMinY() + Math.min(level.getHeight(), settings.getLayers().size());
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(
            ChunkAccess chunk,
            Blender blender,
            RandomState random,
            StructureManager structures,
            BiomeManager biomes,
            WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes
    ) {
        List<BlockState> layers = settings.getLayers();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int originX = chunk.getPos().getMinBlockX(), originZ = chunk.getPos().getMinBlockZ();

        // Layers beyond the chunk height are dropped. A null layer is skipped and stays air.
        // Heightmaps are updated in the same pass because they were fetched unprimed.
        for (int layerIndex = 0; layerIndex < Math.min(chunk.getHeight(), layers.size()); layerIndex++) {
            BlockState layer = layers.get(layerIndex);
            if (layer == null) {
                continue;
            }
            int y = chunk.getMinY() + layerIndex;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // The biome at this block decides the layer's material.
                    Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(originX + x), QuartPos.fromBlock(y),
                            QuartPos.fromBlock(originZ + z));
                    BlockState state = FlatBiomeMaterials.layer(layer, biome, biome.unwrapKey()
                            .map(key -> netherBiomes.contains(key.identifier())).orElse(false));
                    chunk.setBlockState(position.set(originX + x, y, originZ + z), state);
                    oceanFloor.update(x, y, z, state);
                    worldSurface.update(x, y, z, state);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types heightmap, LevelHeightAccessor level, RandomState random) {
        List<BlockState> layers = settings.getLayers();
        // Scans from the top layer down to the first state this heightmap treats as opaque, and
        // returns the y just above it. Example: a min of -64 with three opaque layers gives -64 +
        // 2 + 1 = -61. With no opaque layer the result is the min build height. The biome swap
        // only trades solid ground for solid ground, so the raw layers give the same height.
        for (int index = Math.min(layers.size(), level.getHeight()) - 1; index >= 0; index--) {
            BlockState state = layers.get(index);
            if (state != null && heightmap.isOpaque().test(state)) {
                return level.getMinY() + index + 1;
            }
        }
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Null layers become air, and the column is truncated to the level height.
        return new NoiseColumn(level.getMinY(), settings.getLayers().stream()
                .limit(level.getHeight())
                .map(state -> state == null ? Blocks.AIR.defaultBlockState() : state)
                .toArray(BlockState[]::new));
    }

    @Override
    public void addDebugScreenInfo(List<String> output, RandomState random, BlockPos pos, SamplerContext context) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return -63;
    }
}
