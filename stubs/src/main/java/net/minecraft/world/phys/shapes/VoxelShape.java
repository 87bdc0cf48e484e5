// Stand-in for Minecraft's VoxelShape: a block shape, reduced to empty or one box.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public final class VoxelShape {
    @Nullable private final AABB box;
    VoxelShape(@Nullable AABB box) { this.box = box; }
    public boolean isEmpty() { return box == null; }
}
