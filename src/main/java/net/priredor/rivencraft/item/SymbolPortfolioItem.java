/*
 * Packs a category's symbol pages into portfolio stacks, which reuse the notebook's menu and
 * tooltip.
 */
package net.priredor.rivencraft.item;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class SymbolPortfolioItem extends NotebookItem {
    public SymbolPortfolioItem(Properties properties) {
        super(properties);
    }

    public static List<ItemStack> createVolumes(Identifier category, List<ItemStack> pages) {
        // No pages gives no volumes rather than one empty portfolio.
        if (pages.isEmpty()) return List.of();
        int capacity = 252;
        // Ceiling division: 600 pages give (600 + 251) / 252 = 3 volumes, holding 252, 252 and 96
        // pages.
        int volumeCount = (pages.size() + capacity - 1) / capacity;
        ArrayList<ItemStack> volumes = new ArrayList<>(volumeCount);
        for (int volume = 0; volume < volumeCount; volume++) {
            ItemStack portfolio = new ItemStack(Rivencraft.SYMBOL_PORTFOLIO.get());
            int first = volume * capacity;
            // The last volume ends at the list size, so it may hold fewer pages than capacity.
            int last = Math.min(first + capacity, pages.size());
            portfolio.set(
                    Rivencraft.NOTEBOOK_CONTENTS.get(),
                    new NotebookContents(pages.subList(first, last))
            );
            // The category path doubles as the fallback name when no translation exists.
            Component categoryName = Component.translatableWithFallback(
                    "itemGroup.rivencraft.pages." + category.getPath(), category.getPath());
            // A single volume gets a plain named title. Otherwise the title also carries the
            // 1-based volume number and the total count.
            portfolio.set(
                    DataComponents.CUSTOM_NAME,
                    volumeCount == 1
                            ? Component.translatable("item.rivencraft.symbol_portfolio.named", categoryName)
                            : Component.translatable(
                                    "item.rivencraft.symbol_portfolio.volume",
                                    categoryName, volume + 1, volumeCount));
            volumes.add(portfolio);
        }
        return List.copyOf(volumes);
    }
}
