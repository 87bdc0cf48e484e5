// Stand-in for the Ruins mod's RuinTemplate: a named, weighted ruin blueprint and its dimension filter.
package atomicstryker.ruins.common;

import java.util.Set;

public class RuinTemplate {
    private final String name;
    private final double weight;
    private final Set<String> dimensions;

    public RuinTemplate(String name, double weight, Set<String> dimensions) {
        this.name = name;
        this.weight = weight;
        this.dimensions = Set.copyOf(dimensions);
    }

    public String getName() { return name; }
    public double getWeight() { return weight; }
    /** True when the template lists the dimension path (an empty list allows every dimension). */
    public boolean acceptsDimension(String dimensionPath) { return dimensions.isEmpty() || dimensions.contains(dimensionPath); }
}
