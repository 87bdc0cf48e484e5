// Stand-in for FML's ModList: which mod ids are loaded (the host adds the ones it loads).
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {}

    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return loaded.contains(modId); }
    public Set<String> getModIds() { return Set.copyOf(loaded); }

    /** Host hook: records a loaded mod. */
    public void add(String modId) { loaded.add(modId); }
}
