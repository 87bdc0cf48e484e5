// Stand-in for Minecraft's NoiseSettings: the vertical extent a noise generator fills.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
}
