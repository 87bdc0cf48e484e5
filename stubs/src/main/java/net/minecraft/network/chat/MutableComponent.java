// Stand-in for Minecraft's MutableComponent: a component whose siblings and style can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) { this.contents = contents; this.siblings = siblings; this.style = style; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }
    static MutableComponent create(ComponentContents contents, List<Component> siblings, Style style) { return new MutableComponent(contents, new ArrayList<>(siblings), style); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style) && siblings.equals(c.siblings);
    }
    /**
     * Style is left out of the hash here; Minecraft hashes contents, style and siblings.
     */
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
    @Override public String toString() {
        return contents instanceof PlainTextContents p && siblings.isEmpty() && style.isEmpty() ? "literal{" + p.text() + "}" : "component{" + contents + ", siblings=" + siblings + "}";
    }
}
