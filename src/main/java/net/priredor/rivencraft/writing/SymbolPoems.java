/*
 * Returns a fixed English poem for some rivencraft symbol IDs. Any other namespace or unlisted
 * path gives the empty string, which SymbolDefinition accepts as having no poem.
 */
package net.priredor.rivencraft.writing;

import net.minecraft.resources.ResourceLocation;

/** Built-in English poems for rivencraft symbols. */
public final class SymbolPoems {
    private SymbolPoems() {
    }

    public static String builtIn(final ResourceLocation id) {
        if (!id.getNamespace().equals("rivencraft")) {
            return "";
        }
        // Only the path is matched, because the namespace was checked above. "terrain/cave" and
        // "feature/caves" share the same poem.
        return switch (id.getPath()) {
            case "terrain/standard" -> "Terrain Form Tradition Flow";
            case "terrain/amplified" -> "Terrain Form Tradition Spur";
            case "terrain/cave" -> "Terrain Transform Void Flow";
            case "terrain/island" -> "Terrain Transform Form Celestial";
            case "terrain/flat" -> "Terrain Form Inhibit Motion";
            case "terrain/void" -> "Terrain Form Infinite Void";
            case "biome/native" -> "Constraint Nature Tradition Sustain";
            case "lighting/normal" -> "Ethereal Dynamic Cycle Balance";
            case "weather/normal" -> "Sustain Dynamic Tradition Balance";
            case "celestial/normal_time" -> "Transform Time System Balance";
            case "feature/caves" -> "Terrain Transform Void Flow";
            default -> "";
        };
    }
}
