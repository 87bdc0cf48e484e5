/*
 * Operator commands that work inside a Rivencraft Age: they set or report the library test
 * spacing, place a test library, probe the nearest candidate chunk, repair stand facings, and
 * search for the nearest intact library and teleport the player to it. The search is spread over
 * server ticks. `start` builds a list of candidate chunks sorted by distance, records the `Search`
 * in `ACTIVE` under the player's id, and appends it to `QUEUE`. Each post-tick call takes one
 * entry from the queue, checks one chunk, and then either finishes the search or queues an
 * advanced copy. `ACTIVE` holds each player's current search, so an older queued entry is dropped
 * when it is reached. Server stopping clears both collections for that server and clears the test
 * spacing.
 */
package net.priredor.rivencraft.command;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.priredor.rivencraft.book.AgeBiomeSelection;
import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeDimensionService;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.book.AgeRuntimeProfile;
import net.priredor.rivencraft.book.AgeRuntimeProfiles;
import net.priredor.rivencraft.world.MystcraftLibraryFeature;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class LibraryLocateService {
  /**
   * Six regions each way gives a 13 by 13 block, or 169 sites per grid before duplicates are
   * removed.
   */
  private static final int REGION_RADIUS = 6;
  /**
   * Caps the search at the 128 nearest sites, so a search spans at most 128 ticks.
   */
  private static final int MAX_CANDIDATES = 128;
  /**
   * Only one entry is taken from the front per tick across all players, so two running searches
   * each advance every other tick.
   */
  private static final ArrayDeque<Search> QUEUE = new ArrayDeque<>();
  /**
   * Entries are compared by identity on tick, so only the exact `Search` stored here is allowed to
   * proceed.
   */
  private static final Map<UUID, Search> ACTIVE = new HashMap<>();

  private LibraryLocateService() {
  }

  /**
   * Immutable search state where `next` indexes into `candidates`; `advance` returns a copy that
   * shares the same list with the index one higher.
   */
  private record Search(MinecraftServer server, UUID playerId, ServerLevel level, long seed, int spacing,
                        List<ChunkPos> candidates, int next) {
    Search advance() {
      return new Search(server, playerId, level, seed, spacing, candidates, next + 1);
    }
  }

  /**
   * With a null `chunks` this only reports the current spacing, and it returns that spacing as the
   * command result.
   */
  public static int testSpacing(CommandSourceStack source, Integer chunks) {
    if (!source.hasPermission(2) || !(source.getEntity() instanceof ServerPlayer player)) {
      source.sendFailure(Component.literal("An operator player must run this command."));
      return 0;
    }
    AgeDefinition age = AgeRegistrySavedData.get(player.serverLevel())
                                            .findByDimension(player.serverLevel().dimension().location())
                                            .orElse(null);
    if (age == null) {
      source.sendFailure(Component.literal("Run this command while inside a Rivencraft Age."));
      return 0;
    }
    if (chunks != null) {
      MystcraftLibraryFeature.setTestSpacing(age.seed(), chunks);
    }
    int spacing = MystcraftLibraryFeature.spacing(age.seed());
    // Density is computed in integer division, so spacing 8 gives 1024 / 64 = 16x, while spacing
    // 24 gives 1024 / 576 = 1x.
    source.sendSuccess(() -> Component.literal(spacing == 32
        ? "Library test spacing is off; Legacy 32-chunk spacing is active."
        : "Library test spacing: " + spacing + " chunks (about " + (32 * 32) / (spacing * spacing)
          + "x normal candidate density). Only new chunks are affected; this resets on server restart."), false);
    return spacing;
  }

  public static int testPlace(CommandSourceStack source) {
    if (!source.hasPermission(2) || !(source.getEntity() instanceof ServerPlayer player)) {
      source.sendFailure(Component.literal("An operator player must run this command."));
      return 0;
    }
    ServerLevel level = player.serverLevel();
    AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(level.dimension().location()).orElse(null);
    if (age == null) {
      source.sendFailure(Component.literal("Run this command while inside a Rivencraft Age."));
      return 0;
    }
    // An Age without a plan falls back to resolving its stored generation profile name.
    AgeRuntimeProfile profile = age.plan() == null
        ? AgeRuntimeProfiles.resolve(age.generationProfile()) : age.plan().runtimeProfile();
    // The symbols come from the Age and the dimension's biome source, so the test library carries
    // the same symbols a natural one would.
    List<ResourceLocation> symbols = AgeDimensionService.libraryAgeSymbols(age, profile,
        level.getChunkSource().getGenerator().getBiomeSource());
    Optional<BlockPos> placed = MystcraftLibraryFeature.testPlace(
        level, player.blockPosition(), player.getDirection(), age.seed(), symbols);
    if (placed.isEmpty()) {
      source.sendFailure(Component.literal("Could not place a test library here. Move to an open area with clear sky, then try again."));
      return 0;
    }
    BlockPos chest = placed.orElseThrow();
    source.sendSuccess(() -> Component.literal("Placed a test library ahead of you. Chest: "
        + chest.getX() + ", " + chest.getY() + ", " + chest.getZ()
        + ". This placement does not change natural library spawning."), false);
    // The command result is 1 on success and 0 on any failure path.
    return 1;
  }

  public static int probe(CommandSourceStack source) {
    if (!source.hasPermission(2) || !(source.getEntity() instanceof ServerPlayer player)) {
      source.sendFailure(Component.literal("An operator player must run this command."));
      return 0;
    }
    ServerLevel level = player.serverLevel();
    AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(level.dimension().location()).orElse(null);
    if (age == null) {
      source.sendFailure(Component.literal("Run this command while inside a Rivencraft Age."));
      return 0;
    }
    AgeRuntimeProfile profile = age.plan() == null
        ? AgeRuntimeProfiles.resolve(age.generationProfile()) : age.plan().runtimeProfile();
    // Cave and void terrains are refused before any chunk is loaded.
    if (AgeBiomeSelection.isCave(profile) || profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
      source.sendFailure(Component.literal("This Age terrain does not generate surface libraries."));
      return 0;
    }

    // Only the nearest candidate is inspected; loading it may generate the chunk.
    ChunkPos candidate = candidates(age.seed(), player.blockPosition(),
        MystcraftLibraryFeature.spacing(age.seed())).getFirst();
    try {
      // `getChunk` returns a fully loaded chunk, so this call can block the command while the
      // chunk is generated.
      LevelChunk chunk = level.getChunk(candidate.x, candidate.z);
      Optional<BlockPos> chest = MystcraftLibraryFeature.libraryChest(chunk, age.seed());
      String outcome;
      if (chest.isPresent()) {
        BlockPos arrival = MystcraftLibraryFeature.arrival(age.seed(), candidate, chest.orElseThrow().getY());
        outcome = "library generated; arrival at " + arrival.getX() + ", " + arrival.getY() + ", "
            + arrival.getZ() + " is " + (safeArrival(level, arrival) ? "safe" : "blocked");
      } else {
        // When no chest is found, the placement rules are run again on the live level to report
        // why the site was rejected, or that it would pass.
        MystcraftLibraryFeature.PlacementCheck check = MystcraftLibraryFeature.check(level, candidate, age.seed());
        outcome = check.eligible()
            ? "site passes current placement rules, but no library exists (possibly generated by an older build)"
            : "rejected: " + check.reason();
      }
      String message = "Library candidate chunk " + candidate.x + ", " + candidate.z + ": " + outcome
          + ". Probe generates this chunk if needed.";
      source.sendSuccess(() -> Component.literal(message), false);
      return 1;
    } catch (RuntimeException exception) {
      source.sendFailure(Component.literal("Library probe failed: " + exception.getMessage()));
      return 0;
    }
  }

  public static int repairStands(CommandSourceStack source) {
    if (!source.hasPermission(2) || !(source.getEntity() instanceof ServerPlayer player)) {
      source.sendFailure(Component.literal("An operator player must run this command."));
      return 0;
    }
    ServerLevel level = player.serverLevel();
    AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(level.dimension().location()).orElse(null);
    if (age == null) {
      source.sendFailure(Component.literal("Run this command while inside a Rivencraft Age."));
      return 0;
    }
    // A negative count means the chunk the player stands in holds no generated library, and the
    // code treats that as failure.
    int changed = MystcraftLibraryFeature.repairStandFacings(
        level, level.getChunkAt(player.blockPosition()), age.seed());
    if (changed < 0) {
      source.sendFailure(Component.literal("Stand inside a generated library and run the command again."));
      return 0;
    }
    source.sendSuccess(() -> Component.literal("Corrected " + changed
        + " library stand facings; pages were retained."), false);
    // The count of corrected stands is also the command result, so zero corrections returns 0 even
    // though success was sent.
    return changed;
  }

  public static int start(CommandSourceStack source) {
    if (!source.hasPermission(2) || !(source.getEntity() instanceof ServerPlayer player)) {
      source.sendFailure(Component.literal("An operator player must run this command."));
      return 0;
    }
    ServerLevel level = player.serverLevel();
    AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(level.dimension().location()).orElse(null);
    if (age == null) {
      source.sendFailure(Component.literal("Run this command while inside a Rivencraft Age."));
      return 0;
    }
    AgeRuntimeProfile profile = age.plan() == null
        ? AgeRuntimeProfiles.resolve(age.generationProfile()) : age.plan().runtimeProfile();
    if (AgeBiomeSelection.isCave(profile) || profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
      source.sendFailure(Component.literal("This Age terrain cannot generate surface libraries."));
      return 0;
    }

    int spacing = MystcraftLibraryFeature.spacing(age.seed());
    // Sites whose chunk centre (min + 8) at the player's Y lies outside the world border are
    // dropped before the search begins.
    List<ChunkPos> candidates = candidates(age.seed(), player.blockPosition(), spacing).stream()
        .filter(chunk -> level.getWorldBorder().isWithinBounds(
            new BlockPos(chunk.getMinBlockX() + 8, player.getBlockY(), chunk.getMinBlockZ() + 8)))
        .toList();
    if (candidates.isEmpty()) {
      source.sendFailure(Component.literal("No library candidates lie inside this Age's world border."));
      return 0;
    }
    // A newer search for the same player replaces the older one; stale queue entries are skipped on tick.
    Search search = new Search(source.getServer(), player.getUUID(), level, age.seed(), spacing, candidates, 0);
    // Storing the search in `ACTIVE` before queuing it is what makes any earlier queued search for
    // this player stale.
    ACTIVE.put(player.getUUID(), search);
    QUEUE.addLast(search);
    source.sendSuccess(() -> Component.literal("Searching up to " + candidates.size()
        + " nearby library candidate chunks. One will be checked per tick; the search may generate chunks."), false);
    return 1;
  }

  /**
   * Spacing 32 skips the test grid, so only legacy-grid sites are returned.
   */
  static List<ChunkPos> candidates(long seed, BlockPos origin) {
    return candidates(seed, origin, 32);
  }

  /**
   * Collects one candidate chunk per region around the origin, using the legacy 32-chunk grid and,
   * when a test spacing is active, that grid as well, sorted by distance to the origin.
   */
  static List<ChunkPos> candidates(long seed, BlockPos origin, int spacing) {
    // Block coordinates shift to chunk coordinates, and `floorDiv` keeps negative chunks in the
    // correct region: chunk -1 maps to region -1, not 0.
    int regionX = Math.floorDiv(origin.getX() >> 4, 32);
    int regionZ = Math.floorDiv(origin.getZ() >> 4, 32);
    // Insertion order is kept, and a chunk produced by both grids appears only once.
    LinkedHashSet<ChunkPos> sites = new LinkedHashSet<>();
    for (int dx = -REGION_RADIUS; dx <= REGION_RADIUS; dx++) {
      for (int dz = -REGION_RADIUS; dz <= REGION_RADIUS; dz++) {
        sites.add(MystcraftLibraryFeature.candidateChunk(seed, regionX + dx, regionZ + dz));
      }
    }
    // The test grid is added as well as the legacy grid, because both can hold libraries.
    if (spacing != 32) {
      int testRegionX = Math.floorDiv(origin.getX() >> 4, spacing);
      int testRegionZ = Math.floorDiv(origin.getZ() >> 4, spacing);
      for (int dx = -REGION_RADIUS; dx <= REGION_RADIUS; dx++) {
        for (int dz = -REGION_RADIUS; dz <= REGION_RADIUS; dz++) {
          sites.add(MystcraftLibraryFeature.candidateChunk(seed, testRegionX + dx, testRegionZ + dz, spacing));
        }
      }
    }
    List<ChunkPos> choices = new ArrayList<>(sites);
    // Squared distance from the chunk middle to the origin is computed in longs to avoid int
    // overflow. For example, a middle 100 blocks east and 50 north gives 10000 + 2500 = 12500.
    choices.sort(Comparator.comparingLong((ChunkPos chunk) -> {
      long x = (long) chunk.getMiddleBlockX() - origin.getX();
      long z = (long) chunk.getMiddleBlockZ() - origin.getZ();
      return x * x + z * z;
    }));
    // Returns an unmodifiable list of the nearest sites; the legacy grid alone gives 169, so the
    // 128 cap always applies.
    return List.copyOf(choices.subList(0, Math.min(MAX_CANDIDATES, choices.size())));
  }

  public static void onServerTickPost(ServerTickEvent.Post event) {
    if (QUEUE.isEmpty()) {
      return;
    }
    Search search = QUEUE.pollFirst();
    // Stale or foreign entries are dropped without touching `ACTIVE`, because the newer search for
    // that player still owns the map entry.
    if (search.server() != event.getServer() || ACTIVE.get(search.playerId()) != search) {
      return;
    }
    ServerPlayer player = search.server().getPlayerList().getPlayer(search.playerId());
    // The search is cancelled without a message when the player has gone offline or is now in
    // another level.
    if (player == null || player.serverLevel() != search.level()) {
      ACTIVE.remove(search.playerId());
      return;
    }
    // A spacing change after `start` makes the candidate list stale, so the search stops instead
    // of continuing.
    if (MystcraftLibraryFeature.spacing(search.seed()) != search.spacing()) {
      ACTIVE.remove(search.playerId());
      player.sendSystemMessage(Component.literal("Library search stopped because test spacing changed. Run nearest again."));
      return;
    }
    ChunkPos candidate = search.candidates().get(search.next());
    try {
      // `true` forces the chunk to load or generate to FULL status during this tick.
      ChunkAccess generated = search.level().getChunkSource().getChunk(candidate.x, candidate.z, ChunkStatus.FULL, true);
      // A result that is not a `LevelChunk` is treated like an empty site, and the search moves
      // on.
      if (generated instanceof LevelChunk chunk) {
        Optional<BlockPos> chest = MystcraftLibraryFeature.libraryChest(chunk, search.seed());
        if (chest.isPresent()) {
          BlockPos arrival = MystcraftLibraryFeature.arrival(
              search.seed(), candidate, chest.orElseThrow().getY());
          // A library whose arrival spot fails the safety test is skipped like a missing one, and
          // the search continues.
          if (safeArrival(search.level(), arrival)) {
            ACTIVE.remove(search.playerId());
            player.teleportTo(search.level(), arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5,
                player.getYRot(), player.getXRot());
            // Resets fall distance so the player takes no damage carried over from before the
            // teleport.
            player.fallDistance = 0.0F;
            player.sendSystemMessage(Component.literal("Teleported to the nearest found library at "
                + arrival.getX() + ", " + arrival.getY() + ", " + arrival.getZ() + "."));
            return;
          }
        }
      }
    } catch (RuntimeException exception) {
      ACTIVE.remove(search.playerId());
      player.sendSystemMessage(Component.literal("Library search stopped: " + exception.getMessage()));
      return;
    }

    // Stops once the last index has been checked, whatever the list size.
    if (search.next() + 1 >= search.candidates().size()) {
      ACTIVE.remove(search.playerId());
      player.sendSystemMessage(Component.literal("No intact library found among "
          + search.candidates().size() + " nearby candidates. Explore farther and try again."));
      return;
    }
    // Reports progress after every 32 checks; for example, the message "checked 32/128" is sent
    // when `next` is 31.
    if ((search.next() + 1) % 32 == 0) {
      player.sendSystemMessage(Component.literal("Library search: checked " + (search.next() + 1)
          + "/" + search.candidates().size() + " candidates."));
    }
    // The advanced copy replaces the old one in `ACTIVE` and goes to the back of the queue, behind
    // other players' searches.
    Search advanced = search.advance();
    ACTIVE.put(search.playerId(), advanced);
    QUEUE.addLast(advanced);
  }

  /**
   * The spot must be inside world height, stand on a block with a sturdy top face, have no
   * collision at feet or head, and have no fluid at the feet.
   */
  private static boolean safeArrival(ServerLevel level, BlockPos pos) {
    return level.isInWorldBounds(pos)
        && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
        && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
        && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
        && level.getBlockState(pos).getFluidState().isEmpty();
  }

  /**
   * Only entries for the stopping server are removed; clearing the test spacing is why the spacing
   * message says it resets on restart.
   */
  public static void onServerStopping(ServerStoppingEvent event) {
    QUEUE.removeIf(search -> search.server() == event.getServer());
    ACTIVE.entrySet().removeIf(entry -> entry.getValue().server() == event.getServer());
    MystcraftLibraryFeature.clearTestSpacing();
  }
}
