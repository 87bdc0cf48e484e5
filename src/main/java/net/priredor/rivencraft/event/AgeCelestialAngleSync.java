/*
 * Pushes each Age's celestial angle and sky profile to players. On login every registered Age is
 * sent. On a dimension change only the Age whose dimension key matches the destination is sent.
 * Both paths go through send, which skips clients lacking the payload channel.
 */
package net.priredor.rivencraft.event;

import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeDimensionService;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.book.AgeSkyProfile;
import net.priredor.rivencraft.network.AgeCelestialAnglePayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Keeps an Age's client-side celestial calculation aligned with its
 * celestial time angle and sky profile.
 */
public final class AgeCelestialAngleSync {
    private AgeCelestialAngleSync() {}

    /**
     * Sends one payload per registered Age, so a server with no Ages defined sends nothing on
     * login.
     */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AgeRegistrySavedData.get(player.serverLevel()).definitions()
                    .forEach(age -> send(player, age));
        }
    }

    /**
     * Only the first Age whose dimension key equals the destination is sent; moving into a
     * dimension that is not an Age sends nothing.
     */
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AgeRegistrySavedData.get(player.serverLevel()).definitions().stream()
                    .filter(age -> AgeDimensionService.dimensionKey(age).equals(event.getTo()))
                    .findFirst()
                    .ifPresent(age -> send(player, age));
        }
    }

    public static void send(ServerPlayer player, AgeDefinition age) {
        // Clients without the payload channel cannot receive the update.
        if (!NetworkRegistry.hasChannel(player.connection, AgeCelestialAnglePayload.TYPE.id())) {
            return;
        }
        // The payload pairs the Age's dimension key with its celestial angle trait and the sky
        // profile derived from the whole definition.
        PacketDistributor.sendToPlayer(player, new AgeCelestialAnglePayload(
                AgeDimensionService.dimensionKey(age),
                age.traits().celestialAngle(),
                AgeSkyProfile.forAge(age)));
    }
}
