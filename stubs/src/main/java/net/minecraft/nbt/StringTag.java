// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public record StringTag(String value) implements Tag {
    public StringTag { Objects.requireNonNull(value, "Null string not allowed"); }
    public static StringTag valueOf(String value) { return new StringTag(value); }
    public byte getId() { return TAG_STRING; }
    public StringTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String toString() { return quote(value); }
    /**
     * Always uses double quotes. Minecraft may use single quotes for text that holds double
     * quotes.
     */
    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
