// Stand-in for Serene Seasons' ModConfig: holds the loaded seasons config (null until loaded).
package sereneseasons.init;

import sereneseasons.config.SeasonsConfig;

public final class ModConfig {
    public static SeasonsConfig seasons;
    private ModConfig() {}
}
