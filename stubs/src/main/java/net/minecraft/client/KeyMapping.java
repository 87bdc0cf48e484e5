// Stand-in for Minecraft's KeyMapping: a named key binding with a pressed state.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int defaultKey;
    private boolean down;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        ALL.add(this);
    }

    public static void releaseAll() { for (KeyMapping key : ALL) { key.down = false; } }
}
