// Stand-in for Minecraft's MapColor: a block's colour on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    /**
     * Only a few of Minecraft's map colours are defined here.
     */
    public static final MapColor NONE = new MapColor(0, 0), GRASS = new MapColor(1, 0x7FB238), SAND = new MapColor(2, 0xF7E9A3),
            STONE = new MapColor(11, 0x707070), WATER = new MapColor(12, 0x4040FF), WOOD = new MapColor(13, 0x8F7748),
            DIRT = new MapColor(10, 0x976D4D), COLOR_PURPLE = new MapColor(24, 0x7F3FB2), COLOR_BLUE = new MapColor(25, 0x334CB2);
    public final int id, col;
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
