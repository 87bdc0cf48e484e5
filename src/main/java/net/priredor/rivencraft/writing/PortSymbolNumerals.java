/*
 * Converts a number to base-25 digits, most significant first, and each digit to the component
 * numbers used to draw it.
 */
package net.priredor.rivencraft.writing;

public final class PortSymbolNumerals {
    private PortSymbolNumerals() {
    }

    public static int[] digitsFor(int number) {
        if (number < 0) throw new IllegalArgumentException("Numeral must be non-negative");
        // For example, 30 gives [1, 5], 624 gives [24, 24] and 625 gives [1, 0, 0].
        if (number < 25) return new int[] { number };

        int count = 0;
        for (int cursor = number; cursor > 0; cursor /= 25) count++;
        var digits = new int[count];
        int cursor = number;
        for (int i = count - 1; i >= 0; i--) {
            digits[i] = cursor % 25;
            cursor /= 25;
        }
        return digits;
    }

    public static int[] componentsForDigit(int digit) {
        if (digit < 0 || digit >= 25) {
            throw new IllegalArgumentException("Base-25 digit must be in [0, 24]");
        }
        if (digit == 0) return new int[] { 1 };

        // A digit is drawn as up to one line element (fives) plus one mark element (ones)
        int lines = digit / 5;
        int marks = digit % 5;
        if (lines == 0) return new int[] { 55 + marks };
        if (marks == 0) return new int[] { 59 + lines };
        return new int[] { 59 + lines, 55 + marks };
    }
}
