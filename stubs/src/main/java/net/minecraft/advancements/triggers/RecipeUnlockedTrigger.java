// Stand-in for Minecraft's RecipeUnlockedTrigger: passes when the named recipe is unlocked.
package net.minecraft.advancements.triggers;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeUnlockedTrigger {
    public static final Identifier ID = Identifier.withDefaultNamespace("recipe_unlocked");

    public void trigger(ServerPlayer player, RecipeHolder<?> recipe) {
        // Unlike Minecraft, this ignores any player condition in the criterion.
        CriteriaTriggers.fire(player, ID, c -> c.has("recipe") && Identifier.parse(c.get("recipe").getAsString()).equals(recipe.id().identifier()));
    }
}
