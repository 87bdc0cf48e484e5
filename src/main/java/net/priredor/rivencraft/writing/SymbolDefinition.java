/*
 * Describes one writing symbol through its translation keys, category, optional semantics and
 * poem, and parses it from JSON. Schema 1 may not carry semantics, while schema 2 requires them
 * and rejects unknown fields. The compact constructor checks the version pairing, translation key
 * syntax and poem shape for every instance, whether it is parsed or built by the page generators.
 * All failures are raised as IllegalArgumentException, which is the exception the catalog loader
 * catches. display turns a definition into resolved display metadata under a given ID.
 */
package net.priredor.rivencraft.writing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/** Display data and author-facing meaning for one symbolic writing glyph. */
public record SymbolDefinition(
    int schemaVersion,
    String nameTranslationKey,
    String descriptionTranslationKey,
    ResourceLocation category,
    Optional<SymbolSemantics> semantics,
    String poem
) {
    /**
     * Version 1 is still accepted alongside this current version.
     */
    public static final int CURRENT_SCHEMA_VERSION = 2;

    /**
     * A key may use only lowercase letters, digits, underscore, dot and hyphen.
     */
    private static final Pattern TRANSLATION_KEY = Pattern.compile("[a-z0-9_.-]+");
    /**
     * Only schema 2 is checked against this set, so schema 1 tolerates extra fields.
     */
    private static final java.util.Set<String> V2_FIELDS = java.util.Set.of(
        "schema_version", "name", "description", "category", "semantics", "poem"
    );

    public SymbolDefinition {
        Objects.requireNonNull(nameTranslationKey, "nameTranslationKey");
        Objects.requireNonNull(descriptionTranslationKey, "descriptionTranslationKey");
        Objects.requireNonNull(category, "category");
        semantics = Objects.requireNonNull(semantics, "semantics");
        poem = Objects.requireNonNull(poem, "poem");
        if (schemaVersion != 1 && schemaVersion != 2) {
            throw new IllegalArgumentException("Unsupported schema_version " + schemaVersion);
        }
        if (schemaVersion == 1 && semantics.isPresent()) {
            throw new IllegalArgumentException("Schema v1 symbols cannot have semantics");
        }
        if (schemaVersion == 2 && semantics.isEmpty()) {
            throw new IllegalArgumentException("Schema v2 symbols require semantics");
        }
        validateTranslationKey(nameTranslationKey, "name");
        validateTranslationKey(descriptionTranslationKey, "description");
        // An empty poem is allowed. Otherwise it needs four ASCII words joined by single spaces
        // and at most 96 characters. "Terrain Form Tradition Flow" passes, while three words or a
        // double space fails.
        if (!poem.isEmpty() && (poem.length() > 96 || !poem.matches("[A-Za-z]+(?: [A-Za-z]+){3}"))) {
            throw new IllegalArgumentException("'poem' must contain exactly four alphabetic words");
        }
    }

    public static SymbolDefinition parse(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("Symbol definition must be a JSON object");
        }
        final JsonObject json = element.getAsJsonObject();
        final int schemaVersion = requiredInteger(json, "schema_version");
        // The version is checked before any field is read, so an unsupported version reports that
        // problem first.
        if (schemaVersion != 1 && schemaVersion != 2) {
            throw new IllegalArgumentException("Unsupported schema_version " + schemaVersion);
        }
        if (schemaVersion == 2) {
            for (final String field : json.keySet()) {
                if (!V2_FIELDS.contains(field)) {
                    throw new IllegalArgumentException("Unknown symbol field '" + field + "'");
                }
            }
        } else if (json.has("semantics")) {
            throw new IllegalArgumentException("Schema v1 cannot declare semantics; use schema_version 2");
        }

        final String nameTranslationKey = requiredString(json, "name");
        final String descriptionTranslationKey = requiredString(json, "description");
        // Schema 2 requires the canonical string. "stone" parses to minecraft:stone, but its text
        // does not match "stone", so schema 2 rejects it while schema 1 accepts it.
        final ResourceLocation category = requiredResourceLocation(json, "category", schemaVersion == 2);
        final Optional<SymbolSemantics> semantics = schemaVersion == 2
            ? Optional.of(SymbolSemantics.parse(json.get("semantics")))
            : Optional.empty();
        // A missing poem becomes the empty string, but a poem that is present and not a string is
        // an error.
        final String poem = json.has("poem") ? requiredString(json, "poem") : "";
        return new SymbolDefinition(
            schemaVersion,
            nameTranslationKey,
            descriptionTranslationKey,
            category,
            semantics,
            poem
        );
    }

    /**
     * The resolved flag is always true here. Unknown symbols get their metadata from
     * SymbolDisplayMetadata.unresolved instead.
     */
    public SymbolDisplayMetadata display(final ResourceLocation id) {
        return new SymbolDisplayMetadata(
            id,
            nameTranslationKey,
            descriptionTranslationKey,
            category,
            true,
            poem
        );
    }

    static String requiredString(final JsonObject json, final String field) {
        final JsonElement element = json.get(field);
        // Numbers and booleans are rejected, even though getAsString could convert them.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("'" + field + "' must be a string");
        }
        return element.getAsString();
    }

    static ResourceLocation requiredResourceLocation(final JsonObject json, final String field) {
        return requiredResourceLocation(json, field, true);
    }

    private static ResourceLocation requiredResourceLocation(
        final JsonObject json,
        final String field,
        final boolean canonicalNamespace
    ) {
        final String value = requiredString(json, field);
        final ResourceLocation id = ResourceLocation.tryParse(value);
        // Because && binds tighter than ||, this fails when parsing fails, or when canonical form
        // is required and the ID's string differs from the input.
        if (id == null || canonicalNamespace && !id.toString().equals(value)) {
            throw new IllegalArgumentException(
                "'" + field + "' must be "
                    + (canonicalNamespace ? "a canonical namespaced ID" : "a resource location")
                    + ": " + value
            );
        }
        return id;
    }

    private static int requiredInteger(final JsonObject json, final String field) {
        final JsonElement element = json.get(field);
        if (element == null || !element.isJsonPrimitive()) {
            throw new IllegalArgumentException("'" + field + "' must be an integer");
        }
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        // The regex rejects numbers such as 1.0 or 1e3 and quoted strings such as "1". A digit
        // string beyond the int range passes the regex and then fails in parseInt.
        if (!primitive.isNumber() || !primitive.getAsString().matches("-?\\d+")) {
            throw new IllegalArgumentException("'" + field + "' must be an integer");
        }
        try {
            return Integer.parseInt(primitive.getAsString());
        } catch (final NumberFormatException exception) {
            // The overflow is rethrown as IllegalArgumentException so it reaches the same handling
            // as other validation errors.
            throw new IllegalArgumentException("'" + field + "' is outside the integer range", exception);
        }
    }

    private static void validateTranslationKey(final String value, final String field) {
        if (!TRANSLATION_KEY.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid '" + field + "' translation key: " + value);
        }
    }
}
