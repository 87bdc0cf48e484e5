// Stand-in for Minecraft's BlockStateProperties: the shared vanilla state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Holds only a few of the public class's shared properties.
 */
public final class BlockStateProperties {
    private BlockStateProperties() {}
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty HAS_BOOK = BooleanProperty.create("has_book");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final IntegerProperty AGE_1 = IntegerProperty.create("age", 0, 1);
}
