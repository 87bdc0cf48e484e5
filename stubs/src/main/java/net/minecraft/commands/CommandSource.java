// Stand-in for Minecraft's CommandSource: where a command source's replies go (a player, the console, nothing).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }
}
