/*
 * Registers the mod's creative tabs through a deferred register. The main tab lists a fixed run of
 * items followed by one symbol portfolio set per page category. A second tab holds link panel
 * pages, and further tabs, one per symbol page category, hold that category's pages. The category
 * list is read once, when the class is initialised.
 */
package net.priredor.rivencraft.registry;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.item.SymbolPortfolioItem;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB,
            "rivencraft"
    );

    static {
        // The accept order sets the order items appear in the main tab.
        TABS.register("rivencraft", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.rivencraft"))
                .icon(() -> Rivencraft.DESCRIPTIVE_BOOK.get().getDefaultInstance())
                .displayItems((parameters, output) -> {
                    output.accept(Rivencraft.DESCRIPTIVE_BOOK.get());
                    output.accept(Rivencraft.LINKING_BOOK.get());
                    output.accept(Rivencraft.CRYSTAL_BLOCK_ITEM.get());
                    output.accept(Rivencraft.BOOK_RECEPTACLE_ITEM.get());
                    output.accept(Rivencraft.BUDDING_CRYSTAL_ITEM.get());
                    output.accept(Rivencraft.SMALL_CRYSTAL_BUD_ITEM.get());
                    output.accept(Rivencraft.MEDIUM_CRYSTAL_BUD_ITEM.get());
                    output.accept(Rivencraft.LARGE_CRYSTAL_BUD_ITEM.get());
                    output.accept(Rivencraft.CRYSTAL_CLUSTER_ITEM.get());
                    output.accept(Rivencraft.CRYSTAL_SHARD.get());
                    output.accept(Rivencraft.INK_VIAL.get());
                    output.accept(Rivencraft.BOOK_BINDER_ITEM.get());
                    output.accept(Rivencraft.INK_MIXER_ITEM.get());
                    output.accept(Rivencraft.LINK_MODIFIER_ITEM.get());
                    output.accept(Rivencraft.WRITING_DESK_ITEM.get());
                    output.accept(Rivencraft.NOTEBOOK.get());
                    output.accept(Rivencraft.COLLATION_FOLDER.get());
                    output.accept(Rivencraft.SEALED_NOTEBOOK.get());
                    // Portfolios are rebuilt from the display parameters' registry lookup each
                    // time the tab contents are built.
                    creativeSymbolPortfolios(parameters.holders()).forEach(output::accept);
                })
                .build());

        TABS.register("rivencraft_link_pages", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.rivencraft.pages.link"))
                .icon(PageItem::createLinkPanelPage)
                .displayItems((parameters, output) -> PageItem.creativeLinkPanelPages().forEach(output::accept))
                .build());

        // One tab per symbol page category.
        for (String category : PortSymbolPages.categories()) {
            // Drops everything up to the first colon: "rivencraft:stones" gives "stones" and the
            // tab "rivencraft_pages_stones". With no colon, indexOf gives -1, so the whole string
            // is kept.
            String path = category.substring(category.indexOf(':') + 1);
            // The fallback title always looks up the name under the rivencraft namespace with the
            // stripped path, whatever namespace the category had.
            TABS.register("rivencraft_pages_" + path, () -> CreativeModeTab.builder()
                    .title(Component.translatableWithFallback(
                            "itemGroup.rivencraft.pages." + path,
                            "Rivencraft " + PortSymbolPages.fallbackName(Identifier.fromNamespaceAndPath("rivencraft", path)) + " Pages"
                    ))
                    .icon(() -> PortSymbolPages.icon(category))
                    .displayItems((parameters, output) -> PortSymbolPages.pages(category, parameters.holders())
                            .forEach(output::accept))
                    .build());
        }
    }

    private ModCreativeTabs() {
    }

    /**
     * Each category string is parsed as an identifier and paired with that category's pages to
     * make portfolio volumes. The combined list is returned as an unmodifiable copy.
     */
    public static List<ItemStack> creativeSymbolPortfolios(HolderLookup.Provider registries) {
        List<ItemStack> portfolios = new ArrayList<>();
        for (String category : PortSymbolPages.categories()) {
            portfolios.addAll(SymbolPortfolioItem.createVolumes(
                    Identifier.parse(category),
                    PortSymbolPages.pages(category, registries)
            ));
        }
        return List.copyOf(portfolios);
    }

    /**
     * Calling this loads the class, so the static block has already queued every tab before the
     * register attaches to the bus.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
