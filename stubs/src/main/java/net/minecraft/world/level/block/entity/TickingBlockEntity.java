// Stand-in for Minecraft's TickingBlockEntity: one entry of a level's block entity ticker list.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void tick();
    boolean isRemoved();
    BlockPos getPos();
    String getType();
}
