/*
 * Registers the serializer for the special linking book crafting recipe under
 * rivencraft:linking_book; register attaches it to the mod event bus.
 */
package net.priredor.rivencraft.registry;

import net.priredor.rivencraft.writing.LinkingBookRecipe;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipeSerializers {
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "rivencraft");

    /**
     * SimpleCraftingRecipeSerializer reads and writes only the crafting book category. The recipe
     * file therefore carries no ingredients or result, and LinkingBookRecipe must take a category
     * in its constructor and decide matching and output itself.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<LinkingBookRecipe>> LINKING_BOOK = SERIALIZERS.register(
            "linking_book",
            () -> new SimpleCraftingRecipeSerializer<>(LinkingBookRecipe::new)
    );

    private ModRecipeSerializers() {
    }

    public static void register(IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }
}
