/*
 * Spreads coloured decay blocks through an instability age by registering one handler per colour
 * with PortInstabilityRuntime. Each call to apply either grows that colour's frontier by
 * converting one neighbour of a loaded frontier block, or seeds a new surface block when no loaded
 * frontier block is found. Frontier positions persist in PortDecaySavedData, whose attempt counter
 * also feeds each call's Random seed so successive calls differ. A candidate must pass canReplace,
 * the spawn box check and a colour- and hardness-based chance before replace fires NeoForge break
 * and place events and spends the context's budget. pulseForTesting drives the same path directly
 * for one player's chunk.
 */
package net.priredor.rivencraft.age;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.DecayBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Instability-owned Decay providers. Each step spreads one colour from a frontier source to a neighbour. */
public final class PortDecayProviders {
    /**
     * canReplace rejects any block in this tag, so tagged blocks are never converted.
     */
    public static final TagKey<Block> PROTECTED = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("rivencraft", "decay_protected"));
    /**
     * Maps each provider id to the colour it spreads, and apply ignores ids that are not in this
     * map. pulseForTesting builds its id as "decay" plus the colour's serialized name, so those
     * names must produce these keys.
     */
    private static final Map<Identifier, DecayBlock.Color> COLORS = Map.of(id("decayblue"), DecayBlock.Color.BLUE,
            id("decaypurple"), DecayBlock.Color.PURPLE, id("decayred"), DecayBlock.Color.RED, id("decaywhite"),
            DecayBlock.Color.WHITE);
    /**
     * apply indexes this array with random.nextInt to pick one of a source's neighbours.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private PortDecayProviders() {}

    public static void register() {
        // Each of the four ids is registered with the same apply method, which uses the id to look
        // up its colour.
        COLORS.keySet().forEach(id -> PortInstabilityRuntime.register(id, true, PortDecayProviders::apply));
    }

    /** Runs up to 32 provider steps in the player's chunk; returns the number of changed blocks, or -1 if disabled. */
    public static int pulseForTesting(ServerPlayer player, DecayBlock.Color color, int count) {
        ServerLevel level = player.level();
        // The player's chunk is the only chunk passed in the context, so it must already be
        // loaded; otherwise the method returns -1 without doing anything.
        if (!PortInstabilityConfig.decayEnabled() || !PortInstabilityConfig.instabilityWorldMutation()
                || !PortInstabilityRuntime.isAge(level) || level.getChunkSource()
                .getChunkNow(player.chunkPosition().x(), player.chunkPosition().z()) == null) {
            return -1;
        }
        PortInstabilityData.Age age = PortInstabilityData.get(level.getServer()).age(level);
        Identifier id = id("decay" + color.getSerializedName());
        // This second gate needs the age record from saved data, which is why it comes after the
        // first one.
        if (!PortInstabilityConfig.instabilityEnabled() || !age.enabled()
                || !PortInstabilityConfig.instabilityProviderEnabled(id)) {
            return -1;
        }
        int changed = 0;
        // Steps are capped at 32, so a count of 100 runs 32 steps, and a count of zero or less
        // runs none and returns 0.
        for (int i = 0; i < Math.min(count, 32); i++) {
            // A fresh budget of 1 for each step means a step changes at most one block, so the
            // total equals the number of changed blocks and is at most 32.
            var budget = new PortInstabilityRuntime.Budget(1);
            apply(new PortInstabilityRuntime.Context(level, age, List.of(player.chunkPosition()),
                    level.getServer().getTickCount(), budget), id, 1);
            changed += budget.applied();
        }
        return changed;
    }

    /**
     * Does nothing unless decay and world mutation are enabled, the level is an age, and at least
     * one loaded chunk was supplied.
     */
    static void apply(PortInstabilityRuntime.Context context, Identifier id, int level) {
        if (!PortInstabilityConfig.decayEnabled() || !PortInstabilityConfig.instabilityWorldMutation()
                || !PortInstabilityRuntime.isAge(context.level()) || context.loadedChunks().isEmpty()) {
            return;
        }
        DecayBlock.Color color = COLORS.get(id);
        if (color == null) {
            return;
        }
        PortDecaySavedData data = PortDecaySavedData.get(context.level());
        // The per-level attempt counter is multiplied before the XORs, because multiplication
        // binds tighter. Calls that differ in counter or id therefore get different sequences, and
        // nextAttempt also marks the saved data dirty.
        Random random = new Random(context.age().seed() ^ data.nextAttempt() * 0x9E3779B97F4A7C15L ^ id.hashCode());
        List<BlockPos> frontier = data.frontier(color);
        // A null source means no loaded frontier entry was found, so this call seeds a new block
        // instead of spreading, and it never does both.
        BlockPos source = selectLoadedSource(context.level(), context.loadedChunks(), frontier, random);
        if (source == null) {
            seed(context, color, data, random);
            return;
        }
        BlockState sourceState = context.level().getBlockState(source);
        // The stored position no longer holds decay of this colour, for example because it was
        // mined or recoloured. It is dropped from the frontier, and this call spreads nothing.
        if (!sourceState.is(Rivencraft.DECAY.get()) || sourceState.getValue(DecayBlock.COLOR) != color) {
            data.remove(color, source);
            return;
        }
        // A failed check moves on to a new random neighbour. The first neighbour that passes the
        // difficulty roll ends the call, whether or not replace succeeds.
        for (int attempt = 0; attempt < PortInstabilityConfig.decayMaxAttempts(); attempt++) {
            BlockPos target = source.relative(DIRECTIONS[random.nextInt(DIRECTIONS.length)]);
            if (!isLoadedTarget(context.level(), context.loadedChunks(), target) || isSpawnProtected(context.age(), target)) {
                continue;
            }
            BlockState prior = context.level().getBlockState(target);
            if (!canReplace(context.level(), target, prior, color)) {
                continue;
            }
            int difficulty = conversionDifficulty(context.level(), target, prior, color);
            // A difficulty of d gives a 1-in-d chance. For example, blue spreading into a block of
            // hardness 1.5 gets (int) 1.5 * 2 = 2, so the chance is 50%.
            if (random.nextInt(difficulty) != 0) {
                continue;
            }
            if (replace(context, target, prior, color)) {
                // Only the converted block joins the frontier; the source stays listed and can
                // spread again.
                data.add(color, target);
            }
            return;
        }
    }

    /**
     * Picks a random loaded chunk and a random column inside it. Unlike spreading, seeding has no
     * difficulty roll, so it converts whenever the checks allow.
     */
    private static void seed(PortInstabilityRuntime.Context context, DecayBlock.Color color, PortDecaySavedData data, Random random) {
        ChunkPos chunk = context.loadedChunks().get(random.nextInt(context.loadedChunks().size()));
        int x = chunk.getMinBlockX() + random.nextInt(16);
        int z = chunk.getMinBlockZ() + random.nextInt(16);
        // The heightmap gives the first position above the top motion-blocking non-leaf block, so
        // subtracting 1 targets that surface block itself.
        BlockPos pos = new BlockPos(x, context.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        if (!isLoadedTarget(context.level(), context.loadedChunks(), pos) || isSpawnProtected(context.age(), pos)) {
            return;
        }
        BlockState prior = context.level().getBlockState(pos);
        if (canReplace(context.level(), pos, prior, color) && replace(context, pos, prior, color)) {
            data.add(color, pos);
        }
    }

    /**
     * Starts at a random index and checks at most 16 entries, wrapping around; with 5 entries and
     * start 3 it checks 3, 4, 0, 1, 2. When none of the checked entries is loaded it returns null,
     * and apply then seeds even though the frontier is not empty.
     */
    private static BlockPos selectLoadedSource(ServerLevel level, List<ChunkPos> chunks, List<BlockPos> frontier, Random random) {
        if (frontier.isEmpty()) {
            return null;
        }
        int start = random.nextInt(frontier.size());
        for (int i = 0; i < Math.min(frontier.size(), 16); i++) {
            BlockPos pos = frontier.get((start + i) % frontier.size());
            if (isLoadedTarget(level, chunks, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * getChunkNow returns only chunks that are already loaded, and the shift by 4 turns block
     * coordinates into chunk coordinates. The chunk must also appear in the caller's list.
     */
    static boolean isLoadedTarget(ServerLevel level, List<ChunkPos> chunks, BlockPos pos) {
        return level.isInWorldBounds(pos) && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && chunks.contains(ChunkPos.containing(pos));
    }

    /**
     * The protected box spans 9 by 9 columns around spawn and runs from 2 below to 4 above it;
     * with spawn at (0, 64, 0) that is x and z from -4 to 4 and y from 62 to 68. An age with no
     * spawn protects nothing.
     */
    static boolean isSpawnProtected(PortInstabilityData.Age age, BlockPos pos) {
        BlockPos spawn = age.spawn().orElse(null);
        return spawn != null && Math.abs(pos.getX() - spawn.getX()) <= 4 && Math.abs(pos.getZ() - spawn.getZ()) <= 4
                && pos.getY() >= spawn.getY() - 2 && pos.getY() <= spawn.getY() + 4;
    }

    /**
     * Rejects tagged, portal, block-entity, unbreakable (negative destroy speed), fluid-holding
     * and critical blocks. Any remaining block qualifies unless it is already decay of the same
     * colour, so decay of another colour can be recoloured.
     */
    static boolean canReplace(ServerLevel level, BlockPos pos, BlockState prior, DecayBlock.Color color) {
        if (!PortInstabilityRuntime.isAge(level) || !level.isInWorldBounds(pos)
                || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                || prior.is(PROTECTED) || prior.is(BlockTags.PORTALS) || prior.hasBlockEntity()
                || level.getBlockEntity(pos) != null || prior.getDestroySpeed(level, pos) < 0.0F
                || !prior.getFluidState().isEmpty() || isCritical(prior)) {
            return false;
        }
        return !prior.is(Rivencraft.DECAY.get()) || prior.getValue(DecayBlock.COLOR) != color;
    }

    /**
     * The last clause also excludes every other block in the rivencraft namespace, while still
     * allowing decay itself.
     */
    private static boolean isCritical(BlockState prior) {
        return prior.is(Blocks.BEDROCK) || prior.is(Blocks.BARRIER) || prior.is(Blocks.END_PORTAL) || prior.is(Blocks.END_PORTAL_FRAME)
                || prior.is(Blocks.END_GATEWAY) || prior.is(Blocks.NETHER_PORTAL) || prior.is(Blocks.COMMAND_BLOCK)
                || prior.is(Blocks.CHAIN_COMMAND_BLOCK) || prior.is(Blocks.REPEATING_COMMAND_BLOCK) || prior.is(Blocks.STRUCTURE_BLOCK)
                || prior.is(Blocks.JIGSAW) || prior.is(Blocks.LIGHT)
                || prior.is(Blocks.REINFORCED_DEEPSLATE) || (prior.getBlock() != Rivencraft.DECAY.get()
                && BuiltInRegistries.BLOCK.getKey(prior.getBlock()).getNamespace().equals("rivencraft"));
    }

    /**
     * Returns the denominator of the conversion roll. Air has fixed rates per colour, and decay of
     * another colour costs 5, or 1 for white.
     */
    static int conversionDifficulty(ServerLevel level, BlockPos pos, BlockState state, DecayBlock.Color color) {
        if (state.isAir()) {
            return switch (color) {
                case BLUE -> 20;
                case RED -> 20;
                case PURPLE -> 8;
                case WHITE -> 50;
            };
        }
        if (state.is(Rivencraft.DECAY.get())) {
            return color == DecayBlock.Color.WHITE ? 1 : 5;
        }
        // Hardness is clamped to 0..1000 and then truncated by the int casts below.
        float hardness = Math.min(1000.0F, Math.max(0.0F, state.getDestroySpeed(level, pos)));
        return switch (color) {
            // For hardness 3.0, blue gives 6, red gives 3 and purple gives (3 + 1) * 10 = 40,
            // while white is always 1.
            case BLUE -> Math.max(1, (int) hardness * 2);
            case RED -> Math.max(1, (int) hardness);
            case PURPLE -> Math.max(1, ((int) hardness + 1) * 10);
            case WHITE -> 1;
        };
    }

    private static boolean replace(PortInstabilityRuntime.Context context, BlockPos pos, BlockState prior, DecayBlock.Color color) {
        ServerLevel level = context.level();
        FakePlayer actor = FakePlayerFactory.getMinecraft(level);
        // The fake player, centred in the block, acts as the entity for both events so listeners
        // can judge the change.
        actor.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (!prior.isAir()) {
            var breakEvent = new BreakBlockEvent(level, pos, prior, actor);
            NeoForge.EVENT_BUS.post(breakEvent);
            if (breakEvent.isCanceled()) {
                return false;
            }
        }
        // Checks that listeners did not change the block. The budget is claimed here, before the
        // block is set, but recordApplied runs only after placement succeeds.
        if (level.getBlockState(pos) != prior || !context.budget().claim()) {
            return false;
        }
        // The snapshot is taken before setBlock so that a cancelled place event can restore the
        // prior state.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        BlockState decay = Rivencraft.DECAY.get().defaultBlockState().setValue(DecayBlock.COLOR, color);
        if (!level.setBlock(pos, decay, Block.UPDATE_ALL)) {
            return false;
        }
        var event = new BlockEvent.EntityPlaceEvent(snapshot, prior, actor);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            snapshot.restore();
            return false;
        }
        context.budget().recordApplied();
        return true;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("rivencraft", path);
    }
}
