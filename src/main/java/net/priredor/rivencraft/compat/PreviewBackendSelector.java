/*
 * Picks which preview backend to use from the configured mode and from which optional integrations
 * are available.
 */
package net.priredor.rivencraft.compat;

import net.priredor.rivencraft.config.RivencraftClientConfig;

public final class PreviewBackendSelector {
    public enum Backend {
        IMMERSIVE_PORTALS,
        PONDER,
        LEGACY
    }

    private PreviewBackendSelector() {
    }

    public static Backend select(
        RivencraftClientConfig.PreviewMode mode,
        boolean immersivePortalsAvailable,
        boolean ponderAvailable
    ) {
        return switch (mode) {
            // AUTO prefers Immersive Portals, then Ponder, then the legacy preview.
            case AUTO -> immersivePortalsAvailable
                ? Backend.IMMERSIVE_PORTALS
                : ponderAvailable
                ? Backend.PONDER
                : Backend.LEGACY;
            // An explicit choice that is unavailable falls back to LEGACY, never to the other
            // integration.
            case IMMERSIVE_PORTALS -> immersivePortalsAvailable
                ? Backend.IMMERSIVE_PORTALS
                : Backend.LEGACY;
            case PONDER -> ponderAvailable
                ? Backend.PONDER
                : Backend.LEGACY;
            case LEGACY -> Backend.LEGACY;
        };
    }
}
