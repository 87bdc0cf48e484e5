package net.priredor.rivencraft.block;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.portal.CrystalPortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Mounted on a crystal block, which sits behind it (opposite FACING). A book put in opens a
 * portal across the crystal frame; taking the book out closes it.
 */
public final class BookReceptacleBlock extends BaseEntityBlock {
    public static final MapCodec<BookReceptacleBlock> CODEC = simpleCodec(BookReceptacleBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty HAS_BOOK = BooleanProperty.create("has_book");

    public BookReceptacleBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HAS_BOOK, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, HAS_BOOK); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BookReceptacleBlockEntity(pos, state); }

    /**
     * Faces away from the clicked block, so clicking the underside of a crystal gives DOWN.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    private static boolean isBook(ItemStack stack) {
        return stack.is(Rivencraft.LINKING_BOOK.get()) || stack.is(Rivencraft.DESCRIPTIVE_BOOK.get());
    }

    /**
     * A book goes in only when the frame plans a valid portal; otherwise it stays in the hand.
     * Other items fall through to the empty-hand use.
     */
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (!isBook(stack) || !(level.getBlockEntity(pos) instanceof BookReceptacleBlockEntity holder) || !holder.getBook().isEmpty())
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        CrystalPortalNetwork.Plan plan = CrystalPortalNetwork.plan(serverLevel, pos);
        if (!plan.valid()) return InteractionResult.SUCCESS;
        holder.setBook(stack.consumeAndReturn(1, player));
        if (CrystalPortalNetwork.activate(serverLevel, pos, plan, player)) {
            if (player instanceof ServerPlayer serverPlayer) ProgressionAdvancements.award(serverPlayer, ProgressionAdvancements.OPEN_PORTAL);
        } else {
            // Activation failed: the book goes back to the player.
            ItemStack book = holder.takeBook();
            if (!player.getInventory().add(book)) player.drop(book, false, Prediction.SERVER_ONLY);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Takes the book out and shuts the portal down.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof BookReceptacleBlockEntity holder) || holder.getBook().isEmpty()) return InteractionResult.PASS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        ItemStack book = holder.takeBook();
        CrystalPortalNetwork.shutdown(serverLevel, pos);
        if (!player.getInventory().add(book)) player.drop(book, false, Prediction.SERVER_ONLY);
        return InteractionResult.SUCCESS;
    }

    /**
     * A changed frame is checked again; a broken one shuts the portal down.
     */
    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
        if (level instanceof ServerLevel serverLevel && level.getBlockEntity(pos) instanceof BookReceptacleBlockEntity holder
                && !holder.getBook().isEmpty()) {
            CrystalPortalNetwork.reconcile(serverLevel, pos);
        }
    }

    /**
     * Scheduled by the block entity once it is loaded: re-attaches saved portal owners, then checks
     * the frame.
     */
    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof BookReceptacleBlockEntity holder && !holder.getBook().isEmpty()) {
            CrystalPortalNetwork.recoverSavedOwners(level, pos);
            CrystalPortalNetwork.reconcile(level, pos);
        }
    }

    /**
     * The block entity drops the book; here the portal is shut down.
     */
    @Override protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        if (!level.getBlockState(pos).is(this)) CrystalPortalNetwork.shutdown(level, pos);
        Containers.updateNeighboursAfterDestroy(state, level, pos);
    }
}
