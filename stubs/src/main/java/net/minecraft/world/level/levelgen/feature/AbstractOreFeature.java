// Stand-in for Minecraft's AbstractOreFeature: an ore vein; places its state in a small cluster where a target matches.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class AbstractOreFeature extends Feature {
    private final List<OreConfiguration.TargetBlockState> targetStates;
    private final int size;

    protected AbstractOreFeature(List<OreConfiguration.TargetBlockState> targetStates, int size) {
        this.targetStates = List.copyOf(targetStates);
        this.size = size;
    }

    public List<OreConfiguration.TargetBlockState> targetStates() { return targetStates; }

    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        boolean placed = false;
        for (int i = 0; i < size; i++) {
            BlockPos pos = origin.offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1);
            if (level.isOutsideBuildHeight(pos)) continue;
            for (OreConfiguration.TargetBlockState target : targetStates)
                if (target.target().test(level, pos)) { setBlock(level, pos, target.state()); placed = true; break; }
        }
        return placed;
    }
}
