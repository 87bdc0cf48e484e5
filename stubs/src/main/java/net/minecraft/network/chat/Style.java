// Stand-in for Minecraft's Style: colour and text formats of a component (kept, never drawn).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;
import java.util.EnumSet;
import java.util.Set;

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
    public Style withColor(@Nullable ChatFormatting f) { return new Style(f == null ? null : f.getColor(), formats); }
    public Style withColor(int rgb) { return new Style(rgb, formats); }
    public Style withBold(boolean on) { return toggle(ChatFormatting.BOLD, on); }
    public Style withItalic(boolean on) { return toggle(ChatFormatting.ITALIC, on); }
    public Style withUnderlined(boolean on) { return toggle(ChatFormatting.UNDERLINE, on); }
    public Style withObfuscated(boolean on) { return toggle(ChatFormatting.OBFUSCATED, on); }
    private Style toggle(ChatFormatting f, boolean on) {
        EnumSet<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        if (on) set.add(f); else set.remove(f);
        return new Style(color, Set.copyOf(set));
    }
    public @Nullable Integer getColor() { return color; }
    public boolean isBold() { return formats.contains(ChatFormatting.BOLD); }
    public boolean isItalic() { return formats.contains(ChatFormatting.ITALIC); }
    public boolean isObfuscated() { return formats.contains(ChatFormatting.OBFUSCATED); }
    public boolean isEmpty() { return color == null && formats.isEmpty(); }
}
