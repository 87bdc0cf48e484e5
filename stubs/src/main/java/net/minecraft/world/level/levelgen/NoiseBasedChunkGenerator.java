// Stand-in for Minecraft's NoiseBasedChunkGenerator: plain terrain (no noise): each column is filled from the settings' router, then the material rule and carvers run.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.HolderCodecs;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            HolderCodecs.holder(Registries.NOISE_SETTINGS, Codec.<NoiseGeneratorSettings>unit(() -> {
                // Decoding settings written inline fails in this stub; Minecraft's settings codec
                // takes either a registry reference or a full settings object written in place.
                throw new UnsupportedOperationException("Inline noise settings are not readable");
            })).fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(instance, NoiseBasedChunkGenerator::new));
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random, StructureManager structures,
            BiomeManager biomes, WorldGenRegion region, Set<Holder<Biome>> possibleBiomes) {
        NoiseGeneratorSettings s = settings.value();
        fill(chunk, s);
        applyMaterials(chunk, s);
        generateCarvers(chunk, blender, new NoiseChunk(chunk, s), random, biomes, region, s.materialRule().value());
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // Fills on the calling thread and returns an already completed future; Minecraft's
        // generator runs this fill on a background executor.
        fill(chunk, settings.value());
        return CompletableFuture.completedFuture(chunk);
    }

    private BlockState stateAt(NoiseGeneratorSettings s, int y) {
        NoiseRouter router = s.noiseRouter();
        boolean solid = y < router.surfaceY() && !(y >= router.hollowFrom() && y < router.hollowTo());
        if (solid) return s.defaultBlock();
        // Puts the default fluid in every open space below sea level and never reads aquifers();
        // in Minecraft, enabled aquifers choose the fluid and its level locally instead.
        return y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    private int bottom(ChunkAccess chunk, NoiseGeneratorSettings s) { return Math.max(chunk.getMinY(), s.noiseSettings().minY()); }
    private int top(LevelHeightAccessor height, NoiseGeneratorSettings s) {
        return Math.min(height.getMaxY(), s.noiseSettings().minY() + s.noiseSettings().height() - 1);
    }

    private void fill(ChunkAccess chunk, NoiseGeneratorSettings s) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = top(chunk, s);
        for (int y = bottom(chunk, s); y <= top; y++) {
            BlockState state = stateAt(s, y);
            if (state.isAir()) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
                chunk.setBlockState(pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), state);
        }
    }

    /** Runs the material rule over the default-block positions, counting depth below the nearest open space above. */
    private void applyMaterials(ChunkAccess chunk, NoiseGeneratorSettings s) {
        MaterialRule rule = s.materialRule().value();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bottom = bottom(chunk, s);
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int blockX = chunk.getPos().getMinBlockX() + x, blockZ = chunk.getPos().getMinBlockZ() + z;
            int depth = -1;
            for (int y = top(chunk, s); y >= bottom; y--) {
                BlockState state = chunk.getBlockState(pos.set(blockX, y, blockZ));
                if (state != s.defaultBlock()) { depth = -1; continue; }
                depth++;
                Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(y), QuartPos.fromBlock(blockZ));
                BlockState result = rule.apply(new MaterialRules.Context(biome, depth, y, s.seaLevel(), bottom));
                if (result != null && result != state) chunk.setBlockState(pos, result);
            }
        }
    }

    /** Carves the positions set in the chunk's carving mask (vanilla carvers are plain and set none; the age's carvers hook in here). */
    public void generateCarvers(ChunkAccess chunk, Blender blender, NoiseChunk noise, RandomState random, BiomeManager biomes,
            WorldGenRegion region, MaterialRule material) {
        CarvingMask mask = chunk.getOrCreateCarvingMask();
        if (mask.isEmpty()) return;
        BlockState lava = Blocks.LAVA.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        int lavaLevel = chunk.getMinY() + 8;
        mask.stream(chunk.getPos()).forEach(pos -> {
            if (!chunk.getBlockState(pos).is(Blocks.BEDROCK)) chunk.setBlockState(pos, pos.getY() < lavaLevel ? lava : air);
        });
    }

    @Override public int getGenDepth() { return settings.value().noiseSettings().height(); }
    @Override public int getSeaLevel() { return settings.value().seaLevel(); }
    @Override public int getMinY() { return settings.value().noiseSettings().minY(); }

    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        int bottom = Math.max(height.getMinY(), s.noiseSettings().minY());
        for (int y = top(height, s); y >= bottom; y--) if (type.isOpaque().test(stateAt(s, y))) return y + 1;
        return height.getMinY();
    }

    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        BlockState[] column = new BlockState[height.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int y = height.getMinY() + i;
            column[i] = y < s.noiseSettings().minY() || y > top(height, s) ? Blocks.AIR.defaultBlockState() : stateAt(s, y);
        }
        return new NoiseColumn(height.getMinY(), column);
    }
}
