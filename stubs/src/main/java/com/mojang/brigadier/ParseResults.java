// Stand-in for brigadier's ParseResults: the outcome of parsing, ready to execute or complete.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public record ParseResults<S>(CommandContextBuilder<S> getContext, ImmutableStringReader getReader,
                              Map<CommandNode<S>, CommandSyntaxException> getExceptions) {
}
