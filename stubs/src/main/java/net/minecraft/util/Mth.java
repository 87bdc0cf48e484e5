// Stand-in for Minecraft's Mth: small math helpers (exact trig, not a lookup table).
package net.minecraft.util;

public final class Mth {
    private Mth() {}
    public static final float PI = (float) Math.PI, HALF_PI = PI / 2, TWO_PI = PI * 2, DEG_TO_RAD = PI / 180, RAD_TO_DEG = 180 / PI;

    public static float sin(double v) { return (float) Math.sin(v); }
    public static float cos(double v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int lerpInt(float t, int a, int b) { return a + floor(t * (b - a)); }
    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }
    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }
    public static double clampedLerp(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }
    public static float clampedLerp(float t, float a, float b) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }
    public static double clampedMap(double v, double a, double b, double c, double d) { return clampedLerp(c, d, inverseLerp(v, a, b)); }
    public static double map(double v, double a, double b, double c, double d) { return lerp(inverseLerp(v, a, b), c, d); }
    public static float wrapDegrees(float deg) { float f = deg % 360; if (f >= 180) f -= 360; if (f < -180) f += 360; return f; }
    public static double wrapDegrees(double deg) { double d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }
    public static int wrapDegrees(int deg) { int i = deg % 360; if (i >= 180) i -= 360; if (i < -180) i += 360; return i; }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static int square(int v) { return v * v; }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static double lengthSquared(double x, double y) { return x * x + y * y; }
    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }
    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < 1.0E-5F; }
    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }
    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }
    public static double nextDouble(RandomSource r, double min, double max) { return min >= max ? min : r.nextDouble() * (max - min) + min; }
    public static int ceillog2(int v) { v = isPowerOfTwo(v) ? v : smallestEncompassingPowerOfTwo(v); return Integer.numberOfTrailingZeros(v); }
    public static boolean isPowerOfTwo(int v) { return v != 0 && (v & v - 1) == 0; }
    public static int smallestEncompassingPowerOfTwo(int v) { return v <= 1 ? 1 : Integer.highestOneBit(v - 1) << 1; }
    public static long getSeed(int x, int y, int z) { long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y; l = l * l * 42317861L + l * 11L; return l >> 16; }
    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }
    public static int color(float r, float g, float b) { return ARGB.colorFromFloat(1, r, g, b) & 0xFFFFFF; }
}
