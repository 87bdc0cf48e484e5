/*
 * Converts a non-negative int into base-25 digits and turns each digit into one or two component
 * indices. digitsFor yields digits with the most significant first, and componentsForDigit is
 * called on one digit at a time.
 */
package net.priredor.rivencraft.writing;

public final class SymbolNumerals {
    private SymbolNumerals() {
    }

    /** Pure unsigned base-25 representation of {@code number}, most-significant digit first. */
    public static int[] digitsFor(final int number) {
        if (number < 0) {
            throw new IllegalArgumentException("Numeral must be non-negative");
        }
        // This branch also covers 0, for which the counting loop below would find zero digits.
        if (number < 25) {
            return new int[]{number};
        }
        int length = 0;
        // The first loop counts digits and the second fills them from the end. For example, 30
        // gives a length of 2 and digits [1, 5], and 625 gives [1, 0, 0].
        for (int remaining = number; remaining > 0; remaining /= 25) {
            ++length;
        }
        final int[] digits = new int[length];
        int remaining = number;
        for (int index = length - 1; index >= 0; --index) {
            digits[index] = remaining % 25;
            remaining /= 25;
        }
        return digits;
    }

    /** Component indices for one base-25 digit in [0, 24]. */
    public static int[] componentsForDigit(final int digit) {
        if (digit < 0 || digit >= 25) {
            throw new IllegalArgumentException("Base-25 digit must be in [0, 24]");
        }
        if (digit == 0) {
            return new int[]{1};
        }
        // The digit splits as quotient and remainder by 5. Zero gives {1}, 3 gives {58}, 10 gives
        // {61} and 17 gives {62, 57}.
        final int stemOrAscent = digit / 5;
        final int arm = digit % 5;
        if (stemOrAscent == 0) {
            return new int[]{55 + arm};
        }
        if (arm == 0) {
            return new int[]{59 + stemOrAscent};
        }
        return new int[]{59 + stemOrAscent, 55 + arm};
    }
}
