// Stand-in for Minecraft's Timeline: a data-driven keyframe track over a clock (no keyframes in the stand-in).
package net.minecraft.world.timeline;

public record Timeline(String name) {}
