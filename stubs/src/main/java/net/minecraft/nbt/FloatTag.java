// Stand-in for Minecraft's FloatTag: an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    /**
     * Minecraft reuses one shared tag for 0.0f; this always makes a new one.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    public byte getId() { return TAG_FLOAT; }
    public FloatTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    public Number box() { return value; }
    @Override public String toString() { return value + "f"; }
}
