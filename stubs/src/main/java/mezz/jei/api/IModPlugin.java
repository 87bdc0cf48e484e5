// Stand-in for JEI's IModPlugin: the hooks JEI calls on a plugin while it builds its registries.
package mezz.jei.api;

import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.resources.Identifier;

/**
 * Has fewer hooks than JEI's IModPlugin, which also offers registerGuiHandlers and
 * registerRecipeTransferHandlers.
 */
public interface IModPlugin {
    Identifier getPluginUid();
    default void registerItemSubtypes(ISubtypeRegistration registration) {}
    default void registerExtraIngredients(IExtraIngredientRegistration registration) {}
    default void registerCategories(IRecipeCategoryRegistration registration) {}
    default void registerRecipes(IRecipeRegistration registration) {}
    default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {}
    default void onRuntimeAvailable(IJeiRuntime runtime) {}
}
