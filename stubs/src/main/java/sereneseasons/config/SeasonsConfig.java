// Stand-in for Serene Seasons' SeasonsConfig: the seasons config (whitelisted dimensions), recording set/write calls.
package sereneseasons.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SeasonsConfig {
    public List<String> whitelistedDimensions = new ArrayList<>(List.of("minecraft:overworld"));
    public final Map<String, Object> written = new LinkedHashMap<>();
    private final Map<String, Object> pending = new LinkedHashMap<>();
    public int writes;

    public void set(String key, Object value) { pending.put(key, value); }
    public void write() { written.putAll(pending); pending.clear(); writes++; }
}
