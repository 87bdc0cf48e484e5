/*
 * Maps registry ids to symbol page ids and back, and builds entries and page stacks for biomes and
 * materials that have no bundled definition. Biome pages put the biome id under rivencraft:biome/
 * and drop the minecraft namespace. Block pages always keep both parts under rivencraft:block/.
 * find, biomeId, blockId and fallbackName parse these paths back. materialCategory decides whether
 * a block is a solid material, a fluid or neither, and find and the material listings all rely on
 * it.
 */
package net.priredor.rivencraft.writing;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.priredor.rivencraft.item.PageItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;

public final class PortRegistryPages {
    private static final TagKey<Biome> CAVE_BIOMES = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("rivencraft", "cave_biomes"));
    public static final Identifier DEFERRED_PLACEHOLDER =
            Identifier.fromNamespaceAndPath("terrablender", "deferred_placeholder");

    private PortRegistryPages() {
    }

    /**
     * For example, minecraft:plains becomes rivencraft:biome/plains, and example:red_hills becomes
     * rivencraft:biome/example/red_hills.
     */
    public static Identifier biomePageId(Identifier biome) {
        return Identifier.fromNamespaceAndPath("rivencraft", "biome/" +
                (biome.getNamespace().equals("minecraft") ? "" : biome.getNamespace() + "/") + biome.getPath());
    }

    /**
     * For example, minecraft:stone becomes rivencraft:block/minecraft/stone; unlike biome pages,
     * the namespace is kept even for minecraft.
     */
    public static Identifier blockPageId(Identifier block) {
        return Identifier.fromNamespaceAndPath("rivencraft", "block/" + block.getNamespace() + "/" + block.getPath());
    }

    /**
     * Builds a new entry on every call. Returns null for other namespaces, other path prefixes,
     * block paths that cannot be parsed, and blocks that materialCategory rejects.
     */
    public static PortSymbolPages.Entry find(Identifier symbol) {
        if (!symbol.getNamespace().equals("rivencraft")) {
            return null;
        }

        var path = symbol.getPath();
        if (path.startsWith("biome/")) {
            var biome = biomeId(symbol);
            if (biome == null) {
                return null;
            }
            // Vanilla biomes use a fixed symbol key. Other biomes use biome.<namespace>.<path>,
            // with any slashes turned into dots.
            var key = biome.getNamespace().equals("minecraft")
                    ? "symbol.rivencraft.biome." + biome.getPath()
                    : "biome." + biome.getNamespace() + "." + biome.getPath().replace('/', '.');
            return new PortSymbolPages.Entry(symbol, "rivencraft:biome",
                    key, "symbol.rivencraft.biome.generated.description",
                    "Nature Form " + glyphWord(biome.getPath(), "World") + " Biome");
        }

        if (path.startsWith("block/")) {
            var block = blockId(symbol);
            if (block == null) {
                return null;
            }

            // The entry takes its category from materialCategory, so a water block yields a fluid
            // entry whose role is block.
            var category = materialCategory(BuiltInRegistries.BLOCK.getValue(block));
            if (category == null) {
                return null;
            }
            return new PortSymbolPages.Entry(symbol, category,
                    "block." + block.getNamespace() + "." + block.getPath().replace('/', '.'),
                    "symbol.rivencraft.block.generated.description",
                    "Modifier Constraint " + glyphWord(block.getPath(), "Stone") + " Form");
        }

        return null;
    }

    public static List<ItemStack> biomePages(HolderLookup.Provider registries, boolean caves) {
        TerraBlenderBiomes.nether(registries);
        // Lists each biome except the placeholder whose cave status matches caves. The result is
        // sorted by page id string so the order does not follow registry order.
        return registries.lookupOrThrow(Registries.BIOME).listElements()
                .filter(holder -> !holder.key().identifier().equals(DEFERRED_PLACEHOLDER))
                .filter(holder -> isCaveBiome(holder) == caves)
                .map(holder -> PageItem.createSymbolPage(biomePageId(holder.key().identifier())))
                .sorted((left, right) -> ((Identifier) left.get(Rivencraft.SYMBOL_PAGE_ID.get())).toString()
                        .compareTo(((Identifier) right.get(Rivencraft.SYMBOL_PAGE_ID.get())).toString()))
                .toList();
    }

    public static List<ItemStack> materialPages(boolean fluids) {
        var category = fluids ? "rivencraft:fluid" : "rivencraft:block";
        return materialIds(category).stream().map(id -> PageItem.createSymbolPage(blockPageId(id))).toList();
    }

    public static List<Identifier> solidMaterialIds() {
        return materialIds("rivencraft:block");
    }

    public static List<Identifier> fluidMaterialIds() {
        return materialIds("rivencraft:fluid");
    }

    private static List<Identifier> materialIds(String category) {
        return BuiltInRegistries.BLOCK.keySet().stream().sorted()
                .filter(id -> category.equals(materialCategory(BuiltInRegistries.BLOCK.getValue(id)))).toList();
    }

    public static boolean isCaveBiome(Holder<Biome> holder) {
        // An unbound holder yields an empty path, which leaves only the tag checks to classify it.
        var path = holder.unwrapKey().map(key -> key.identifier().getPath()).orElse("");
        return holder.is(CAVE_BIOMES) || holder.is(BiomeTags.IS_NETHER) || TerraBlenderBiomes.isNether(holder) ||
                path.equals("deep_dark") || path.endsWith("_caves");
    }

    public static String materialCategory(Block block) {
        // Air variants, the cloud platform and any block with a block entity are never treated as
        // materials.
        if (block == null ||
                block == Blocks.AIR ||
                block == Blocks.CAVE_AIR ||
                block == Blocks.VOID_AIR ||
                block == Rivencraft.CLOUD_PLATFORM.get() ||
                block instanceof EntityBlock ||
                block.defaultBlockState().hasBlockEntity()) return null;
        var state = block.defaultBlockState();
        var fluid = state.getFluidState();
        // A block counts as a fluid only if its default state is a source and the block is that
        // fluid's own legacy block, as water is.
        if (fluid.isSource() && fluid.createLegacyBlock().getBlock() == block) {
            return "rivencraft:fluid";
        }
        // Otherwise the default state must hold no fluid and have a full-cube collision shape,
        // tested in an empty world at the origin; a slab fails this test and gets null.
        return fluid.isEmpty() && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) ?
                "rivencraft:block" : null;
    }

    public static Identifier biomeId(Identifier symbol) {
        // Expects a path starting with biome/. If no further slash follows, the biome is read as a
        // minecraft biome, so biome/plains gives minecraft:plains.
        var path = symbol.getPath().substring("biome/".length());
        var separator = path.indexOf('/');
        if (separator < 0) {
            return Identifier.fromNamespaceAndPath("minecraft", path);
        }
        return Identifier.fromNamespaceAndPath(path.substring(0, separator), path.substring(separator + 1));
    }

    public static Identifier blockId(Identifier symbol) {
        var path = symbol.getPath().substring("block/".length());
        var separator = path.indexOf('/');
        // A missing slash (index -1) or an empty namespace (index 0) gives null, as with
        // block/stone or block//stone.
        if (separator < 1) {
            return null;
        }
        return Identifier.fromNamespaceAndPath(path.substring(0, separator), path.substring(separator + 1));
    }

    public static String fallbackName(Identifier symbol) {
        var biome = symbol.getPath().startsWith("biome/");
        var source = biome ? biomeId(symbol) : blockId(symbol);
        if (source == null) {
            return symbol.toString();
        }
        // Splits on underscores and slashes and title-cases each word. For example, the page for
        // minecraft:dark_oak_log becomes "Dark Oak Log Material", and a non-minecraft namespace is
        // added in parentheses.
        var words = Arrays.stream(source.getPath().replace('/', '_').split("_"))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .reduce((left, right) -> left + " " + right)
                .orElse("Unknown");
        // The conditional nests to the right: biome pages are "Biome", and other pages are "Fluid"
        // only when find classifies them as fluid, otherwise "Material".
        var kind = biome ? "Biome" : PortRegistryPages.find(symbol) instanceof PortSymbolPages.Entry entry &&
                "rivencraft:fluid".equals(entry.category()) ? "Fluid" : "Material";
        return words + " " + kind + (source.getNamespace().equals("minecraft") ? "" : " (" + source.getNamespace() + ")");
    }

    private static String glyphWord(String path, String fallback) {
        // Unlike fallbackName, this drops non-letters and joins words without spaces, so
        // lush_caves gives LushCaves. If nothing remains the fallback word is used, and the result
        // is cut to 48 characters.
        var words = Arrays.stream(path.replace('/', '_').split("_"))
                .map(word -> word.replaceAll("[^A-Za-z]", ""))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .reduce("", String::concat);
        if (words.isEmpty()) words = fallback;
        return words.length() > 48 ? words.substring(0, 48) : words;
    }
}
