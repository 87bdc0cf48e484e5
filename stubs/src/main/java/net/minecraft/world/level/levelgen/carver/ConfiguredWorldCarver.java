// Stand-in for Minecraft's ConfiguredWorldCarver: in this stand-in carvers carry their configuration, so this is the same type.
package net.minecraft.world.level.levelgen.carver;

public class ConfiguredWorldCarver extends WorldCarver {
    public ConfiguredWorldCarver(float probability, int radius) { super(probability, radius); }
}
