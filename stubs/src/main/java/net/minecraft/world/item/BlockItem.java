// Stand-in for Minecraft's BlockItem: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        // Checks only that the state can survive, unlike Minecraft, which also refuses a state
        // whose shape would collide with entities.
        if (state == null || !state.canSurvive(context.getLevel(), context.getClickedPos())) return InteractionResult.FAIL;
        if (!context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        BlockState placed = context.getLevel().getBlockState(context.getClickedPos());
        // Plays no placement sound and sends no game event or block-entity data, unlike
        // Minecraft's place.
        if (placed.is(block)) block.setPlacedBy(context.getLevel(), context.getClickedPos(), placed, context.getPlayer(), context.getItemInHand());
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
