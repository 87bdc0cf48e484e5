/*
 * A two-block desk. The controller half holds the WritingDeskBlockEntity. The extension half sits
 * clockwise of FACING, carries EXTENSION true and has no block entity. Placement fails unless the
 * extension spot can be replaced, and setPlacedBy then fills it. Using either half finds the
 * controller and opens WritingDeskMenu, writing the controller position and the desk's available
 * catalog into the opening buffer. Removing either half clears the matching partner without drops
 * before neighbours are updated.
 */
package net.priredor.rivencraft.block;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.writing.WritingDeskCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class WritingDeskBlock extends BaseEntityBlock {
    public static final MapCodec<WritingDeskBlock> CODEC = simpleCodec(WritingDeskBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * EXTENSION marks the second half; only the half where it is false has a block entity.
     */
    public static final BooleanProperty EXTENSION = BooleanProperty.create("extension");

    public WritingDeskBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENSION, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, EXTENSION); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The desk faces back toward the player. A player looking south gives FACING NORTH, which
        // puts the extension to the east.
        Direction direction = context.getHorizontalDirection().getOpposite();
        BlockPos extension = context.getClickedPos().relative(direction.getClockWise());
        // A null state cancels placement when the extension spot is occupied; only that second
        // spot is checked here.
        return context.getLevel().getBlockState(extension).canBeReplaced(context)
                ? defaultBlockState().setValue(FACING, direction) : null;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        BlockPos extension = pos.relative(state.getValue(FACING).getClockWise());
        // The extension copies FACING from the controller, so each half can find the other. This
        // runs only through setPlacedBy, so code that places the controller with setBlock must
        // call it too, as the desk probe does.
        level.setBlock(extension, state.setValue(EXTENSION, true), Block.UPDATE_ALL);
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the controller stores items, so every menu and drop goes through that one block
        // entity.
        return state.getValue(EXTENSION) ? null : new WritingDeskBlockEntity(pos, state);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The controller lies counter-clockwise of an extension, the reverse of the offset used
        // when placing it.
        BlockPos controller = state.getValue(EXTENSION) ? pos.relative(state.getValue(FACING).getCounterClockWise()) : pos;
        // The menu opens only on the server and only for a ServerPlayer when a desk entity exists
        // at the controller; either way the use returns SUCCESS.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(controller) instanceof WritingDeskBlockEntity desk) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new WritingDeskMenu(id, inventory, desk),
                    Component.translatable("container.rivencraft.writing_desk")), buffer -> {
                // The controller position is written first and the catalog after it, so the client
                // must read them in that order.
                buffer.writeBlockPos(controller);
                WritingDeskCatalog.write(buffer, WritingDeskCatalog.available(desk));
            });
        }
        return InteractionResult.SUCCESS;
    }

    @Override protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // The partner is one step clockwise for the controller and one step counter-clockwise
        // (distance -1) for the extension.
        BlockPos partner = pos.relative(state.getValue(FACING).getClockWise(), state.getValue(EXTENSION) ? -1 : 1);
        BlockState partnerState = level.getBlockState(partner);
        // The partner must have the opposite EXTENSION value and the same FACING, so a
        // neighbouring desk that is not this desk's pair is left alone.
        if (partnerState.is(this) && partnerState.getValue(EXTENSION) != state.getValue(EXTENSION)
                && partnerState.getValue(FACING) == state.getValue(FACING)) {
            // UPDATE_SUPPRESS_DROPS stops the partner from dropping a second desk item, so
            // breaking either half yields one desk item.
            level.setBlock(partner, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        Containers.updateNeighboursAfterDestroy(state, level, pos);
    }
}
