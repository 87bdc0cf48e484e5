/*
 * Places a block whose block entity is the ink mixer, and on an empty-hand use on the server opens
 * an InkMixerMenu bound to that block entity. The block position travels with the menu-open
 * request as extra data for the client.
 */
package net.priredor.rivencraft.block;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.block.entity.InkMixerBlockEntity;
import net.priredor.rivencraft.menu.InkMixerMenu;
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

public final class InkMixerBlock extends BaseEntityBlock {
    /**
     * Built from block properties alone, matching the single-argument constructor; the block
     * defines no state properties.
     */
    public static final MapCodec<InkMixerBlock> CODEC = simpleCodec(InkMixerBlock::new);

    public InkMixerBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new InkMixerBlockEntity(pos, state); }

    /**
     * Only a server player, with an InkMixerBlockEntity at this position, gets a menu; the client,
     * or a missing or different block entity, opens nothing.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof InkMixerBlockEntity mixer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new InkMixerMenu(id, inventory, mixer),
                    Component.translatable("block.rivencraft.ink_mixer")), buffer -> buffer.writeBlockPos(pos));
        }
        // SUCCESS is returned on both sides even when no menu opened, so the use counts as
        // handled.
        return InteractionResult.SUCCESS;
    }
}
