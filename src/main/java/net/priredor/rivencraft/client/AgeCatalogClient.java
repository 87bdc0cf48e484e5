/*
 * Registers the client handlers for the mod's play payloads, and clears the cached age colours,
 * day cycles, descriptions and book previews when the player leaves a server. The age catalog
 * handler replaces those caches and refreshes the current level's lighting state. It also swaps
 * the client's set of known dimension keys and answers the server with an acknowledgement carrying
 * the catalog version. Dropped-book screens, book previews, writing desk catalogs and seasonal
 * whitelist flags are each forwarded to their own client-side handler.
 */
package net.priredor.rivencraft.client;

import java.util.Map;
import java.util.stream.Collectors;

import net.priredor.rivencraft.age.AgeCatalogAckPayload;
import net.priredor.rivencraft.age.AgeCatalogPayload;
import net.priredor.rivencraft.age.PortAgeColors;
import net.priredor.rivencraft.age.PortAgeDescription;
import net.priredor.rivencraft.age.PortDayCycle;
import net.priredor.rivencraft.compat.SereneSeasonsCompatibility;
import net.priredor.rivencraft.network.BookPreviewPayload;
import net.priredor.rivencraft.network.OpenDroppedBookScreenPayload;
import net.priredor.rivencraft.network.SereneAgeWhitelistPayload;
import net.priredor.rivencraft.network.WritingDeskCatalogPayload;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "rivencraft")
public final class AgeCatalogClient {
    private AgeCatalogClient() {
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Empty maps reset each cache so values from the previous server do not carry into the
        // next connection.
        PortBookPreview.logout();
        PortAgeColors.updateClient(Map.of());
        PortDayCycle.updateClient(Map.of());
        PortAgeDescription.updateClient(Map.of());
    }

    @SubscribeEvent
    public static void register(final RegisterClientPayloadHandlersEvent event) {
        event.register(
            OpenDroppedBookScreenPayload.TYPE,
            ClientDroppedBooks::open
        );
        event.register(
            BookPreviewPayload.TYPE,
            (payload, context) -> PortBookPreview.accept(payload)
        );
        event.register(
            WritingDeskCatalogPayload.TYPE,
            ClientWritingDeskCatalog::handle
        );
        event.register(
            SereneAgeWhitelistPayload.TYPE,
            (payload, context) -> SereneSeasonsCompatibility.acceptClient(
                payload.dimensionId(),
                payload.enabled()
            )
        );
        event.register(
            AgeCatalogPayload.TYPE,
            (payload, context) -> {
                // The catalog is ignored unless it arrives through a ClientPacketListener, whose
                // level and dimension set are updated below.
                if (!(context.listener() instanceof ClientPacketListener listener)) return;
                PortAgeColors.updateClient(payload.colors());
                PortDayCycle.updateClient(payload.dayCycles());
                PortAgeDescription.updateClient(payload.descriptions());
                if (listener.getLevel() != null) {
                    // Invalidating the cached environment attributes and recomputing sky
                    // brightness lets the current level pick up the new colours and day cycles.
                    listener.getLevel().environmentAttributes().invalidateTickCache();
                    listener.getLevel().updateSkyBrightness();
                }
                // The client's dimension key set is replaced, not merged, by the dimensions named
                // in the catalog.
                listener.levels = payload.dimensions().stream()
                    .map(dimension -> ResourceKey.create(
                        Registries.DIMENSION,
                        dimension
                    ))
                    .collect(Collectors.toUnmodifiableSet());
                // Echoing the version tells the server which catalog this client has applied.
                context.reply(new AgeCatalogAckPayload(payload.version()));
            }
        );
    }
}
