// Stand-in for Minecraft's WorldBorder: a square border centred on the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * Unlike the public class, this border can never move or resize.
     */
    private double centerX, centerZ, size = 5.999997E7F;
    private int absoluteMaxSize = 29999984;

    public void setAbsoluteMaxSize(int size) { absoluteMaxSize = size; }
    public double getMinX() { return Math.max(centerX - size / 2, -absoluteMaxSize); }
    public double getMaxX() { return Math.min(centerX + size / 2, absoluteMaxSize); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -absoluteMaxSize); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, absoluteMaxSize); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
}
