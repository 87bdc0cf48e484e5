// Stand-in for Minecraft's BlockPredicate: a test on the block at a position of a generating level.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;

@FunctionalInterface
public interface BlockPredicate {
    boolean test(WorldGenLevel level, BlockPos pos);

    static BlockPredicate alwaysTrue() { return (level, pos) -> true; }
    static BlockPredicate matchesTag(TagKey<Block> tag) { return (level, pos) -> level.getBlockState(pos).is(tag); }
    static BlockPredicate matchesBlocks(Block... blocks) {
        List<Block> list = List.of(blocks);
        return (level, pos) -> list.contains(level.getBlockState(pos).getBlock());
    }
    static BlockPredicate not(BlockPredicate predicate) { return (level, pos) -> !predicate.test(level, pos); }
}
