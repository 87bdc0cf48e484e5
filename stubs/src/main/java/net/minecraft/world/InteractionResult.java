// Stand-in for Minecraft's InteractionResult: the outcome of a use/interact call.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public sealed interface InteractionResult {
    Success SUCCESS = new Success(true, null);
    Success SUCCESS_SERVER = new Success(true, null);
    Success CONSUME = new Success(false, null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() { return false; }

    record Success(boolean swing, ItemStack heldItemTransformedTo) implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
        public Success heldItemTransformedTo(ItemStack stack) { return new Success(swing, stack); }
        public Success withoutItem() { return new Success(swing, null); }
    }
    record Fail() implements InteractionResult {}
    record Pass() implements InteractionResult {}
    record TryEmptyHandInteraction() implements InteractionResult {}
}
