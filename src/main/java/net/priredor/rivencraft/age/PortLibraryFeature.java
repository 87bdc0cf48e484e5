/*
 * Decides where libraries appear and builds them. Each region of spacing chunks gets one seeded
 * candidate chunk; site() re-derives that candidate to accept a chunk and pick a rotation, check()
 * scans the 11×11 footprint for footing and clearance, and generate() clears plants and calls
 * build(), which places the template, a marked chest with loot or pages, and reading stands.
 * mapped() turns template-local coordinates into world positions for the site's rotation, and the
 * chest lookup, arrival point, stand repair and build all share it. A per-seed test spacing, held
 * in shared static state, adds a second, denser candidate grid.
 */
package net.priredor.rivencraft.age;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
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

/**
 * Deterministic exploratory library structures with a marked loot chest and reading stands.
 */
public final class PortLibraryFeature {
    /**
     * Side of a placement region in chunks; it is also the largest allowed test spacing and the
     * value that selects the normal salt and offset bound.
     */
    public static final int REGION = 32;
    /**
     * Width, depth and height of the library in blocks; build() refuses a template of any other
     * size.
     */
    static final int FOOTPRINT = 11;
    /**
     * Normal candidate offsets fall in 0..23 chunks of a 32-chunk region, so the last eight chunk
     * rows and columns of each region never hold a library.
     */
    private static final int OFFSET_BOUND = 24;
    /**
     * Largest allowed gap between the highest and lowest footing in check(); build() fills that
     * gap below the floor with cobblestone.
     */
    private static final int MAX_SUPPORT_DEPTH = OFFSET_BOUND;
    private static final int SALT = 0xDB1471;
    private static final int TEST_SALT = 0x4C494252;
    /**
     * Boolean key in a chest's persistent data that identifies the library chest.
     */
    private static final String CHEST_MARKER = "RivencraftLibrary";
    /**
     * Test spacing in chunks per world seed; an absent key means REGION. Being static, it is
     * shared by every level with that seed.
     */
    private static final ConcurrentHashMap<Long, Integer> TEST_SPACING = new ConcurrentHashMap<>();
    /**
     * Reading stands as {local x, height above floor, local z, clockwise turns added to the site
     * rotation}.
     */
    private static final int[][] STANDS = {{6, 1, 2, 0}, {8, 1, 4, 1}, {8, 1, 5, 1}, {8, 1, 6, 1}, {6, 1, 8, 2}};
    private static final Identifier TEMPLATE = Identifier.fromNamespaceAndPath("rivencraft", "mystcraft_library");
    private static final ResourceKey<LootTable> CHEST_LOOT =
            ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("rivencraft", "chests/mystcraft_library"));

    private PortLibraryFeature() {}

    /**
     * Block coordinates of the footprint's minimum corner before rotation, and the rotation as
     * 0..3 clockwise quarter turns.
     */
    record Site(int x, int z, int rotation) {}

    /**
     * Returns REGION unless setTestSpacing stored another value for this seed.
     */
    public static int spacing(long worldSeed) {
        return TEST_SPACING.getOrDefault(worldSeed, REGION);
    }

    /**
     * Accepts 1..REGION; passing REGION removes the override, so only the normal grid is used.
     */
    public static void setTestSpacing(long worldSeed, int chunks) {
        if (chunks < 1 || chunks > REGION) throw new IllegalArgumentException("Invalid library spacing " + chunks);
        if (chunks == REGION) TEST_SPACING.remove(worldSeed);
        else TEST_SPACING.put(worldSeed, chunks);
    }

    public static void clearTestSpacing() {
        TEST_SPACING.clear();
    }

    public static ChunkPos candidateChunk(long seed, int regionX, int regionZ) {
        return candidateChunk(seed, regionX, regionZ, REGION);
    }

    /**
     * Seeds a worldgen random from the seed, the region coordinates and a salt, then draws an x
     * and a z offset. Example: normal spacing, region (1, -1) and offsets 7 and 20 give chunk (39,
     * -12). Test spacings use their own salt, TEST_SALT ^ spacing, and may put the offset anywhere
     * in the region.
     */
    public static ChunkPos candidateChunk(long seed, int regionX, int regionZ, int spacing) {
        if (spacing < 1 || spacing > REGION) throw new IllegalArgumentException("Invalid library spacing " + spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, regionX, regionZ, spacing == REGION ? SALT : (TEST_SALT ^ spacing));
        int bound = spacing == REGION ? OFFSET_BOUND : spacing;
        return new ChunkPos(regionX * spacing + random.nextInt(bound), regionZ * spacing + random.nextInt(bound));
    }

    /**
     * Tries the normal grid first; a chunk is checked against the denser grid only when a test
     * spacing is set.
     */
    static Site site(long seed, ChunkPos chunk) {
        Site normal = site(seed, chunk, REGION);
        if (normal != null) return normal;
        return spacing(seed) == REGION ? null : site(seed, chunk, spacing(seed));
    }

    /**
     * Repeats candidateChunk's draws for the chunk's region, with floorDiv keeping negative chunks
     * in the right region (chunk -12 at spacing 32 is region -1). The rotation is the third draw,
     * so it depends only on seed and region. The corner sits 2 blocks into the chunk, so the
     * 11-block footprint covers block offsets 2..12 and stays inside the chunk.
     */
    private static Site site(long seed, ChunkPos chunk, int spacing) {
        int rx = Math.floorDiv(chunk.x(), spacing), rz = Math.floorDiv(chunk.z(), spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, rx, rz, spacing == REGION ? SALT : (TEST_SALT ^ spacing));
        int bound = spacing == REGION ? OFFSET_BOUND : spacing;
        int candidateX = rx * spacing + random.nextInt(bound), candidateZ = rz * spacing + random.nextInt(bound);
        if (chunk.x() != candidateX || chunk.z() != candidateZ) return null;
        return new Site(chunk.getMinBlockX() + 2, chunk.getMinBlockZ() + 2, random.nextInt(4));
    }

    /**
     * Scans the chunk's block entities for a chest with the marker set and returns the first one
     * found.
     */
    public static Optional<BlockPos> libraryChest(LevelChunk chunk) {
        return chunk.getBlockEntities().entrySet().stream()
                .filter(entry -> {
                    BlockEntity entity = entry.getValue();
                    return entity instanceof ChestBlockEntity chest
                            && chest.getPersistentData().getBooleanOr(CHEST_MARKER, false);
                })
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /**
     * Falls back to recognising an unmarked chest by the template layout around the rotated chest
     * spot: bookshelves two columns over at chest level and one above it, and oak planks six above
     * the chest. A match gets the marker and is flagged for saving, so later calls take the quick
     * path.
     */
    public static Optional<BlockPos> libraryChest(LevelChunk chunk, long seed) {
        Optional<BlockPos> marked = libraryChest(chunk);
        if (marked.isPresent()) return marked;
        Site site = site(seed, chunk.getPos());
        if (site == null) return Optional.empty();
        for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
            if (!(entry.getValue() instanceof ChestBlockEntity chest)) continue;
            int y = entry.getKey().getY();
            var cursor = new BlockPos.MutableBlockPos();
            if (!entry.getKey().equals(mapped(site, cursor, 4, y, 2))
                    || !chunk.getBlockState(mapped(site, cursor, 2, y, 2)).is(Blocks.BOOKSHELF)
                    || !chunk.getBlockState(mapped(site, cursor, 2, y + 1, 2)).is(Blocks.BOOKSHELF)
                    || !chunk.getBlockState(mapped(site, cursor, 4, y + 6, 2)).is(Blocks.OAK_PLANKS)) continue;
            chest.getPersistentData().putBoolean(CHEST_MARKER, true);
            chest.setChanged();
            return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }

    /**
     * Returns the rotated local spot (5, chestY, 4) next to the chest; throws for chunks that are
     * not candidates.
     */
    public static BlockPos arrival(long seed, ChunkPos chunk, int chestY) {
        Site site = site(seed, chunk);
        if (site == null) throw new IllegalArgumentException("Not a library candidate chunk: " + chunk);
        return mapped(site, new BlockPos.MutableBlockPos(), 5, chestY, 4).immutable();
    }

    /**
     * A null reason means eligible; floorY is then the highest footing, and heights holds each
     * column's first free Y, indexed by local x and z.
     */
    public record PlacementCheck(String reason, int floorY, int[][] heights) {
        public boolean eligible() { return reason == null; }
    }

    /**
     * Accepts a candidate chunk only when every footprint column has sturdy dry ground, the build
     * fits under the height limit, the slope is within MAX_SUPPORT_DEPTH and the volume up to ten
     * blocks above the floor holds only air, replaceable blocks or vegetation.
     */
    public static PlacementCheck check(WorldGenLevel level, ChunkPos chunk, long seed) {
        Site site = site(seed, chunk);
        if (site == null) return rejected("not a candidate chunk");
        var pos = new BlockPos.MutableBlockPos();
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        int[][] heights = new int[FOOTPRINT][FOOTPRINT];
        for (int x = 0; x < FOOTPRINT; x++) {
            for (int z = 0; z < FOOTPRINT; z++) {
                int wx = site.x() + x, wz = site.z() + z;
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz);
                // Walks down from the worldgen surface through air and plants, so trees and grass
                // don't count as footing; y ends as the first Y above the ground block.
                while (y > level.getMinY() + 2) {
                    BlockState below = level.getBlockState(pos.set(wx, y - 1, wz));
                    if (below.isAir() || isVegetation(below)) y--;
                    else break;
                }
                // Reached only when the surface already started below minY + 2, since the loop
                // stops at that height.
                if (y < level.getMinY() + 2) return rejected("no surface footing");
                BlockState ground = level.getBlockState(pos.set(wx, y - 1, wz));
                if (!ground.getFluidState().isEmpty()) return rejected("fluid at ground level");
                // The ground must present a sturdy top face and hold no block entity.
                if (ground.hasBlockEntity() || !ground.isFaceSturdy(level, pos, Direction.UP)) return rejected("ground is not sturdy terrain");
                heights[x][z] = y;
                low = Math.min(low, y); high = Math.max(high, y);
            }
        }
        // The structure reaches ten blocks above the floor, and the floor is the highest footing.
        if (high + 10 >= level.getMaxY()) return rejected("insufficient build height");
        // Example: footings at 62 and 90 give a gap of 28, which is more than 24, so the site is
        // rejected.
        if (high - low > MAX_SUPPORT_DEPTH) return rejected("slope exceeds support depth (" + (high - low)
                + " > " + MAX_SUPPORT_DEPTH + ")");
        // Checks each column from its own footing up to high + 10, the volume that the fill and
        // the template occupy.
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++)
            for (int y = heights[x][z]; y <= high + 10; y++) {
                var state = level.getBlockState(pos.set(site.x() + x, y, site.z() + z));
                if (!state.getFluidState().isEmpty()) return rejected("fluid inside footprint");
                if (state.hasBlockEntity()) return rejected("block entity inside footprint");
                if (!state.isAir() && !state.canBeReplaced() && !isVegetation(state))
                    return rejected("solid obstruction inside footprint: " + state.getBlock().getDescriptionId());
            }
        return new PlacementCheck(null, high, heights);
    }

    /**
     * Rejections carry no floor and no heights, so callers test eligible() first.
     */
    private static PlacementCheck rejected(String reason) { return new PlacementCheck(reason, 0, null); }

    /**
     * Treats leaves, logs, flowers, saplings and any non-air replaceable block without fluid, such
     * as grass, as removable vegetation.
     */
    private static boolean isVegetation(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
                || (!state.isAir() && state.canBeReplaced() && state.getFluidState().isEmpty());
    }

    /**
     * Runs the placement check, then replaces every vegetation block in the volume with air using
     * flag 2 (clients are updated, neighbours are not), then builds. Returns false when nothing is
     * placed.
     */
    static boolean generate(WorldGenLevel level, ChunkAccess chunk, long seed, List<Identifier> ageSymbols) {
        Site site = site(seed, chunk.getPos());
        if (site == null) return false;
        PlacementCheck check = check(level, chunk.getPos(), seed);
        if (!check.eligible()) return false;
        var cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++)
            for (int y = check.heights()[x][z]; y <= check.floorY() + 10; y++) {
                BlockPos p = cursor.set(site.x() + x, y, site.z() + z);
                if (isVegetation(level.getBlockState(p))) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        return build(level, site, check.floorY(), check.heights(), seed, ageSymbols);
    }

    /**
     * Places a library centred 13 blocks ahead of the player, without terrain checks. Instead, the
     * whole 11×11×11 volume must be air inside the world border and free of entities. Returns the
     * chest position.
     */
    public static Optional<BlockPos> testPlace(ServerLevel level, BlockPos playerPos, Direction facing, long seed, List<Identifier> ageSymbols) {
        // Vertical facings fall back to north.
        Direction horizontal = facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
        BlockPos center = playerPos.relative(horizontal, 13);
        // Maps the direction to a quarter-turn count; south gives 0.
        int rotation = switch (horizontal) {
            case NORTH -> 2;
            case EAST -> 3;
            case WEST -> 1;
            default -> 0;
        };
        // Subtracting 5 centres the 11-block footprint on the point 13 blocks ahead.
        Site site = new Site(center.getX() - 5, center.getZ() - 5, rotation);
        // The floor is at least two blocks above the player and one above the tallest surface in
        // the footprint; a floor more than 20 above the player rejects the spot.
        int floorY = playerPos.getY() + 2;
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++)
            floorY = Math.max(floorY, level.getHeight(Heightmap.Types.WORLD_SURFACE, site.x() + x, site.z() + z) + 1);
        if (floorY + 10 >= level.getMaxY() || floorY - playerPos.getY() > 20) return Optional.empty();
        var pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++) for (int y = floorY; y <= floorY + 10; y++)
            if (!level.getWorldBorder().isWithinBounds(pos.set(site.x() + x, y, site.z() + z)) || !level.getBlockState(pos).isAir())
                return Optional.empty();
        if (!level.getEntities(null, new AABB(site.x(), floorY, site.z(),
                site.x() + FOOTPRINT, floorY + FOOTPRINT, site.z() + FOOTPRINT)).isEmpty())
            return Optional.empty();
        // Null heights make build lay only a single cobblestone layer at floorY.
        if (!build(level, site, floorY, null, seed, ageSymbols)) return Optional.empty();
        return Optional.of(mapped(site, pos, 4, floorY + 1, 2).immutable());
    }

    /**
     * Order matters: the support fill comes first, the template then covers from floorY upward,
     * and the chest and stands are set afterwards over the template. Stands are placed only where
     * the template left air.
     */
    private static boolean build(WorldGenLevel level, Site site, int floorY, int[][] heights, long seed, List<Identifier> ageSymbols) {
        var pos = new BlockPos.MutableBlockPos();
        StructureTemplate template = level.getLevel().getStructureTemplateManager().get(TEMPLATE).orElse(null);
        if (template == null || template.getSize().getX() != FOOTPRINT || template.getSize().getY() != FOOTPRINT || template.getSize().getZ() != FOOTPRINT)
            return false;
        // Fills each column with cobblestone from just under its footing up to floorY. Example: a
        // footing of 62 with floorY 65 fills 61..65; without heights only floorY is filled.
        for (int x = 0; x < FOOTPRINT; x++) for (int z = 0; z < FOOTPRINT; z++)
            for (int y = heights == null ? floorY : heights[x][z] - 1; y <= floorY; y++)
                level.setBlock(pos.set(site.x() + x, y, site.z() + z), Blocks.COBBLESTONE.defaultBlockState(), 2);
        Rotation rotation = switch (site.rotation()) { case 1 -> Rotation.CLOCKWISE_90; case 2 -> Rotation.CLOCKWISE_180; case 3 -> Rotation.COUNTERCLOCKWISE_90; default -> Rotation.NONE; };
        BlockPos origin = new BlockPos(site.x(), floorY, site.z());
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation).setRotationPivot(new BlockPos(5, 0, 5)).setIgnoreEntities(true);
        // The chunk position of the site salts both randoms, so each library can be reproduced
        // from the seed and its location.
        long positionSalt = new ChunkPos(site.x() >> 4, site.z() >> 4).pack();
        if (!template.placeInWorld(level, origin, origin, settings, RandomSource.create(seed ^ positionSalt), 2))
            return false;
        BlockPos chestPos = mapped(site, pos, 4, floorY + 1, 2).immutable();
        // Chest facing uses the rotation directly as a 2D data value: 0 south, 1 west, 2 north, 3
        // east.
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.from2DDataValue(site.rotation())), 2);
        var lootMode = PortConfig.LIBRARY_LOOT_MODE.get();
        boolean ageOnly = lootMode == PortConfig.LibraryLootMode.AGE_ONLY;
        List<Identifier> symbols = symbolsForLoot(ageSymbols, lootMode);
        // One random feeds the chest pages first and then the stand books, so the number of draws
        // in the chest changes which books the stands get.
        RandomSource random = RandomSource.create(seed ^ positionSalt ^ 0xDB1471L);
        // The marker lets libraryChest find this chest without matching the layout. Modes other
        // than AGE_ONLY attach the loot table instead, seeded by the world seed and the chest
        // position.
        if (level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
            chest.getPersistentData().putBoolean(CHEST_MARKER, true);
            chest.setChanged();
            if (ageOnly) {
                boolean[] occupied = new boolean[chest.getContainerSize()];
                // AGE_ONLY puts 4..8 pages into distinct random slots, redrawing until a free slot
                // comes up; with no usable symbols the chest stays empty.
                int count = symbols.isEmpty() ? 0 : 4 + random.nextInt(5);
                for (int i = 0; i < count; i++) {
                    int slot;
                    do slot = random.nextInt(occupied.length); while (occupied[slot]);
                    occupied[slot] = true;
                    chest.setItem(slot, page(symbols, random));
                }
            } else chest.setLootTable(CHEST_LOOT, seed ^ chestPos.asLong());
        }
        // Each stand holds a random page from symbols, or a plain book when symbols is empty.
        for (int[] stand : STANDS) {
            BlockPos p = mapped(site, pos, stand[0], floorY + stand[1], stand[2]).immutable();
            if (!level.getBlockState(p).isAir()) continue;
            level.setBlock(p, Rivencraft.BOOK_STAND.get().defaultBlockState().setValue(BookStandBlock.FACING, standFacing(site, stand[3])).setValue(BookStandBlock.HAS_BOOK, true), 2);
            if (level.getBlockEntity(p) instanceof BookStandBlockEntity standEntity)
                standEntity.setBook(symbols.isEmpty() ? new ItemStack(Items.BOOK) : page(symbols, random));
        }
        return true;
    }

    /** Facing of a reading stand: the site's rotation plus the given clockwise turns. */
    static Direction standFacing(Site site, int clockwiseTurns) {
        // Masking keeps the sum in 0..3: rotation 3 plus 1 turn gives 0.
        return Direction.from2DDataValue((site.rotation() + clockwiseTurns) & 3);
    }

    /**
     * Repairs the reading stand facings of one loaded library chunk. Returns the number of changed stands,
     * or -1 when the chunk holds no library.
     */
    public static int repairStandFacings(ServerLevel level, LevelChunk chunk, long seed) {
        // Recomputes each stand's facing and rewrites mismatched stands with flag 3, so neighbours
        // and clients update. Stand heights come from the chest's Y, because both sit one block
        // above the floor.
        Site site = site(seed, chunk.getPos());
        // libraryChest may also mark an unmarked chest at this point.
        if (site == null || libraryChest(chunk, seed).isEmpty()) return -1;
        int changed = 0;
        var cursor = new BlockPos.MutableBlockPos();
        int chestY = libraryChest(chunk, seed).orElseThrow().getY();
        for (int[] stand : STANDS) {
            BlockPos position = mapped(site, cursor, stand[0], chestY, stand[2]);
            var state = level.getBlockState(position);
            if (!state.is(Rivencraft.BOOK_STAND.get())) continue;
            Direction facing = standFacing(site, stand[3]);
            if (state.getValue(BookStandBlock.FACING) != facing) {
                level.setBlock(position, state.setValue(BookStandBlock.FACING, facing), 3);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Uses the configured random page policy.
     */
    static List<Identifier> symbolsForLoot(List<Identifier> ageSymbols, PortConfig.LibraryLootMode lootMode) {
        return symbolsForLoot(ageSymbols, lootMode, PortRandomPagePolicy.configured());
    }

    /**
     * AGE_ONLY keeps the age's own symbols that the policy allows and that have a page, dropping
     * duplicates and keeping their order. Other modes offer every library candidate symbol the
     * policy allows.
     */
    static List<Identifier> symbolsForLoot(List<Identifier> ageSymbols, PortConfig.LibraryLootMode lootMode,
            PortRandomPagePolicy policy) {
        return lootMode == PortConfig.LibraryLootMode.AGE_ONLY
                ? ageSymbols.stream().filter(policy::allows).filter(id -> PortSymbolPages.find(id) != null).distinct().toList()
                : PortSymbolPages.libraryCandidateIds().stream().filter(policy::allows).toList();
    }

    /**
     * Requires a non-empty list and picks one symbol uniformly.
     */
    private static ItemStack page(List<Identifier> symbols, RandomSource random) {
        return PageItem.createSymbolPage(symbols.get(random.nextInt(symbols.size())));
    }

    /**
     * Turns template-local (x, z) in the 11×11 square into world coordinates for the site's
     * rotation, matching a clockwise turn about column (5, 5). Example: the chest spot (4, 2)
     * lands at corner offsets (4, 2), (8, 4), (6, 8) and (2, 6) for rotations 0 to 3. Writes into
     * and returns the given cursor, so callers copy the result with immutable() before reusing the
     * cursor.
     */
    private static BlockPos.MutableBlockPos mapped(Site site, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        return switch (site.rotation()) { case 1 -> pos.set(site.x() + FOOTPRINT - 1 - z, y, site.z() + x); case 2 -> pos.set(site.x() + FOOTPRINT - 1 - x, y, site.z() + FOOTPRINT - 1 - z); case 3 -> pos.set(site.x() + z, y, site.z() + FOOTPRINT - 1 - x); default -> pos.set(site.x() + x, y, site.z() + z); };
    }
}
