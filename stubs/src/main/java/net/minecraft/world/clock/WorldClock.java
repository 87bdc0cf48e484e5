// Stand-in for Minecraft's WorldClock: a registered clock definition (data-driven, no settings here).
package net.minecraft.world.clock;

public record WorldClock() {
}
