// Stand-in for Minecraft's NbtAccounter: a read quota; the stand-in reads without limits.
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();
    private NbtAccounter() {}
    public static NbtAccounter unlimitedHeap() { return UNLIMITED; }
}
