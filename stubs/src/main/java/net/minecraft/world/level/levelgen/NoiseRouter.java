// Stand-in for Minecraft's NoiseRouter: plain terrain shape (no density functions): solid up to surfaceY, hollow between hollowFrom and hollowTo.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(int surfaceY, int hollowFrom, int hollowTo) {
}
