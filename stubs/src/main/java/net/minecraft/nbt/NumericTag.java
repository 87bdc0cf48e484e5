// Stand-in for Minecraft's NumericTag: a numeric NBT value.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
    default Number getAsNumber() { return box(); }
    default byte getAsByte() { return box().byteValue(); }
    default short getAsShort() { return box().shortValue(); }
    default int getAsInt() { return box().intValue(); }
    default long getAsLong() { return box().longValue(); }
    default float getAsFloat() { return box().floatValue(); }
    default double getAsDouble() { return box().doubleValue(); }
    @Override default String getAsString() { return box().toString(); }
}
