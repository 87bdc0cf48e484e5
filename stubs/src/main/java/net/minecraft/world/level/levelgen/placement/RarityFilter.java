// Stand-in for Minecraft's RarityFilter: keeps a position with chance 1/n.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class RarityFilter extends PlacementModifier {
    private final int chance;

    private RarityFilter(int chance) { this.chance = chance; }

    public static RarityFilter onAverageOnceEvery(int chance) { return new RarityFilter(chance); }

    @Override public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> output) {
        if (random.nextFloat() < 1.0F / chance) output.accept(pos);
    }
}
