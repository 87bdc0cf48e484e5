/*
 * Builds the sorted list of symbols a writing desk can offer from the pages it holds, and moves
 * that list through a network buffer. available collects loose symbol pages and the pages inside
 * collation folders, keyed by symbol id so repeats collapse, then sorts them. write and read share
 * the same count limit and entry codec, so any count that write accepts, read accepts too.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class WritingDeskCatalog {
    private static final int MAX_ENTRIES = 22176;

    private WritingDeskCatalog() {}

    public static List<SymbolDisplayMetadata> available(WritingDeskBlockEntity desk) {
        var unique = new HashMap<Identifier, SymbolDisplayMetadata>();
        // Scans the desk's first 88 slots for loose pages and page collections.
        for (var slot = 0; slot < 88; slot++) {
            var collection = desk.getItem(slot);
            if (collection.is(Rivencraft.PAGE.get())) add(unique, collection);
            if (CollationFolderItem.isCollection(collection)) {
                collection.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(),
                        NotebookContents.EMPTY).pages().forEach(page -> add(unique, page));
            }
        }
        // Sorting by category text, then id text, gives an order that does not depend on hash-map
        // order or slot positions.
        return unique.values().stream().sorted(Comparator
                .comparing((SymbolDisplayMetadata symbol) -> symbol.category().toString())
                .thenComparing(symbol -> symbol.id().toString())).toList();
    }

    /**
     * Only pages whose resolved content is a symbol with an entry in PortSymbolPages are added;
     * others are skipped rather than shown as unresolved, and a later copy of the same symbol
     * replaces the earlier one.
     */
    private static void add(Map<Identifier, SymbolDisplayMetadata> unique, ItemStack page) {
        if (!page.is(Rivencraft.PAGE.get())) return;
        var content = PageItem.content(page).resolve();
        if (content.kind() != PageContent.Kind.SYMBOL) return;
        var reference = content.symbol().orElseThrow();
        var entry = PortSymbolPages.find(reference.id());
        if (entry != null) {
            unique.put(reference.id(), new SymbolDisplayMetadata(entry.id(),
                    entry.nameKey(), entry.descriptionKey(),
                    Identifier.parse(entry.category()), true, entry.poem()));
        }
    }

    public static void write(RegistryFriendlyByteBuf buffer, List<SymbolDisplayMetadata> entries) {
        // Checked before anything is written, so an oversized list leaves the buffer untouched.
        if (entries.size() > MAX_ENTRIES) throw new IllegalArgumentException(
                "Desk symbol catalog exceeds limit");
        buffer.writeVarInt(entries.size());
        entries.forEach(entry -> SymbolDisplayMetadata.STREAM_CODEC.encode(buffer, entry));
    }

    public static List<SymbolDisplayMetadata> read(RegistryFriendlyByteBuf buffer) {
        var count = buffer.readVarInt();
        // The count is checked before it sizes the list, so a negative or huge value from the
        // buffer fails early instead of allocating.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException(
                "Invalid desk symbol count " + count);
        var entries = new ArrayList<SymbolDisplayMetadata>(count);
        for (var index = 0; index < count; index++) {
            entries.add(SymbolDisplayMetadata.STREAM_CODEC.decode(buffer));
        }
        return List.copyOf(entries);
    }
}
