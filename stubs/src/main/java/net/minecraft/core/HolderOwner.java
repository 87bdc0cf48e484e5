// Stand-in for Minecraft's HolderOwner: the registry (or lookup) a holder belongs to.
package net.minecraft.core;

public interface HolderOwner<T> {
}
