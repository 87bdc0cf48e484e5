// Stand-in for Minecraft's ShelfMushroomDecorator: puts shelf mushrooms on tree logs (plain: only the replaceability test is used).
package net.minecraft.world.level.levelgen.feature.treedecorators;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ShelfMushroomDecorator extends TreeDecorator {
    public static boolean isBlockReplaceableWithShelfMushroom(TreeDecorator.Context context, BlockPos pos) {
        BlockState state = context.level().getBlockState(pos);
        return state.isAir() || state.canBeReplaced();
    }
}
