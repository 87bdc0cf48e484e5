/*
 * Keeps the current map from symbol ID to definition and rebuilds it on every data reload through
 * a listener added during AddReloadListenerEvent. A reload parses the JSON files under
 * rivencraft/symbols, keyed by namespace and path without the extension. It then adds generated
 * pages for biomes, eligible blocks and ruins templates, each only where the ID is still free. The
 * finished map replaces the old one in a single volatile write, so readers see either the old map
 * or the new one in full, never a mix. Every lookup goes through the reference's id().
 */
package net.priredor.rivencraft.writing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/** Reloadable registry of Lexicon pages keyed by the symbol referenced by a cell. */
public final class SymbolCatalog {
    private static final Gson GSON = new GsonBuilder().create();
    private static final String DIRECTORY = "rivencraft/symbols";
    /**
     * Until the first reload this map is empty, so every reference is unknown and displays as
     * unresolved.
     */
    private static volatile Map<ResourceLocation, SymbolDefinition> symbols = Map.of();

    private SymbolCatalog() {
    }

    /**
     * The loader keeps this event's registry access, and biome pages are later read from it.
     */
    public static void register(final AddReloadListenerEvent event) {
        event.addListener(new Loader(event.getRegistryAccess()));
    }

    public static Optional<SymbolDefinition> find(final SymbolReference reference) {
        return Optional.ofNullable(symbols.get(reference.id()));
    }

    public static boolean isKnown(final SymbolReference reference) {
        return symbols.containsKey(reference.id());
    }

    public static SymbolDisplayMetadata display(final SymbolReference reference) {
        final SymbolDefinition definition = symbols.get(reference.id());
        return definition == null
            ? SymbolDisplayMetadata.unresolved(reference)
            : definition.display(reference.id());
    }

    /**
     * Returns the immutable map that is currently published, not a live view, so callers may keep
     * it across reloads.
     */
    public static Map<ResourceLocation, SymbolDefinition> symbols() {
        return symbols;
    }

    private static final class Loader extends SimpleJsonResourceReloadListener {
        private final RegistryAccess registries;

        private Loader(final RegistryAccess registries) {
            super(GSON, DIRECTORY);
            this.registries = registries;
        }

        @Override
        protected void apply(
            final Map<ResourceLocation, JsonElement> resources,
            final ResourceManager resourceManager,
            final ProfilerFiller profiler
        ) {
            final Map<ResourceLocation, SymbolDefinition> loaded = new HashMap<>();
            // A file that throws IllegalArgumentException is logged and skipped, so one bad file
            // does not abort the reload. Other exception types are not caught here.
            resources.forEach((id, json) -> {
                try {
                    loaded.put(id, SymbolDefinition.parse(json));
                } catch (final IllegalArgumentException exception) {
                    Rivencraft.LOGGER.error("Ignoring invalid writing symbol {}: {}", id, exception.getMessage());
                }
            });

            // Generated on each catalog reload, with explicit data/resource
            // symbols taking precedence over generated collisions.
            registries.lookupOrThrow(net.minecraft.core.registries.Registries.BIOME)
                .listElements()
                .map(holder -> holder.key().location())
                .forEach(biomeId -> loaded.putIfAbsent(
                    BiomeSymbolPages.symbolId(biomeId),
                    BiomeSymbolPages.definition(biomeId)
                ));
            // Blocks come from the built-in registry and not from the captured registry access.
            // Because biomes are inserted first, a biome page wins over any colliding block or
            // template page, and a block page wins over a template page.
            BlockSymbolPages.availableBlocks().forEach(blockId ->
                loaded.putIfAbsent(BlockSymbolPages.symbolId(blockId), BlockSymbolPages.definition(blockId))
            );
            // refresh runs before templates() is read within the same reload.
            net.priredor.rivencraft.compat.RuinsTemplatePages.refresh();
            net.priredor.rivencraft.compat.RuinsTemplatePages.templates().forEach(template ->
                loaded.putIfAbsent(
                    net.priredor.rivencraft.compat.RuinsTemplatePages.symbolId(template),
                    net.priredor.rivencraft.compat.RuinsTemplatePages.definition(template)
                )
            );

            // The copy is immutable and is published in one write.
            symbols = Map.copyOf(loaded);
            Rivencraft.LOGGER.info("Loaded {} writing symbols", loaded.size());
        }
    }
}
