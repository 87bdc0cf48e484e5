/*
 * Builds and describes the single page item, whose kind is set by data components. A symbol id
 * makes a symbol page, a link-panel flag makes a panel page that may carry link properties, and a
 * page with neither is blank. Factory methods create these stacks, and content maps a stack to its
 * PageContent. getName and the tooltip render each kind, marking symbols whose id lies under the
 * corrupted path. creativeLinkPanelPages supplies every mix of panel flags.
 */
package net.priredor.rivencraft.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class PageItem extends Item {
    public PageItem(Properties properties) {
        super(properties);
    }

    public static ItemStack createLinkPanelPage() {
        return createLinkPanelPage(0);
    }

    public static ItemStack createLinkPanelPage(int flags) {
        ItemStack stack = new ItemStack(Rivencraft.PAGE.get());
        stack.set(Rivencraft.LINK_PANEL_PAGE.get(), true);
        // Zero flags leave the properties component off, and readers then fall back to
        // LinkProperties.NONE.
        if (flags != 0) {
            stack.set(Rivencraft.LINK_PROPERTIES.get(), new LinkProperties(flags));
        }
        return stack;
    }

    /** Returns one panel page for each of the 2^3 combinations of the generic panel flags. */
    public static List<ItemStack> creativeLinkPanelPages() {
        int[] flags = {1, 4, 8};
        ArrayList<ItemStack> panels = new ArrayList<>();
        // Each bit of combination picks one entry of flags. Combination 5 (binary 101) selects 1
        // and 8, giving a panel with flags 9, and combination 0 yields the plain panel.
        for (int combination = 0; combination < (1 << flags.length); combination++) {
            int selected = 0;
            for (int bit = 0; bit < flags.length; bit++) {
                if ((combination & (1 << bit)) != 0) selected |= flags[bit];
            }
            panels.add(createLinkPanelPage(selected));
        }
        return List.copyOf(panels);
    }

    public static boolean isLinkPanel(ItemStack stack) {
        // Both the item type and the panel flag must match; a page without the flag component
        // counts as not a panel.
        return stack.is(Rivencraft.PAGE.get()) && stack.getOrDefault(Rivencraft.LINK_PANEL_PAGE.get(), false);
    }

    public static ItemStack createSymbolPage(Identifier id) {
        // Only ids known to PortSymbolPages are accepted; any other id throws instead of producing
        // a page.
        if (PortSymbolPages.find(id) == null) {
            throw new IllegalArgumentException("Unknown bundled symbol " + id);
        }
        ItemStack stack = new ItemStack(Rivencraft.PAGE.get());
        stack.set(Rivencraft.SYMBOL_PAGE_ID.get(), id);
        return stack;
    }

    public static ItemStack createSymbolPage(SymbolReference symbol) {
        return createSymbolPage(symbol.id());
    }

    public static PageContent content(ItemStack stack) {
        Identifier id = stack.get(Rivencraft.SYMBOL_PAGE_ID.get());
        // The link-panel check wins, so a stack carrying both a panel flag and a symbol id is
        // treated as a panel.
        if (isLinkPanel(stack)) return PageContent.LINK_PANEL;
        // Symbol pages are resolved through PageContent, and isUsableWriting only asks whether
        // that resolution gave a resolved symbol.
        return id == null
                ? PageContent.BLANK
                : PageContent.symbol(new SymbolReference(id)).resolve();
    }

    public static boolean isUsableWriting(ItemStack stack) {
        return content(stack).isResolvedSymbol();
    }

    public static boolean isCorrupted(SymbolReference symbol) {
        return isCorrupted(symbol.id());
    }

    public Component getName(ItemStack stack) {
        // A custom name overrides every generated name, including the corrupted styling.
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        if (customName != null) return customName;
        Identifier symbolId = stack.get(Rivencraft.SYMBOL_PAGE_ID.get());
        if (symbolId != null) {
            PortSymbolPages.Entry entry = PortSymbolPages.find(symbolId);
            if (entry != null) {
                Component name = Component.translatableWithFallback(
                        entry.nameKey(), PortSymbolPages.fallbackName(symbolId));
                // Corrupted symbols show their name with the random-character formatting, applied
                // to a copy of the name component.
                return isCorrupted(symbolId) ? name.copy().withStyle(ChatFormatting.OBFUSCATED) : name;
            }
            // A symbol id with no catalog entry gets a generic unresolved name.
            return Component.translatableWithFallback("item.rivencraft.page.unresolved", "Unknown Symbol Page");
        }
        return Component.translatable(isLinkPanel(stack)
                ? "item.rivencraft.page.link_panel"
                : "item.rivencraft.page.blank");
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        Identifier symbolId = stack.get(Rivencraft.SYMBOL_PAGE_ID.get());
        if (symbolId != null) {
            PortSymbolPages.Entry entry = PortSymbolPages.find(symbolId);
            if (entry != null) {
                Component description = Component.translatableWithFallback(
                        entry.descriptionKey(), PortSymbolPages.fallbackName(symbolId));
                // Corrupted descriptions get gray plus random-character formatting; all others are
                // only gray.
                tooltip.accept(isCorrupted(symbolId)
                        ? description.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.OBFUSCATED)
                        : description.copy().withStyle(ChatFormatting.GRAY));
            }
            // The implemented or unimplemented line appears even when the symbol has no catalog
            // entry.
            boolean implemented = PortAuthoredWriting.isPageImplemented(symbolId);
            tooltip.accept(Component.translatable(implemented
                            ? "item.rivencraft.page.symbol.implemented"
                            : "item.rivencraft.page.symbol.unimplemented")
                    .withStyle(implemented ? ChatFormatting.DARK_GRAY : ChatFormatting.RED));
            // Symbol pages stop here, so link properties are listed only for panel and blank
            // pages.
            return;
        }
        LinkProperties properties =
                stack.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE);
        properties.appendTooltip(tooltip);
    }

    private static boolean isCorrupted(Identifier id) {
        // Only ids in the rivencraft namespace whose path begins with corrupted/ match.
        // rivencraft:corrupted/x matches, but other:corrupted/x does not.
        return id.getNamespace().equals("rivencraft") && id.getPath().startsWith("corrupted/");
    }
}
