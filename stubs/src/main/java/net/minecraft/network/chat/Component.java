// Stand-in for Minecraft's Component: chat text (literal or translatable) with siblings and a style.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jetbrains.annotations.Nullable;
import java.util.List;

public interface Component extends Message {
    ComponentContents getContents();
    List<Component> getSiblings();
    Style getStyle();

    /** Own text followed by the siblings' text, translated through Language. */
    @Override default String getString() {
        StringBuilder out = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent copy() { return MutableComponent.create(getContents(), getSiblings(), getStyle()); }

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0])); }
}
