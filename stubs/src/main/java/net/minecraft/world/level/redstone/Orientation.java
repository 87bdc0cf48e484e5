// Stand-in for Minecraft's Orientation: the direction of a neighbour update (passed through, not interpreted).
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {
    public static Orientation of(Direction front, Direction up) { return new Orientation(front, up); }
    public Direction getFront() { return front; }
    public Direction getUp() { return up; }
}
