// Stand-in for Minecraft's TreeDecorator: decorates a placed tree; its Context writes blocks through a setter.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TreeDecorator {
    public static final class Context {
        private final WorldGenLevel level;
        private final BiConsumer<BlockPos, BlockState> decorationSetter;
        private final RandomSource random;
        private final Set<BlockPos> logs, leaves, roots;

        public Context(WorldGenLevel level, BiConsumer<BlockPos, BlockState> decorationSetter, RandomSource random,
                Set<BlockPos> logs, Set<BlockPos> leaves, Set<BlockPos> roots) {
            this.level = level;
            this.decorationSetter = decorationSetter;
            this.random = random;
            this.logs = logs;
            this.leaves = leaves;
            this.roots = roots;
        }

        public void setBlock(BlockPos pos, BlockState state) { decorationSetter.accept(pos, state); }
        /**
         * Only level() and setBlock are exposed; vanilla's Context also offers random(), logs(),
         * leaves(), roots() and isAir.
         */
        public WorldGenLevel level() { return level; }
    }
}
