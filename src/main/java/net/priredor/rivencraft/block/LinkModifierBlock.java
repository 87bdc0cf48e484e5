/*
 * Opens a LinkModifierMenu when a server player uses the block with an empty hand, giving the menu
 * the block entity found at the clicked position. The extra open data carries only that position,
 * so the client receives the position and no book data with the menu.
 */
package net.priredor.rivencraft.block;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.block.entity.LinkModifierBlockEntity;
import net.priredor.rivencraft.menu.LinkModifierMenu;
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
 * Holds one linking or descriptive book whose properties, title or seed the menu edits.
 */
public final class LinkModifierBlock extends BaseEntityBlock {
    /**
     * Codec from block properties alone, matching the single-argument constructor.
     */
    public static final MapCodec<LinkModifierBlock> CODEC = simpleCodec(LinkModifierBlock::new);

    public LinkModifierBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new LinkModifierBlockEntity(pos, state); }

    /**
     * The menu is built on the server around the live block entity; the third lambda parameter,
     * the opening player, is unused.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof LinkModifierBlockEntity modifier) {
            // The translatable key names the screen, and the consumer after the provider writes
            // the position as extra open data.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new LinkModifierMenu(id, inventory, modifier),
                    Component.translatable("block.rivencraft.link_modifier")), buffer -> buffer.writeBlockPos(pos));
        }
        // Returns SUCCESS on both sides whether or not a menu opened, so the use is consumed here.
        return InteractionResult.SUCCESS;
    }
}
