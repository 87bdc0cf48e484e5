/*
 * Describes an Age's sky, ambient and celestial tint as packed 0xRRGGBB values, with -1 meaning no
 * override, plus a static sky resolution. compile walks an ordered page list: a number page sets
 * the strength of the color page right after it, and colors add up. The next sky-style, ambient or
 * day-cycle controller page takes the mixed color and starts a fresh mix. Servers read colors from
 * the PortAgeLevel itself, while clients read a per-dimension map that updateClient replaces.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.priredor.rivencraft.shared.StaticSkyResolution;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public record PortAgeColors(int sky, int ambient, int celestial, int staticResolution) {
    /**
     * No override in any slot; the shorter constructors fill celestial with -1 and resolution with
     * 48 before clamping.
     */
    public static final PortAgeColors NATIVE = new PortAgeColors(-1, -1);
    public static final Codec<PortAgeColors> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(-1, 0xffffff).fieldOf("sky").forGetter(PortAgeColors::sky),
            Codec.intRange(-1, 0xffffff).fieldOf("ambient").forGetter(PortAgeColors::ambient),
            Codec.intRange(-1, 0xffffff).optionalFieldOf("celestial", -1).forGetter(PortAgeColors::celestial),
            Codec.intRange(1, 128).optionalFieldOf("static_resolution", 48).forGetter(PortAgeColors::staticResolution)
    ).apply(i, (sky, ambient, celestial, staticResolution) -> new PortAgeColors(sky, ambient, celestial, staticResolution)));
    /**
     * Unlike CODEC this reads raw ints, so an out-of-range color from the stream makes the compact
     * constructor throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortAgeColors> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, PortAgeColors::sky, ByteBufCodecs.INT, PortAgeColors::ambient,
            ByteBufCodecs.INT, PortAgeColors::celestial, ByteBufCodecs.VAR_INT, PortAgeColors::staticResolution,
            (sky, ambient, celestial, staticResolution) -> new PortAgeColors(sky, ambient, celestial, staticResolution));
    public static final Identifier AMBIENT = Identifier.fromNamespaceAndPath("rivencraft", "lighting/ambient_color");
    private static volatile Map<Identifier, PortAgeColors> clientColors = Map.of();

    public PortAgeColors {
        // Resolution is clamped rather than rejected, while a color outside -1 to 0xffffff throws.
        staticResolution = StaticSkyResolution.clamp(staticResolution);
        if (sky < -1 || sky > 0xffffff || ambient < -1 || ambient > 0xffffff || celestial < -1 || celestial > 0xffffff) {
            throw new IllegalArgumentException("Invalid Age color");
        }
    }

    public PortAgeColors(int sky, int ambient) {
        this(sky, ambient, -1);
    }

    public PortAgeColors(int sky, int ambient, int celestial) {
        this(sky, ambient, celestial, 48);
    }

    public static void updateClient(Map<Identifier, PortAgeColors> colors) {
        // The map is swapped whole as an immutable copy, so readers never see it half filled;
        // Map.copyOf throws on null keys or values.
        clientColors = Map.copyOf(colors);
    }

    public static PortAgeColors forLevel(Level level) {
        if (level instanceof PortAgeLevel age) {
            return age.colors();
        }
        // A dimension missing from the client map, and any server level that is not an Age, gets
        // NATIVE.
        return level.isClientSide() ? clientColors.getOrDefault(level.dimension().identifier(), NATIVE) : NATIVE;
    }

    public static boolean isColor(Identifier page) {
        return page.getNamespace().equals("rivencraft") && switch (page.getPath()) {
            case "color/red", "color/green", "color/blue", "color/white", "color/black" -> true;
            default -> false;
        };
    }

    /**
     * Gives the amount 0 to 24 of a rivencraft number/N page, or -1 for any other page, a
     * non-numeric suffix or a value past 24.
     */
    public static int number(Identifier page) {
        if (!page.getNamespace().equals("rivencraft") || !page.getPath().startsWith("number/")) {
            return -1;
        }
        try {
            int value = Integer.parseInt(page.getPath().substring("number/".length()));
            return value >= 0 && value <= 24 ? value : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    public static boolean isModifier(Identifier page) {
        return isColor(page) || number(page) >= 0 || page.equals(AMBIENT);
    }

    /**
     * A run of number pages is allowed only when the page after the run is the static sky
     * resolution or flooding page. Otherwise each number must be directly followed by a color or a
     * day-cycle period, phase, angle or size page. So [number/3, number/2, color/red] fails, and
     * so does a number as the last page.
     */
    public static boolean validNumbers(List<Identifier> pages) {
        for (int i = 0; i < pages.size(); i++) {
            if (number(pages.get(i)) < 0) {
                continue;
            }
            int next = i + 1;
            while (next < pages.size() && number(pages.get(next)) >= 0) {
                next++;
            }
            if (next < pages.size()
                    && (pages.get(next).equals(PortStaticSkyResolution.PAGE)
                    || pages.get(next).equals(PortFlooding.PAGE))) {
                continue;
            }
            if (i + 1 >= pages.size()) {
                return false;
            }
            Identifier target = pages.get(i + 1);
            if (!isColor(target) && !PortDayCycle.isPeriod(target) && !PortDayCycle.isPhase(target)
                    && !PortDayCycle.isAngle(target) && !PortDayCycle.isSize(target)) {
                return false;
            }
        }
        return true;
    }

    public static PortAgeColors compile(List<Identifier> pages, long seed) {
        int red = 0;
        int green = 0;
        int blue = 0;
        int sky = -1;
        int ambient = -1;
        int celestial = -1;
        boolean written = false;
        for (int i = 0; i < pages.size(); i++) {
            Identifier page = pages.get(i);
            if (isColor(page)) {
                // Only the directly preceding page counts. Without one, a 0 to 24 amount is drawn
                // from a Random seeded with the Age seed mixed with the page position, so the same
                // list and seed always give the same color.
                int amount = i > 0 ? number(pages.get(i - 1)) : -1;
                if (amount < 0) {
                    amount = new Random(seed ^ 0x9e3779b97f4a7c15L * (i + 1L)).nextInt(25);
                }
                // Each page adds 0 to 240; sums may leave 0 to 255 and are clamped only when
                // packed.
                amount *= 10;
                written = true;
                switch (page.getPath()) {
                    case "color/red" -> red += amount;
                    case "color/green" -> green += amount;
                    case "color/blue" -> blue += amount;
                    case "color/white" -> {
                        red += amount;
                        green += amount;
                        blue += amount;
                    }
                    case "color/black" -> {
                        red -= amount;
                        green -= amount;
                        blue -= amount;
                    }
                }
                continue;
            }
            if (PortSkyStyle.forPage(page) == null && !page.equals(PortAgeColors.AMBIENT)
                    && !PortDayCycle.isController(page)) {
                continue;
            }
            if (PortDayCycle.isController(page)) {
                // A controller clears an earlier celestial color even when no color precedes it.
                celestial = -1;
            }
            if (written) {
                int rgb = (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
                if (page.equals(PortAgeColors.AMBIENT)) {
                    ambient = rgb;
                } else if (PortDayCycle.isController(page)) {
                    celestial = rgb;
                } else {
                    sky = rgb;
                }
            }
            red = green = blue = 0;
            written = false;
        }
        // Colors after the last target go to the sky. For example, [number/20, color/red,
        // number/10, color/white] gives red 300, clamped to 255, and green and blue 100, so sky is
        // 0xff6464.
        if (written) {
            sky = (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
        }
        return new PortAgeColors(sky, ambient, celestial, PortStaticSkyResolution.compile(pages));
    }

    public static PortAgeColors resolve(List<Identifier> pages, long seed) {
        if (!pages.isEmpty()) {
            return compile(pages, seed);
        }
        // With no pages the sky comes from the palette; one nextInt(5) draw is consumed first,
        // which shifts the values that pick the colors.
        Random random = new Random(seed ^ 0x534b5950524f464cL);
        random.nextInt(5);
        return new PortAgeColors(randomColor(random, true), -1);
    }

    static int randomColor(Random random, boolean rounded) {
        int[] palette = {0xb74a50, 0xd9834b, 0xdbc574, 0x5aab80, 0x6fa8df, 0x9870b9, 0xd5dbe1, 0x252531};
        int count = 1 + random.nextInt(3);
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int i = 0; i < count; i++) {
            int color = palette[random.nextInt(palette.length)];
            red += (color >> 16) & 0xff;
            green += (color >> 8) & 0xff;
            blue += color & 0xff;
        }
        // Averages one to three palette entries per channel, and rounded adds half the count
        // before dividing. With two entries, green values 74 and 37 give 56 when rounded and 55
        // when not.
        int offset = rounded ? count / 2 : 0;
        return (((red + offset) / count) << 16)
                | (((green + offset) / count) << 8)
                | ((blue + offset) / count);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public static Vector3fc vector(int rgb) {
        // A -1 color has every bit set, so it maps to white (1, 1, 1) rather than being rejected.
        return new Vector3f(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f);
    }
}
