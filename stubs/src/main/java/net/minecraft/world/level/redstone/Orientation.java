// Stand-in for Minecraft's Orientation: the direction of a neighbour update (passed through, not interpreted).
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {
}
