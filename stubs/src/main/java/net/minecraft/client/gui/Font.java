// Stand-in for Minecraft's Font: measures text with a fixed width per character (nothing is drawn).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Each character counts 6 wide, where Minecraft sums each glyph's own width.
     */
    public int width(String text) { return text.length() * CHAR_WIDTH; }
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }
    /** Word-wraps the text into lines no wider than maxWidth. */
    public List<Component> split(Component text, int maxWidth) {
        // Lines come back as unstyled literals, and a word wider than maxWidth is never broken,
        // unlike Minecraft's split.
        List<Component> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (!line.isEmpty() && width(line + " " + word) > maxWidth) {
                    lines.add(Component.literal(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(Component.literal(line.toString()));
        }
        return lines;
    }
}
