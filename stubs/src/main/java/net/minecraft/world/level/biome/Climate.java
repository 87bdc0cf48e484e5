// Stand-in for Minecraft's Climate: the climate sampler handed to biome resolvers (plain: it only carries the seed).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    public record ParameterPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness, long offset) {}

    public record Sampler(long seed) {}
}
