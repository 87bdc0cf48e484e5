/*
 * Lists the weather modes an Age can use and resolves weather page identifiers to them.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/** Weather modes selectable through Age weather pages. */
public enum PortWeatherMode {
    NORMAL,
    FAST,
    SLOW,
    OFF,
    ALWAYS,
    STORM;

    /**
     * Encodes lowercase names; decoding uppercases with the root locale, and valueOf throws for
     * unknown names.
     */
    public static final Codec<PortWeatherMode> CODEC = Codec.STRING.xmap(
            value -> valueOf(value.toUpperCase(Locale.ROOT)),
            mode -> mode.name().toLowerCase(Locale.ROOT));

    /**
     * Returns null for pages outside rivencraft or with an unknown path, so callers must check for
     * null.
     */
    public static PortWeatherMode forPage(Identifier page) {
        if (!page.getNamespace().equals("rivencraft")) {
            return null;
        }
        return switch (page.getPath()) {
            case "weather/normal" -> NORMAL;
            case "weather/fast" -> FAST;
            case "weather/slow" -> SLOW;
            case "weather/off" -> OFF;
            case "weather/always" -> ALWAYS;
            case "weather/storm" -> STORM;
            default -> null;
        };
    }
}
