/*
 * Turns written pages into a water level and floods a chunk up to it. requested maps each page to
 * a code and leaves the decision to FloodingRules.requested. apply asks FloodingRules.surface for
 * the level and stops when it gets Integer.MIN_VALUE. Each block at or below the level that is air
 * becomes water, blocks that can be waterlogged are set by which side of the level they are on,
 * and other water above it is cleared.
 */
package net.priredor.rivencraft.age;

import java.util.List;

import net.priredor.rivencraft.shared.FloodingRules;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class PortFlooding {
    public static final Identifier PAGE = Identifier.fromNamespaceAndPath("rivencraft", "environment/flooded");

    private PortFlooding() {
    }

    public static int requested(List<Identifier> pages) {
        // -1 marks the flooding page, 0..24 a number page, -2 any other page
        return FloodingRules.requested(pages.stream().map(page -> {
            if (page.equals(PAGE)) return -1;
            if (page.getNamespace().equals("rivencraft") && page.getPath().startsWith("number/")) {
                try {
                    // Skipping the seven-character "number/" prefix turns "number/12" into 12,
                    // while "number/25" or "number/x" falls through to -2.
                    int digit = Integer.parseInt(page.getPath().substring(7));
                    if (digit >= 0 && digit <= 24) return digit;
                } catch (NumberFormatException ignored) {
                }
            }
            return -2;
        }).toList());
    }

    public static void apply(ChunkAccess chunk, int requested) {
        int surface = FloodingRules.surface(requested, chunk.getMinY(), chunk.getMaxY());
        if (surface == Integer.MIN_VALUE) return;
        var pos = new BlockPos.MutableBlockPos();
        int startX = chunk.getPos().getMinBlockX();
        int startZ = chunk.getPos().getMinBlockZ();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = chunk.getMinY(); y < chunk.getMaxY(); y++) {
            pos.set(startX + x, y, startZ + z);
            BlockState state = chunk.getBlockState(pos);
            if (y <= surface && state.isAir()) {
                chunk.setBlockState(pos, Blocks.WATER.defaultBlockState());
            } else if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
                chunk.setBlockState(pos, state.setValue(BlockStateProperties.WATERLOGGED, y <= surface));
            } else if (y > surface && state.getFluidState().is(FluidTags.WATER)) {
                chunk.setBlockState(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }
}
