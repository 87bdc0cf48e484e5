/*
 * Declares the mod's items in one deferred item register: eight custom item classes built from a
 * properties object, eleven block items wrapping ModBlocks holders, and one plain shard item.
 * Stack sizes are set here, so most book and folder items stack to 1, pages to 64, and sealed
 * notebooks and ink vials to 16. Nothing is created until register attaches the register to the
 * mod event bus and the item registry event runs.
 */
package net.priredor.rivencraft.registry;

import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.DescriptiveBookItem;
import net.priredor.rivencraft.item.InkVialItem;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.item.NotebookItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.item.SealedNotebookItem;
import net.priredor.rivencraft.item.SymbolPortfolioItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("rivencraft");

    /**
     * registerItem passes the properties into the constructor reference, so each item class here
     * needs a constructor that takes Item.Properties.
     */
    public static final DeferredItem<DescriptiveBookItem> DESCRIPTIVE_BOOK = ITEMS.registerItem(
            "descriptive_book",
            DescriptiveBookItem::new,
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<LinkingBookItem> LINKING_BOOK = ITEMS.registerItem(
            "linking_book",
            LinkingBookItem::new,
            new Item.Properties().stacksTo(1)
    );

    /**
     * Pages stack to 64, but stacks still merge only when their data components are equal, so
     * pages carrying different components stay on separate stacks.
     */
    public static final DeferredItem<PageItem> PAGE = ITEMS.registerItem(
            "page",
            PageItem::new,
            new Item.Properties().stacksTo(64)
    );

    public static final DeferredItem<NotebookItem> NOTEBOOK = ITEMS.registerItem(
            "notebook",
            NotebookItem::new,
            new Item.Properties().stacksTo(1)
    );
    public static final DeferredItem<CollationFolderItem> COLLATION_FOLDER = ITEMS.registerItem(
            "collation_folder",
            CollationFolderItem::new,
            new Item.Properties().stacksTo(1)
    );
    public static final DeferredItem<SymbolPortfolioItem> SYMBOL_PORTFOLIO = ITEMS.registerItem(
            "symbol_portfolio",
            SymbolPortfolioItem::new,
            new Item.Properties().stacksTo(1)
    );
    public static final DeferredItem<SealedNotebookItem> SEALED_NOTEBOOK = ITEMS.registerItem(
            "sealed_notebook",
            SealedNotebookItem::new,
            new Item.Properties().stacksTo(16)
    );
    public static final DeferredItem<InkVialItem> INK_VIAL = ITEMS.registerItem(
            "ink_vial",
            InkVialItem::new,
            new Item.Properties().stacksTo(16)
    );

    /**
     * registerSimpleBlockItem names each item after its block's id and gives it default
     * properties. The block holder is resolved only when the item supplier runs during item
     * registration, so ModBlocks must be registered on the same bus.
     */
    public static final DeferredItem<BlockItem> WRITING_DESK = ITEMS.registerSimpleBlockItem(ModBlocks.WRITING_DESK);
    public static final DeferredItem<BlockItem> BOOK_BINDER = ITEMS.registerSimpleBlockItem(ModBlocks.BOOK_BINDER);
    public static final DeferredItem<BlockItem> INK_MIXER = ITEMS.registerSimpleBlockItem(ModBlocks.INK_MIXER);
    public static final DeferredItem<BlockItem> LINK_MODIFIER = ITEMS.registerSimpleBlockItem(ModBlocks.LINK_MODIFIER);
    public static final DeferredItem<BlockItem> CRYSTAL_BLOCK = ITEMS.registerSimpleBlockItem(ModBlocks.CRYSTAL_BLOCK);
    public static final DeferredItem<BlockItem> BOOK_RECEPTACLE = ITEMS.registerSimpleBlockItem(ModBlocks.BOOK_RECEPTACLE);
    public static final DeferredItem<BlockItem> BUDDING_CRYSTAL = ITEMS.registerSimpleBlockItem(ModBlocks.BUDDING_CRYSTAL);
    public static final DeferredItem<BlockItem> CRYSTAL_CLUSTER = ITEMS.registerSimpleBlockItem(ModBlocks.CRYSTAL_CLUSTER);
    public static final DeferredItem<BlockItem> LARGE_CRYSTAL_BUD = ITEMS.registerSimpleBlockItem(ModBlocks.LARGE_CRYSTAL_BUD);
    public static final DeferredItem<BlockItem> MEDIUM_CRYSTAL_BUD = ITEMS.registerSimpleBlockItem(ModBlocks.MEDIUM_CRYSTAL_BUD);
    public static final DeferredItem<BlockItem> SMALL_CRYSTAL_BUD = ITEMS.registerSimpleBlockItem(ModBlocks.SMALL_CRYSTAL_BUD);

    /**
     * A plain Item with default properties, so it stacks to 64 and has no behaviour of its own.
     */
    public static final DeferredItem<Item> CRYSTAL_SHARD = ITEMS.registerSimpleItem("crystal_shard");

    private ModItems() {
    }

    /**
     * Call this during mod construction; each DeferredItem returns its item only after the item
     * registry event has run.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
