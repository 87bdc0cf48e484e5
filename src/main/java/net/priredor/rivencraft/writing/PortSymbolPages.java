/*
 * Indexes symbol page definitions and serves lookups, category lists and page listings. A bundled
 * JSON index is read once at class initialization. find falls back to ruins templates and then to
 * registry-derived entries, so ids outside the index still resolve. Page and icon listings combine
 * bundled entries with ruins templates and registry biome and material pages.
 */
package net.priredor.rivencraft.writing;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.priredor.rivencraft.item.PageItem;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class PortSymbolPages {
    /**
     * role holds the semantic role from the index. The five-argument form derives it from the
     * category: biome, block for both solid and fluid materials, and otherwise unknown.
     */
    public record Entry(Identifier id, String category, String nameKey, String descriptionKey, String poem,
                        String role) {
        public Entry(Identifier id, String category, String nameKey, String descriptionKey, String poem) {
            this(id, category, nameKey, descriptionKey, poem, category.equals("rivencraft:biome") ? "biome"
                    : category.equals("rivencraft:block") || category.equals("rivencraft:fluid") ? "block" : "unknown");
        }
    }

    /**
     * A missing or unreadable index makes class initialization fail, so no method of this class
     * can be used.
     */
    private static final Map<Identifier, Entry> ENTRIES = load();

    private PortSymbolPages() {
    }

    public static Entry find(Identifier id) {
        var bundled = ENTRIES.get(id);
        if (bundled != null) return bundled;
        var ruin = RuinsTemplatePages.find(id);
        return ruin != null ? ruin : PortRegistryPages.find(id);
    }

    public static List<String> categories() {
        // Order follows the bundled categories in index order, then the fixed ones. The set drops
        // duplicates, and ruins appears only when templates exist.
        var categories = new LinkedHashSet<String>();
        ENTRIES.values().stream().map(Entry::category).forEach(categories::add);
        categories.add("rivencraft:cave_biome");
        categories.add("rivencraft:block");
        categories.add("rivencraft:fluid");
        if (!RuinsTemplatePages.templates().isEmpty()) {
            categories.add("rivencraft:ruins");
        }
        return List.copyOf(categories);
    }

    public static List<Identifier> sealedCandidateIds() {
        // Leaves out generated block and biome paths and corrupted entries; ruins templates are
        // not part of this list.
        return ENTRIES.values().stream()
                .filter(entry -> entry.id().getNamespace().equals("rivencraft") &&
                        !entry.id().getPath().startsWith("block/") && !entry.id().getPath().startsWith("biome/") &&
                        !entry.category().equals("rivencraft:corrupted"))
                .map(Entry::id)
                .sorted()
                .toList();
    }

    public static List<Identifier> libraryCandidateIds() {
        // Differs from the sealed list in two ways: it excludes entries of unknown role rather
        // than corrupted ones, and it adds each ruins template symbol.
        return Stream.concat(ENTRIES.values().stream()
                        .filter(entry -> entry.id().getNamespace().equals("rivencraft") &&
                                !entry.id().getPath().startsWith("block/") && !entry.id().getPath().startsWith("biome/") &&
                                !entry.role().equals("unknown"))
                        .map(Entry::id),
                RuinsTemplatePages.templates().stream().map(RuinsTemplatePages::symbolId))
                .distinct()
                .sorted()
                .toList();
    }

    public static List<ItemStack> pages(String category, HolderLookup.Provider registries) {
        var pages = new ArrayList<ItemStack>();
        // In the biome category, bundled entries under biome/ are left out, so biome-path pages
        // come only from the registry listing added below.
        ENTRIES.values().stream()
                .filter(entry -> entry.category().equals(category))
                .filter(entry -> !category.equals("rivencraft:biome") || !entry.id().getPath().startsWith("biome/"))
                .forEach(entry -> pages.add(PageItem.createSymbolPage(entry.id())));

        if (category.equals("rivencraft:ruins")) {
            RuinsTemplatePages.templates().forEach(name ->
                    pages.add(PageItem.createSymbolPage(RuinsTemplatePages.symbolId(name))));
        }
        // Registry-derived pages come after bundled ones; biome and cave_biome split registry
        // biomes by isCaveBiome.
        if (category.equals("rivencraft:biome")) pages.addAll(PortRegistryPages.biomePages(registries, false));
        if (category.equals("rivencraft:cave_biome")) pages.addAll(PortRegistryPages.biomePages(registries, true));
        if (category.equals("rivencraft:block")) pages.addAll(PortRegistryPages.materialPages(false));
        if (category.equals("rivencraft:fluid")) pages.addAll(PortRegistryPages.materialPages(true));
        return List.copyOf(pages);
    }

    public static ItemStack icon(String category) {
        // With no templates, the ruins icon falls back to a link panel page, as does any other
        // category with no bundled entry.
        if (category.equals("rivencraft:ruins")) {
            return RuinsTemplatePages.templates().stream().findFirst()
                    .map(name -> PageItem.createSymbolPage(RuinsTemplatePages.symbolId(name)))
                    .orElseGet(PageItem::createLinkPanelPage);
        }
        if (category.equals("rivencraft:cave_biome")) {
            return PageItem.createSymbolPage(PortRegistryPages.biomePageId(
                    Identifier.fromNamespaceAndPath("minecraft", "lush_caves")));
        }
        if (category.equals("rivencraft:block") || category.equals("rivencraft:fluid")) {
            return PageItem.createSymbolPage(PortRegistryPages.blockPageId(
                    Identifier.fromNamespaceAndPath("minecraft", category.equals("rivencraft:fluid") ? "water" : "stone")));
        }
        return ENTRIES.values().stream()
                .filter(entry -> entry.category().equals(category))
                .findFirst()
                .map(entry -> PageItem.createSymbolPage(entry.id()))
                .orElseGet(PageItem::createLinkPanelPage);
    }

    public static String fallbackName(Identifier id) {
        if (RuinsTemplatePages.isSymbol(id)) return RuinsTemplatePages.fallbackName(id);
        if (id.getPath().startsWith("biome/") || id.getPath().startsWith("block/")) {
            return PortRegistryPages.fallbackName(id);
        }
        var path = id.getPath();
        // Uses the last path segment, turns underscores into spaces and capitalizes only the first
        // letter, so lighting/ambient_color gives "Ambient color". A path ending in a slash falls
        // back to the full id.
        var stem = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        if (stem.isEmpty()) return id.toString();
        return Character.toUpperCase(stem.charAt(0)) + stem.substring(1);
    }

    private static Map<Identifier, Entry> load() {
        var resource = "/assets/rivencraft/creative_symbol_pages.json";
        try (var stream = PortSymbolPages.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalStateException("Missing generated symbol index " + resource);
            }
            var json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            var entries = new LinkedHashMap<Identifier, Entry>();
            json.entrySet().forEach(item -> {
                // Keys must have the form rivencraft:<path>; the split limit of 2 keeps any later
                // colon inside the path.
                var parts = item.getKey().split(":", 2);
                if (parts.length != 2 || !parts[0].equals("rivencraft")) {
                    throw new IllegalStateException("Unexpected bundled symbol " + item.getKey());
                }
                var id = Identifier.fromNamespaceAndPath(parts[0], parts[1]);
                var definition = item.getValue().getAsJsonObject();
                var category = definition.get("category").getAsString();
                // An entry whose semantic role is biome_controller is filed under
                // biome_generation, whatever category it declares.
                if (definition.has("semantics") && definition.getAsJsonObject("semantics").get("role").getAsString()
                        .equals("biome_controller")) {
                    category = "rivencraft:biome_generation";
                }
                // A missing poem becomes an empty string. Without semantics the role is unknown,
                // except for lighting/ambient_color, which gets ambient_color.
                entries.put(id, new Entry(id, category,
                        definition.get("name").getAsString(), definition.get("description").getAsString(),
                        definition.has("poem") ? definition.get("poem").getAsString() : "",
                        definition.has("semantics") ? definition.getAsJsonObject("semantics").get("role").getAsString() :
                                id.getPath().equals("lighting/ambient_color") ? "ambient_color" : "unknown"));
            });
            // The LinkedHashMap keeps the JSON order, which sets the category order and the first
            // entry used for icons.
            return Collections.unmodifiableMap(entries);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read bundled symbol index", exception);
        }
    }
}
