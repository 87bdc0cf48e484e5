// Stand-in for Minecraft's Identifier: a validated "namespace:path" name.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.jetbrains.annotations.Nullable;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(Identifier::parse, Identifier::toString);
    private final String namespace, path;

    private Identifier(String namespace, String path) {
        // Throws IllegalArgumentException with one message for both parts; Minecraft throws its
        // own identifier exception, with separate namespace and path messages.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }

    public static Identifier parse(String text) {
        int i = text.indexOf(NAMESPACE_SEPARATOR);
        return i < 0 ? withDefaultNamespace(text)
                : new Identifier(i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i), text.substring(i + 1));
    }

    public static @Nullable Identifier tryParse(String text) {
        try { return parse(text); } catch (IllegalArgumentException e) { return null; }
    }

    public static DataResult<Identifier> read(String text) {
        try { return DataResult.success(parse(text)); }
        catch (IllegalArgumentException e) { return DataResult.error(() -> "Not a valid identifier: " + text + " " + e.getMessage()); }
    }

    public static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }

    public static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
