// Stand-in for Immersive Portals' DimIntIdMap: the integer id given to each dimension.
package qouteall.q_misc_util.dimension;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimIntIdMap {
    private final Map<ResourceKey<Level>, Integer> ids = new LinkedHashMap<>();

    public void add(ResourceKey<Level> dimension) { ids.putIfAbsent(dimension, ids.size()); }
    public Set<ResourceKey<Level>> getDimIdSet() { return Set.copyOf(ids.keySet()); }
}
