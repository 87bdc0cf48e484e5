// Stand-in for Minecraft's Timeline: a track over a clock; the stand-in's one track is the day (sun and moon angles).
package net.minecraft.world.timeline;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;

public record Timeline(Holder<WorldClock> clock) {
    public static final ResourceKey<Timeline> DAY = ResourceKey.create(Registries.TIMELINE, Identifier.withDefaultNamespace("day"));

    // One turn per 24000 clock ticks; noon (tick 6000) puts the sun at its zenith, 0 degrees, as PortDayCycle.bodyAngle reads it.
    public static float sunAngle(long ticks) { return Math.floorMod(ticks - 6000, 24000) * 360 / 24000F; }
}
