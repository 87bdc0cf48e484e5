// Stand-in for Minecraft's ARGB: packed 0xAARRGGBB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}
    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 255; }
    public static int green(int c) { return c >> 8 & 255; }
    public static int blue(int c) { return c & 255; }
    public static int color(int a, int r, int g, int b) { return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255; }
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
