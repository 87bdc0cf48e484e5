// Stand-in for Minecraft's InteractionResult: the outcome of a use/interact call.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks Minecraft's CONSUME and SUCCESS_SERVER results.
 */
public sealed interface InteractionResult {
    Success SUCCESS = new Success(true, null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() { return false; }

    record Success(boolean swing, ItemStack heldItemTransformedTo) implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
    }
    record Fail() implements InteractionResult {}
    record Pass() implements InteractionResult {}
    record TryEmptyHandInteraction() implements InteractionResult {}
}
