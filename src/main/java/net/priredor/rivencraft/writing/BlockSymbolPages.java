/*
 * Chooses which registered blocks get generated constraint symbols and builds their IDs,
 * categories, definitions and fallback names. A block qualifies when it is a full-cube solid
 * without fluid, or when it is the block form of a source fluid. Air variants and blocks with
 * block entities never qualify. Symbol IDs always carry the block namespace, as
 * "rivencraft:block/<namespace>/<path>". category splits qualifying blocks into fluid and block
 * groups, and definition, fallbackName and the filtered availableBlocks all rely on that split.
 * The built-in block registry is read afresh on each call.
 */
package net.priredor.rivencraft.writing;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Generates Lexicon pages for matter and fluid constraint symbols. */
public final class BlockSymbolPages {
    /**
     * Category for solid materials, which is also the default for any block that is not a fluid
     * source.
     */
    public static final ResourceLocation CATEGORY = ResourceLocation.fromNamespaceAndPath("rivencraft", "block");
    public static final ResourceLocation FLUID_CATEGORY = ResourceLocation.fromNamespaceAndPath("rivencraft", "fluid");

    private BlockSymbolPages() {
    }

    /**
     * The namespace is always written, even for the default one: minecraft:stone becomes
     * rivencraft:block/minecraft/stone.
     */
    public static ResourceLocation symbolId(final ResourceLocation blockId) {
        return ResourceLocation.fromNamespaceAndPath(
            "rivencraft",
            "block/" + blockId.getNamespace() + "/" + blockId.getPath()
        );
    }

    /**
     * Returns null instead of throwing. This happens when the path lacks "block/", when no slash
     * follows or the namespace part is empty, or when tryParse rejects the rebuilt ID. The
     * symbol's own namespace is not checked.
     */
    public static ResourceLocation blockId(final ResourceLocation symbolId) {
        final String path = symbolId.getPath();
        if (!path.startsWith("block/")) {
            return null;
        }
        final String encoded = path.substring("block/".length());
        final int separator = encoded.indexOf('/');
        return separator < 1 ? null : ResourceLocation.tryParse(
            encoded.substring(0, separator) + ":" + encoded.substring(separator + 1)
        );
    }

    /**
     * The result is sorted by ResourceLocation's natural order, so callers see a stable order
     * between reloads.
     */
    public static List<ResourceLocation> availableBlocks() {
        return BuiltInRegistries.BLOCK.keySet().stream()
            .filter(id -> isRockMaterial(BuiltInRegistries.BLOCK.get(id))
                || isFluidMaterial(BuiltInRegistries.BLOCK.get(id)))
            .sorted()
            .toList();
    }

    /**
     * Any category other than the two defined here yields an empty list.
     */
    public static List<ResourceLocation> availableBlocks(final ResourceLocation categoryId) {
        if (!categoryId.equals(CATEGORY) && !categoryId.equals(FLUID_CATEGORY)) {
            return List.of();
        }
        return availableBlocks().stream()
            .filter(id -> category(id).equals(categoryId))
            .toList();
    }

    public static ResourceLocation category(final ResourceLocation blockId) {
        return isFluidMaterial(BuiltInRegistries.BLOCK.get(blockId)) ? FLUID_CATEGORY : CATEGORY;
    }

    /** Solid, fluid-free full blocks without block entities. */
    public static boolean isRockMaterial(final Block block) {
        if (excluded(block)) {
            return false;
        }
        // Only the default state is tested. The empty getter at the origin makes the collision
        // shape independent of any world.
        final BlockState state = block.defaultBlockState();
        return state.getFluidState().isEmpty() && state.isCollisionShapeFullBlock(
            net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
            net.minecraft.core.BlockPos.ZERO
        );
    }

    public static boolean isFluidMaterial(final Block block) {
        if (excluded(block)) {
            return false;
        }
        // Requiring the fluid's own legacy block to be this block rejects blocks that merely hold
        // a source fluid, such as a plant whose default state contains water.
        final FluidState fluid = block.defaultBlockState().getFluidState();
        return fluid.isSource() && fluid.createLegacyBlock().getBlock() == block;
    }

    /**
     * The hasBlockEntity check also catches blocks whose default state has a block entity without
     * the block implementing EntityBlock.
     */
    private static boolean excluded(final Block block) {
        return block == Blocks.AIR
            || block == Blocks.CAVE_AIR
            || block == Blocks.VOID_AIR
            || block instanceof EntityBlock
            || block.defaultBlockState().hasBlockEntity();
    }

    public static SymbolDefinition definition(final ResourceLocation blockId) {
        // For example, "mossy_stone_bricks" gives the label "MossyStoneBricks" and the poem
        // "Modifier Constraint MossyStoneBricks Form". The label is capped at 48 characters for
        // the same 96-character poem limit, and "Stone" replaces a label left with no letters.
        final String namePath = blockId.getPath().replace('/', '_');
        String label = Arrays.stream(namePath.split("_"))
            .map(segment -> segment.replaceAll("[^A-Za-z]", ""))
            .filter(segment -> !segment.isEmpty())
            .map(segment -> segment.substring(0, 1).toUpperCase(Locale.ROOT) + segment.substring(1))
            .reduce("", String::concat);
        if (label.isEmpty()) {
            label = "Stone";
        }
        if (label.length() > 48) {
            label = label.substring(0, 48);
        }
        return new SymbolDefinition(
            2,
            "block." + blockId.getNamespace() + "." + namePath,
            "symbol.rivencraft.block.generated.description",
            category(blockId),
            Optional.of(new SymbolSemantics(SymbolSemantics.Role.BLOCK, new SymbolSemantics.ResourceValue(blockId))),
            "Modifier Constraint " + label + " Form"
        );
    }

    /**
     * Unlike definition, digits are kept and words are spaced. For example, minecraft:water gives
     * "Water Fluid" and minecraft:stone gives "Stone Material".
     */
    public static String fallbackName(final ResourceLocation blockId) {
        final String label = Arrays.stream(blockId.getPath().replace('/', '_').split("_"))
            .filter(segment -> !segment.isEmpty())
            .map(segment -> segment.substring(0, 1).toUpperCase(Locale.ROOT) + segment.substring(1))
            .reduce((left, right) -> left + " " + right)
            .orElse("Unknown");
        return label + (category(blockId).equals(FLUID_CATEGORY) ? " Fluid" : " Material");
    }
}
