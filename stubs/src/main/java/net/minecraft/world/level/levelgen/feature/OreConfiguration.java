// Stand-in for Minecraft's OreConfiguration: the target states and vein size of an ore feature.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

public record OreConfiguration(List<TargetBlockState> targetStates, int size) {
    public record TargetBlockState(BlockPredicate target, BlockState state) {}
}
