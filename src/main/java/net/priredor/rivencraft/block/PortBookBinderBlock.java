/*
 * Gives the binder block a menu, PortBookBinderMenu, built on the server around the binder's block
 * entity, and sends the client the block position and the binder's current title when it opens.
 * Apart from that, the block only sets its model render shape and creates its block entity.
 */
package net.priredor.rivencraft.block;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.block.entity.PortBookBinderBlockEntity;
import net.priredor.rivencraft.menu.PortBookBinderMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Binds a leather cover, a link panel and symbol pages into a descriptive book. Its block entity
 * spills the contents when the block is broken.
 */
public final class PortBookBinderBlock extends BaseEntityBlock {
    /**
     * Codec from block properties alone, matching the single-argument constructor.
     */
    public static final MapCodec<PortBookBinderBlock> CODEC = simpleCodec(PortBookBinderBlock::new);

    public PortBookBinderBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PortBookBinderBlockEntity(pos, state); }

    /**
     * Runs the menu opening on the server only, and only when the block entity at this position is
     * a binder.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof PortBookBinderBlockEntity binder) {
            // The third lambda parameter, the opening player, is unused; the menu takes the
            // inventory and the binder directly.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new PortBookBinderMenu(id, inventory, binder),
                    Component.translatable("block.rivencraft.book_binder")), buffer -> {
                // The menu reads the position first, then the title (at most 32 characters).
                buffer.writeBlockPos(pos);
                // The title is read from the block entity at the moment of opening, so the client
                // starts from the title stored there.
                buffer.writeUtf(binder.title(), 32);
            });
        }
        // SUCCESS is returned on both sides even when no menu opened.
        return InteractionResult.SUCCESS;
    }
}
