// Stand-in for JEI's IRecipeType: the id and recipe class of a JEI recipe category.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

public interface IRecipeType<T> {
    Identifier getUid();
    Class<? extends T> getRecipeClass();

    static <T> IRecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        Identifier uid = Identifier.fromNamespaceAndPath(namespace, path);
        return new IRecipeType<>() {
            public Identifier getUid() { return uid; }
            public Class<? extends T> getRecipeClass() { return recipeClass; }
            @Override public String toString() { return "IRecipeType[" + uid + "]"; }
        };
    }
}
