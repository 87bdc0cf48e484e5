// Stand-in for Minecraft's SoundType: block sounds (not played by the stand-in host).
package net.minecraft.world.level.block;

public record SoundType(float volume, float pitch) {
    public static final SoundType EMPTY = new SoundType(0, 1), STONE = new SoundType(1, 1), WOOD = new SoundType(1, 1),
            GRASS = new SoundType(1, 1), GRAVEL = new SoundType(1, 1), SAND = new SoundType(1, 1), GLASS = new SoundType(1, 1),
            METAL = new SoundType(1, 1), WOOL = new SoundType(1, 1), AMETHYST = new SoundType(1, 1),
            AMETHYST_CLUSTER = new SoundType(1, 1), LANTERN = new SoundType(1, 1), CHISELED_BOOKSHELF = new SoundType(1, 1);
}
