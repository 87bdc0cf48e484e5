/*
 * Portal cells whose block entity stores the position of a book receptacle. When an entity touches
 * a cell on the server, the block checks the travel cooldown and the receptacle's book. If the
 * book is there it marks the cooldown and queues the trip with PortalTravelQueue; the move itself
 * happens outside this block. A neighbour change asks CrystalPortalNetwork whether the cell is
 * still valid and removes it if not. LIVE_VIEW hides the model only when ImmersiveBookPreviews is
 * available.
 */
package net.priredor.rivencraft.block;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.priredor.rivencraft.compat.ImmersiveBookPreviews;
import net.priredor.rivencraft.portal.CrystalPortalNetwork;
import net.priredor.rivencraft.portal.PortalTravelCooldown;
import net.priredor.rivencraft.portal.PortalTravelQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.redstone.Orientation;

public final class CrystalPortalBlock extends BaseEntityBlock {
    public static final MapCodec<CrystalPortalBlock> CODEC = simpleCodec(CrystalPortalBlock::new);
    public static final BooleanProperty LIVE_VIEW = BooleanProperty.create("live_view");
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

    public CrystalPortalBlock(Properties properties) {
        super(properties);
        // New cells start with LIVE_VIEW off and AXIS Z.
        registerDefaultState(stateDefinition.any().setValue(LIVE_VIEW, false).setValue(AXIS, Direction.Axis.Z));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIVE_VIEW, AXIS); }

    @Override protected RenderShape getRenderShape(BlockState state) {
        // Both conditions must hold; without the preview integration, a cell marked LIVE_VIEW
        // still draws its model.
        return ImmersiveBookPreviews.available() && state.getValue(LIVE_VIEW) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CrystalPortalBlockEntity(pos, state); }

    /**
     * Returning false stops any fluid from washing the cell away.
     */
    @Override protected boolean canBeReplaced(BlockState state, Fluid fluid) { return false; }

    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean applyClientEffects) {
        // The client side, and entities that canUsePortal(false) refuses, stop here.
        if (!(level instanceof ServerLevel serverLevel) || !entity.canUsePortal(false)) return;
        // The server tick count gives one clock for all levels, so cooldowns compare the same way
        // whichever level the entity is in.
        long gameTime = serverLevel.getServer().getTickCount();
        if (PortalTravelCooldown.blocked(entity, gameTime)) return;
        // The receptacle chunk must be loaded before its block entity is read. A cell with no
        // receptacle, or one whose receptacle block is gone, sends nothing.
        if (!(level.getBlockEntity(pos) instanceof CrystalPortalBlockEntity portal)
                || portal.receptacle() == null
                || !level.hasChunkAt(portal.receptacle())
                || !(level.getBlockEntity(portal.receptacle()) instanceof BookReceptacleBlockEntity receptacle))
            return;
        ItemStack book = receptacle.getBook();
        // An empty receptacle ends the check before the cooldown is marked, so standing in a cell
        // without a book starts no cooldown.
        if (book.isEmpty()) return;
        PortalTravelCooldown.mark(entity, gameTime);
        // The cell position, receptacle position and book go into the queue together with the same
        // tick used for the cooldown mark.
        PortalTravelQueue.enqueue(entity, serverLevel, pos, portal.receptacle(), book, gameTime);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
        // Only cells that store a receptacle are checked; a cell whose receptacle is null stays
        // put when its neighbours change.
        if (level instanceof ServerLevel serverLevel && level.getBlockEntity(pos) instanceof CrystalPortalBlockEntity portal && portal.receptacle() != null
                && CrystalPortalNetwork.cellStatus(serverLevel, pos, portal.receptacle()) == CrystalPortalNetwork.CellStatus.INVALID) {
            // The cell is removed as soon as the network reports INVALID.
            serverLevel.removeBlock(pos, false);
        }
    }
}
