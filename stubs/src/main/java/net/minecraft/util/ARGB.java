// Stand-in for Minecraft's ARGB: packed 0xAARRGGBB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}
    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 255; }
    public static int green(int c) { return c >> 8 & 255; }
    public static int blue(int c) { return c & 255; }
    public static int color(int a, int r, int g, int b) { return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255; }
    public static int color(int r, int g, int b) { return color(255, r, g, b); }
    public static int color(int a, int rgb) { return (a & 255) << 24 | rgb & 0xFFFFFF; }
    public static int opaque(int c) { return c | 0xFF000000; }
    public static int transparent(int c) { return c & 0xFFFFFF; }
    public static int as8BitChannel(float v) { return Mth.floor(Mth.clamp(v, 0f, 1f) * 255f + 0.5f); }
    public static int colorFromFloat(float a, float r, float g, float b) { return color(as8BitChannel(a), as8BitChannel(r), as8BitChannel(g), as8BitChannel(b)); }
    public static float alphaFloat(int c) { return alpha(c) / 255f; }
    public static float redFloat(int c) { return red(c) / 255f; }
    public static float greenFloat(int c) { return green(c) / 255f; }
    public static float blueFloat(int c) { return blue(c) / 255f; }
    public static int multiply(int a, int b) { return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255); }
    public static int lerp(float t, int a, int b) {
        return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)), Mth.lerpInt(t, green(a), green(b)), Mth.lerpInt(t, blue(a), blue(b)));
    }
    /** Draws src over dst (both ARGB). */
    public static int alphaBlend(int dst, int src) {
        int sa = alpha(src), da = alpha(dst);
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int oa = sa + da * (255 - sa) / 255;
        return color(oa, blend(red(dst), red(src), sa, da, oa), blend(green(dst), green(src), sa, da, oa), blend(blue(dst), blue(src), sa, da, oa));
    }
    private static int blend(int d, int s, int sa, int da, int oa) { return (s * sa + d * da * (255 - sa) / 255) / oa; }
}
