/*
 * Caches, per dimension, the celestial angle and sky profile the server sends for each age, and
 * asks the server for a missing profile at most once every two seconds per dimension. handle fills
 * the caches from an incoming payload and clears the pending request mark. requestIfMissing sends
 * a request when no profile is known. The getters read the caches with fixed defaults, and clear
 * empties all three maps when the player logs out.
 */
package net.priredor.rivencraft.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.priredor.rivencraft.book.AgeSkyProfile;
import net.priredor.rivencraft.network.AgeCelestialAnglePayload;
import net.priredor.rivencraft.network.RequestAgeSkyPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientAgeCelestialAngles {
    private static final Map<ResourceKey<Level>, Float> ANGLES = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, AgeSkyProfile> SKIES = new ConcurrentHashMap<>();
    /**
     * Holds the System.nanoTime value of the last request sent for each dimension. The entry is
     * removed once a reply arrives, so a later miss can request again without waiting.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    private ClientAgeCelestialAngles() {
    }

    public static void handle(AgeCelestialAnglePayload payload, IPayloadContext context) {
        ANGLES.put(payload.dimension(), payload.angle());
        SKIES.put(payload.dimension(), payload.sky());
        LAST_REQUEST.remove(payload.dimension());
    }

    public static void requestIfMissing(ResourceKey<Level> dimension) {
        // Only dimensions in the rivencraft namespace are requested, and never once a sky profile
        // is cached for them.
        if (!dimension.location().getNamespace().equals("rivencraft") || SKIES.containsKey(dimension)) {
            return;
        }
        long now = System.nanoTime();
        // putIfAbsent records a first request and also returns any earlier one. If the earlier
        // request was 1.5 s ago (1_500_000_000 ns), the call returns. At 2.5 s the request is sent
        // again and the time is overwritten.
        Long previous = LAST_REQUEST.putIfAbsent(dimension, now);
        if (previous != null && now - previous < 2_000_000_000L) {
            return;
        }
        LAST_REQUEST.put(dimension, now);
        PacketDistributor.sendToServer(new RequestAgeSkyPayload(dimension));
    }

    public static void clear() {
        ANGLES.clear();
        SKIES.clear();
        LAST_REQUEST.clear();
    }

    public static float get(ResourceKey<Level> dimension) {
        // Returns 0.0 when no angle has been received for the dimension.
        return ANGLES.getOrDefault(dimension, 0.0f);
    }

    public static int skyColor(ResourceKey<Level> dimension) {
        return sky(dimension).color();
    }

    public static boolean staticSky(ResourceKey<Level> dimension) {
        return sky(dimension).style() == AgeSkyProfile.Style.STATIC;
    }

    public static AgeSkyProfile sky(ResourceKey<Level> dimension) {
        // An unknown dimension gets a new INHERITED profile with colour 0xFFFFFFFF and an empty
        // list. That default is not stored in SKIES.
        return SKIES.getOrDefault(dimension, new AgeSkyProfile(
                AgeSkyProfile.Style.INHERITED,
                0xFFFFFFFF,
                List.of()
        ));
    }
}
