// Stand-in for brigadier's IntegerArgumentType: an int argument with an inclusive range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record IntegerArgumentType(int getMinimum, int getMaximum) implements ArgumentType<Integer> {
    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, int.class); }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < getMinimum || result > getMaximum) {
            reader.setCursor(start);
            // Both bounds raise the stub's one shared built-in type; brigadier uses separate
            // too-low and too-high exception types.
            throw CommandSyntaxException.of(result < getMinimum ? "Integer must not be less than " + getMinimum + ", found " + result
                    : "Integer must not be more than " + getMaximum + ", found " + result, reader);
        }
        return result;
    }
}
