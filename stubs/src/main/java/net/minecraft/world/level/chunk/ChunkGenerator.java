// Stand-in for Minecraft's ChunkGenerator: the per-level chunk builder the level calls step by step (biomes, terrain, decoration).
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    /** Dispatches on "type" over the codecs registered in the chunk generator registry. */
    public static final Codec<ChunkGenerator> CODEC = Identifier.CODEC.dispatch("type",
            generator -> BuiltInRegistries.CHUNK_GENERATOR.getKey(generator.codec()),
            id -> BuiltInRegistries.CHUNK_GENERATOR.getValue(id));
    protected final BiomeSource biomeSource;
    private final Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter;

    public ChunkGenerator(BiomeSource biomeSource) { this(biomeSource, biome -> biome.value().getGenerationSettings()); }
    public ChunkGenerator(BiomeSource biomeSource, Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter) {
        this.biomeSource = biomeSource;
        this.generationSettingsGetter = generationSettingsGetter;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();
    public void validate() {}
    public ChunkPos getOrigin(RandomState random) { return new ChunkPos(0, 0); }
    public Optional<Identifier> getTypeNameForDataFixer() { return Optional.ofNullable(BuiltInRegistries.CHUNK_GENERATOR.getKey(codec())); }
    public BiomeSource getBiomeSource() { return biomeSource; }
    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) { return generationSettingsGetter.apply(biome); }

    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.createForNormal(random, seed, getOrigin(random), biomeSource, sets);
    }

    /** Fills the chunk's biome sections from the biome source. */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk) {
        // The public class runs this on a background executor with a resolver from the blender;
        // here it runs at once on the calling thread and ignores the blender.
        chunk.fillBiomesFromNoise(biomeSource.createResolver(random.sampler()), random.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    /** Terrain step: base blocks, then surface, then carvers. Generators override the parts they need. */
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random, StructureManager structures,
            BiomeManager biomes, WorldGenRegion region, Set<Holder<Biome>> possibleBiomes) {
        return fillFromNoise(blender, random, structures, chunk).thenApply(built -> {
            buildSurface(region, structures, random, built);
            applyCarvers(region, region == null ? 0L : region.getSeed(), random, biomes, structures, built);
            return built;
        });
    }

    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // This is abstract in the public class; here it completes at once and leaves the chunk
        // untouched, as the empty surface and carver steps below also do.
        return CompletableFuture.completedFuture(chunk);
    }
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {}
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk) {}

    /** Vanilla structures are plain: nothing is started or referenced. */
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures,
            ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> dimension) {}
    public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {}
    /**
     * This always gives null here, while the public class searches the targets within the radius.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> targets, BlockPos origin,
            int radius, boolean skipKnown) { return null; }

    /** Vanilla biome decoration is plain (places nothing); the mod's wrapper adds its own features. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {}
    public void refreshFeaturesPerStep() {}
    public void spawnOriginalMobs(WorldGenRegion level) {}

    public int getSpawnHeight(LevelHeightAccessor height) { return 64; }
    /**
     * These three are abstract in the public class, and here they are fixed numbers.
     */
    public int getGenDepth() { return 384; }
    public int getSeaLevel() { return 63; }
    public int getMinY() { return -64; }
    /**
     * This is abstract in the public class; here every column reports getMinY() as its height, and
     * getBaseColumn gives an empty array of states.
     */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) { return getMinY(); }
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        return new NoiseColumn(height.getMinY(), new BlockState[0]);
    }
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos, SamplerContext context) {}
}
