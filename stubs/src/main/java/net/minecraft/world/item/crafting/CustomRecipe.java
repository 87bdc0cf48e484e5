// Stand-in for Minecraft's CustomRecipe: a crafting recipe whose matching is code.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe implements CraftingRecipe {
    @Override public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
