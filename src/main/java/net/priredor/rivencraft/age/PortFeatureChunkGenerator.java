/*
 * Wraps another chunk generator and layers extra world features on top of what it produces.
 * Biomes, heights, spawning, structure lookup and most terrain calls go straight to the wrapped
 * base. Configured terrain shapes are carved after the base terrain future completes. After the
 * base decoration step, each chunk gets dense ores, surface shapes, rocks, dungeons, lakes,
 * vegetation, libraries and flooding, in that fixed order. Random sources are seeded from the age
 * seed, mixed with chunk coordinates and per-page occurrence counters. When a terrain plan asks
 * for it, structure placement runs from a filtered structure-set lookup instead of the base's own.
 */
package net.priredor.rivencraft.age;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.feature.BlockBlobFeature;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Each optional plan may be null, and every step that uses it checks for null first, so an absent
 * plan adds nothing on top of the base generator.
 */
public final class PortFeatureChunkGenerator extends ChunkGenerator {
    /**
     * Rocks reuse only the placement modifiers of this registered feature; the blob itself is
     * rebuilt for each chosen material.
     */
    private static final net.minecraft.resources.ResourceKey<PlacedFeature> FOREST_ROCK =
            net.minecraft.resources.ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.withDefaultNamespace("forest_rock"));
    /**
     * Placed unchanged, once per configured dungeon pass, from each chunk's origin.
     */
    private static final net.minecraft.resources.ResourceKey<PlacedFeature> DUNGEONS =
            net.minecraft.resources.ResourceKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath("rivencraft", "dungeons"));
    /**
     * Blocks that a rock blob may rest on, given to every rebuilt rock blob as its placement
     * predicate.
     */
    private static final TagKey<Block> ROCK_GROUND =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("forest_rock_can_place_on"));

    /**
     * Only base and age_seed are required. An absent plan decodes to null, and the getters wrap
     * null with Optional.ofNullable, so a null plan encodes back as a missing field. Dungeons must
     * lie in 0..32 and default to 0, libraries defaults to false, and library_symbols defaults to
     * an empty list.
     */
    public static final MapCodec<PortFeatureChunkGenerator> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                            ChunkGenerator.CODEC.fieldOf("base")
                                    .forGetter(generator -> generator.base),
                            PortRockPlan.CODEC.optionalFieldOf("rocks")
                                    .forGetter(generator -> Optional.ofNullable(generator.rocks)),
                            PortVegetationPlan.CODEC.optionalFieldOf("vegetation")
                                    .forGetter(generator -> Optional.ofNullable(generator.vegetation)),
                            Codec.intRange(0, 32).optionalFieldOf("dungeons", 0)
                                    .forGetter(generator -> generator.dungeons),
                            PortLakePlan.CODEC.optionalFieldOf("lakes")
                                    .forGetter(generator -> Optional.ofNullable(generator.lakes)),
                            PortTerrainFeaturePlan.CODEC.optionalFieldOf("terrain_features")
                                    .forGetter(generator -> Optional.ofNullable(generator.terrainFeatures)),
                            Codec.LONG.fieldOf("age_seed")
                                    .forGetter(generator -> generator.ageSeed),
                            Codec.BOOL.optionalFieldOf("libraries", false)
                                    .forGetter(generator -> generator.libraries),
                            Identifier.CODEC.listOf().optionalFieldOf("library_symbols", List.of())
                                    .forGetter(generator -> generator.librarySymbols)
                    )
                    .apply(instance, (base, rocks, vegetation, dungeons, lakes, terrainFeatures, seed, libraries, symbols) ->
                            new PortFeatureChunkGenerator(
                                    base,
                                    rocks.orElse(null),
                                    vegetation.orElse(null),
                                    dungeons,
                                    lakes.orElse(null),
                                    terrainFeatures.orElse(null),
                                    seed,
                                    libraries,
                                    symbols
                            )
                    ));
    private final ChunkGenerator base;
    private final PortRockPlan rocks;
    private final PortVegetationPlan vegetation;
    private final int dungeons;
    private final PortLakePlan lakes;
    private final PortTerrainFeaturePlan terrainFeatures;
    private final long ageSeed;
    private final boolean libraries;
    private final List<Identifier> librarySymbols;
    /**
     * Derived once from the library symbols and handed to PortFlooding.apply at the very end of
     * every chunk's decoration.
     */
    private final int floodSurface;

    public PortFeatureChunkGenerator(
            ChunkGenerator base,
            PortRockPlan rocks,
            PortVegetationPlan vegetation,
            int dungeons,
            PortLakePlan lakes,
            PortTerrainFeaturePlan terrainFeatures,
            long ageSeed
    ) {
        // Convenience form with libraries off and no symbols, so the flood level is derived from
        // an empty list.
        this(base, rocks, vegetation, dungeons, lakes, terrainFeatures, ageSeed, false, List.of());
    }

    public PortFeatureChunkGenerator(
            ChunkGenerator base,
            PortRockPlan rocks,
            PortVegetationPlan vegetation,
            int dungeons,
            PortLakePlan lakes,
            PortTerrainFeaturePlan terrainFeatures,
            long ageSeed,
            boolean libraries,
            List<Identifier> librarySymbols
    ) {
        // Borrows the base's biome source and its per-biome generation settings, so biome-driven
        // feature steps in the superclass see the same biomes as the base.
        super(base.getBiomeSource(), base::getBiomeGenerationSettings);
        this.base = base;
        this.rocks = rocks;
        this.vegetation = vegetation;
        this.dungeons = dungeons;
        this.lakes = lakes;
        this.terrainFeatures = terrainFeatures;
        this.ageSeed = ageSeed;
        this.libraries = libraries;
        // The stored list cannot be changed through the caller's list afterwards; List.copyOf
        // rejects null elements.
        this.librarySymbols = List.copyOf(librarySymbols);
        this.floodSurface = PortFlooding.requested(librarySymbols);
    }

    public int floodSurface() {
        return floodSurface;
    }

    public ChunkGenerator base() {
        return base;
    }

    public PortRockPlan rocks() {
        return rocks;
    }

    public PortVegetationPlan vegetation() {
        return vegetation;
    }

    public int dungeons() {
        return dungeons;
    }

    public PortLakePlan lakes() {
        return lakes;
    }

    public PortTerrainFeaturePlan terrainFeatures() {
        return terrainFeatures;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public void validate() {
        base.validate();
    }

    @Override
    public ChunkPos getOrigin(RandomState random) {
        return base.getOrigin(random);
    }

    @Override
    public Optional<Identifier> getTypeNameForDataFixer() {
        return base.getTypeNameForDataFixer();
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(
            RandomState random,
            Blender blender,
            StructureManager structures,
            ChunkAccess chunk
    ) {
        return base.createBiomes(random, blender, structures, chunk);
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> sets,
            RandomState random,
            long seed
    ) {
        // When structures are controlled, the state is built from a structure-set lookup filtered
        // by the plan's structures and this biome source, and planning uses the biome source from
        // PortStructurePages.planningBiomes. Otherwise the base builds its own state.
        if (controlsStructures()) {
            HolderLookup<StructureSet> lookup =
                    PortStructurePages.filtered(sets, terrainFeatures.structures(), getBiomeSource());
            BiomeSource planning = PortStructurePages.planningBiomes(
                    getBiomeSource(),
                    sets,
                    terrainFeatures.structures()
            );
            // Flat bases go through the flat factory, which takes the set holders as a stream,
            // while every other base uses the normal factory with the lookup itself.
            if (this.base instanceof PortFlatChunkGenerator || this.base instanceof FlatLevelSource) {
                return ChunkGeneratorStructureState.createForFlat(
                        random,
                        seed,
                        getOrigin(random),
                        planning,
                        lookup.listElements().map(holder -> (Holder<StructureSet>) holder)
                );
            }
            return ChunkGeneratorStructureState.createForNormal(
                    random,
                    seed,
                    getOrigin(random),
                    planning,
                    lookup
            );
        }
        return base.createState(sets, random, seed);
    }

    /**
     * True only when a terrain plan exists and it either sets structureControl or names at least
     * one structure. The null test is what guards the plan dereferences in createState.
     */
    private boolean controlsStructures() {
        return this.terrainFeatures != null
                && (this.terrainFeatures.structureControl() || !this.terrainFeatures.structures().isEmpty());
    }

    @Override
    public void createStructures(
            RegistryAccess registries,
            ChunkGeneratorStructureState state,
            StructureManager structures,
            ChunkAccess chunk,
            StructureTemplateManager templates,
            ResourceKey<Level> dimension
    ) {
        // Uses the same test as createState, so the superclass places structures from the filtered
        // state built there, and the base's own placement runs only when that state came from the
        // base.
        if (controlsStructures())
            super.createStructures(registries, state, structures, chunk, templates, dimension);
        else base.createStructures(registries, state, structures, chunk, templates, dimension);
    }

    @Override
    public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
        // References are always resolved by the base, whichever state placed the structures.
        base.createReferences(level, structures, chunk);
    }

    @Override
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(
            ServerLevel level,
            HolderSet<Structure> targets,
            BlockPos origin,
            int radius,
            boolean skipKnown
    ) {
        return base.findNearestMapStructure(level, targets, origin, radius, skipKnown);
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
        base.spawnOriginalMobs(level);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor height) {
        return base.getSpawnHeight(height);
    }

    @Override
    public int getGenDepth() {
        return base.getGenDepth();
    }

    @Override
    public int getSeaLevel() {
        return base.getSeaLevel();
    }

    @Override
    public int getMinY() {
        return base.getMinY();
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
        // The base terrain is built first and the extra shapes are applied when its future
        // completes. Without a plan, or with neither skylands nor any choices, the base future is
        // returned untouched.
        CompletableFuture<ChunkAccess> built =
                base.buildTerrain(chunk, blender, random, structures, biomes, carverBiomeRegion, possibleBiomes);
        if (this.terrainFeatures == null
                || (!this.terrainFeatures.skylands() && this.terrainFeatures.choices().isEmpty()))
            return built;
        return built.thenApply(result -> {
            // The skylands filter runs before any carved shape, so shapes added afterwards are not
            // affected by it.
            if (this.terrainFeatures.skylands()) PortSkylandsFeature.filter(result, this.ageSeed);
            Map<Identifier, Integer> occurrences = new HashMap<>();
            for (PortTerrainFeaturePlan.Choice choice : this.terrainFeatures.choices()) {
                // Surface pages are left to applyBiomeDecoration, which needs a WorldGenLevel
                // rather than a bare chunk.
                if (PortTerrainFeaturePlan.isSurface(choice.page())) continue;
                // Counts repeats of the same page so that each copy gets its own seed. The first
                // copy of a page gets 0, the second 1, and so on.
                int occurrence = occurrences.merge(choice.page(), 1, Integer::sum) - 1;
                // Multiplication binds before XOR, so occurrence 0 yields the age seed itself and
                // occurrence 1 yields ageSeed ^ -7046029254386353131.
                long featureSeed = this.ageSeed ^ occurrence * -7046029254386353131L;
                BlockState material = BuiltInRegistries.BLOCK
                        .getValue(choice.material())
                        .defaultBlockState();
                if (choice.page().equals(PortTerrainFeaturePlan.FLOATING_ISLANDS)) {
                    PortFloatingIslandFeature.generate(result, featureSeed, material);
                } else if (choice.page().equals(PortTerrainFeaturePlan.TENDRILS)) {
                    PortTendrilFeature.generate(result, featureSeed, material);
                } else if (choice.page().equals(PortTerrainFeaturePlan.SPHERES)) {
                    PortSpheresFeature.generate(result, featureSeed, material);
                } else {
                    // Thrown inside thenApply, so the returned future completes exceptionally
                    // instead of the exception reaching the caller directly.
                    throw new IllegalStateException(
                            "Unsupported terrain feature: " + choice.page());
                }
            }
            return result;
        });
    }

    @Override
    public int getBaseHeight(
            int x,
            int z,
            Heightmap.Types type,
            LevelHeightAccessor height,
            RandomState random
    ) {
        return base.getBaseHeight(x, z, type, height, random);
    }

    @Override
    public NoiseColumn getBaseColumn(
            int x,
            int z,
            LevelHeightAccessor height,
            RandomState random
    ) {
        return base.getBaseColumn(x, z, height, random);
    }

    @Override
    public void addDebugScreenInfo(
            List<String> info,
            RandomState random,
            BlockPos pos,
            SamplerContext context
    ) {
        base.addDebugScreenInfo(info, random, pos, context);
    }

    @Override
    public void refreshFeaturesPerStep() {
        base.refreshFeaturesPerStep();
        // Refreshes the base's per-step feature data and also the superclass's copy, which this
        // wrapper uses when it places structures itself.
        super.refreshFeaturesPerStep();
    }

    @Override
    public void applyBiomeDecoration(
            WorldGenLevel level,
            ChunkAccess chunk,
            StructureManager structures
    ) {
        // The base decorates first, so everything below is placed over an already decorated chunk.
        base.applyBiomeDecoration(level, chunk, structures);
        if (this.terrainFeatures != null) {
            PortDenseOres.place(level, chunk, this, this.ageSeed, this.terrainFeatures.denseOres());
            // Each surface page keeps its own counter, so the first spikes choice gets 0 and a
            // second one gets 1, independent of how many obelisks come before it. Crystal
            // formations take no material.
            int spikeOccurrence = 0;
            int obeliskOccurrence = 0;
            int crystalOccurrence = 0;
            for (PortTerrainFeaturePlan.Choice choice : this.terrainFeatures.choices()) {
                if (!PortTerrainFeaturePlan.isSurface(choice.page())) continue;
                BlockState material = BuiltInRegistries.BLOCK
                        .getValue(choice.material())
                        .defaultBlockState();
                if (choice.page().equals(PortTerrainFeaturePlan.SPIKES)) {
                    PortSpikesFeature.generate(level, chunk, this.ageSeed, material, spikeOccurrence++);
                } else if (choice.page().equals(PortTerrainFeaturePlan.OBELISKS)) {
                    PortObelisksFeature.generate(level, chunk, this.ageSeed, material, obeliskOccurrence++);
                } else if (choice.page().equals(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS)) {
                    PortCrystalFormationsFeature.generate(level, chunk, this.ageSeed, crystalOccurrence++);
                } else {
                    throw new IllegalStateException(
                            "Unsupported surface feature: " + choice.page());
                }
            }
        }
        ChunkPos chunkPos = chunk.getPos();
        // Mixes the chunk coordinates into the age seed. Chunk (0,0) gives the age seed itself,
        // and chunk (1,0) gives ageSeed ^ 341873128712.
        long chunkSeed = this.ageSeed
                ^ chunkPos.x() * 341873128712L
                ^ chunkPos.z() * 132897987541L;
        // The origin is the chunk's minimum corner at the level's lowest Y; the placement
        // modifiers choose the actual positions from there.
        BlockPos origin =
                new BlockPos(chunkPos.getMinBlockX(), level.getMinY(), chunkPos.getMinBlockZ());
        if (this.rocks != null) {
            // lookupOrThrow and getOrThrow throw when the registry or the feature is absent. The
            // BiomeFilter is removed so rocks are not limited to the biomes listed in the vanilla
            // placement.
            PlacedFeature vanilla = level.registryAccess()
                    .lookupOrThrow(Registries.PLACED_FEATURE)
                    .getOrThrow(FOREST_ROCK)
                    .value();
            List<PlacementModifier> placement = vanilla.placement().stream()
                    .filter(modifier -> !(modifier instanceof BiomeFilter))
                    .toList();
            // One pass per listed material, each seeded chunkSeed ^ occurrence *
            // -3335678366873096957, so pass 0 uses the chunk seed unchanged.
            for (int occurrence = 0; occurrence < this.rocks.materials().size(); occurrence++) {
                RandomSource random = RandomSource.create(
                        chunkSeed ^ occurrence * -3335678366873096957L);
                BlockState material = BuiltInRegistries.BLOCK
                        .getValue(this.rocks.materials().get(occurrence))
                        .defaultBlockState();
                // The blob is wrapped with Holder.direct and is never registered; it uses the
                // chosen material and accepts only the ROCK_GROUND tag.
                PlacedFeature authored = new PlacedFeature(
                        Holder.direct(new BlockBlobFeature(
                                material,
                                BlockPredicate.matchesTag(ROCK_GROUND)
                        )),
                        placement
                );
                authored.place(level, this, random, origin);
            }
        }
        // The configured count gives the number of placement passes. A fixed constant XORed into
        // the seed keeps dungeon pass n off the random stream used by rock pass n in the same
        // chunk.
        if (this.dungeons > 0) {
            PlacedFeature authored = level.registryAccess()
                    .lookupOrThrow(Registries.PLACED_FEATURE)
                    .getOrThrow(DUNGEONS)
                    .value();
            for (int occurrence = 0; occurrence < this.dungeons; occurrence++) {
                RandomSource random = RandomSource.create(
                        chunkSeed ^ 0x44554e47454f4e53L
                                ^ occurrence * -3335678366873096957L);
                authored.place(level, this, random, origin);
            }
        }
        if (this.lakes != null) {
            Registry<PlacedFeature> registry =
                    level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
            Map<PortLakePlan.Choice, Integer> occurrences = new HashMap<>();
            for (PortLakePlan.Choice choice : this.lakes.choices()) {
                // Each lake page maps to a registered placed feature, which must wrap a
                // LakeFeature; otherwise decoration fails with an IllegalStateException.
                PlacedFeature vanilla = registry.getOrThrow(net.minecraft.resources.ResourceKey.create(
                        Registries.PLACED_FEATURE,
                        PortLakePlan.placedFeature(choice.page()))).value();
                if (!(vanilla.feature().value() instanceof LakeFeature lake))
                    throw new IllegalStateException(
                            "Lake placement no longer references a LakeFeature: " + choice.page());
                BlockState fluid = BuiltInRegistries.BLOCK
                        .getValue(choice.fluid())
                        .defaultBlockState();
                // Copies the vanilla lake's barrier and its three predicates, and swaps only the
                // fluid provider for the chosen block.
                LakeFeature feature = new LakeFeature(
                        BlockStateProvider.holderOf(fluid),
                        lake.barrier(),
                        lake.canPlaceFeature(),
                        lake.canReplaceWithAirOrFluid(),
                        lake.canReplaceWithBarrier()
                );
                // The BiomeFilter is dropped. For pages that are not deep, any RarityFilter
                // becomes once every 12 chunks on average, while deep pages keep their vanilla
                // rarity.
                PlacedFeature authored = new PlacedFeature(
                        Holder.direct(feature),
                        vanilla.placement().stream()
                                .filter(modifier -> !(modifier instanceof BiomeFilter))
                                .map(modifier ->
                                        !PortLakePlan.isDeep(choice.page()) && modifier instanceof RarityFilter
                                                ? RarityFilter.onAverageOnceEvery(12)
                                                : modifier)
                                .toList()
                );
                // Repeats are counted by Choice equality, so two equal choices get occurrences 0
                // and 1. The choice's hash is also mixed into the seed, so different choices at
                // the same occurrence use different streams.
                int occurrence = occurrences.merge(choice, 1, Integer::sum) - 1;
                RandomSource random = RandomSource.create(
                        chunkSeed
                                ^ choice.hashCode() * -7046029254386353131L
                                ^ occurrence * -3335678366873096957L);
                authored.place(level, this, random, origin);
            }
        }
        if (this.vegetation != null) {
            // Samples the worldgen surface height at column (8,8) of the chunk, then reads the
            // biome at that point in world coordinates to classify the chunk as a whole.
            int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, 8, 8);
            Holder<Biome> biome = level.getBiome(new BlockPos(
                    chunkPos.getMinBlockX() + 8,
                    surface,
                    chunkPos.getMinBlockZ() + 8
            ));
            // False for End-tagged biomes and for cave biomes. It gates only the generic
            // vegetation pages, not the shelf-mushroom, flower or tree pages.
            boolean surfaceBiome = !biome.is(BiomeTags.IS_END) && !PortRegistryPages.isCaveBiome(biome);
            Registry<PlacedFeature> registry =
                    level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
            // Computed lazily on the first shelf-mushroom page and reused by later ones. Pages
            // that add logs reset it to null, so a later mushroom page searches again, which makes
            // page order matter.
            List<BlockPos> mushroomHosts = null;
            for (int occurrence = 0; occurrence < this.vegetation.pages().size(); occurrence++) {
                Identifier page = this.vegetation.pages().get(occurrence);
                // Seeded like lakes, by the page hash and its index in the list, so the same page
                // listed twice gets two different streams.
                RandomSource random = RandomSource.create(
                        chunkSeed
                                ^ page.hashCode() * -7046029254386353131L
                                ^ occurrence * -3335678366873096957L);
                if (page.equals(PortVegetationPlan.SHELF_MUSHROOMS)) {
                    if (mushroomHosts == null) mushroomHosts = PortShelfMushrooms.findHosts(chunk);
                    PortShelfMushrooms.decorate(level, chunk, mushroomHosts, random);
                } else if (page.equals(PortVegetationPlan.FLOWERS)
                        || page.equals(PortVegetationPlan.TREES)
                        || page.equals(PortVegetationPlan.HUGE_TREES)) {
                    // These pages are passed the page path with its first eight characters
                    // removed; a path feature/x yields x. The page's placed-feature id goes in as
                    // well.
                    PortSurfaceVegetation.place(
                            level,
                            this,
                            chunk,
                            page.getPath().substring("feature/".length()),
                            PortVegetationPlan.placedFeature(page),
                            random
                    );
                    if (PortVegetationPlan.addsLogs(page)) mushroomHosts = null;
                } else if (surfaceBiome) {
                    // Any other page places its vanilla feature with the BiomeFilter removed, but
                    // only in surface biomes.
                    Identifier placedId = PortVegetationPlan.placedFeature(page);
                    PlacedFeature vanilla = registry.getOrThrow(net.minecraft.resources.ResourceKey.create(
                            Registries.PLACED_FEATURE,
                            placedId)).value();
                    PlacedFeature authored = new PlacedFeature(
                            vanilla.feature(),
                            vanilla.placement().stream()
                                    .filter(modifier -> !(modifier instanceof BiomeFilter))
                                    .toList()
                    );
                    authored.place(level, this, random, origin);
                    if (PortVegetationPlan.addsLogs(page)) mushroomHosts = null;
                }
            }
        }
        // Libraries come after all vegetation, seeded by the age seed and the listed symbols.
        if (this.libraries) PortLibraryFeature.generate(level, chunk, this.ageSeed, this.librarySymbols);
        // Runs last, after the library step, so the flooding step sees every block placed above.
        PortFlooding.apply(chunk, this.floodSurface);
    }
}
