// Host start: the vanilla crafting recipe kinds the data files use (minecraft:crafting_shaped, minecraft:crafting_shapeless),
// with their codecs and grid matching, registered as recipe serializers so the loader decodes them like any other kind.
package host.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class CraftingRecipes {
    private CraftingRecipes() {}

    /** An ingredient: item ids and "#tag" ids, written as one string or a list. */
    public record Ingredient(List<String> names) {
        static final Codec<Ingredient> CODEC = Codec.withAlternative(Codec.STRING.listOf(), Codec.STRING.xmap(List::of, List::getFirst))
                .comapFlatMap(Ingredient::of, Ingredient::names);

        static DataResult<Ingredient> of(List<String> names) {
            for (String name : names)
                if (!name.startsWith("#") && !BuiltInRegistries.ITEM.containsKey(Identifier.parse(name)))
                    return DataResult.error(() -> "Unknown item " + name);
            return DataResult.success(new Ingredient(List.copyOf(names)));
        }

        public boolean test(ItemStack stack) {
            if (stack.isEmpty()) return false;
            for (String name : names)
                if (name.startsWith("#") ? stack.is(TagKey.create(Registries.ITEM, Identifier.parse(name.substring(1))))
                        : BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Identifier.parse(name))) return true;
            return false;
        }
    }

    private static final Codec<CraftingBookCategory> CATEGORY = Codec.STRING.xmap(s -> CraftingBookCategory.valueOf(s.toUpperCase(Locale.ROOT)),
            c -> c.name().toLowerCase(Locale.ROOT));

    /** A pattern of key characters (space: empty), matched anywhere in the grid, also mirrored. */
    public record Shaped(CraftingBookCategory category, Map<String, Ingredient> key, List<String> pattern, ItemStack result) implements CraftingRecipe {
        /**
         * Unlike vanilla, this codec does not check that pattern rows share one width or that
         * pattern symbols and key entries match. It does not trim blank edge rows and columns. It
         * reads no group or show_notification field.
         */
        static final MapCodec<Shaped> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CATEGORY.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(Shaped::category),
                Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(Shaped::key),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(Shaped::pattern),
                ItemStack.CODEC.fieldOf("result").forGetter(Shaped::result)).apply(i, Shaped::new));
        // Recipes are not sent to clients by this host, so the serializers have no stream codec.
        public static final RecipeSerializer<Shaped> SERIALIZER = new RecipeSerializer<>(CODEC, null);

        @Override public boolean matches(CraftingInput input, Level level) {
            int w = pattern.getFirst().length(), h = pattern.size();
            for (int x = 0; x + w <= input.width(); x++)
                for (int y = 0; y + h <= input.height(); y++)
                    if (matchesAt(input, x, y, false) || matchesAt(input, x, y, true)) return true;
            return false;
        }

        private boolean matchesAt(CraftingInput input, int left, int top, boolean mirrored) {
            int w = pattern.getFirst().length(), h = pattern.size();
            for (int x = 0; x < input.width(); x++)
                for (int y = 0; y < input.height(); y++) {
                    int px = x - left, py = y - top;
                    char c = px >= 0 && py >= 0 && px < w && py < h ? pattern.get(py).charAt(mirrored ? w - 1 - px : px) : ' ';
                    ItemStack stack = input.getItem(x, y);
                    if (c == ' ' ? !stack.isEmpty() : !key.get(String.valueOf(c)).test(stack)) return false;
                }
            return true;
        }

        @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }
        @Override public RecipeSerializer<Shaped> getSerializer() { return SERIALIZER; }
    }

    /** Each ingredient matches one stack of the grid, in any order and place; no other stacks. */
    public record Shapeless(CraftingBookCategory category, List<Ingredient> ingredients, ItemStack result) implements CraftingRecipe {
        /**
         * Vanilla rejects a shapeless recipe with no ingredients or more than nine. This codec
         * takes a list of any length, and a recipe with an empty list then matches only an empty
         * grid.
         */
        static final MapCodec<Shapeless> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CATEGORY.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(Shapeless::category),
                Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(Shapeless::ingredients),
                ItemStack.CODEC.fieldOf("result").forGetter(Shapeless::result)).apply(i, Shapeless::new));
        public static final RecipeSerializer<Shapeless> SERIALIZER = new RecipeSerializer<>(CODEC, null);

        @Override public boolean matches(CraftingInput input, Level level) {
            List<ItemStack> stacks = new ArrayList<>(input.items().stream().filter(s -> !s.isEmpty()).toList());
            return stacks.size() == ingredients.size() && assign(0, stacks);
        }

        private boolean assign(int index, List<ItemStack> left) {
            if (index == ingredients.size()) return true;
            for (int i = 0; i < left.size(); i++)
                if (ingredients.get(index).test(left.get(i))) {
                    ItemStack taken = left.remove(i);
                    if (assign(index + 1, left)) return true;
                    left.add(i, taken);
                }
            return false;
        }

        @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }
        @Override public RecipeSerializer<Shapeless> getSerializer() { return SERIALIZER; }
    }

    /** Registers the two vanilla kinds under minecraft:crafting_shaped and minecraft:crafting_shapeless (once). */
    static void registerSerializers() {
        if (!BuiltInRegistries.RECIPE_SERIALIZER.containsKey(Identifier.withDefaultNamespace("crafting_shaped")))
            Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, "minecraft:crafting_shaped", Shaped.SERIALIZER);
        if (!BuiltInRegistries.RECIPE_SERIALIZER.containsKey(Identifier.withDefaultNamespace("crafting_shapeless")))
            Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, "minecraft:crafting_shapeless", Shapeless.SERIALIZER);
    }
}
