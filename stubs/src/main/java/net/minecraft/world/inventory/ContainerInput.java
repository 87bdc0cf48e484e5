// Stand-in for Minecraft's ContainerInput (26.x name of the menu click kinds).
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
