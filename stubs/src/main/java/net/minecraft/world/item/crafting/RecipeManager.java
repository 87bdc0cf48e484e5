// Stand-in for Minecraft's RecipeManager: the loaded recipes by id.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public void add(RecipeHolder<?> recipe) { recipes.put(recipe.id(), recipe); }
    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return Optional.ofNullable(recipes.get(key)); }
    public Collection<RecipeHolder<?>> getRecipes() { return recipes.values(); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> h : recipes.values())
            if (h.value().getType() == type && ((T) h.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) h);
        return Optional.empty();
    }
}
