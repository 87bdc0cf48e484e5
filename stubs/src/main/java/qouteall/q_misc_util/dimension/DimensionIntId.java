// Stand-in for Immersive Portals' DimensionIntId: the server's dimension id map, rebuilt when dimensions change.
package qouteall.q_misc_util.dimension;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class DimensionIntId {
    private static final Map<MinecraftServer, DimIntIdMap> MAPS = new WeakHashMap<>();
    private DimensionIntId() {}

    public static DimIntIdMap getServerMap(MinecraftServer server) {
        return MAPS.computeIfAbsent(server, key -> rebuild(server));
    }
    public static void onServerDimensionChanged(MinecraftServer server) { MAPS.put(server, rebuild(server)); }

    /** The client's map: the ids of the dimensions in the last sync the server sent. */
    public static DimIntIdMap clientRecord = new DimIntIdMap();
    public static void acceptClient(List<ResourceKey<Level>> dimensions) {
        DimIntIdMap map = new DimIntIdMap();
        dimensions.forEach(map::add);
        clientRecord = map;
    }

    private static DimIntIdMap rebuild(MinecraftServer server) {
        DimIntIdMap map = new DimIntIdMap();
        server.levelKeys().forEach(map::add);
        return map;
    }
}
