// Stand-in for Minecraft's Language: the active translation table (the host fills it from lang files).
package net.minecraft.locale;

import java.util.Map;

public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = Map.copyOf(table); }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
}
