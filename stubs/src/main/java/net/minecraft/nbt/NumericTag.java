// Stand-in for Minecraft's NumericTag: a numeric NBT value.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
    default byte getAsByte() { return box().byteValue(); }
    default int getAsInt() { return box().intValue(); }
}
