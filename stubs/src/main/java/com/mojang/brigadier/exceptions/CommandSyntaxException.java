// Stand-in for brigadier's CommandSyntaxException: a parse or command error with its message and position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final CommandExceptionType BUILT_IN = new CommandExceptionType() {};
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Stack traces are always off here; brigadier fills them unless its
        // ENABLE_COMMAND_STACK_TRACES flag is cleared.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** A built-in parse error at the reader's cursor. */
    public static CommandSyntaxException of(String message, ImmutableStringReader reader) {
        return new CommandSyntaxException(BUILT_IN, new LiteralMessage(message), reader.getString(), reader.getCursor());
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
