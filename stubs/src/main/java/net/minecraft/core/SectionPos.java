// Stand-in for Minecraft's SectionPos: 16-block section coordinate helpers.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}
    public static int sectionToBlockCoord(int section) { return section << 4; }
    public static int sectionToBlockCoord(int section, int offset) { return (section << 4) + offset; }
}
