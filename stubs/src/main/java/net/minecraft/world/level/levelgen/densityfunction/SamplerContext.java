// Stand-in for Minecraft's SamplerContext: the position a density function is sampled at (debug screen info only).
package net.minecraft.world.level.levelgen.densityfunction;

public record SamplerContext(int blockX, int blockY, int blockZ) {}
