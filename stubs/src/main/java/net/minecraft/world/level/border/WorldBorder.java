// Stand-in for Minecraft's WorldBorder: a square border centred on the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class WorldBorder {
    private double centerX, centerZ, size = 5.999997E7F;
    private int absoluteMaxSize = 29999984;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public int getAbsoluteMaxSize() { return absoluteMaxSize; }
    public void setAbsoluteMaxSize(int size) { absoluteMaxSize = size; }
    public double getMinX() { return Math.max(centerX - size / 2, -absoluteMaxSize); }
    public double getMaxX() { return Math.min(centerX + size / 2, absoluteMaxSize); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -absoluteMaxSize); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, absoluteMaxSize); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ()); }
}
