// Stand-in for Immersive Portals' ClientWorldLoader: the client copies of remote dimensions.
package qouteall.imm_ptl.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClientWorldLoader {
    private static final Map<ResourceKey<Level>, ClientLevel> WORLDS = new HashMap<>();
    private static boolean initialized;
    private ClientWorldLoader() {}

    public static boolean getIsInitialized() { return initialized; }
    /**
     * Always null in this stub; Immersive Portals creates a missing client world instead.
     */
    public static ClientLevel getWorld(ResourceKey<Level> dimension) { return WORLDS.get(dimension); }
}
