/*
 * Decides which random pages may be picked. Blocklisted ids are refused. An allowlisted id limits
 * its whole category, meaning its first path segment, to the allowlisted ids: allowlist
 * {feature/rocks} refuses feature/spikes but still allows terrain/flat.
 */
package net.priredor.rivencraft.age;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.priredor.rivencraft.PortConfig;
import net.minecraft.resources.Identifier;

/**
 * Allow/block policy for randomly chosen pages. An allowlist entry restricts its whole
 * category to the listed pages; blocklisted pages are never allowed.
 */
public record PortRandomPagePolicy(Set<Identifier> allowlist, Set<Identifier> blocklist) {
	public static final PortRandomPagePolicy UNRESTRICTED = new PortRandomPagePolicy(Set.of(), Set.of());

	public PortRandomPagePolicy {
		// Set.copyOf makes both sets immutable and rejects null entries.
		allowlist = Set.copyOf(allowlist);
		blocklist = Set.copyOf(blocklist);
	}

	public static PortRandomPagePolicy configured() {
		return new PortRandomPagePolicy(
			parse(PortConfig.RANDOM_PAGE_ALLOWLIST.get()),
			parse(PortConfig.RANDOM_PAGE_BLOCKLIST.get())
		);
	}

	private static Set<Identifier> parse(List<? extends String> ids) {
		return ids.stream().map(PortRandomPagePolicy::parsePageId).collect(Collectors.toUnmodifiableSet());
	}

	public static Identifier parsePageId(String value) {
		// An id without a namespace gets the mod's, so "feature/rocks" becomes
		// rivencraft:feature/rocks; an unparsable entry throws, so configured() fails on a bad
		// config value.
		Identifier id = Identifier.tryParse(value.contains(":") ? value : "rivencraft:" + value);
		if (id == null) {
			throw new IllegalArgumentException("Invalid Page ID " + value);
		}
		return id;
	}

	public boolean allows(Identifier id) {
		// The blocklist wins over the allowlist.
		if (blocklist.contains(id)) {
			return false;
		}
		String category = category(id);
		return !restricts(category) || allowlist.contains(id);
	}

	public boolean restricts(String category) {
		return allowlist.stream().anyMatch(id -> category(id).equals(category));
	}

	public <T> List<T> eligible(List<T> values, Function<T, Identifier> pageId) {
		return values.stream().filter(value -> allows(pageId.apply(value))).toList();
	}

	public <T> List<T> required(List<T> values, Function<T, Identifier> pageId, T fallback) {
		List<T> result = eligible(values, pageId);
		// The result is never empty: when the policy removes every value, the fallback is returned
		// even if its own page is refused.
		return result.isEmpty() ? List.of(fallback) : result;
	}

	private static String category(Identifier id) {
		String path = id.getPath();
		// Distribution-size pages get their own category, so allowlisting one of them does not
		// restrict pages for specific biomes under biome/.
		if (path.startsWith("biome/") && Set.of(
			"native", "native_caves", "native_nether", "native_end",
			"single", "tiled", "grid", "tiny", "small", "medium", "large", "huge"
		).contains(path.substring("biome/".length()))) {
			return "biome_distribution";
		}
		// The category is the path up to the first slash, or the whole path when there is no
		// slash.
		return path.substring(0, path.indexOf('/') < 0 ? path.length() : path.indexOf('/'));
	}

	public static Identifier page(String category, Enum<?> value) {
		return Identifier.fromNamespaceAndPath("rivencraft", category + "/" + value.name().toLowerCase(Locale.ROOT));
	}
}
