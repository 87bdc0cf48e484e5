/*
 * Builds and caches 128×128 textures for symbol pages, and draws glyph text directly in GUIs.
 * forItem and forPage both go through forSymbol, which keys the cache on identifier, poem and
 * variant. It loads the page and component atlas images once into shared static fields, composes a
 * picture and registers it as a dynamic texture. A numbered symbol gets one centred numeral; any
 * other symbol gets four word glyphs placed top, right, bottom and left. clear releases all of
 * this, so the next request reloads the sources.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.PortGlyphTextLayout;
import net.priredor.rivencraft.writing.PortSymbolNumerals;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;

public final class PortSymbolPageTextures {
	private static final int SIZE = 128;
	private static final int GLYPH = 51;
	private static final int ITEM_SYMBOL_SIZE = 15;
	private static final int NUMBER_GLYPH_SIZE = 64;
	private static final int CACHE_LIMIT = 256;
	private static final Identifier PAGE = texture("item/page");
	private static final Identifier COMPONENTS = texture("gui/symbolcomponents");
	private static final Identifier FALLBACK = texture("item/page_symbol");
	/**
	 * Access order is on, so iteration starts at the least recently used key and eviction drops
	 * that texture first.
	 */
	private static final Map<String, Identifier> CACHE = new LinkedHashMap<>(16, 0.75F, true);
	private static final Map<String, int[]> WORD_CACHE = new LinkedHashMap<>(16, 0.75F, true);
	private static final int LIT = 255 << 24 | 33 << 16 | 26 << 8 | 20;
	private static NativeImage page;
	private static NativeImage components;
	/**
	 * clear never resets this counter, so every generated location is new and cannot collide with
	 * a released one.
	 */
	private static int nextId;
	private static final Map<String, int[]> WORDS = Map.ofEntries(
		Map.entry("Terrain", new int[] { 6, 10, 12, 13, 16, 19, 24, 25, 27 }),
		Map.entry("Form", new int[] { 4, 6, 8, 9, 10, 11, 13, 14, 16, 23 }),
		Map.entry("Tradition", new int[] { 4, 6, 7, 8, 9, 14, 17, 18, 20 }),
		Map.entry("Flow", new int[] { 4, 7, 12, 13, 17, 18 }),
		Map.entry("Constraint", new int[] { 5, 6, 9, 11, 13, 20, 22, 23 }),
		Map.entry("Nature", new int[] { 5, 6, 8, 10, 11, 12, 15, 16, 17, 22 }),
		Map.entry("Sustain", new int[] { 6, 16, 19, 20, 21, 23 }),
		Map.entry("Ethereal", new int[] { 4, 6, 8, 13, 14, 16, 18, 21, 23 }),
		Map.entry("Dynamic", new int[] { 4, 5, 6, 12, 13, 17, 18, 22, 23 }),
		Map.entry("Cycle", new int[] { 4, 5, 7, 16, 17, 18 }),
		Map.entry("Balance", new int[] { 4, 6, 9, 10, 16, 19 }),
		Map.entry("Transform", new int[] { 4, 5, 6, 8, 11, 14, 18, 20, 21 }),
		Map.entry("Time", new int[] { 4, 5, 7, 12, 13, 19, 20, 21, 22, 23 }),
		Map.entry("System", new int[] { 10, 12, 14, 15, 16, 20, 21, 22 }),
		Map.entry("Void", new int[] { 4, 5, 6, 16, 17, 18, 23 }));

	private PortSymbolPageTextures() {
	}

	public static Identifier forItem(Identifier id) {
		return forSymbol(id, true);
	}

	public static Identifier forPage(Identifier id) {
		return forSymbol(id, false);
	}

	private static Identifier forSymbol(Identifier id, boolean item) {
		PortSymbolPages.Entry entry = PortSymbolPages.find(id);
		if (entry == null)
			return FALLBACK;
		String poem = entry.poem();
		// Only exactly four ASCII-letter words joined by single spaces count as a poem. "Terrain
		// Form Flow Void" is kept, while "Terrain Form" becomes blank, and compose then falls back
		// to generated words.
		if (!poem.matches("[A-Za-z]+(?: [A-Za-z]+){3}"))
			poem = "";
		// The poem is part of the key, so editing a poem produces a new texture, and item and page
		// variants are cached apart.
		String key = id + "|" + poem + (item ? "|item" : "|page");
		Identifier cached = CACHE.get(key);
		if (cached != null)
			return cached;
		try {
			loadSources(Minecraft.getInstance().getResourceManager());
			NativeImage image = compose(id, poem, item);
			Identifier location = Identifier.fromNamespaceAndPath("rivencraft", "generated/page_" + nextId++);
			Minecraft.getInstance().getTextureManager().register(location,
				new DynamicTexture(() -> "Rivencraft symbol page " + id, image));
			CACHE.put(key, location);
			// Past 256 entries the least recently used texture is removed and released from the
			// texture manager, so its GPU memory is freed.
			if (CACHE.size() > CACHE_LIMIT) {
				var eldest = CACHE.keySet().iterator();
				Minecraft.getInstance().getTextureManager().release(CACHE.remove(eldest.next()));
			}
			return location;
		} catch (IOException exception) {
			Rivencraft.LOGGER.error("Could not compose symbol page {}", id, exception);
			return FALLBACK;
		}
	}

	/**
	 * Releases every generated texture and closes both source images; the next forSymbol reads
	 * them again.
	 */
	public static void clear() {
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		CACHE.values().forEach(textures::release);
		CACHE.clear();
		WORD_CACHE.clear();
		if (page != null)
			page.close();
		if (components != null)
			components.close();
		page = null;
		components = null;
	}

	private static void loadSources(ResourceManager manager) throws IOException {
		// Sources are read once and reused until clear nulls them.
		if (page != null && components != null)
			return;
		try (InputStream pageStream = manager.getResourceOrThrow(PAGE).open();
				InputStream componentsStream = manager.getResourceOrThrow(COMPONENTS).open()) {
			page = NativeImage.read(pageStream);
			components = NativeImage.read(componentsStream);
		}
	}

	private static NativeImage compose(Identifier id, String poem, boolean item) {
		NativeImage image = new NativeImage(SIZE, SIZE, true);
		// Only item textures copy the page art, using nearest-neighbour sampling. For a
		// 16-pixel-wide page, x = 127 reads column 127*16/128 = 15. Page textures leave the
		// background blank.
		if (item)
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++)
					image.setPixel(x, y, page.getPixel(x * page.getWidth() / SIZE, y * page.getHeight() / SIZE));
		String numberPath = id.getPath().startsWith("number/") ? id.getPath().substring("number/".length()) : "";
		// Only "rivencraft:number/0" through "number/24" take this path; "number/25" falls through
		// to the word layout.
		if (id.getNamespace().equals("rivencraft") && numberPath.matches("(?:[0-9]|1[0-9]|2[0-4])")) {
			int digit = Integer.parseInt(numberPath);
			int glyphSize = item ? NUMBER_GLYPH_SIZE : GLYPH;
			// An item numeral is 64 pixels wide, centred at (128-64)/2 = 32. A page numeral is 51
			// pixels wide at 38, the same place as the centre column of the word layout.
			int origin = item ? (SIZE - glyphSize) / 2 : 38;
			for (int component : PortSymbolNumerals.componentsForDigit(digit))
				blendComponent(image, component, origin, origin, glyphSize);
			return image;
		}
		String[] words = poem.isBlank() ? generatedWords(id) : poem.split(" ");
		// The four slots are top (38,0), right (77,38), bottom (38,77) and left (0,38). 77 + 51 =
		// 128, so the right and bottom glyphs end exactly at the edge.
		int[] offsetsX = { 38, 77, 38, 0 };
		int[] offsetsY = { 0, 38, 77, 38 };
		int glyphSize = item ? 47 : GLYPH;
		for (int word = 0; word < 4; word++) {
			// Item positions are pulled toward the centre by 15/16. For example, 77 becomes 64 +
			// round(12.19) = 76, 0 becomes 4, and 38 becomes 40.
			int x = item ? scaleForItem(offsetsX[word]) : offsetsX[word];
			int y = item ? scaleForItem(offsetsY[word]) : offsetsY[word];
			for (int component : glyphs(words[word]))
				blendComponent(image, component, x, y, glyphSize);
		}
		return image;
	}

	// Takes the strongest alpha of each sample and its direct neighbours so strokes survive downscaling.
	private static void blendComponent(NativeImage image, int component, int x0, int y0, int size) {
		// The atlas holds 64-pixel cells, eight per row. Component 13, for example, starts at
		// (320, 64).
		int cellX = component % 8 * 64;
		int cellY = component / 8 * 64;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				int sourceX = cellX + x * 64 / size;
				int sourceY = cellY + y * 64 / size;
				int alpha = ARGB.alpha(components.getPixel(sourceX, sourceY));
				// Neighbour reads stay inside the cell, so a stroke in the next cell never bleeds
				// in.
				if (sourceX > cellX)
					alpha = Math.max(alpha, ARGB.alpha(components.getPixel(sourceX - 1, sourceY)));
				if (sourceX < cellX + 63)
					alpha = Math.max(alpha, ARGB.alpha(components.getPixel(sourceX + 1, sourceY)));
				if (sourceY > cellY)
					alpha = Math.max(alpha, ARGB.alpha(components.getPixel(sourceX, sourceY - 1)));
				if (sourceY < cellY + 63)
					alpha = Math.max(alpha, ARGB.alpha(components.getPixel(sourceX, sourceY + 1)));
				// Fully transparent samples are skipped; all others blend one fixed ink colour at
				// the sampled alpha.
				if (alpha != 0)
					image.setPixel(x0 + x, y0 + y,
						ARGB.alphaBlend(image.getPixel(x0 + x, y0 + y), alpha << 24 | 0x1A212B));
			}
	}

	private static int scaleForItem(int coordinate) {
		return 64 + Math.round((coordinate - 64.0F) * ITEM_SYMBOL_SIZE / 16.0F);
	}

	/**
	 * Suffixes give the four slots different words, so each slot hashes to its own random glyph
	 * set.
	 */
	private static String[] generatedWords(Identifier id) {
		String stem = id.toString();
		return new String[] { stem + "a", stem + "b", stem + "c", stem + "d" };
	}

	private static int[] glyphs(String word) {
		// The fixed table is matched case-sensitively; only the random path lowercases the word.
		int[] known = WORDS.get(word);
		if (known != null)
			return known;
		String key = word.toLowerCase(Locale.ROOT);
		int[] cached = WORD_CACHE.get(key);
		if (cached != null)
			return cached;
		// The seed comes from String.hashCode of the lowercased word, so the same word yields the
		// same 3 to 12 components, each between 4 and 23, across runs.
		Random random = new Random(key.hashCode());
		int[] result = new int[3 + random.nextInt(10)];
		for (int i = 0; i < result.length; i++)
			result[i] = 4 + random.nextInt(20);
		WORD_CACHE.put(key, result);
		if (WORD_CACHE.size() > CACHE_LIMIT)
			WORD_CACHE.remove(WORD_CACHE.keySet().iterator().next());
		return result;
	}

	/**
	 * Lays text out at a 12-pixel glyph size, draws numbers as numerals and other words as stacked
	 * components, and returns the y coordinate below the text.
	 */
	public static int drawGlyphText(GuiGraphicsExtractor graphics, String text, int x, int y, int maxWidth) {
		PortGlyphTextLayout.Layout layout = PortGlyphTextLayout.layout(text, maxWidth, 12);
		for (PortGlyphTextLayout.Glyph glyph : layout.glyphs()) {
			int number = PortGlyphTextLayout.number(glyph.word());
			if (number >= 0)
				drawNumeral(graphics, number, x + glyph.x(), y + glyph.y(), 12);
			else
				for (int component : glyphs(glyph.word()))
					drawComponent(graphics, component, x + glyph.x(), y + glyph.y(), 12);
		}
		return y + layout.height();
	}

	public static void drawNumeral(GuiGraphicsExtractor graphics, int number, int x, int y, int size) {
		int[] digits = PortSymbolNumerals.digitsFor(number);
		// Several digits shrink to three quarters, with a minimum of 8, and are centred
		// vertically. At size 12 with two digits, each digit is 9 pixels, drawn 1 pixel lower, and
		// x advances by 10.
		int digitSize = digits.length == 1 ? size : Math.max(8, size * 3 / 4);
		for (int digit : digits) {
			for (int component : PortSymbolNumerals.componentsForDigit(digit))
				drawComponent(graphics, component, x, y + (size - digitSize) / 2, digitSize);
			x += digitSize + 1;
		}
	}

	private static void drawComponent(GuiGraphicsExtractor graphics, int component, int x, int y, int size) {
		// Copies one 64×64 cell of the 512×512 atlas, scaled to size and tinted opaque with LIT.
		graphics.blit(RenderPipelines.GUI_TEXTURED, COMPONENTS, x, y, component % 8 * 64, component / 8 * 64, size,
			size, 64, 64, 512, 512, LIT);
	}

	private static Identifier texture(String path) {
		return Identifier.fromNamespaceAndPath("rivencraft", "textures/" + path + ".png");
	}
}
