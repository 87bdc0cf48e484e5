/*
 * Runs in-world checks on the library world feature: the packaged structure template's layout, how
 * library sites are placed per seed and chunk, which way stands face under rotation, how loot
 * symbols are picked per loot mode, the session spacing override, book stand storage and chest
 * discovery. Each test is a static method the NeoForge gametest framework runs against the shared
 * "empty" template, which the unprefixed-template setting lets it find by that bare name. Most
 * tests call static methods of MystcraftLibraryFeature directly rather than generating terrain.
 * The spacing test changes shared state and puts it back in a finally block, so later site checks
 * see the default spacing of 32 again.
 */
package net.priredor.rivencraft.world;

import java.util.List;
import java.util.Objects;

import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.config.RivencraftConfig;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class MystcraftLibraryGameTests {
    private MystcraftLibraryGameTests() {
    }

    // Checks the packaged Legacy library template's size and a few key blocks.
    @GameTest(template = "empty")
    public static void packagedLegacyLibraryTemplateHasCorrectLayout(GameTestHelper helper) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("rivencraft", "mystcraft_library");
        // orElseThrow makes a missing template id fail the test with an exception before any size
        // check runs.
        StructureTemplate template = helper.getLevel().getStructureManager().get(id).orElseThrow();
        helper.assertValueEqual(template.getSize().getX(), 11, "Legacy library must be 11 blocks wide");
        helper.assertValueEqual(template.getSize().getY(), 11, "Legacy library must reach its top slabs");
        helper.assertValueEqual(template.getSize().getZ(), 11, "Legacy library must be 11 blocks deep");
        // Default settings apply no rotation or mirror, so filterBlocks at BlockPos.ZERO returns
        // template-local positions that the fixed coordinates below can be compared with directly.
        StructurePlaceSettings settings = new StructurePlaceSettings();
        List<StructureTemplate.StructureBlockInfo> shelves =
                template.filterBlocks(BlockPos.ZERO, settings, Blocks.BOOKSHELF);
        helper.assertTrue(shelves.stream().anyMatch(block -> block.pos().equals(new BlockPos(4, 1, 3))),
                "Legacy shelves must be present in the template");
        helper.assertTrue(shelves.stream().noneMatch(block -> block.pos().equals(new BlockPos(6, 1, 2))),
                "The old lower lectern block must be omitted for the Rivencraft stand");
        List<StructureTemplate.StructureBlockInfo> roof =
                template.filterBlocks(BlockPos.ZERO, settings, Blocks.COBBLESTONE_SLAB);
        // With a height of 11, y = 10 is the top layer, so this checks the slab over the centre
        // column (5, 5) of the 11-wide roof.
        helper.assertTrue(roof.stream().anyMatch(block -> block.pos().equals(new BlockPos(5, 10, 5))),
                "Legacy roof slab must be preserved");
        helper.succeed();
    }

    // Checks that library sites are deterministic, fit inside their chunk, and occur exactly once
    // per 32x32 chunk region.
    @GameTest(template = "empty")
    public static void librarySitesAreSparseStableAndSingleChunk(GameTestHelper helper) {
        // Covers 3 seeds times 4 by 3 regions, 36 regions of 1024 chunks each, including negative
        // region indices.
        for (long seed : new long[]{0L, 87L, -99234L}) {
            for (int rx : new int[]{-2, -1, 0, 3}) {
                for (int rz : new int[]{-2, 0, 4}) {
                    int found = 0;
                    // Region rx spans chunk x from rx*32 up to but excluding (rx+1)*32; for rx =
                    // -2 that is chunks -64 to -33.
                    for (int x = rx * 32; x < (rx + 1) * 32; x++) {
                        for (int z = rz * 32; z < (rz + 1) * 32; z++) {
                            ChunkPos chunk = new ChunkPos(x, z);
                            MystcraftLibraryFeature.Site site = MystcraftLibraryFeature.site(seed, chunk);
                            // Calling site twice per chunk and comparing with Objects.equals
                            // checks determinism; a null on both calls counts as equal.
                            helper.assertTrue(Objects.equals(MystcraftLibraryFeature.site(seed, chunk), site),
                                    "Library site must be deterministic across reloads");
                            if (site != null) {
                                found++;
                                // The 11-block footprint ends at site + 10, so it fits only when
                                // the site's x and z each fall within the first 6 blocks of the
                                // chunk, local offsets 0 to 5.
                                helper.assertTrue(
                                        site.x() >= chunk.getMinBlockX()
                                                && site.x() + 11 - 1 <= chunk.getMaxBlockX()
                                                && site.z() >= chunk.getMinBlockZ()
                                                && site.z() + 11 - 1 <= chunk.getMaxBlockZ(),
                                        "The complete rotated library must remain inside its candidate chunk");
                            }
                        }
                    }
                    // The count is per region, so zero or two sites in any one region fails; this
                    // depends on the default spacing of 32 being in effect.
                    helper.assertValueEqual(found, 1,
                            "Each 32x32 region must have exactly one candidate, including negative regions");
                }
            }
        }
        helper.succeed();
    }

    // Checks that the stand facings turn with the structure's rotation.
    @GameTest(template = "empty")
    public static void libraryStandFacingsRotateWithTheStructure(GameTestHelper helper) {
        // Rotations 0 to 3 go to Direction.from2DDataValue, which walks south, west, north and
        // east.
        for (int rotation = 0; rotation < 4; rotation++) {
            // Placing the site at 0, 0 leaves only the rotation varying.
            MystcraftLibraryFeature.Site site = new MystcraftLibraryFeature.Site(0, 0, rotation);
            // For rotation 1 the expected facings are west for the left stand, north for the
            // middle and east for the far stand.
            Direction left = Direction.from2DDataValue(rotation);
            helper.assertValueEqual(MystcraftLibraryFeature.standFacing(site, 0), left,
                    "Left stand must retain the structure's base facing");
            helper.assertValueEqual(MystcraftLibraryFeature.standFacing(site, 1), left.getClockWise(),
                    "Middle stands must turn clockwise with the structure");
            helper.assertValueEqual(MystcraftLibraryFeature.standFacing(site, 2), left.getOpposite(),
                    "Far stand must face back toward the left stand");
        }
        helper.succeed();
    }

    // Ensures age-only loot is restricted to current-Age terrain/features while Legacy draws from
    // the broader writing catalog.
    @GameTest(template = "empty")
    public static void ageOnlyLibraryPoolNeverAddsOtherPages(GameTestHelper helper) {
        ResourceLocation terrain = ResourceLocation.parse("rivencraft:terrain/standard");
        ResourceLocation feature = ResourceLocation.parse("rivencraft:feature/rocks");
        ResourceLocation unknown = ResourceLocation.parse("rivencraft:not_a_real_page");
        // Guards the Legacy check below: an empty catalog would make it fail for a reason
        // unrelated to the loot mode.
        helper.assertTrue(!SymbolCatalog.symbols().isEmpty(), "Writing catalog must be loaded");
        // The input repeats terrain and adds an id that resolves to nothing; the expected output
        // drops both the repeat and the unknown id and keeps first-seen order, terrain then
        // feature.
        helper.assertValueEqual(MystcraftLibraryFeature.symbolsForLoot(
                        List.of(terrain, feature, terrain, unknown), RivencraftConfig.LibraryLootMode.AGE_ONLY),
                List.of(terrain, feature), "Age-only loot must use only resolved current-Age symbols");
        // Only one symbol goes in, so a result with more than one entry shows Legacy mode draws
        // symbols beyond the given list.
        helper.assertTrue(
                MystcraftLibraryFeature.symbolsForLoot(List.of(terrain), RivencraftConfig.LibraryLootMode.LEGACY)
                        .size() > 1, "Legacy loot should be drawn from the wider writing catalog");
        helper.succeed();
    }

    // With the test spacing override the normal-spacing site stays eligible while a dense candidate
    // also becomes eligible; resetting restores the default spacing.
    @GameTest(template = "empty")
    public static void testSpacingIsSessionOnlyAndKeepsLegacySites(GameTestHelper helper) {
        long seed = 881L;
        // The normal candidate comes from region (0, 0) at the default spacing; the dense one from
        // region (1, -1) at spacing 8.
        ChunkPos normal = MystcraftLibraryFeature.candidateChunk(seed, 0, 0);
        ChunkPos dense = MystcraftLibraryFeature.candidateChunk(seed, 1, -1, 8);
        // The override is shared state held by MystcraftLibraryFeature, so the finally block
        // resets it to 32 even when an assertion throws.
        try {
            MystcraftLibraryFeature.setTestSpacing(seed, 8);
            helper.assertValueEqual(MystcraftLibraryFeature.spacing(seed), 8, "Test override must use the requested spacing");
            helper.assertTrue(MystcraftLibraryFeature.site(seed, normal) != null, "Legacy sites remain eligible while testing");
            helper.assertTrue(MystcraftLibraryFeature.site(seed, dense) != null, "Dense candidates must become eligible while testing");
        } finally {
            MystcraftLibraryFeature.setTestSpacing(seed, 32);
        }
        helper.assertValueEqual(MystcraftLibraryFeature.spacing(seed), 32, "Reset restores Legacy spacing");
        helper.succeed();
    }

    // Checks that a library stand keeps a symbol page in its block entity and returns it.
    @GameTest(template = "empty")
    public static void libraryStandStoresAndReturnsSymbolPage(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        // HAS_BOOK is set before placement so the stand goes in already in its book-holding state.
        BlockState state = ModBlocks.BOOK_STAND.get().defaultBlockState()
                .setValue(BookStandBlock.HAS_BOOK, true);
        helper.getLevel().setBlock(pos, state, Block.UPDATE_ALL);
        // The instanceof check comes before the cast so a missing block entity fails with this
        // message rather than a later exception.
        helper.assertTrue(helper.getLevel().getBlockEntity(pos) instanceof BookStandBlockEntity,
                "Library stand must create a persistent book entity");
        BookStandBlockEntity stand = (BookStandBlockEntity) helper.getLevel().getBlockEntity(pos);
        ItemStack page = PageItem.createSymbolPage(new SymbolReference(
                ResourceLocation.parse("rivencraft:terrain/standard")));
        stand.setBook(page);
        helper.assertTrue(stand.getBook().is(ModItems.PAGE.get()), "Stand must hold a symbol page");
        helper.assertValueEqual(stand.takeBook(), page, "Page must be recoverable from its stand");
        helper.succeed();
    }

    // Pins the discovery marker that keeps ordinary player chests from being recognized as libraries.
    @GameTest(template = "empty")
    public static void locatorRecognizesOnlyMarkedLibraryChests(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // The same chunk object is queried before and after the chest is marked, so the only
        // change between the two lookups is the marker.
        LevelChunk chunk = (LevelChunk) helper.getLevel().getChunk(pos);
        helper.assertTrue(MystcraftLibraryFeature.libraryChest(chunk).isEmpty(),
                "An ordinary player chest must not be mistaken for a library");
        helper.assertTrue((Object)helper.getLevel().getBlockEntity(pos) instanceof ChestBlockEntity,
                "The test chest must have a block entity");
        ChestBlockEntity chest = (ChestBlockEntity)helper.getLevel().getBlockEntity(pos);
        // The marker is a boolean under the key RivencraftLibrary in the chest's persistent data;
        // setChanged flags the block entity as modified so the change is saved with the chunk.
        chest.getPersistentData().putBoolean("RivencraftLibrary", true);
        chest.setChanged();
        helper.assertValueEqual(MystcraftLibraryFeature.libraryChest(chunk).orElseThrow(), pos,
                "A marked library chest must be discoverable without loading another chunk");
        helper.succeed();
    }
}
