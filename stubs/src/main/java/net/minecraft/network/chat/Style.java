// Stand-in for Minecraft's Style: colour and text formats of a component (kept, never drawn).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;
import java.util.EnumSet;
import java.util.Set;

/**
 * Only colour and formats are kept; Minecraft's Style also holds click and hover events and a
 * font.
 */
public record Style(@Nullable Integer color, Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(null, Set.of());

    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return EMPTY;
        if (f.isColor()) return new Style(f.getColor(), formats);
        EnumSet<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        set.add(f);
        return new Style(color, Set.copyOf(set));
    }
    public Style applyFormats(ChatFormatting... fs) { Style s = this; for (ChatFormatting f : fs) s = s.applyFormat(f); return s; }
    public boolean isEmpty() { return color == null && formats.isEmpty(); }
}
