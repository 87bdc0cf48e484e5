/*
 * Finds the available Ruins template files (.tml) and gives each a page ID in the rivencraft
 * namespace under "ruins/t_", made from the hex of the file's UTF-8 basename. refresh scans the
 * Ruins config directory, or the bundled archive only when that directory is missing, and
 * publishes an immutable ID-to-name map. templates, contains and find start that scan on first
 * use. When the same basename comes from two different sources, every template is dropped.
 * symbolId, fallbackName and definition convert between template names, page IDs and symbol page
 * entries.
 */
package net.priredor.rivencraft.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
* Discovers Ruins templates and maps each one to a symbol page identified by its encoded name.
*/
public final class RuinsTemplatePages {
	public static final Identifier CATEGORY = Identifier.fromNamespaceAndPath("rivencraft", "ruins");
	private static final String PREFIX = "ruins/";

	/**
	 * Replaced as a whole and never changed in place; volatile so callers see the new map once
	 * refresh assigns it.
	 */
	private static volatile Map<Identifier, String> names = Map.of();
	/**
	 * Set after names is written on every path through refresh, so the lazy callers scan only once
	 * per refresh.
	 */
	private static volatile boolean initialized;

	private RuinsTemplatePages() {}

	/**
	 * Without Ruins the map is emptied and marked ready, so lookups find nothing and do not
	 * rescan.
	 */
	public static void refresh() {
		if (!ModList.get().isLoaded("ruins")) {
			names = Map.of();
			initialized = true;
			return;
		}
		// Templates come from the config directory; the bundled archive is read
		// only when that directory is absent.
		Map<Identifier, String> discovered = new HashMap<>();
		Map<String, String> sources = new HashMap<>();
		Set<String> duplicateNames = new HashSet<>();
		// Resolved under the game directory, not the working directory.
		Path configured = FMLPaths.GAMEDIR.get().resolve("config/ruins_config");
		if (Files.isDirectory(configured)) {
			try (Stream<Path> paths = Files.walk(configured)) {
				paths.filter(Files::isRegularFile)
					// Only files directly inside a class directory beneath this root are read.
					.filter(path -> configured.relativize(path).getNameCount() == 2)
					.filter(path -> isTemplate(path.getFileName().toString()))
					.sorted()
					.forEach(path -> add(discovered, sources, duplicateNames,
						path.getFileName().toString(), configured.relativize(path).toString()));
			} catch (IOException exception) {
				// Templates added before the read failed are kept. Because the directory exists,
				// the bundled archive is not tried.
				Rivencraft.LOGGER.warn("Could not read Ruins templates from {}", configured, exception);
			}
		}
		// An existing but empty config directory therefore yields no templates rather than the
		// bundled ones.
		if (discovered.isEmpty() && !Files.isDirectory(configured)) try (InputStream stream =
				RuinsTemplatePages.class.getClassLoader().getResourceAsStream("assets/ruins_config.zip")) {
			// A missing archive resource gives a null stream and leaves the map empty.
			if (stream != null) try (ZipInputStream zip = new ZipInputStream(stream)) {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if (entry.isDirectory()) continue;
					String name = entry.getName();
					// Only the basename becomes the template name. The full entry path serves as
					// the source, so hut.tml in two folders counts as a duplicate.
					name = name.substring(name.lastIndexOf('/') + 1);
					if (isTemplate(name)) add(discovered, sources, duplicateNames, name, entry.getName());
				}
			}
		} catch (IOException exception) {
			Rivencraft.LOGGER.warn("Could not read bundled Ruins templates", exception);
		}
		// Example: desert/hut.tml and forest/hut.tml share the basename hut.tml, so every Ruins
		// page is dropped, not just that one.
		if (!duplicateNames.isEmpty()) {
			Rivencraft.LOGGER.error("Ruins compatibility disabled: duplicate template names {}. "
				+ "Give every .tml file a unique basename.", duplicateNames);
			names = Map.of();
			initialized = true;
			return;
		}
		names = Map.copyOf(discovered);
		initialized = true;
	}

	/**
	 * Names are sorted case-insensitively, and the returned list cannot be changed.
	 */
	public static List<String> templates() {
		if (!initialized) refresh();
		List<String> templates = new ArrayList<>(names.values());
		templates.sort(Comparator.comparing(name -> name.toLowerCase(Locale.ROOT)));
		return List.copyOf(templates);
	}

	/**
	 * Checks only the namespace and prefix, not whether such a template was found.
	 */
	public static boolean isSymbol(Identifier id) {
		return id.getNamespace().equals("rivencraft") && id.getPath().startsWith(PREFIX);
	}

	public static boolean contains(Identifier id) {
		if (!initialized) refresh();
		return isSymbol(id) && names.containsKey(id);
	}

	/**
	 * Blank names are rejected. Hex output uses only digits and lowercase letters, which suit an
	 * identifier path, and distinct names give distinct IDs.
	 */
	public static Identifier symbolId(String templateName) {
		if (templateName.isBlank()) throw new IllegalArgumentException("Ruins template has no usable name");
		String key = HexFormat.of().formatHex(templateName.getBytes(StandardCharsets.UTF_8));
		return Identifier.fromNamespaceAndPath("rivencraft", PREFIX + "t_" + key);
	}

	public static Identifier featureId(String templateName) { return symbolId(templateName); }

	/**
	 * Expects an ID that passes isSymbol and reverses symbolId: the page for old_tower.tml reads
	 * "old tower Ruin". A path without "t_", or with hex that cannot be parsed, is shown as the
	 * encoded text.
	 */
	public static String fallbackName(Identifier symbolId) {
		String encoded = symbolId.getPath().substring(PREFIX.length());
		if (!encoded.startsWith("t_")) return encoded + " Ruin";
		String name;
		try {
			name = new String(HexFormat.of().parseHex(encoded.substring(2)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException exception) {
			name = encoded;
		}
		return stripExtension(name).replace('_', ' ') + " Ruin";
	}

	/**
	 * The translation key reuses the encoded part of the ID, so it changes whenever the file name
	 * changes. Every template shares one description key.
	 */
	public static PortSymbolPages.Entry definition(String templateName) {
		Identifier id = featureId(templateName);
		return new PortSymbolPages.Entry(id, CATEGORY.toString(),
			"symbol.rivencraft.ruins.template." + id.getPath().substring(PREFIX.length()),
			"symbol.rivencraft.ruins.description", "", "feature");
	}

	/**
	 * Returns null for any ID not found by the last scan.
	 */
	public static PortSymbolPages.Entry find(Identifier id) {
		if (!initialized) refresh();
		String name = names.get(id);
		return name == null ? null : definition(name);
	}

	private static boolean isTemplate(String name) {
		return name.toLowerCase(Locale.ROOT).endsWith(".tml");
	}

	private static String stripExtension(String name) {
		return isTemplate(name) ? name.substring(0, name.length() - ".tml".length()) : name;
	}

	/**
	 * A name seen again from a different source is marked as a duplicate. Since hex encoding keeps
	 * distinct names distinct, an ID is shared only by repeats of the same name.
	 */
	private static void add(Map<Identifier, String> templates, Map<String, String> sources,
			Set<String> duplicateNames, String name, String source) {
		String previousSource = sources.putIfAbsent(name, source);
		if (previousSource != null && !previousSource.equals(source)) duplicateNames.add(name);
		Identifier id = symbolId(name);
		// On an ID collision the first template keeps the page.
		String previous = templates.putIfAbsent(id, name);
		if (previous != null && !previous.equals(name))
			Rivencraft.LOGGER.warn("Ruins templates {} and {} share page ID {}; using {}",
				previous, name, id, previous);
	}
}
