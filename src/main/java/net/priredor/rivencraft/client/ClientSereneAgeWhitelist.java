/*
 * Passes the server's per-dimension Serene Seasons enabled flag to
 * SereneSeasonsCompatibility.acceptClient, queued onto the client thread.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.compat.SereneSeasonsCompatibility;
import net.priredor.rivencraft.network.SereneAgeWhitelistPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientSereneAgeWhitelist {
    private ClientSereneAgeWhitelist() {
    }

    public static void handle(SereneAgeWhitelistPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SereneSeasonsCompatibility.acceptClient(payload.dimensionId(), payload.enabled()));
    }
}
