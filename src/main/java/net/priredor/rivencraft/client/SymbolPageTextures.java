/*
 * Builds and caches 128-pixel page textures that show a symbol as four word glyphs or as a
 * numeral, taken from a sheet of 64-pixel components, and draws the same glyphs straight into
 * GUIs. The three public texture lookups all end in forSymbol. forSymbol normalizes the poem and
 * checks an access-ordered cache. On a miss it loads the two source images, composes a NativeImage
 * and registers it as a dynamic texture under a fresh generated location. The source images, both
 * caches and the id counter are static state shared by every call; clear releases all of it so the
 * next lookup starts over.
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
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.SymbolNumerals;
import net.priredor.rivencraft.writing.SymbolPoems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

public final class SymbolPageTextures {
    /**
     * SIZE is the composed texture edge and GLYPH the thumbnail glyph edge. ITEM_SYMBOL_SIZE over
     * ICON_SIZE is the 13/16 shrink toward the centre used for items. CACHE_LIMIT caps both
     * caches.
     */
    private static final int SIZE = 128, GLYPH = 51, ITEM_SYMBOL_SIZE = 13, ICON_SIZE = 16, CACHE_LIMIT = 256;
    private static final ResourceLocation BASE = texture("item/page");
    private static final ResourceLocation COMPONENTS = texture("gui/symbolcomponents");
    private static final ResourceLocation FALLBACK = texture("item/page_symbol");
    /**
     * Access-ordered, so get moves a key to the end and the first key is the least recently used
     * one; forSymbol evicts that key once the limit is passed.
     */
    private static final Map<String, ResourceLocation> CACHE =
            new LinkedHashMap<>(16, 0.75F, true);
    private static final Map<String, int[]> WORD_CACHE =
            new LinkedHashMap<>(16, 0.75F, true);
    private static NativeImage base, components;
    /**
     * clear does not reset this, so locations issued after clear stay distinct from earlier ones.
     */
    private static int nextId;
    /**
     * Lookup here is case sensitive, so "terrain" misses and gets a generated list from glyphs
     * instead.
     */
    private static final Map<String, int[]> WORDS = Map.ofEntries(
            Map.entry("Terrain", new int[] {6, 10, 12, 13, 16, 19, 24, 25, 27}),
            Map.entry("Form", new int[] {4, 6, 8, 9, 10, 11, 13, 14, 16, 23}),
            Map.entry("Tradition", new int[] {4, 6, 7, 8, 9, 14, 17, 18, 20}),
            Map.entry("Flow", new int[] {4, 7, 12, 13, 17, 18}),
            Map.entry("Constraint", new int[] {5, 6, 9, 11, 13, 20, 22, 23}),
            Map.entry("Nature", new int[] {5, 6, 8, 10, 11, 12, 15, 16, 17, 22}),
            Map.entry("Sustain", new int[] {6, 16, 19, 20, 21, 23}),
            Map.entry("Ethereal", new int[] {4, 6, 8, 13, 14, 16, 18, 21, 23}),
            Map.entry("Dynamic", new int[] {4, 5, 6, 12, 13, 17, 18, 22, 23}),
            Map.entry("Cycle", new int[] {4, 5, 7, 16, 17, 18}),
            Map.entry("Balance", new int[] {4, 6, 9, 10, 16, 19}),
            Map.entry("Transform", new int[] {4, 5, 6, 8, 11, 14, 18, 20, 21}),
            Map.entry("Time", new int[] {4, 5, 7, 12, 13, 19, 20, 21, 22, 23}),
            Map.entry("System", new int[] {10, 12, 14, 15, 16, 20, 21, 22}),
            Map.entry("Void", new int[] {4, 5, 6, 16, 17, 18, 23}));

    private SymbolPageTextures() {
    }

    public static ResourceLocation forPage(ItemStack stack) {
        return forPage(stack, false);
    }

    public static ResourceLocation forItem(ItemStack stack) {
        return forPage(stack, true);
    }

    public static ResourceLocation forDisplay(SymbolDisplayMetadata display) {
        return display.resolved() ? forSymbol(display.id(), display.poem(), false) : FALLBACK;
    }

    private static ResourceLocation forPage(ItemStack stack, boolean item) {
        var content = PageItem.content(stack);
        if (content.kind() == PageContent.Kind.UNRESOLVED_SYMBOL) return FALLBACK;
        if (content.kind() != PageContent.Kind.SYMBOL) return FALLBACK;
        // A missing display component gives an empty poem, which forSymbol replaces with the
        // built-in poem for the id.
        var metadata = stack.get(ModDataComponents.PAGE_SYMBOL_DISPLAY.get());
        var id = content.symbol().orElseThrow().id();
        return forSymbol(id, metadata == null ? "" : metadata.poem(), item);
    }

    private static ResourceLocation forSymbol(ResourceLocation id, String poem, boolean item) {
        // A poem is kept only if it has at most 96 characters and is exactly four ASCII-letter
        // words joined by single spaces, e.g. "Flow Time Void Form"; anything else becomes empty.
        if (poem.length() > 96 || !poem.matches("[A-Za-z]+(?: [A-Za-z]+){3}")) poem = "";
        if (poem.isEmpty()) poem = SymbolPoems.builtIn(id);
        // Item and thumbnail renders of one symbol are cached apart because compose lays them out
        // differently.
        var key = id + "|" + poem + (item ? "|item" : "|thumbnail");
        var cached = CACHE.get(key);
        if (cached != null) return cached;
        try {
            var minecraft = Minecraft.getInstance();
            loadSources(minecraft.getResourceManager());
            var image = compose(id, poem, item);
            var location = ResourceLocation.fromNamespaceAndPath("rivencraft", "generated/page_" + nextId++);
            minecraft.getTextureManager().register(location, new DynamicTexture(image));
            CACHE.put(key, location);
            // One entry past the limit evicts the least recently used entry and releases its
            // texture, so at most 256 generated page textures stay registered.
            if (CACHE.size() > CACHE_LIMIT) {
                var eldest = CACHE.keySet().iterator().next();
                minecraft.getTextureManager().release(CACHE.remove(eldest));
            }
            return location;
        } catch (IOException exception) {
            Rivencraft.LOGGER.error("Could not compose symbol page {}", id, exception);
            return FALLBACK;
        }
    }

    /**
     * Also closes the source images so the next forSymbol reads them again from the resource
     * manager.
     */
    public static void clear() {
        var textures = Minecraft.getInstance().getTextureManager();
        CACHE.values().forEach(textures::release);
        CACHE.clear();
        WORD_CACHE.clear();
        if (base != null) base.close();
        if (components != null) components.close();
        base = null;
        components = null;
    }

    private static void loadSources(ResourceManager manager) throws IOException {
        if (base != null && components != null) return;
        try (InputStream page = manager.getResourceOrThrow(BASE).open();
             InputStream sheet = manager.getResourceOrThrow(COMPONENTS).open()) {
            base = NativeImage.read(page);
            components = NativeImage.read(sheet);
        }
    }

    /**
     * The new image starts transparent, and only item renders get the page background.
     */
    private static NativeImage compose(ResourceLocation id, String poem, boolean item) {
        var image = new NativeImage(SIZE, SIZE, true);
        if (item) {
            // Nearest-neighbour resample of the background to SIZE, whatever its source size: a
            // 32-wide source is read at column x * 32 / 128, so x 64 reads column 16.
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    image.setPixelRGBA(x, y, base.getPixelRGBA(
                            x * base.getWidth() / SIZE,
                            y * base.getHeight() / SIZE));
                }
            }
        }
        var numberPath = id.getPath().startsWith("number/")
                ? id.getPath().substring("number/".length()) : "";
        // Only rivencraft:number/0 through number/24 take the numeral branch; anything else falls
        // through to the word layout. The digit's components stack in one centred cell at 38, or
        // 43 on items.
        if (id.getNamespace().equals("rivencraft")
                && numberPath.matches("(?:[0-9]|1[0-9]|2[0-4])")) {
            int digit = Integer.parseInt(numberPath);
            int glyphSize = item ? 41 : GLYPH;
            int origin = item ? scaleForItem(38) : 38;
            for (var component : SymbolNumerals.componentsForDigit(digit)) {
                blendComponent(image, component, origin, origin, glyphSize);
            }
            return image;
        }
        // The generated words contain the id's colon, so none of them is in WORDS and each gets a
        // seeded glyph.
        var words = poem.isBlank() ? generatedWords(id) : poem.split(" ");
        // Origins for the top, right, bottom and left words: 38 + 51 = 89 leaves the centre clear,
        // and 77 + 51 = 128 reaches the edge exactly.
        int[] offsetsX = {38, 77, 38, 0};
        int[] offsetsY = {0, 38, 77, 38};
        int glyphSize = item ? 41 : GLYPH;
        for (int word = 0; word < 4; word++) {
            // Items use positions 43, 75, 43 and 12 with 41-pixel glyphs, so the right and bottom
            // words end at 116.
            int originX = item ? scaleForItem(offsetsX[word]) : offsetsX[word];
            int originY = item ? scaleForItem(offsetsY[word]) : offsetsY[word];
            for (int component : glyphs(words[word])) {
                blendComponent(image, component, originX, originY, glyphSize);
            }
        }
        return image;
    }

    /**
     * Scales one 64x64 sheet cell to glyphSize by sampling and keeps only its alpha, blending each
     * visible texel in one fixed colour. Component c sits at column c % 8 and row c / 8, so 13
     * reads from (320, 64).
     */
    private static void blendComponent(
            NativeImage image, int component, int originX, int originY, int glyphSize) {
        for (int y = 0; y < glyphSize; y++) {
            for (int x = 0; x < glyphSize; x++) {
                int pixel = components.getPixelRGBA(
                        component % 8 * 64 + x * 64 / glyphSize,
                        component / 8 * 64 + y * 64 / glyphSize);
                int alpha = pixel >>> 24;
                if (alpha != 0) {
                    image.blendPixel(originX + x, originY + y, (alpha << 24) | 0x1A212B);
                }
            }
        }
    }

    // Pulls a page coordinate toward the centre so the symbol fits the item icon's inner area.
    private static int scaleForItem(int coordinate) {
        // E.g. 38 becomes 64 + round(-26 * 13 / 16) = 43, and 77 becomes 64 + round(10.5625) = 75.
        return 64 + Math.round((coordinate - 64.0F) * ITEM_SYMBOL_SIZE / ICON_SIZE);
    }

    private static String[] generatedWords(ResourceLocation id) {
        var stem = id.toString();
        return new String[] {stem + "a", stem + "b", stem + "c", stem + "d"};
    }

    /**
     * Words missing from WORDS are lower-cased, so case variants share one list. The list is
     * seeded from the key's hashCode, which makes it the same on every call. It holds 3 to 12
     * components, each from 4 to 23, and WORD_CACHE drops its least recently used entry past 256.
     */
    private static int[] glyphs(String word) {
        var known = WORDS.get(word);
        if (known != null) return known;
        String key = word.toLowerCase(Locale.ROOT);
        var cached = WORD_CACHE.get(key);
        if (cached != null) return cached;
        var random = new Random(key.hashCode());
        int[] components = new int[random.nextInt(10) + 3];
        for (int index = 0; index < components.length; index++) {
            components[index] = random.nextInt(20) + 4;
        }
        WORD_CACHE.put(key, components);
        if (WORD_CACHE.size() > CACHE_LIMIT) {
            WORD_CACHE.remove(WORD_CACHE.keySet().iterator().next());
        }
        return components;
    }

    public static void drawWordGlyph(GuiGraphics g, String word, int x, int y, int size) {
        // A digit-only word too large for an int throws NumberFormatException and falls back to
        // the word glyph path.
        if (word.matches("[0-9]+")) {
            try { drawNumeral(g, Integer.parseInt(word), x, y, size); return; } catch (NumberFormatException ignored) {}
        }
        g.setColor(.13F, .10F, .08F, 1F);
        for (int component : glyphs(word)) drawComponent(g, component, x, y, size);
        g.setColor(1, 1, 1, 1);
    }

    public static void drawNumeral(GuiGraphics g, int number, int x, int y, int size) {
        int[] digits = SymbolNumerals.digitsFor(number);
        // Multi-digit numbers shrink each digit to three quarters of size, at least 8, and centre
        // it vertically: at size 12 each digit is 9 pixels, sits 1 lower and advances 10.
        int digitSize = digits.length == 1 ? size : Math.max(8, size * 3 / 4);
        g.setColor(.13F, .10F, .08F, 1F);
        for (int digit : digits) {
            for (int component : SymbolNumerals.componentsForDigit(digit)) {
                drawComponent(g, component, x, y + (size - digitSize) / 2, digitSize);
            }
            x += digitSize + 1;
        }
        g.setColor(1, 1, 1, 1);
    }

    public static int drawGlyphText(GuiGraphics g, String text, int x, int y, int maxWidth) {
        int cursor = x; boolean drew = false;
        // A leading separator leaves an empty first token, which the check below skips.
        for (var word : text.split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            int width = word.matches("[0-9]+") ? numeralWidth(word, 12) : 12;
            // Wraps to a new 13-pixel line only if the line already holds a glyph, so a glyph
            // wider than maxWidth still draws alone.
            if (cursor != x && cursor + width > x + maxWidth) { cursor = x; y += 13; }
            drawWordGlyph(g, word, cursor, y, 12);
            cursor += width + 3; drew = true;
        }
        // Returns the y just below the last line, or the input y when the text held no words.
        return y + (drew ? 13 : 0);
    }

    private static int numeralWidth(String word, int size) {
        try {
            int count = SymbolNumerals.digitsFor(Integer.parseInt(word)).length;
            // Matches drawNumeral's spacing: at size 12 two digits take 2 * (9 + 1) - 1 = 19
            // pixels, with the trailing gap dropped.
            return count == 1 ? size : count * (size * 3 / 4 + 1) - 1;
        } catch (NumberFormatException ignored) { return size; }
    }

    private static void drawComponent(GuiGraphics g, int component, int x, int y, int size) {
        // Addresses the sheet as 512x512 with eight 64-pixel cells per row, the same layout
        // blendComponent reads.
        g.blit(COMPONENTS, x, y, size, size, component % 8 * 64, component / 8 * 64, 64, 64, 512, 512);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", "textures/" + path + ".png");
    }
}
