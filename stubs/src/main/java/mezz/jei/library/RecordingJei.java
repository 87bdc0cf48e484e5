// Stand-in for JEI's plugin loader and registries: runs a plugin's hooks in JEI's order and records what it registers.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class RecordingJei implements ISubtypeRegistration, IExtraIngredientRegistration, IRecipeCategoryRegistration,
        IRecipeRegistration, IRecipeCatalystRegistration, IJeiRuntime, IIngredientManager, IJeiHelpers, IGuiHelper {
    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final List<ItemStack> ingredients = new ArrayList<>();
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<ItemStack, List<Component>> info = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<ItemLike>> catalysts = new LinkedHashMap<>();

    /** Runs every hook of the plugins, each hook for all plugins in turn, as JEI does when it loads. */
    public static RecordingJei load(List<IModPlugin> plugins) {
        // An exception from any plugin's hook propagates and ends the load, whereas JEI catches
        // and logs a failing plugin and goes on.
        RecordingJei jei = new RecordingJei();
        plugins.forEach(plugin -> plugin.registerItemSubtypes(jei));
        plugins.forEach(plugin -> plugin.registerExtraIngredients(jei));
        plugins.forEach(plugin -> plugin.registerCategories(jei));
        plugins.forEach(plugin -> plugin.registerRecipes(jei));
        plugins.forEach(plugin -> plugin.registerRecipeCatalysts(jei));
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(jei));
        return jei;
    }

    @Override public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) { subtypes.put(item, interpreter); }
    @Override public void addExtraItemStacks(Collection<ItemStack> stacks) { ingredients.addAll(stacks); }
    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(List.of(added)); }
    @Override public <T> void addRecipes(IRecipeType<T> type, List<T> added) { recipes.computeIfAbsent(type, key -> new ArrayList<>()).addAll(added); }
    /**
     * A second call with the same stack object replaces its description, where JEI adds another
     * info page.
     */
    @Override public void addItemStackInfo(ItemStack stack, Component... description) { info.put(stack, List.of(description)); }
    @Override public void addCraftingStation(IRecipeType<?> type, ItemLike... stations) {
        catalysts.computeIfAbsent(type, key -> new ArrayList<>()).addAll(List.of(stations));
    }
    @Override public IIngredientManager getIngredientManager() { return this; }
    /**
     * Lists only stacks added by plugins, not every registered item as JEI does.
     */
    @Override public Collection<ItemStack> getAllItemStacks() { return List.copyOf(ingredients); }
    @Override public <V> void addIngredientsAtRuntime(IIngredientType<V> type, Collection<V> added) {
        for (V value : added) if (value instanceof ItemStack stack) ingredients.add(stack);
    }
    @Override public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> removed) {
        for (V value : removed)
            if (value instanceof ItemStack stack) ingredients.removeIf(held -> ItemStack.isSameItemSameComponents(held, stack));
    }
    /**
     * A fixed 16 by 16 size that draws nothing, where JEI renders the ingredient.
     */
    @Override public <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient) {
        return new IDrawable() {
            public int getWidth() { return 16; }
            public int getHeight() { return 16; }
        };
    }
}
