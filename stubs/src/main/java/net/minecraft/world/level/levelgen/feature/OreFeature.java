// Stand-in for Minecraft's OreFeature: the plain ore vein.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;

public class OreFeature extends AbstractOreFeature {
    public OreFeature(List<OreConfiguration.TargetBlockState> targetStates, int size) { super(targetStates, size); }
}
