/*
 * Builds a client-side config spec with one enum setting, mode, under the book_preview section,
 * defaulting to AUTO, and exposes it through previewMode(). Nothing here checks which renderers
 * are installed; turning the stored value into an actual renderer is left to callers.
 */
package net.priredor.rivencraft.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only presentation preferences. */
public final class RivencraftClientConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.EnumValue<PreviewMode> PREVIEW_MODE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("book_preview");
        PREVIEW_MODE = builder
                .comment(
                        "Selects the renderer used by Linking and Descriptive Book destination panels.",
                        "AUTO prefers Immersive Portals, then Create/Ponder, then LEGACY.",
                        "Requesting an unavailable optional renderer falls back to LEGACY."
                )
                .defineEnum("mode", PreviewMode.AUTO);
        builder.pop();
        SPEC = builder.build();
    }

    public enum PreviewMode {
        AUTO,
        IMMERSIVE_PORTALS,
        PONDER,
        LEGACY
    }

    private RivencraftClientConfig() {
    }

    /**
     * Returns the stored mode as written, so AUTO or an unavailable renderer comes back unchanged
     * and the caller must resolve it.
     */
    public static PreviewMode previewMode() {
        return PREVIEW_MODE.get();
    }
}
