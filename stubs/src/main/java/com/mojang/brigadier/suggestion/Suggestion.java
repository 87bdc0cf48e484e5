// Stand-in for brigadier's Suggestion: one completion text for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText, Message getTooltip) implements Comparable<Suggestion> {
    public Suggestion(StringRange range, String text) { this(range, text, null); }

    /** The input with this suggestion applied. */
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + input.substring(Math.min(input.length(), getRange.getEnd()));
    }

    @Override public int compareTo(Suggestion o) { return getText.compareTo(o.getText); }
}
