/*
 * Defines the page capacities of three collection items: the folder behaves as a NotebookItem but
 * holds 27 pages, the notebook and symbol portfolio hold 252, and any other stack gets 0.
 */
package net.priredor.rivencraft.item;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.world.item.ItemStack;

public final class CollationFolderItem extends NotebookItem {
    public static final int MAX_PAGES = 27;

    public CollationFolderItem(Properties properties) { super(properties); }

    public static boolean isCollection(ItemStack stack) {
        return stack.is(Rivencraft.NOTEBOOK.get()) || stack.is(Rivencraft.COLLATION_FOLDER.get())
                || stack.is(Rivencraft.SYMBOL_PORTFOLIO.get());
    }

    public static int capacity(ItemStack stack) {
        if (stack.is(Rivencraft.COLLATION_FOLDER.get())) return MAX_PAGES;
        if (stack.is(Rivencraft.NOTEBOOK.get()) || stack.is(Rivencraft.SYMBOL_PORTFOLIO.get())) {
            return 252;
        }
        // Non-collection stacks yield 0, consistent with isCollection returning false for them.
        return 0;
    }
}
