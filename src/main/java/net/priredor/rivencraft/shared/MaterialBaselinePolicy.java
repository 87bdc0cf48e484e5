/*
 * Gives the expected count of each block per chunk, preferring a measured count over bundled
 * defaults. load reads those defaults from the blocks_per_chunk object of a JSON resource. The
 * constructor copies the map and rejects negative or non-finite values, as well as a map without a
 * positive iron ore total.
 */
package net.priredor.rivencraft.shared;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MaterialBaselinePolicy {
	private final Map<String, Double> defaults;

	public MaterialBaselinePolicy(Map<String, Double> defaults) {
		this.defaults = Map.copyOf(defaults);
		if (this.defaults.values().stream().anyMatch(value -> !Double.isFinite(value) || value < 0.0))
			throw new IllegalArgumentException("Invalid block baseline average");
		if (ironDefault() <= 0.0) throw new IllegalArgumentException("Missing default iron baseline");
	}

	public static MaterialBaselinePolicy load(String resource) {
		// A missing resource fails with a NullPointerException that names the path; read errors
		// become IllegalStateException.
		try (InputStream stream = Objects.requireNonNull(MaterialBaselinePolicy.class.getResourceAsStream(resource),
				"Missing bundled block baseline: " + resource);
				InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			Map<String, Double> values = new HashMap<>();
			JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("blocks_per_chunk")
					.entrySet().forEach(entry -> values.put(entry.getKey(), ((JsonElement) entry.getValue()).getAsDouble()));
			return new MaterialBaselinePolicy(values);
		} catch (IOException exception) {
			throw new IllegalStateException("Could not load bundled block baseline", exception);
		}
	}

	private double ironDefault() {
		// Plain and deepslate iron ore are summed, so either may be absent as long as the total is
		// positive.
		return defaults.getOrDefault("minecraft:iron_ore", 0.0) + defaults.getOrDefault("minecraft:deepslate_iron_ore", 0.0);
	}

	/**
	 * A positive observed count wins (for example, 30 over 10 chunks gives 3.0). Otherwise a
	 * modded ore uses the observed iron rate or the iron default. Anything else gets the bundled
	 * default for id, or 0.
	 */
	public double average(String id, long observed, int chunks, boolean moddedOre, long ironObserved) {
		// Checked first so the divisions below never divide by zero.
		if (chunks <= 0) throw new IllegalArgumentException("Baseline must contain sampled chunks");
		if (observed > 0) return (double) observed / chunks;
		if (moddedOre) return ironObserved > 0 ? (double) ironObserved / chunks : ironDefault();
		return defaults.getOrDefault(id, 0.0);
	}
}
