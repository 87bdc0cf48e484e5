// Stand-in for Minecraft's Mth: small math helpers (exact trig, not a lookup table).
package net.minecraft.util;

public final class Mth {
    private Mth() {}
    public static final float PI = (float) Math.PI, DEG_TO_RAD = PI / 180;

    public static float sin(double v) { return (float) Math.sin(v); }
    public static float cos(double v) { return (float) Math.cos(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static float wrapDegrees(float deg) { float f = deg % 360; if (f >= 180) f -= 360; if (f < -180) f += 360; return f; }
}
