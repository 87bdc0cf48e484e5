/*
 * Keeps the portal mod's integer dimension ID map in line with the server's levels at server start
 * and before a player receives the catalog. With neither mod loaded it does nothing and reports
 * success. Otherwise it must run on the server thread and returns false, after logging, when the
 * adapter fails, so callers can tell whether synchronization succeeded.
 */
package net.priredor.rivencraft.compat;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Optional portal-mod compatibility, isolated from Rivencraft's book logic. */
public final class ImmersivePortalsCompatibility {
    private ImmersivePortalsCompatibility() {
    }

    /** True when Seamless Portals or Immersive Portals Reborn is loaded. */
    public static boolean available() {
        return ModList.get().isLoaded("seamlessportals")
                || ModList.get().isLoaded("immersive_portals_reborn");
    }

    public static boolean synchronize(MinecraftServer server) {
        // A null player means synchronize only, with no packet sent.
        return synchronize(server, null);
    }

    public static boolean beforeCatalog(ServerPlayer player) {
        return synchronize(player.level().getServer(), player);
    }

    private static boolean synchronize(MinecraftServer server, ServerPlayer player) {
        if (!available()) return true;
        // A call from the wrong thread throws rather than returning false.
        if (!server.isSameThread())
            throw new IllegalStateException("Portal catalog update outside server thread");
        try {
            ImmersivePortalsDimensionAdapter.synchronize(server);
            // The player receives the ID map only after the server map has been brought up to
            // date.
            if (player != null) ImmersivePortalsDimensionAdapter.sendTo(player);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            Rivencraft.LOGGER.error("Could not synchronize the optional Immersive Portals dimension IDs; "
                    + "Rivencraft catalog acknowledgement/travel remains blocked until synchronization succeeds", failure);
            return false;
        }
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // The result is ignored at startup; a failure here is only logged.
        synchronize(event.getServer());
    }
}
