/*
 * Defines a notebook item that opens NotebookMenu for the hand holding it, with a tooltip giving
 * its page count and any unresolved entries.
 */
package net.priredor.rivencraft.item;

import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.menu.NotebookMenu;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class NotebookItem extends Item {
    public NotebookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack notebook = player.getItemInHand(hand);
        // Only the server instance opens the menu; both sides return SUCCESS.
        if (player instanceof ServerPlayer serverPlayer) {
            // The menu is titled with the stack's hover name. The extra buffer sent with it
            // carries one boolean, true when the notebook is in the off hand.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new NotebookMenu(id, inventory, hand),
                    notebook.getHoverName()
            ), extra -> extra.writeBoolean(hand == InteractionHand.OFF_HAND));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        NotebookContents contents = stack.getOrDefault(
                Rivencraft.NOTEBOOK_CONTENTS.get(),
                NotebookContents.EMPTY
        );
        // Shows pages used against the capacity from CollationFolderItem.capacity; a stack without
        // contents counts as EMPTY, so it shows zero pages.
        tooltip.accept(Component.translatable(
                "item.rivencraft.notebook.pages",
                contents.pageCount(),
                CollationFolderItem.capacity(stack)
        ).withStyle(ChatFormatting.GRAY));
        // The red warning line is added only when at least one entry is unresolved.
        if (contents.unresolvedCount() > 0) {
            tooltip.accept(Component.translatable(
                    "item.rivencraft.notebook.unresolved",
                    contents.unresolvedCount()
            ).withStyle(ChatFormatting.RED));
        }
    }
}
