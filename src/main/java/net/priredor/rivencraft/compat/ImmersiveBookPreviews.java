/*
 * Decides whether live book and crystal previews run, based on whether Seamless Portals or
 * Immersive Portals Reborn is loaded, and picks config flags by engine, with Seamless taking
 * precedence when both are present. Preview opens and releases are passed to
 * ImmersivePreviewChunks only when one engine is loaded. register attaches server tick, logout,
 * dimension change and server stop events to that same per-player lease store. A failure while
 * opening a preview is logged and the player's lease is closed rather than propagated.
 */
package net.priredor.rivencraft.compat;

import java.util.UUID;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.network.RequestBookPreviewPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Gates optional Seamless or Reborn live book previews. */
public final class ImmersiveBookPreviews {
    public static boolean reborn() {
        return ModList.get().isLoaded("immersive_portals_reborn");
    }

    public static boolean seamless() {
        return ModList.get().isLoaded("seamlessportals");
    }

    public static boolean available() {
        return reborn() || seamless();
    }

    public static String engineName() {
        // With both mods loaded this reports Seamless; within this class it is only reached after
        // available() has passed.
        return seamless() ? "Seamless" : "Reborn";
    }

    public static boolean bookViewsEnabled() {
        // Seamless decides by its own flag; with only Reborn loaded the live-preview flag applies;
        // with neither loaded the result is false without reading config.
        return seamless() ? PortConfig.SEAMLESS_BOOK_PREVIEWS.get() : reborn() && PortConfig.LIVE_BOOK_PREVIEWS.get();
    }

    public static boolean crystalViewsEnabled() {
        return seamless() ? PortConfig.SEAMLESS_CRYSTAL_VIEWS.get() : reborn() && PortConfig.CRYSTAL_LIVE_VIEWS.get();
    }

    /** Opens a server-authorised temporary preview-chunk lease when permitted. */
    public static void open(ServerPlayer player, RequestBookPreviewPayload request) {
        if (!available()) return;
        try {
            // LinkageError is caught as well, so classes of the optional mod that fail to link end
            // in the fallback path instead of crashing the caller.
            ImmersivePreviewChunks.open(player, request);
        } catch (RuntimeException | LinkageError exception) {
            // A preview is optional; keep the animated panel when it cannot be opened.
            Rivencraft.LOGGER.warn("{} book preview unavailable; retaining animated panel", engineName(), exception);
            // Drops any lease left over for this player, so a failed open leaves no chunk loader
            // attached.
            ImmersivePreviewChunks.close(player);
        }
    }

    public static void release(ServerPlayer player, UUID session) {
        if (available()) ImmersivePreviewChunks.release(player, session);
    }

    public static void register() {
        // Registers no listeners when neither mod is loaded, so the lease store is never ticked or
        // cleared in that case.
        if (!available()) return;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> ImmersivePreviewChunks.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) ImmersivePreviewChunks.logout(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            // A dimension change breaks the lease's source-dimension check, so the lease is closed
            // at once instead of waiting for the periodic validation.
            if (event.getEntity() instanceof ServerPlayer player) ImmersivePreviewChunks.close(player);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> ImmersivePreviewChunks.stop());
    }

    private ImmersiveBookPreviews() {
    }
}
