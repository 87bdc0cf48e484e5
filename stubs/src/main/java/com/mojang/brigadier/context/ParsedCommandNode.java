// Stand-in for brigadier's ParsedCommandNode: a matched tree node and the span it consumed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
}
