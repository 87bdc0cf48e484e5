/*
 * Turns a celestial modifier page into its number: either the page's own fixed amount, or a value
 * scaled from the number page next to it.
 */
package net.priredor.rivencraft.book;

import net.priredor.rivencraft.writing.SymbolSemantics;

final class CelestialPageValues {
    private CelestialPageValues() {
    }

    static double value(SymbolSemantics semantics, Double followingNumber) {
        if (followingNumber == null) {
            return ((SymbolSemantics.NumberValue) semantics.value()).amount();
        }
        // For example, 12 gives period 0.96, angle or phase 180, and size 1.625. Size spans 0.25
        // at 0 to 3.0 at 24.
        return switch (semantics.role()) {
            case PERIOD_MODIFIER -> followingNumber * 0.08D;
            case ANGLE_MODIFIER, PHASE_MODIFIER -> (followingNumber * 15.0D) % 360.0D;
            case SIZE_MODIFIER -> 0.25D + followingNumber * ((3.0D - 0.25D) / 24.0D);
            default -> throw new IllegalArgumentException("Not a celestial numeric modifier");
        };
    }
}
