/*
 * Translates page identifiers into the integer codes StaticSkyResolution.requested expects and
 * returns its result.
 */
package net.priredor.rivencraft.age;

import java.util.List;

import net.priredor.rivencraft.shared.StaticSkyResolution;
import net.minecraft.resources.Identifier;

public final class PortStaticSkyResolution {
    public static final Identifier PAGE =
            Identifier.fromNamespaceAndPath("rivencraft", "sky/static");

    private PortStaticSkyResolution() {
    }

    /** Numbered pages keep their number; the static page maps to -1, other sky pages to -3, anything else to -2. */
    public static int compile(List<Identifier> pages) {
        return StaticSkyResolution.requested(pages.stream().map(page -> {
            // The number check runs first, so a page that yields a non-negative number keeps it
            // even if it is also a sky page.
            int number = PortAgeColors.number(page);
            if (number >= 0) {
                return number;
            }
            if (page.equals(PAGE)) {
                return -1;
            }
            return PortSkyStyle.forPage(page) != null
                    ? -3
                    : -2;
        }).toList());
    }
}
