// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList: a named preset of biomes for the multi-noise source (no climate parameters).
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;

public record MultiNoiseBiomeSourceParameterList(List<Holder<Biome>> biomes) {}
