/*
 * Maps biome IDs to Lexicon symbol IDs and back, and builds a generated symbol definition for each
 * biome. A biome in the default namespace is encoded as "rivencraft:biome/<path>", and any other
 * biome as "rivencraft:biome/<namespace>/<path>". biomeId and fallbackName both undo this encoding
 * by splitting at the first slash after the "biome/" prefix. definition derives a translation key
 * and a four-word poem from the biome path, and isPublicPageBiome filters out the single
 * placeholder ID.
 */
package net.priredor.rivencraft.writing;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Generates one Lexicon page per registered biome.
 */
public final class BiomeSymbolPages {
    /**
     * Every generated biome definition shares this category.
     */
    private static final ResourceLocation CATEGORY = ResourceLocation.fromNamespaceAndPath(
        "rivencraft",
        "biome"
    );

    /** TerraBlender's deferred placeholder biome, which gets no public page. */
    private static final ResourceLocation TERRABLENDER_DEFERRED_PLACEHOLDER = ResourceLocation.fromNamespaceAndPath(
        "terrablender",
        "deferred_placeholder"
    );

    private BiomeSymbolPages() {
    }

    public static boolean isPublicPageBiome(final ResourceLocation biomeId) {
        return !TERRABLENDER_DEFERRED_PLACEHOLDER.equals(biomeId);
    }

    public static ResourceLocation symbolId(final ResourceLocation biomeId) {
        // Only non-default namespaces get a directory segment, so minecraft:plains becomes
        // rivencraft:biome/plains and terralith:alpine becomes rivencraft:biome/terralith/alpine.
        final String namespacePrefix = biomeId.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)
            ? ""
            : biomeId.getNamespace() + "/";
        return ResourceLocation.fromNamespaceAndPath(
            "rivencraft",
            "biome/" + namespacePrefix + biomeId.getPath()
        );
    }

    public static ResourceLocation biomeId(final ResourceLocation symbolId) {
        String path = symbolId.getPath();
        // Any ID outside the rivencraft namespace or without the "biome/" prefix is rejected with
        // an exception rather than a null.
        if (!symbolId.getNamespace().equals("rivencraft") || !path.startsWith("biome/")) {
            throw new IllegalArgumentException("Not a biome symbol: " + symbolId);
        }
        path = path.substring("biome/".length());
        // The first slash separates the encoded namespace from the path, so "terralith/alpine"
        // decodes to terralith:alpine. An encoded path with no slash falls back to the default
        // namespace.
        final int namespaceSeparator = path.indexOf('/');
        if (namespaceSeparator < 0) {
            return ResourceLocation.withDefaultNamespace(path);
        }
        return ResourceLocation.fromNamespaceAndPath(
            path.substring(0, namespaceSeparator),
            path.substring(namespaceSeparator + 1)
        );
    }

    public static SymbolDefinition definition(final ResourceLocation biomeId) {
        final String path = biomeId.getPath();
        // Each underscore-separated segment keeps only its ASCII letters and is capitalised. For
        // example, "snowy_taiga" becomes "SnowyTaiga", and a segment such as "2" is emptied and
        // dropped. Joining without spaces keeps the poem at exactly four words.
        String pascalPath = Arrays.stream(path.split("_"))
            .map(segment -> segment.replaceAll("[^A-Za-z]", ""))
            .filter(segment -> !segment.isEmpty())
            .map(segment -> segment.substring(0, 1).toUpperCase(Locale.ROOT) + segment.substring(1))
            .reduce("", String::concat);
        // A path with no letters at all still needs an alphabetic word for the poem, so "World"
        // stands in.
        if (pascalPath.isEmpty()) {
            pascalPath = "World";
        }
        // The cap keeps the poem within SymbolDefinition's 96-character limit: 12 characters for
        // "Nature Form ", at most 48 for the name, and 6 for " Biome" gives 66.
        if (pascalPath.length() > 48) {
            pascalPath = pascalPath.substring(0, 48);
        }
        // A default-namespace biome uses the mod's own key, for example
        // symbol.rivencraft.biome.plains. Other biomes reuse the "biome.<namespace>.<path>" form
        // with slashes turned into dots, for example biome.terralith.alpine.
        final String translationPath = biomeId.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)
            ? "symbol.rivencraft.biome." + path
            : "biome." + biomeId.getNamespace() + "." + path.replace('/', '.');

        // Schema version 2 requires semantics, which here always names this biome as a BIOME
        // resource.
        return new SymbolDefinition(
            2,
            translationPath,
            "symbol.rivencraft.biome.generated.description",
            CATEGORY,
            Optional.of(new SymbolSemantics(SymbolSemantics.Role.BIOME, new SymbolSemantics.ResourceValue(biomeId))),
            "Nature Form " + pascalPath + " Biome"
        );
    }

    public static String fallbackName(final ResourceLocation symbolId) {
        // The symbol path must begin with "biome/" because it is not checked here. A shorter path
        // makes substring throw.
        final String encodedBiome = symbolId.getPath().substring("biome/".length());
        final int namespaceSeparator = encodedBiome.indexOf('/');
        final String namespace = namespaceSeparator < 0 ? "" : encodedBiome.substring(0, namespaceSeparator);
        final String path = namespaceSeparator < 0 ? encodedBiome : encodedBiome.substring(namespaceSeparator + 1);
        final String namePath = path.replace('/', '_');
        // For example, "biome/terralith/alpine_peaks" gives "Alpine Peaks Biome (terralith)". An
        // encoding with no non-empty segments yields "Unknown Biome".
        String base = java.util.Arrays.stream(namePath.split("_"))
            .filter(segment -> !segment.isEmpty())
            .map(segment -> segment.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + segment.substring(1))
            .reduce((left, right) -> left + " " + right)
            .orElse("Unknown") + " Biome";
        return namespace.isEmpty() ? base : base + " (" + namespace + ")";
    }
}
