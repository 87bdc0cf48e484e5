/*
 * Finds, checks and builds a templated library structure on an overworld-style grid. Each 32-chunk
 * region has one candidate chunk, derived from the world seed, and a third draw from the same
 * random sequence picks the rotation. generate runs check and then build; testPlace builds in
 * front of a player without the grid. Every later lookup (chest, arrival point, stand repair)
 * recomputes the same Site and maps template-local coordinates through mapped. An optional
 * per-seed test spacing adds a second, denser grid, kept in a shared static map.
 */
package net.priredor.rivencraft.world;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.config.RivencraftConfig;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

public final class MystcraftLibraryFeature {
    /**
     * Region size in chunks for the normal grid, and also the largest allowed test spacing.
     */
    public static final int REGION = 32;
    static final int FOOTPRINT = 11;
    /**
     * Candidate offsets stay in 0..23 of each 32-chunk region, so candidates in neighbouring
     * regions along an axis are at least 32 - 23 = 9 chunks apart.
     */
    private static final int OFFSET_BOUND = 24;
    private static final int MAX_SUPPORT_DEPTH = 24;
    private static final int SALT = 14_357_617;
    /**
     * XORed with the test spacing, so each test spacing seeds a different sequence from the normal
     * SALT grid.
     */
    private static final int TEST_SALT = 0x4c494252;
    private static final String CHEST_MARKER = "RivencraftLibrary";
    /**
     * Per-seed test spacing; a missing entry means the normal REGION spacing.
     */
    private static final ConcurrentHashMap<Long, Integer> TEST_SPACING = new ConcurrentHashMap<>();
    /**
     * Each row holds template-local x, y offset above floorY, z, and clockwise quarter turns added
     * to the site rotation for the stand's facing.
     */
    private static final int[][] STANDS = {
            {6, 1, 2, 0}, {8, 1, 4, 1}, {8, 1, 5, 1}, {8, 1, 6, 1}, {6, 1, 8, 2}
    };
    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("rivencraft", "mystcraft_library");
    private static final ResourceKey<LootTable> CHEST_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("rivencraft", "chests/mystcraft_library"));

    private MystcraftLibraryFeature() {
    }

    /**
     * Block x and z of the footprint's minimum corner, plus a rotation of 0 to 3 quarter turns.
     */
    record Site(int x, int z, int rotation) {
    }

    public static int spacing(long seed) {
        return TEST_SPACING.getOrDefault(seed, REGION);
    }

    public static void setTestSpacing(long seed, int chunks) {
        // Setting the spacing to REGION drops the override, so spacing falls back to the default
        // and no redundant test grid is searched.
        if (chunks < 1 || chunks > REGION) throw new IllegalArgumentException("Invalid library spacing " + chunks);
        if (chunks == REGION) TEST_SPACING.remove(seed);
        else TEST_SPACING.put(seed, chunks);
    }

    public static void clearTestSpacing() {
        TEST_SPACING.clear();
    }

    public static ChunkPos candidateChunk(long seed, int regionX, int regionZ) {
        return candidateChunk(seed, regionX, regionZ, REGION);
    }

    /**
     * The normal grid bounds offsets by OFFSET_BOUND, while a test grid may use its whole cell;
     * for example, spacing 4 in region (1, 2) gives chunk x in 4..7 and z in 8..11.
     */
    public static ChunkPos candidateChunk(long seed, int regionX, int regionZ, int spacing) {
        if (spacing < 1 || spacing > REGION) throw new IllegalArgumentException("Invalid library spacing " + spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        // The draws must stay in the same order as in the private site method, or the two would
        // disagree about which chunk is the candidate.
        random.setLargeFeatureWithSalt(seed, regionX, regionZ,
                spacing == REGION ? SALT : TEST_SALT ^ spacing);
        int bound = spacing == REGION ? OFFSET_BOUND : spacing;
        return new ChunkPos(
                regionX * spacing + random.nextInt(bound),
                regionZ * spacing + random.nextInt(bound)
        );
    }

    static Site site(long seed, ChunkPos chunk) {
        Site normal = site(seed, chunk, REGION);
        // The normal grid wins; the test grid is consulted only when a test spacing is set and the
        // chunk is not a normal candidate.
        return normal != null ? normal : spacing(seed) == REGION ? null : site(seed, chunk, spacing(seed));
    }

    /** Returns the library site if the chunk is its region's candidate chunk for the given spacing, else null. */
    private static Site site(long seed, ChunkPos chunk, int spacing) {
        // floorDiv keeps negative chunks in the right region, so chunk -1 with spacing 32 is
        // region -1, not 0.
        int rx = Math.floorDiv(chunk.x, spacing);
        int rz = Math.floorDiv(chunk.z, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, rx, rz,
                spacing == REGION ? SALT : TEST_SALT ^ spacing);
        int bound = spacing == REGION ? OFFSET_BOUND : spacing;
        int candidateX = rx * spacing + random.nextInt(bound);
        int candidateZ = rz * spacing + random.nextInt(bound);
        if (chunk.x != candidateX || chunk.z != candidateZ) return null;
        // The footprint starts 2 blocks into the chunk and spans 11 blocks, ending at local block
        // 12, so the whole library stays inside this one chunk.
        return new Site(chunk.getMinBlockX() + 2, chunk.getMinBlockZ() + 2, random.nextInt(4));
    }

    public static Optional<BlockPos> libraryChest(LevelChunk chunk) {
        // Which chest is returned when several are marked depends on the block entity map's
        // iteration order.
        return chunk.getBlockEntities().entrySet().stream()
                .filter(entry -> entry.getValue() instanceof ChestBlockEntity chest
                        && chest.getPersistentData().getBoolean(CHEST_MARKER))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /**
     * When no chest carries the marker, the layout around each chest is checked against the site
     * and the first match is marked, so later lookups succeed through the cheap path.
     */
    public static Optional<BlockPos> libraryChest(LevelChunk chunk, long seed) {
        Optional<BlockPos> marked = libraryChest(chunk);
        if (marked.isPresent()) return marked;
        Site site = site(seed, chunk.getPos());
        if (site == null) return Optional.empty();
        for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
            if (!(entry.getValue() instanceof ChestBlockEntity chest)) continue;
            int y = entry.getKey().getY();
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // The chest must sit exactly at local (4, y, 2); its own y is used as the base for the
            // surrounding block checks.
            if (!entry.getKey().equals(mapped(site, cursor, 4, y, 2))) continue;
            if (!chunk.getBlockState(mapped(site, cursor, 2, y, 2)).is(Blocks.BOOKSHELF)) continue;
            if (!chunk.getBlockState(mapped(site, cursor, 2, y + 1, 2)).is(Blocks.BOOKSHELF)) continue;
            if (!chunk.getBlockState(mapped(site, cursor, 4, y + 6, 2)).is(Blocks.OAK_PLANKS)) continue;
            chest.getPersistentData().putBoolean(CHEST_MARKER, true);
            chest.setChanged();
            return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }

    /**
     * The arrival point is local (5, chestY, 4) under the site rotation, at the chest's height.
     */
    public static BlockPos arrival(long seed, ChunkPos chunk, int chestY) {
        Site site = site(seed, chunk);
        if (site == null) throw new IllegalArgumentException("Not a library candidate chunk: " + chunk);
        return mapped(site, new BlockPos.MutableBlockPos(), 5, chestY, 4).immutable();
    }

    /**
     * floorY is the highest ground-top in the footprint; heights[x][z] is the first position above
     * ground in that column. Both are 0 and null when rejected.
     */
    public record PlacementCheck(String reason, int floorY, int[][] heights) {
        public boolean eligible() {
            return reason == null;
        }
    }

    /** Checks whether the library can be placed in the chunk; a non-null reason means it cannot. */
    public static PlacementCheck check(WorldGenLevel level, ChunkPos chunk, long seed) {
        Site site = site(seed, chunk);
        if (site == null) return rejected("not a candidate chunk");
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        int[][] heights = new int[FOOTPRINT][FOOTPRINT];
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++) {
            int wx = site.x() + x, wz = site.z() + z;
            // The column starts at the generation-time surface and then sinks through air and
            // vegetation, so trees and plants count as removable rather than as ground.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz);
            while (y > level.getMinBuildHeight() + 2) {
                BlockState below = level.getBlockState(cursor.set(wx, y - 1, wz));
                if (below.isAir() || isVegetation(below)) y--;
                else break;
            }
            // Stopping the descent at min+2 leaves the ground block at min+1 or above; a column
            // that starts lower fails here.
            if (y < level.getMinBuildHeight() + 2) return rejected("no surface footing");
            BlockState ground = level.getBlockState(cursor.set(wx, y - 1, wz));
            if (!ground.getFluidState().isEmpty()) return rejected("fluid at ground level");
            // The ground's top face must be sturdy to carry the cobblestone foundation that build
            // fills up to floorY.
            if (ground.hasBlockEntity() || !ground.isFaceSturdy(level, cursor, Direction.UP)) {
                return rejected("ground is not sturdy terrain");
            }
            heights[x][z] = y;
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        // The structure occupies floorY through floorY + 10, so that top layer must lie below the
        // build limit.
        if (high + 10 >= level.getMaxBuildHeight()) return rejected("insufficient build height");
        // Example: ground tops between 64 and 70 give a spread of 6, within the 24 allowed, and
        // floorY becomes 70.
        if (high - low > MAX_SUPPORT_DEPTH) {
            return rejected("slope exceeds support depth (" + (high - low) + " > " + MAX_SUPPORT_DEPTH + ")");
        }
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++) {
            // Every column is scanned from its own ground-top up to the shared top layer, so lower
            // columns are also checked in the space the foundation will fill.
            for (int y = heights[x][z]; y <= high + 10; y++) {
                BlockState state = level.getBlockState(cursor.set(site.x() + x, y, site.z() + z));
                if (!state.getFluidState().isEmpty()) return rejected("fluid inside footprint");
                if (state.hasBlockEntity()) return rejected("block entity inside footprint");
                if (!state.isAir() && !state.canBeReplaced() && !isVegetation(state)) {
                    return rejected("solid obstruction inside footprint: " + state.getBlock().getDescriptionId());
                }
            }
        }
        return new PlacementCheck(null, high, heights);
    }

    private static PlacementCheck rejected(String reason) {
        return new PlacementCheck(reason, 0, null);
    }

    private static boolean isVegetation(BlockState state) {
        // Logs count as vegetation, so tree trunks are cleared instead of blocking placement; the
        // last clause takes in any other non-air, replaceable, fluid-free block.
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || !state.isAir() && state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /**
     * Returns false without touching the world when the chunk is no candidate or the check fails;
     * otherwise it returns build's result.
     */
    static boolean generate(WorldGenLevel level, ChunkAccess chunk, long seed, List<ResourceLocation> ageSymbols) {
        Site site = site(seed, chunk.getPos());
        if (site == null) return false;
        PlacementCheck check = check(level, chunk.getPos(), seed);
        if (!check.eligible()) return false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++) {
            for (int y = check.heights()[x][z]; y <= check.floorY() + 10; y++) {
                BlockPos pos = cursor.set(site.x() + x, y, site.z() + z);
                // Flag 2 sends the change to clients without neighbour updates; only vegetation is
                // cleared, which check already confirmed is the sole non-air content.
                if (isVegetation(level.getBlockState(pos))) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        return build(level, site, check.floorY(), check.heights(), seed, ageSymbols);
    }

    public static Optional<BlockPos> testPlace(ServerLevel level, BlockPos playerPos, Direction facing,
                                               long seed, List<ResourceLocation> ageSymbols) {
        // Vertical facings fall back to north, so the library is always placed 13 blocks away
        // horizontally.
        Direction horizontal = facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
        BlockPos center = playerPos.relative(horizontal, 13);
        // Example: facing east with the player at x = 100 puts the center at x = 113, the corner
        // at x = 108, and rotation 3.
        int rotation = switch (horizontal) {
            case NORTH -> 2;
            case EAST -> 3;
            case WEST -> 1;
            default -> 0;
        };
        Site site = new Site(center.getX() - 5, center.getZ() - 5, rotation);
        int floorY = playerPos.getY() + 2;
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++) {
            // The floor sits one above the highest surface column, and at least 2 above the
            // player.
            floorY = Math.max(floorY, level.getHeight(Heightmap.Types.WORLD_SURFACE, site.x() + x, site.z() + z) + 1);
        }
        // A floor more than 20 blocks above the player is refused.
        if (floorY + 10 >= level.getMaxBuildHeight() || floorY - playerPos.getY() > 20) return Optional.empty();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++) {
            for (int y = floorY; y <= floorY + 10; y++) {
                BlockPos pos = cursor.set(site.x() + x, y, site.z() + z);
                // Unlike check, nothing is cleared here: the whole 11-by-11-by-11 volume must
                // already be air and inside the world border.
                if (!level.getWorldBorder().isWithinBounds(pos) || !level.getBlockState(pos).isAir()) return Optional.empty();
            }
        }
        if (!level.getEntities(null, new AABB(site.x(), floorY, site.z(), site.x() + FOOTPRINT, floorY + 11,
                site.z() + FOOTPRINT)).isEmpty()) return Optional.empty();
        // Passing null heights makes build lay only a single cobblestone layer at floorY.
        if (!build(level, site, floorY, null, seed, ageSymbols)) return Optional.empty();
        return Optional.of(mapped(site, cursor, 4, floorY + 1, 2).immutable());
    }

    /**
     * Returns false if the template is missing, is not 11 blocks on each axis, or fails to place.
     * In those cases the foundation, if already laid, stays in the world.
     */
    private static boolean build(WorldGenLevel level, Site site, int floorY, int[][] heights, long seed,
                                 List<ResourceLocation> ageSymbols) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        StructureTemplate template = level.getLevel().getStructureManager().get(TEMPLATE).orElse(null);
        if (template == null || template.getSize().getX() != FOOTPRINT || template.getSize().getY() != FOOTPRINT
                || template.getSize().getZ() != FOOTPRINT) return false;
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++) {
            // With heights, each column is filled from its ground block up to floorY; for example,
            // ground-top 66 under floorY 70 fills y = 65 to 70.
            for (int y = heights == null ? floorY : heights[x][z] - 1; y <= floorY; y++) {
                level.setBlock(cursor.set(site.x() + x, y, site.z() + z), Blocks.COBBLESTONE.defaultBlockState(), 2);
            }
        }
        Rotation rotation = switch (site.rotation()) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        BlockPos origin = new BlockPos(site.x(), floorY, site.z());
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation)
                .setRotationPivot(new BlockPos(5, 0, 5)).setIgnoreEntities(true);
        // The packed chunk position of the footprint corner makes the template and loot randomness
        // repeat for the same seed and site.
        long positionSalt = new ChunkPos(site.x() >> 4, site.z() >> 4).toLong();
        if (!template.placeInWorld(level, origin, origin, settings,
                RandomSource.create(seed ^ positionSalt), 2)) return false;
        BlockPos chestPos = mapped(site, cursor, 4, floorY + 1, 2).immutable();
        // The template's block at local (4, 1, 2) is overwritten with a chest facing the site's
        // rotation as a 2D data value.
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.from2DDataValue(site.rotation())), 2);
        RivencraftConfig.LibraryLootMode mode = RivencraftConfig.libraryLootMode();
        boolean ageOnly = mode == RivencraftConfig.LibraryLootMode.AGE_ONLY;
        List<ResourceLocation> symbols = symbolsForLoot(ageSymbols, mode);
        // The page draws for the chest and for the stands share this one sequence, so the chest's
        // draws come first and shift every stand's page.
        RandomSource random = RandomSource.create(seed ^ positionSalt ^ 0xDB1471L);
        if (level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
            chest.getPersistentData().putBoolean(CHEST_MARKER, true);
            chest.setChanged();
            if (ageOnly) {
                boolean[] occupied = new boolean[chest.getContainerSize()];
                // AGE_ONLY puts 4 to 8 pages into distinct random slots, and none when no known
                // age symbol exists.
                int count = symbols.isEmpty() ? 0 : 4 + random.nextInt(5);
                for (int i = 0; i < count; i++) {
                    int slot;
                    do {
                        slot = random.nextInt(occupied.length);
                    } while (occupied[slot]);
                    occupied[slot] = true;
                    chest.setItem(slot, page(symbols, random));
                }
            } else {
                // Other modes defer the contents to the loot table, seeded by the seed XOR the
                // chest's packed position.
                chest.setLootTable(CHEST_LOOT, seed ^ chestPos.asLong());
            }
        }
        for (int[] stand : STANDS) {
            BlockPos pos = mapped(site, cursor, stand[0], floorY + stand[1], stand[2]).immutable();
            // A stand is placed only where the template left air, so solid template blocks are
            // never overwritten.
            if (level.getBlockState(pos).isAir()) {
                level.setBlock(pos, ModBlocks.BOOK_STAND.get().defaultBlockState()
                        .setValue(BookStandBlock.FACING, standFacing(site, stand[3]))
                        .setValue(BookStandBlock.HAS_BOOK, true), 2);
                if (level.getBlockEntity(pos) instanceof BookStandBlockEntity stand2) {
                    // A plain book stands in when there is no symbol to draw a page from.
                    stand2.setBook(symbols.isEmpty() ? new ItemStack(Items.BOOK) : page(symbols, random));
                }
            }
        }
        return true;
    }

    static Direction standFacing(Site site, int clockwiseTurns) {
        // Example: rotation 3 with 2 turns gives (3 + 2) & 3 = 1, which is west.
        return Direction.from2DDataValue((site.rotation() + clockwiseTurns) & 3);
    }

    /** Returns the number of stands re-oriented, or -1 when no library is found. */
    public static int repairStandFacings(ServerLevel level, LevelChunk chunk, long seed) {
        Site site = site(seed, chunk.getPos());
        // The first libraryChest call may mark an unmarked chest, so the second call below finds
        // it through the marker.
        if (site == null || libraryChest(chunk, seed).isEmpty()) return -1;
        int changed = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int chestY = libraryChest(chunk, seed).orElseThrow().getY();
        for (int[] stand : STANDS) {
            // Stands are looked up at the chest's y, which matches the y offset of 1 that every
            // STANDS row uses.
            BlockPos pos = mapped(site, cursor, stand[0], chestY, stand[2]);
            BlockState state = level.getBlockState(pos);
            if (!state.is(ModBlocks.BOOK_STAND.get())) continue;
            Direction facing = standFacing(site, stand[3]);
            if (state.getValue(BookStandBlock.FACING) != facing) {
                // Flag 3 also notifies neighbours, unlike the flag 2 used during generation.
                level.setBlock(pos, state.setValue(BookStandBlock.FACING, facing), 3);
                changed++;
            }
        }
        return changed;
    }

    static List<ResourceLocation> symbolsForLoot(
            List<ResourceLocation> ageSymbols, RivencraftConfig.LibraryLootMode mode) {
        // AGE_ONLY keeps the age's symbols that the catalog knows, deduplicated in their given
        // order. Other modes take every rivencraft symbol that has semantics, skipping block/ and
        // biome/ paths, and sort them so seeded picks do not depend on catalog iteration order.
        return mode == RivencraftConfig.LibraryLootMode.AGE_ONLY
                ? ageSymbols.stream().filter(id -> SymbolCatalog.isKnown(new SymbolReference(id))).distinct().toList()
                : SymbolCatalog.symbols().entrySet().stream()
                        .filter(entry -> entry.getKey().getNamespace().equals("rivencraft")
                                && entry.getValue().semantics().isPresent()
                                && !entry.getKey().getPath().startsWith("block/")
                                && !entry.getKey().getPath().startsWith("biome/"))
                        .map(Map.Entry::getKey).sorted().toList();
    }

    /**
     * The list must not be empty; every caller checks this first.
     */
    private static ItemStack page(List<ResourceLocation> symbols, RandomSource random) {
        SymbolReference reference = new SymbolReference(symbols.get(random.nextInt(symbols.size())));
        ItemStack page = PageItem.createSymbolPage(reference);
        // The display component is set from the catalog so the page shows its symbol.
        page.set(ModDataComponents.PAGE_SYMBOL_DISPLAY.get(),
                SymbolCatalog.display(reference));
        return page;
    }

    /** Maps template-local footprint coordinates to world coordinates for the site's rotation. */
    private static BlockPos.MutableBlockPos mapped(Site site, BlockPos.MutableBlockPos cursor, int x, int y, int z) {
        // Example: with rotation 1, the chest's local (4, y, 2) maps to (site.x + 8, y, site.z +
        // 4).
        return switch (site.rotation()) {
            case 1 -> cursor.set(site.x() + FOOTPRINT - 1 - z, y, site.z() + x);
            case 2 -> cursor.set(site.x() + FOOTPRINT - 1 - x, y, site.z() + FOOTPRINT - 1 - z);
            case 3 -> cursor.set(site.x() + z, y, site.z() + FOOTPRINT - 1 - x);
            default -> cursor.set(site.x() + x, y, site.z() + z);
        };
    }
}
