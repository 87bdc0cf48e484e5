// Stand-in for Serene Seasons' SeasonHandler: per-level season data and the season sync to players (counted).
package sereneseasons.season;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class SeasonHandler {
    private static final Map<Level, SeasonSavedData> DATA = new WeakHashMap<>();
    public static int updatesSent;
    private SeasonHandler() {}

    public static SeasonSavedData getSeasonSavedData(Level level) { return DATA.computeIfAbsent(level, key -> new SeasonSavedData()); }
    public static void sendSeasonUpdate(Level level) { updatesSent++; }
}
