/*
 * Chooses the preview renderer. The configured preview mode and whether the mod ids
 * immersive_portals_core and create are loaded go to PreviewBackendSelector. Each of its three
 * results maps to a new renderer instance. Nothing is cached, so every call builds a fresh object.
 */
package net.priredor.rivencraft.client.preview;

import net.priredor.rivencraft.compat.PreviewBackendSelector;
import net.priredor.rivencraft.config.RivencraftClientConfig;
import net.neoforged.fml.ModList;

public final class DestinationPreviewRenderers {
    private DestinationPreviewRenderers() {}

    public static DestinationPreviewRenderer create() {
        boolean ponderAvailable = ModList.get().isLoaded("create");
        boolean immersivePortalsAvailable = ModList.get()
                .isLoaded("immersive_portals_core");
        return switch (PreviewBackendSelector.select(
                RivencraftClientConfig.previewMode(),
                immersivePortalsAvailable,
                ponderAvailable)) {
            case IMMERSIVE_PORTALS -> new ImmersivePortalsDestinationPreviewRenderer();
            case PONDER -> new PonderDestinationPreviewRenderer();
            case LEGACY -> new LegacyDestinationPreviewRenderer();
        };
    }
}
