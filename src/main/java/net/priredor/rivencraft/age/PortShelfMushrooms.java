/*
 * Decorates generated chunks with shelf mushrooms on the sides of logs. findHosts collects the
 * absolute position of every log block in a chunk. decorate is then passed that list and places at
 * most one mushroom per log, only inside the same chunk. Placement goes through a tree-decorator
 * context so the vanilla replaceability check can be reused.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShelfMushroomBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.treedecorators.ShelfMushroomDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

/** Places shelf mushrooms beside the logs found in a generated chunk. */
final class PortShelfMushrooms {
    private PortShelfMushrooms() {}

    static List<BlockPos> findHosts(ChunkAccess chunk) {
        List<BlockPos> logs = new ArrayList<>();
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // Skips sections whose palette cannot contain a log, which avoids the 4096-block scan
            // for most sections.
            if (!section.maybeHas(state -> state.is(BlockTags.LOGS))) continue;
            // A section's Y index times 16 gives its lowest block; for example, section Y -4
            // starts at block Y -64.
            int baseY = chunk.getSectionYFromSectionIndex(index) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                if (section.getBlockState(x, y, z).is(BlockTags.LOGS)) logs.add(new BlockPos(
                    chunk.getPos().getMinBlockX() + x, baseY + y, chunk.getPos().getMinBlockZ() + z));
        }
        return logs;
    }

    static void decorate(WorldGenLevel level, ChunkAccess chunk, List<BlockPos> logs, RandomSource random) {
        // Writes use block update flag 2. The three empty sets are passed because no tree's logs,
        // leaves or roots are tracked here.
        TreeDecorator.Context context = new TreeDecorator.Context(level, (pos, state) -> level.setBlock(pos, state, 2),
                random, Set.of(), Set.of(), Set.of());
        for (BlockPos log : logs) {
            // Rechecks each position because the list may be stale if blocks changed after
            // findHosts ran.
            if (!level.getBlockState(log).is(BlockTags.LOGS)) continue;
            // Tries a random horizontal side and then its clockwise neighbour. Each try passes
            // only with a 25% chance, and the break after a placement limits each log to one
            // mushroom.
            Direction first = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            for (Direction facing : List.of(first, first.getClockWise())) {
                if (random.nextFloat() > 0.25F) continue;
                BlockPos pos = log.relative(facing);
                // Rejects spots outside this chunk (block coordinates shifted right by 4 give the
                // chunk coordinates), outside the level's height range, holding fluid, not
                // replaceable by the vanilla shelf-mushroom check, or directly above another shelf
                // mushroom.
                if (pos.getX() >> 4 != chunk.getPos().x() || pos.getZ() >> 4 != chunk.getPos().z()
                        || pos.getY() < level.getMinY() || pos.getY() >= level.getMaxY()
                        || !level.getFluidState(pos).isEmpty()
                        || !ShelfMushroomDecorator.isBlockReplaceableWithShelfMushroom(context, pos)
                        || level.getBlockState(pos.below()).is(Blocks.SHELF_MUSHROOM)) continue;
                // A mushroom already beside the spot on any horizontal side blocks placement, so
                // mushrooms never sit side by side.
                boolean adjacent = false;
                for (Direction side : Direction.Plane.HORIZONTAL)
                    if (level.getBlockState(pos.relative(side)).is(Blocks.SHELF_MUSHROOM)) { adjacent = true; break; }
                if (adjacent) continue;
                BlockState mushroom = Blocks.SHELF_MUSHROOM.defaultBlockState()
                    .setValue(ShelfMushroomBlock.FACING, facing)
                    .setValue(ShelfMushroomBlock.AGE, random.nextInt(2));
                // Checked with the chosen facing, so the block must survive attached toward the
                // log.
                if (!mushroom.canSurvive(level, pos)) continue;
                context.setBlock(pos, mushroom);
                break;
            }
        }
    }
}
