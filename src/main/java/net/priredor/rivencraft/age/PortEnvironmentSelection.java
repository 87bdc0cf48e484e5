/*
 * Picks an age's weather, lighting and sky style, taking lighting and weather from the first page
 * that maps to a value and falling back to a seeded random pick when none does. Cave terrain
 * always gets weather OFF whatever the pages say, and the sky style is resolved separately by
 * PortSkyStyle.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.resources.Identifier;

public record PortEnvironmentSelection(
        PortWeatherMode weather,
        PortLighting lighting,
        PortSkyStyle sky) {
    /**
     * Same selection with no page restrictions.
     */
    public static PortEnvironmentSelection resolve(List<Identifier> pages, long seed, PortAgeTerrain terrain) {
        return resolve(pages, seed, terrain, PortRandomPagePolicy.UNRESTRICTED);
    }

    public static PortEnvironmentSelection resolve(List<Identifier> pages, long seed,
            PortAgeTerrain terrain, PortRandomPagePolicy policy) {
        // Each category XORs the seed with its own constant, so lighting and weather draw from
        // separate, repeatable random streams: the same pages and seed always yield the same
        // result.
        PortLighting lighting = pages.stream().map(PortLighting::forPage).filter(Objects::nonNull).findFirst()
                .orElseGet(() -> rankedDefault(new Random(seed ^ 0x4c49474854494e47L), PortLighting.values(), "lighting", policy));
        PortWeatherMode weather = terrain == PortAgeTerrain.CAVE ? PortWeatherMode.OFF : pages.stream()
                .map(PortWeatherMode::forPage).filter(Objects::nonNull).findFirst()
                .orElseGet(() -> rankedDefault(new Random(seed ^ 0x574541544845525fL), PortWeatherMode.values(), "weather", policy));
        return new PortEnvironmentSelection(weather, lighting, PortSkyStyle.resolve(pages, seed, policy));
    }

    // The first choice is weighted 1, every other choice 2.
    private static <T extends Enum<T>> T rankedDefault(Random random, T[] choices, String category,
            PortRandomPagePolicy policy) {
        var options = new ArrayList<PortRankedChoice.Option<T>>();
        // With three values the weights come out 1, 2, 2; the policy also receives a single-option
        // fallback of the first value at weight 1.
        for (int i = 0; i < choices.length; i++) options.add(new PortRankedChoice.Option<>(choices[i], i == 0 ? 1 : 2));
        return PortRankedChoice.choose(random, policy.required(options,
                option -> PortRandomPagePolicy.page(category, option.value()),
                new PortRankedChoice.Option<>(choices[0], 1)));
    }
}
