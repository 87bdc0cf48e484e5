// Stand-in for Minecraft's ComponentSerialization: components to and from JSON text ({"text"|"translate", "with", "extra", style}).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.ChatFormatting;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final Codec<Component> CODEC = Codec.STRING.comapFlatMap(s -> {
        try { return DataResult.success(fromJson(JsonParser.parseString(s))); }
        catch (RuntimeException e) { return DataResult.error(() -> "Bad component: " + s + " " + e.getMessage()); }
    }, c -> toJson(c).toString());
    public static final StreamCodec<ByteBuf, Component> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(s -> fromJson(JsonParser.parseString(s)), c -> toJson(c).toString());

    public static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) with.add(arg instanceof Component a ? toJson(a) : new JsonPrimitive(String.valueOf(arg)));
                o.add("with", with);
            }
        } else o.addProperty("text", c.getContents().resolve());
        Style style = c.getStyle();
        if (style.getColor() != null) o.addProperty("color", style.getColor());
        for (ChatFormatting f : style.formats()) o.addProperty(f.getName(), true);
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.getSiblings().forEach(s -> extra.add(toJson(s)));
            o.add("extra", extra);
        }
        return o;
    }

    public static MutableComponent fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : fromJson(with.get(i));
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args));
        } else c = MutableComponent.create(new PlainTextContents(o.has("text") ? o.get("text").getAsString() : ""));
        Style style = Style.EMPTY;
        if (o.has("color")) style = style.withColor(o.get("color").getAsInt());
        for (ChatFormatting f : ChatFormatting.values()) if (f.isFormat() && o.has(f.getName()) && o.get(f.getName()).getAsBoolean()) style = style.applyFormat(f);
        c.setStyle(style);
        if (o.has("extra")) o.getAsJsonArray("extra").forEach(e -> c.append(fromJson(e)));
        return c;
    }
}
