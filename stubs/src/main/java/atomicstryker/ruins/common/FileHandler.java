// Stand-in for the Ruins mod's FileHandler: the templates and settings loaded for one dimension.
package atomicstryker.ruins.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class FileHandler {
    private final Identifier dimension;
    private final HashMap<String, HashSet<?>> templates = new HashMap<>();
    private final Set<String> allowedDimensions = new HashSet<>();
    public int triesPerChunkNormal = 6, triesPerChunkNether = 6;

    public FileHandler(Identifier dimension) { this.dimension = dimension; }

    public Identifier dimension() { return dimension; }

    public boolean allowsDimension(String dimensionPath) { return allowedDimensions.contains(dimensionPath); }

    /** Picks a template for the biome, weighted by template weight; null when there is none. */
    public RuinTemplate getTemplate(RandomSource random, String biome) {
        HashSet<?> pool = templates.get(biome);
        if (pool == null || pool.isEmpty()) return null;
        List<RuinTemplate> list = new ArrayList<>();
        for (Object entry : pool) list.add((RuinTemplate) entry);
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        double roll = random.nextDouble() * list.stream().mapToDouble(RuinTemplate::getWeight).sum();
        for (RuinTemplate template : list) if ((roll -= template.getWeight()) < 0) return template;
        return list.getLast();
    }
}
