/*
 * Names an age's sky style and decides which style an age gets from its requested pages. A sky
 * page picks the style directly. Otherwise a nether or end biome controller page decides it, then
 * celestial pages force the overworld sky, and in all other cases a seeded random choice is made
 * under a page policy. fogShade darkens fog during eclipses in ages whose dimension type is a
 * nether-sky one.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.stream.IntStream;

import net.priredor.rivencraft.shared.NativeBiomeKind;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** Age sky styles. */
public enum PortSkyStyle {
    OVERWORLD, NETHER, END, STATIC;

    /** Codec using the lowercase style name. */
    public static final Codec<PortSkyStyle> CODEC = Codec.STRING.xmap(
        name -> valueOf(name.toUpperCase(Locale.ROOT)), style -> style.name().toLowerCase(Locale.ROOT));

    /** Returns the sky style named by a rivencraft:sky page, or null for another page. */
    public static PortSkyStyle forPage(Identifier id) {
        if (!id.getNamespace().equals("rivencraft")) return null;
        return switch (id.getPath()) {
            case "sky/overworld" -> OVERWORLD;
            case "sky/nether" -> NETHER;
            case "sky/end" -> END;
            case "sky/static" -> STATIC;
            default -> null;
        };
    }

    /** Resolves explicit sky pages, then native biome controllers, then celestial pages, then random sky. */
    public static PortSkyStyle resolve(List<Identifier> requestedPages, long seed) {
        return resolve(requestedPages, seed, PortRandomPagePolicy.UNRESTRICTED);
    }

    public static PortSkyStyle resolve(List<Identifier> requestedPages, long seed,
            PortRandomPagePolicy randomPolicy) {
        // The first sky page in list order wins, and later sky pages are ignored.
        Optional<PortSkyStyle> explicit = requestedPages.stream().map(PortSkyStyle::forPage)
            .filter(Objects::nonNull).findFirst();
        if (explicit.isPresent()) return explicit.get();
        // Starts from TERRAIN, and each controller biome page overwrites it, so the last
        // controller page in the list decides the family.
        NativeBiomeKind family = NativeBiomeKind.TERRAIN;
        for (Identifier page : requestedPages) {
            if (!page.getNamespace().equals("rivencraft") || !page.getPath().startsWith("biome/")) continue;
            String suffix = page.getPath().substring("biome/".length());
            if (NativeBiomeKind.isController(suffix)) family = NativeBiomeKind.controller(suffix);
        }
        // With a null fallback, only the NETHER and END families give a sky here; any other family
        // goes on to the celestial and random steps.
        PortSkyStyle nativeSky = forNativeKind(family, null);
        if (nativeSky != null) return nativeSky;
        return requestedPages.stream().anyMatch(PortSkyStyle::isCelestial) ? OVERWORLD
            : random(seed, randomPolicy);
    }

    /** Maps a native biome family to its sky style, or returns the given fallback. */
    public static PortSkyStyle forNativeKind(NativeBiomeKind family,
            PortSkyStyle inherited) {
        return switch (family) {
            case NETHER -> NETHER;
            case END -> END;
            default -> inherited;
        };
    }

    /** Eclipse-driven fog multiplier for ages with a nether sky. */
    public static float fogShade(Level level) {
        // An age counts as nether-sky only when its dimension type key is in the rivencraft
        // namespace and its path ends with "_sky_nether". A dimension type with no key counts as
        // false.
        boolean nether = level.dimensionTypeRegistration().unwrapKey()
            .map(key -> key.identifier().getNamespace().equals("rivencraft")
                && key.identifier().getPath().endsWith("_sky_nether")).orElse(false);
        PortDayCycle cycle = PortDayCycle.forLevel(level);
        // Fog is scaled by 1 − 0.65 × the eclipse value, so a value of 0.5 gives 0.675. With no
        // celestial bodies, or outside a nether-sky age, the factor stays at 1.
        return nether && !cycle.bodies().isEmpty()
            ? 1.0F - 0.65F * PortCelestialBody.eclipseAt(cycle.bodies(), PortDayCycle.nativeTicks(level)) : 1.0F;
    }

    private static boolean isCelestial(Identifier id) {
        return id.getNamespace().equals("rivencraft") && switch (id.getPath()) {
            case "celestial/normal_time", "celestial/sun", "celestial/moon" -> true;
            default -> false;
        };
    }

    private static PortSkyStyle random(long seed, PortRandomPagePolicy policy) {
        // The candidates are style indexes 0 to 4, and index 0 (inherited) is dropped when the
        // policy restricts sky pages. Each index maps to a rivencraft sky page id for the policy
        // to check, and 0 is passed as the fallback.
        List<Integer> styles = policy.required(IntStream.range(0, 5).boxed()
            .filter(style -> style != 0 || !policy.restricts("sky")).toList(),
            style -> Identifier.fromNamespaceAndPath("rivencraft", "sky/" + switch (style) {
                case 0 -> "inherited"; case 1 -> "overworld"; case 2 -> "nether";
                case 3 -> "end"; default -> "static";
            }), 0);
        // Every remaining candidate is equally likely, and the salted seed makes the same age
        // always get the same sky.
        int choice = styles.get(new Random(seed ^ 0x534b59_5052_4f46_4cL).nextInt(styles.size()));
        return switch (choice) {
            // Index 0 (inherited) also becomes OVERWORLD, so when all five candidates remain,
            // OVERWORLD is picked two times in five.
            case 0, 1 -> OVERWORLD; case 2 -> NETHER; case 3 -> END; case 4 -> STATIC;
            default -> throw new IllegalStateException("Invalid random sky choice");
        };
    }
}
