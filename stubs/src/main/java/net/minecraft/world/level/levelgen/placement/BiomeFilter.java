// Stand-in for Minecraft's BiomeFilter: keeps a position only if its biome lists the top placed feature.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementModifier {
    private static final BiomeFilter INSTANCE = new BiomeFilter();

    public static BiomeFilter biome() { return INSTANCE; }

    @Override public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> output) {
        // With no top feature every position passes here; vanilla throws IllegalStateException
        // instead.
        if (context.topFeature().isEmpty() || context.generator().getBiomeGenerationSettings(context.getLevel().getBiome(pos)).features().stream()
                .flatMap(HolderSet::stream).anyMatch(holder -> holder.value() == context.topFeature().get())) output.accept(pos);
    }
}
