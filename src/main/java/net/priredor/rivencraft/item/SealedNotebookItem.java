package net.priredor.rivencraft.item;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A booster of symbol pages: opening one gives a collation folder of random pages.
 */
public final class SealedNotebookItem extends Item {
    public static final int PAGES = 16;

    public SealedNotebookItem(Properties properties) { super(properties); }

    /**
     * A collation folder of PAGES pages drawn from the sealed candidates. Only the player's random
     * source decides the draw, so the same seed gives the same pages; repeats are allowed.
     */
    public static ItemStack open(Player player) {
        List<Identifier> candidates = PortSymbolPages.sealedCandidateIds();
        List<ItemStack> pages = new ArrayList<>();
        for (int i = 0; i < PAGES; i++)
            pages.add(PageItem.createSymbolPage(candidates.get(player.getRandom().nextInt(candidates.size()))));
        ItemStack folder = new ItemStack(Rivencraft.COLLATION_FOLDER.get());
        folder.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(pages));
        return folder;
    }

    /**
     * Uses up one notebook unless in creative. The folder takes the emptied hand, else goes to the
     * inventory, else drops at the player.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack sealed = player.getItemInHand(hand);
        ItemStack folder = open(player);
        if (!player.getAbilities().instabuild) sealed.shrink(1);
        if (sealed.isEmpty()) player.setItemInHand(hand, folder);
        else if (!player.getInventory().add(folder)) player.drop(folder, false, Prediction.SERVER_ONLY);
        return InteractionResult.SUCCESS;
    }
}
