/*
 * Generates an "Age" world by running normal noise-based terrain and then adding extra terrain,
 * carving and decoration chosen by an ordered list of feature choices. All randomness for these
 * extras comes from ageSeed, mixed with the chunk position and with how many times a choice has
 * already appeared. fillFromNoise adds floating islands, tendrils and spheres, and can first
 * filter the terrain into skylands. buildSurface can turn overworld stone and soil into netherrack
 * inside nether biomes. applyCarvers re-runs cave and canyon carvers for the chosen features, and
 * applyBiomeDecoration places the chosen features and a library structure. All state is final and
 * set in the constructor, so it round-trips through CODEC.
 */
package net.priredor.rivencraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeStructureSelection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public final class AgeFeatureChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * The three optional fields fall back to false and empty lists when absent, and decoding
     * always goes through the seven-argument constructor.
     */
    public static final MapCodec<AgeFeatureChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        BiomeSource.CODEC.fieldOf("biome_source").forGetter(AgeFeatureChunkGenerator::getBiomeSource),
        NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(generator -> generator.settings),
        AgeFeatureSelection.Choice.CODEC.listOf().fieldOf("age_features").forGetter(generator -> generator.features),
        Codec.LONG.fieldOf("age_seed").forGetter(generator -> generator.ageSeed),
        Codec.BOOL.optionalFieldOf("nether_cave_materials", false).forGetter(generator -> generator.netherCaveMaterials),
        ResourceLocation.CODEC.listOf().optionalFieldOf("nether_biomes", List.of()).forGetter(generator -> generator.netherBiomeIds),
        ResourceLocation.CODEC.listOf().optionalFieldOf("library_age_symbols", List.of()).forGetter(generator -> generator.libraryAgeSymbols)
    ).apply(instance, AgeFeatureChunkGenerator::new));

    /**
     * Kept so it can be serialized, and so the carving context can read the surface rule.
     */
    private final Holder<NoiseGeneratorSettings> settings;
    /**
     * Order matters: each choice's position among repeats of the same id (or the same choice) sets
     * its seed, so reordering changes the world.
     */
    private final List<AgeFeatureSelection.Choice> features;
    /**
     * This is the base of every seed for the added features. It is separate from the world seed
     * that the parent class and createState receive.
     */
    private final long ageSeed;
    private final boolean netherCaveMaterials;
    private final List<ResourceLocation> netherBiomeIds;
    private final List<ResourceLocation> libraryAgeSymbols;

    public AgeFeatureChunkGenerator(
        BiomeSource biomes,
        Holder<NoiseGeneratorSettings> settings,
        List<AgeFeatureSelection.Choice> features,
        long ageSeed,
        boolean netherCaveMaterials,
        List<ResourceLocation> netherBiomeIds
    ) {
        // Delegates with no library symbols.
        this(biomes, settings, features, ageSeed, netherCaveMaterials, netherBiomeIds, List.of());
    }

    public AgeFeatureChunkGenerator(
        BiomeSource biomes,
        Holder<NoiseGeneratorSettings> settings,
        List<AgeFeatureSelection.Choice> features,
        long ageSeed,
        boolean netherCaveMaterials,
        List<ResourceLocation> netherBiomeIds,
        List<ResourceLocation> libraryAgeSymbols
    ) {
        super(biomes, settings);
        this.settings = settings;
        // List.copyOf makes unmodifiable copies and rejects null elements, so later changes to the
        // caller's lists have no effect here.
        this.features = List.copyOf(features);
        this.ageSeed = ageSeed;
        this.netherCaveMaterials = netherCaveMaterials;
        this.netherBiomeIds = List.copyOf(netherBiomeIds);
        this.libraryAgeSymbols = List.copyOf(libraryAgeSymbols);
    }

    /**
     * Returns the unmodifiable copy made in the constructor.
     */
    public List<AgeFeatureSelection.Choice> ageFeatures() {
        return features;
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {
        super.buildSurface(level, structures, random, chunk);
        // Without the flag, the surface stays exactly as the parent built it.
        if (!netherCaveMaterials) return;
        // Built once per chunk so that each matched block does a set lookup rather than a list
        // scan.
        Set<ResourceLocation> netherIds = Set.copyOf(netherBiomeIds);
        // Replace overworld stone and soil with netherrack inside nether biomes
        chunk.findBlocks(AgeFeatureChunkGenerator::isOverworldCaveMaterial, (pos, state) -> {
            // Biomes are stored per 4-block cell, so block coordinates are turned into quart
            // coordinates, e.g. block x 37 becomes quart 9.
            var biome = chunk.getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ())
            );
            // A block is converted when its biome carries the nether tag or its key is listed in
            // nether_biomes.
            if (biome.is(BiomeTags.IS_NETHER)
                || biome.unwrapKey().map(key -> netherIds.contains(key.location())).orElse(false)) {
                chunk.setBlockState(pos, Blocks.NETHERRACK.defaultBlockState(), false);
            }
        });
    }

    /**
     * Dirt and grass are included so that soil near the surface is converted along with deeper
     * rock.
     */
    private static boolean isOverworldCaveMaterial(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK);
    }

    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        BiomeSource actual = getBiomeSource();
        return ChunkGeneratorStructureState.createForNormal(
            random,
            seed,
            AgeStructureSelection.planningBiomes(actual, sets, features),
            AgeStructureSelection.filteredLookup(sets, features, actual)
        );
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        CompletableFuture<ChunkAccess> filled = super.fillFromNoise(blender, random, structures, chunk);
        // If no shape feature is chosen, the parent future is returned unchanged, avoiding an
        // extra stage.
        if (features.stream().noneMatch(choice -> AgeFeatureSelection.floatingIslands(choice.id())
            || AgeFeatureSelection.tendrils(choice.id())
            || AgeFeatureSelection.spheres(choice.id())
            || AgeFeatureSelection.skylands(choice.id()))) return filled;
        return filled.thenApply(result -> {
            // The skylands filter runs before any shapes are added, so islands, tendrils and
            // spheres placed afterwards are not cut by it.
            if (features.stream().anyMatch(choice -> AgeFeatureSelection.skylands(choice.id()))) SkylandsFeature.filter(result, ageSeed);
            Map<ResourceLocation, Integer> occurrences = new HashMap<>();
            for (AgeFeatureSelection.Choice choice : features) {
                if (!AgeFeatureSelection.floatingIslands(choice.id())
                    && !AgeFeatureSelection.tendrils(choice.id())
                    && !AgeFeatureSelection.spheres(choice.id())) continue;
                // Counts repeats per id, starting at 0: the second floating-islands choice gets 1,
                // while the first tendrils choice still gets 0.
                int occurrence = occurrences.merge(choice.id(), 1, Integer::sum) - 1;
                // Multiplication binds tighter than XOR. Occurrence 0 gives ageSeed itself, and
                // occurrence 1 gives ageSeed XOR the constant.
                long featureSeed = ageSeed ^ occurrence * -7046029254386353131L;
                // Anything that reaches the final else must be spheres, because the check above
                // skipped every other id.
                if (AgeFeatureSelection.floatingIslands(choice.id()))
                    FloatingIslandFeature.generate(result, getBiomeSource(), random, featureSeed, choice);
                else if (AgeFeatureSelection.tendrils(choice.id()))
                    TendrilFeature.generate(result, featureSeed, choice);
                else SpheresFeature.generate(result, featureSeed, choice);
            }
            return result;
        });
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
        super.applyCarvers(level, seed, random, biomes, structures, chunk, step);
        // Vanilla carvers have already run. Extra carving happens only in the AIR step and only
        // when caves or ravines are chosen.
        if (step != GenerationStep.Carving.AIR || features.stream().noneMatch(choice -> AgeFeatureSelection.caves(choice.id()) || AgeFeatureSelection.ravines(choice.id()))) return;

        // The chunk must already hold a noise chunk; if it does not, this factory is invoked and
        // throws instead of building one.
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(ignored -> {
            throw new IllegalStateException("Vanilla carver did not initialize the Age noise chunk");
        });
        CarvingContext context = new CarvingContext(
            this,
            level.registryAccess(),
            chunk.getHeightAccessorForGeneration(),
            noiseChunk,
            random,
            settings.value().surfaceRule()
        );
        // The cast requires a ProtoChunk; any other chunk type fails here.
        CarvingMask mask = ((ProtoChunk) chunk).getOrCreateCarvingMask(step);
        var carvers = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_CARVER);
        // The seed 0 is replaced for each source chunk by setLargeFeatureSeed, so results depend
        // only on ageSeed, the carver kind and the source coordinates.
        WorldgenRandom sourceRandom = new WorldgenRandom(new LegacyRandomSource(0L));
        ChunkPos target = chunk.getPos();
        // Carvers query biomes through this generator's biome source rather than the chunk's
        // stored biomes.
        BiomeManager sourceBiomes = biomes.withDifferentSource((x, y, z) ->
            getBiomeSource().getNoiseBiome(x, y, z, random.sampler())
        );
        for (AgeFeatureSelection.Choice choice : features) {
            if (!AgeFeatureSelection.caves(choice.id()) && !AgeFeatureSelection.ravines(choice.id())) continue;
            // Carvers starting in chunks up to 8 away may reach into this chunk
            for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) {
                // This gives a 17 by 17 square, so 289 source chunks are checked for each cave or
                // ravine choice.
                ChunkPos source = new ChunkPos(target.x + dx, target.z + dz);
                // The source chunk's biome is sampled once, at its minimum x and z corner and
                // quart y 0.
                Holder<Biome> biome = getBiomeSource().getNoiseBiome(QuartPos.fromBlock(source.getMinBlockX()), 0, QuartPos.fromBlock(source.getMinBlockZ()), random.sampler());
                // Ravines never start in nether source chunks.
                if (AgeFeatureSelection.ravines(choice.id()) && biome.is(BiomeTags.IS_NETHER)) continue;
                // Ravines use canyon, caves in a nether source use nether_cave, and all other
                // caves use cave.
                ResourceLocation carverId = ResourceLocation.withDefaultNamespace(AgeFeatureSelection.ravines(choice.id())
                    ? "canyon"
                    : biome.is(BiomeTags.IS_NETHER) ? "nether_cave" : "cave");
                // Throws if the configured carver is not registered.
                ConfiguredWorldCarver<?> carver = carvers.getOrThrow(ResourceKey.create(Registries.CONFIGURED_CARVER, carverId)).value();
                // Caves and ravines use different salts, so a chunk's cave start and ravine start
                // are rolled independently.
                sourceRandom.setLargeFeatureSeed(ageSeed ^ (AgeFeatureSelection.ravines(choice.id()) ? 5927113457442050892L : 4846249529777210689L), source.x, source.z);
                // isStartChunk consumes the seeded random first, so the carve that follows
                // continues from the same sequence.
                if (carver.isStartChunk(sourceRandom)) carver.carve(context, chunk, sourceBiomes::getBiome, sourceRandom, noiseChunk.aquifer(), source, mask);
            }
        }
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Vanilla decoration runs first, so the features added here are placed on top of it.
        super.applyBiomeDecoration(level, chunk, structures);
        HolderLookup.RegistryLookup<PlacedFeature> registry = level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
        int x = chunk.getPos().getMinBlockX(), z = chunk.getPos().getMinBlockZ();
        // Placement modifiers compute the real positions starting from the chunk's minimum corner
        // at the bottom build height.
        BlockPos origin = new BlockPos(x, level.getMinBuildHeight(), z);
        // Keyed by the whole choice, whereas spikeOccurrences is keyed by id alone. Obelisk and
        // crystal counters are shared across every choice of their kind.
        Map<AgeFeatureSelection.Choice, Integer> occurrences = new HashMap<>();
        Map<ResourceLocation, Integer> spikeOccurrences = new HashMap<>();
        int obeliskOccurrence = 0, crystalOccurrence = 0;
        for (int index = 0; index < features.size(); index++) {
            AgeFeatureSelection.Choice choice = features.get(index);
            // Computed for every choice, even those handed to special generators; only dense ores
            // and the generic path use it.
            int occurrence = occurrences.merge(choice, 1, Integer::sum) - 1;
            if (AgeFeatureSelection.spikes(choice.id()))
                SpikesFeature.generate(level, chunk, ageSeed, choice, spikeOccurrences.merge(choice.id(), 1, Integer::sum) - 1);
            else if (AgeFeatureSelection.obelisks(choice.id()))
                ObelisksFeature.generate(level, chunk, ageSeed, choice, obeliskOccurrence++);
            else if (choice.id().equals(AgeFeatureSelection.CRYSTAL_FORMATIONS))
                CrystalFormationsFeature.generate(level, chunk, ageSeed, crystalOccurrence++);
            else if (choice.id().equals(AgeDenseOres.ID))
                AgeDenseOres.place(level, chunk, this, ageSeed, occurrence);
            else {
                if (AgeFeatureSelection.surfaceVegetation(choice.id())) {
                    // Height is sampled at local 8,8 near the chunk center, using the worldgen
                    // surface heightmap.
                    int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, 8, 8);
                    // Vegetation is skipped for the whole chunk when the center biome does not
                    // support it.
                    if (!AgeFeatureSelection.supportsSurfaceVegetation(level.getBiome(new BlockPos(x + 8, surface, z + 8))))
                        continue;
                }
                ResourceLocation key = AgeFeatureSelection.placedFeature(choice.id());
                // Ids with no placed-feature mapping are skipped without error.
                if (key == null) continue;
                // Throws if the mapped placed feature is missing from the registry.
                PlacedFeature vanilla = registry.getOrThrow(ResourceKey.create(Registries.PLACED_FEATURE, key)).value();
                var configured = vanilla.feature();
                // A material only replaces the feature for rock and lake ids; other ids keep the
                // vanilla feature and ignore it.
                if (choice.material().isPresent()) {
                    BlockState material = BuiltInRegistries.BLOCK.get(choice.material().orElseThrow()).defaultBlockState();
                    // Rocks are rebuilt as a forest rock of the material, and lakes as a lake of
                    // that fluid or block with a stone barrier.
                    if (AgeFeatureSelection.isRock(choice.id())) configured = Holder.direct(new ConfiguredFeature<>(Feature.FOREST_ROCK, new BlockStateConfiguration(material)));
                    else if (AgeFeatureSelection.isLake(choice.id())) configured = Holder.direct(new ConfiguredFeature<>(Feature.LAKE, new LakeFeature.Configuration(BlockStateProvider.simple(material), BlockStateProvider.simple(Blocks.STONE))));
                }
                // Drop biome filters and make ordinary lakes more frequent
                PlacedFeature authored = new PlacedFeature(configured, vanilla.placement().stream()
                    .filter(modifier -> !(modifier instanceof BiomeFilter))
                    .map(modifier -> AgeFeatureSelection.isLake(choice.id()) && !choice.id().getPath().equals("deep_lakes") && modifier instanceof RarityFilter
                        ? (PlacementModifier) RarityFilter.onAverageOnceEvery(12)
                        : modifier)
                    .toList());
                // Int coordinates and the hash are widened to long by the multiplications, which
                // bind before the XORs. At chunk 0,0 with occurrence 0, only ageSeed and the
                // choice's hash term remain.
                long seed = ageSeed ^ x * 341873128712L ^ z * 132897987541L ^ choice.hashCode() * -7046029254386353131L ^ occurrence * -3335678366873096957L;
                // A fresh random per choice and chunk makes placement independent of how many
                // features came earlier.
                authored.place(level, this, RandomSource.create(seed), origin);
            }
        }
        // The library is placed only when nether cave materials are off.
        if (!netherCaveMaterials) MystcraftLibraryFeature.generate(level, chunk, ageSeed, libraryAgeSymbols);
    }
}
