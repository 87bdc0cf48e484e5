// Stand-in for Minecraft's PlacementModifier: turns one candidate position into zero or more positions for a placed feature.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    public abstract void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> output);
}
