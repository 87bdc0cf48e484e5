// Stand-in for Minecraft's SoundType: block sounds (not played by the stand-in host).
package net.minecraft.world.level.block;

public record SoundType(float volume, float pitch) {
    public static final SoundType STONE = new SoundType(1, 1), AMETHYST = new SoundType(1, 1);
}
