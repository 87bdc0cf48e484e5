// Stand-in for JEI's IJeiRuntime: JEI's running state.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
