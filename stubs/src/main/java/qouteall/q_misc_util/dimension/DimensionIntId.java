// Stand-in for Immersive Portals' DimensionIntId: the server's dimension id map, rebuilt when dimensions change.
package qouteall.q_misc_util.dimension;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class DimensionIntId {
    private static final Map<MinecraftServer, DimIntIdMap> MAPS = new WeakHashMap<>();
    private DimensionIntId() {}

    public static DimIntIdMap getServerMap(MinecraftServer server) {
        return MAPS.computeIfAbsent(server, key -> rebuild(server));
    }
    public static void onServerDimensionChanged(MinecraftServer server) { MAPS.put(server, rebuild(server)); }

    private static DimIntIdMap rebuild(MinecraftServer server) {
        DimIntIdMap map = new DimIntIdMap();
        server.levelKeys().forEach(map::add);
        return map;
    }
}
