// Stand-in for JEI's subtype interpreter: gives the data that tells subtypes of one item apart.
package mezz.jei.api.ingredients.subtypes;

@FunctionalInterface
public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);
}
