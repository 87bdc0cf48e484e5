// Stand-in for Minecraft's Containers: drops container contents into the level as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class Containers {
    private Containers() {}
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.removeItemNoUpdate(i));
    }
    /**
     * Minecraft scatters the stack as several randomly placed item entities; this stub spawns one
     * at the block centre.
     */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return;
        ItemEntity e = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.copy());
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
        stack.setCount(0);
    }
    public static void updateNeighboursAfterDestroy(BlockState state, Level level, BlockPos pos) {
        // Comparator output is not modelled.
    }
}
