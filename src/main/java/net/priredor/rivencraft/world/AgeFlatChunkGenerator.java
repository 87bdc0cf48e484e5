package net.priredor.rivencraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeStructureSelection;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Flat-layer generator that adds Age features on top of the configured layers. Surface building,
 * carvers, mob spawning and debug info are left empty, so only the layers and the Age features
 * shape the terrain.
 */
public final class AgeFlatChunkGenerator extends ChunkGenerator {
    /**
     * The Age fields are optional and default to empty lists and a seed of 0, so plain flat
     * settings without Age data still decode.
     */
    public static final MapCodec<AgeFlatChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.biomeSource),
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings").forGetter(AgeFlatChunkGenerator::settings),
            AgeFeatureSelection.Choice.CODEC.listOf().optionalFieldOf("age_features", List.of())
                    .forGetter(generator -> generator.features),
            Codec.LONG.optionalFieldOf("age_seed", 0L).forGetter(generator -> generator.ageSeed),
            ResourceLocation.CODEC.listOf().optionalFieldOf("library_age_symbols", List.of())
                    .forGetter(generator -> generator.libraryAgeSymbols)
    ).apply(instance, (biomeSource, settings, features, ageSeed, librarySymbols) ->
            new AgeFlatChunkGenerator(biomeSource, settings, features, ageSeed, librarySymbols)));
    private final FlatLevelGeneratorSettings settings;
    private final List<AgeFeatureSelection.Choice> features;
    private final long ageSeed;
    private final List<ResourceLocation> libraryAgeSymbols;

    public AgeFlatChunkGenerator(BiomeSource biomeSource, FlatLevelGeneratorSettings settings) {
        this(biomeSource, settings, List.of(), 0L);
    }

    public AgeFlatChunkGenerator(
            BiomeSource biomeSource,
            FlatLevelGeneratorSettings settings,
            List<AgeFeatureSelection.Choice> features,
            long ageSeed
    ) {
        this(biomeSource, settings, features, ageSeed, List.of());
    }

    public AgeFlatChunkGenerator(
            BiomeSource biomeSource,
            FlatLevelGeneratorSettings settings,
            List<AgeFeatureSelection.Choice> features,
            long ageSeed,
            List<ResourceLocation> librarySymbols
    ) {
        // adjustGenerationSettings is cached per input biome, so it runs only once for each biome.
        super(biomeSource, Util.memoize(settings::adjustGenerationSettings));
        this.settings = settings;
        // Immutable copies, so later changes to the caller's lists do not reach generation.
        // List.copyOf rejects null elements.
        this.features = List.copyOf(features);
        this.ageSeed = ageSeed;
        this.libraryAgeSymbols = List.copyOf(librarySymbols);
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }

    public List<AgeFeatureSelection.Choice> ageFeatures() {
        return features;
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
        // Both the planning biomes and the allowed sets are narrowed by the Age features before
        // the structure state is built.
        return ChunkGeneratorStructureState.createForFlat(
                randomState,
                seed,
                AgeStructureSelection.planningBiomes(biomeSource, structureSets, features),
                AgeStructureSelection.allowedSets(sets, features, biomeSource)
        );
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        // Example: a min build height of -64 and 4 layers give -60, the first block above the
        // layers. The layer count is capped at the level height.
        return level.getMinBuildHeight() + Math.min(level.getHeight(), settings.getLayers().size());
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender,
            RandomState random,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        List<BlockState> layers = settings.getLayers();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        // Layers beyond the chunk height are dropped. A null layer is skipped and stays air.
        // Heightmaps are updated in the same pass because they were fetched unprimed.
        for (int layerIndex = 0; layerIndex < Math.min(chunk.getHeight(), layers.size()); layerIndex++) {
            BlockState state = layers.get(layerIndex);
            if (state == null) {
                continue;
            }
            int y = chunk.getMinBuildHeight() + layerIndex;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockState(position.set(x, y, z), state, false);
                    oceanFloor.update(x, y, z, state);
                    worldSurface.update(x, y, z, state);
                }
            }
        }

        // The skylands filter runs before the volume features below, so it only sees the flat
        // layers.
        if (features.stream().anyMatch(choice -> AgeFeatureSelection.skylands(choice.id()))) {
            SkylandsFeature.filter(chunk, ageSeed);
        }
        // Counts each feature id separately, so repeated choices of one id get distinct seeds. The
        // first occurrence is 0, which leaves occurrenceSeed equal to ageSeed.
        Map<ResourceLocation, Integer> volumeOccurrences = new HashMap<>();
        for (AgeFeatureSelection.Choice choice : features) {
            if (!(AgeFeatureSelection.floatingIslands(choice.id()) || AgeFeatureSelection.tendrils(choice.id())
                    || AgeFeatureSelection.spheres(choice.id()))) {
                continue;
            }
            int occurrence = volumeOccurrences.merge(choice.id(), 1, Integer::sum) - 1;
            // The multiplication binds before the XOR, so this is ageSeed ^ (occurrence *
            // constant).
            long occurrenceSeed = ageSeed ^ occurrence * -7046029254386353131L;
            if (AgeFeatureSelection.floatingIslands(choice.id())) {
                FloatingIslandFeature.generate(chunk, biomeSource, random, occurrenceSeed, choice);
            } else if (AgeFeatureSelection.tendrils(choice.id())) {
                TendrilFeature.generate(chunk, occurrenceSeed, choice);
            } else {
                SpheresFeature.generate(chunk, occurrenceSeed, choice);
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // Vanilla biome decoration is placed before spikes, obelisks and the library.
        super.applyBiomeDecoration(level, chunk, structureManager);
        // Each counter advances only for its own feature type, so a spike's seed does not depend
        // on how many obelisks come before it.
        int spikeOccurrence = 0;
        int obeliskOccurrence = 0;
        for (AgeFeatureSelection.Choice choice : features) {
            if (AgeFeatureSelection.spikes(choice.id())) {
                SpikesFeature.generate(level, chunk, ageSeed, choice, spikeOccurrence++);
            }
            if (AgeFeatureSelection.obelisks(choice.id())) {
                ObelisksFeature.generate(level, chunk, ageSeed, choice, obeliskOccurrence++);
            }
        }
        // Runs for every chunk, even when the feature list is empty.
        MystcraftLibraryFeature.generate(level, chunk, ageSeed, libraryAgeSymbols);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types heightmap, LevelHeightAccessor level, RandomState random) {
        List<BlockState> layers = settings.getLayers();
        // Scans from the top layer down to the first state this heightmap treats as opaque, and
        // returns the y just above it. Example: a min of -64 with three opaque layers gives -64 +
        // 2 + 1 = -61. With no opaque layer the result is the min build height.
        for (int index = Math.min(layers.size(), level.getHeight()) - 1; index >= 0; index--) {
            BlockState state = layers.get(index);
            if (state != null && heightmap.isOpaque().test(state)) {
                return level.getMinBuildHeight() + index + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Null layers become air, and the column is truncated to the level height.
        return new NoiseColumn(level.getMinBuildHeight(), settings.getLayers().stream()
                .limit(level.getHeight())
                .map(state -> state == null ? Blocks.AIR.defaultBlockState() : state)
                .toArray(BlockState[]::new));
    }

    @Override
    public void addDebugScreenInfo(List<String> output, RandomState random, BlockPos pos) {
    }

    @Override
    public void applyCarvers(
            WorldGenRegion level,
            long seed,
            RandomState random,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk,
            GenerationStep.Carving stage
    ) {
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
