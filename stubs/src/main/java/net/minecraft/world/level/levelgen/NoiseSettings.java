// Stand-in for Minecraft's NoiseSettings: the vertical extent a noise generator fills.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static NoiseSettings create(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
        return new NoiseSettings(minY, height, noiseSizeHorizontal, noiseSizeVertical);
    }
}
