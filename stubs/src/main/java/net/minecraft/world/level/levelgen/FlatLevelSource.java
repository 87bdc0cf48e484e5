// Stand-in for Minecraft's FlatLevelSource: stacks the flat settings' layers from the chunk's minimum Y.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelSource extends ChunkGenerator {
    public static final MapCodec<FlatLevelSource> CODEC = FlatLevelGeneratorSettings.CODEC.fieldOf("settings")
            .xmap(FlatLevelSource::new, FlatLevelSource::settings);
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new FixedBiomeSource(settings.getBiome()), settings::adjustGenerationSettings);
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() { return settings; }
    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    @Override public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.createForFlat(random, seed, getOrigin(random), biomeSource, settings.structureOverrides()
                .map(HolderSet::stream).orElseGet(() -> sets.listElements().map(holder -> (Holder<StructureSet>) holder)));
    }

    @Override public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        List<BlockState> layers = settings.getLayers();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < Math.min(layers.size(), chunk.getHeight()); i++) {
            BlockState state = layers.get(i);
            if (state == null || state.isAir()) continue;
            int y = chunk.getMinY() + i;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
                chunk.setBlockState(pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), state);
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
        return CompletableFuture.completedFuture(chunk);
    }

    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        List<BlockState> layers = settings.getLayers();
        for (int i = Math.min(layers.size(), height.getHeight()) - 1; i >= 0; i--) {
            BlockState state = layers.get(i);
            if (state != null && type.isOpaque().test(state)) return height.getMinY() + i + 1;
        }
        return height.getMinY();
    }

    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        List<BlockState> layers = settings.getLayers();
        BlockState[] column = new BlockState[height.getHeight()];
        for (int i = 0; i < column.length; i++)
            column[i] = i < layers.size() && layers.get(i) != null ? layers.get(i) : Blocks.AIR.defaultBlockState();
        return new NoiseColumn(height.getMinY(), column);
    }

    @Override public int getMinY() { return -64; }
    @Override public int getGenDepth() { return 384; }
    @Override public int getSeaLevel() { return -63; }
}
