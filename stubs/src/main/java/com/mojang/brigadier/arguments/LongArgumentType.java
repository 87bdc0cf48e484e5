// Stand-in for brigadier's LongArgumentType: a long argument with an inclusive range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record LongArgumentType(long getMinimum, long getMaximum) implements ArgumentType<Long> {
    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, long.class); }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < getMinimum || result > getMaximum) {
            reader.setCursor(start);
            // Both bounds raise the stub's one shared built-in type; brigadier uses separate
            // too-low and too-high exception types.
            throw CommandSyntaxException.of(result < getMinimum ? "Long must not be less than " + getMinimum + ", found " + result
                    : "Long must not be more than " + getMaximum + ", found " + result, reader);
        }
        return result;
    }
}
