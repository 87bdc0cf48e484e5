/*
 * Spreads colored decay blocks through an Age dimension, making at most one block change per apply
 * call. register hooks apply into AgeInstabilityRuntime under one provider id per color. apply
 * runs config and dimension guards, then seeds a Random from the age seed, the persisted attempt
 * counter and the id. It picks a frontier block in the run's loaded chunks, or seeds a new surface
 * block when none is found. It then tries random neighbours, filtering them by loaded chunk, spawn
 * protection and canReplace, and rolls against conversionDifficulty. replace posts break and place
 * events and claims from the run's budget. Frontier positions persist in AgeDecaySavedData.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.priredor.rivencraft.block.DecayBlock;
import net.priredor.rivencraft.config.RivencraftConfig;
import net.priredor.rivencraft.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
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

public final class AgeDecayProviders {
    /**
     * canReplace refuses any block carrying this tag.
     */
    public static final TagKey<Block> PROTECTED = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("rivencraft", "decay_protected"));

    /**
     * Maps each provider id to the color it spreads; apply returns without acting for an id that
     * is not a key here.
     */
    private static final Map<ResourceLocation, DecayBlock.Color> COLORS = Map.of(
            id("decayblue"), DecayBlock.Color.BLUE,
            id("decaypurple"), DecayBlock.Color.PURPLE,
            id("decayred"), DecayBlock.Color.RED,
            id("decaywhite"), DecayBlock.Color.WHITE);
    private static final Direction[] DIRECTIONS = Direction.values();

    private AgeDecayProviders() {
    }

    public static void register() {
        COLORS.keySet().forEach(id -> AgeInstabilityRuntime.register(id, true, AgeDecayProviders::apply));
    }

    /**
     * Returns -1 when any guard fails; otherwise it returns the number of blocks changed. Runs are
     * capped at 32 and each gets a fresh budget of 1, so the result is at most 32, and a count of
     * 0 or less returns 0.
     */
    public static int pulseForTesting(ServerPlayer player, DecayBlock.Color color, int count) {
        ServerLevel level = player.serverLevel();
        if (!RivencraftConfig.decayEnabled()
                || !RivencraftConfig.instabilityWorldMutation()
                || !AgeInstabilityRuntime.isAgeDimension(level.dimension().location())
                || !level.getChunkSource().hasChunk(player.chunkPosition().x, player.chunkPosition().z)) {
            return -1;
        }
        AgeDefinition age = AgeRegistrySavedData.get(level)
                .findByDimension(level.dimension().location())
                .orElse(null);
        if (age == null) {
            return -1;
        }
        // Builds the provider id from the color, so the per-provider enable check and the COLORS
        // lookup in apply both use it.
        var id = id("decay" + color.getSerializedName());
        if (!RivencraftConfig.instabilityEnabled()
                || !AgeInstabilityControls.get(level).enabled(age.id())
                || !RivencraftConfig.instabilityProviderEnabled(id)) {
            return -1;
        }
        int changed = 0;
        for (int i = 0; i < Math.min(count, 32); i++) {
            AgeInstabilityRuntime.Budget budget = new AgeInstabilityRuntime.Budget(1);
            // Only the player's own chunk is passed, so spread and seeding stay inside that chunk.
            apply(new AgeInstabilityRuntime.Context(
                    level,
                    age,
                    List.of(player.chunkPosition()),
                    level.getServer().getTickCount(),
                    budget), id, 1);
            changed += budget.applied();
        }
        return changed;
    }

    static void apply(AgeInstabilityRuntime.Context context, ResourceLocation id, int level) {
        // Returns silently unless decay and world mutation are enabled, the level is an Age
        // dimension matching the age's own dimension id, and at least one chunk is loaded.
        if (!RivencraftConfig.decayEnabled()
                || !RivencraftConfig.instabilityWorldMutation()
                || !AgeInstabilityRuntime.isAgeDimension(context.level().dimension().location())
                || !context.age().dimensionId().equals(context.level().dimension().location())
                || context.loadedChunks().isEmpty()) {
            return;
        }
        DecayBlock.Color color = COLORS.get(id);
        if (color == null) {
            return;
        }
        AgeDecaySavedData data = AgeDecaySavedData.get(context.level());
        // nextAttempt advances and marks dirty the persisted counter, so successive calls get
        // different seeds while the same age, counter and id reproduce the same rolls.
        Random random = new Random(context.age().seed()
                ^ data.nextAttempt() * 0x9E3779B97F4A7C15L
                ^ id.hashCode());
        List<BlockPos> frontier = data.frontier(color);
        BlockPos source = selectLoadedSource(context.level(), context.loadedChunks(), frontier, random);
        // No frontier block lies in the loaded chunks (or the list is empty), so this call tries
        // to start a new patch instead of spreading.
        if (source == null) {
            seed(context, color, data, random);
            return;
        }
        BlockState sourceState = context.level().getBlockState(source);
        // The frontier entry no longer holds decay of this color, for example because it was
        // broken or converted, so it is dropped and this call changes nothing else.
        if (!sourceState.is(ModBlocks.DECAY.get()) || sourceState.getValue(DecayBlock.COLOR) != color) {
            data.remove(color, source);
            return;
        }
        // Candidates that fail a filter or lose the roll use up an attempt. The first candidate
        // that wins the roll ends the call whether or not replace succeeds.
        for (int attempt = 0; attempt < RivencraftConfig.decayMaxAttempts(); attempt++) {
            BlockPos target = source.relative(DIRECTIONS[random.nextInt(DIRECTIONS.length)]);
            if (!isLoadedTarget(context.level(), context.loadedChunks(), target)
                    || isSpawnProtected(context.age(), target)) {
                continue;
            }
            BlockState prior = context.level().getBlockState(target);
            if (!canReplace(context.level(), target, prior, color)) {
                continue;
            }
            int difficulty = conversionDifficulty(context.level(), target, prior, color);
            // nextInt(difficulty) is 0 with probability 1/difficulty. For example, a difficulty of
            // 20 gives a 5% chance per candidate.
            if (random.nextInt(difficulty) != 0) {
                continue;
            }
            if (replace(context, target, prior, color)) {
                data.add(color, target);
            }
            return;
        }
    }

    private static void seed(AgeInstabilityRuntime.Context context, DecayBlock.Color color,
            AgeDecaySavedData data, Random random) {
        // Picks a random loaded chunk and a random column in it. The target is one below the
        // MOTION_BLOCKING_NO_LEAVES height, which is the topmost such block.
        ChunkPos chunk = context.loadedChunks().get(random.nextInt(context.loadedChunks().size()));
        int x = chunk.getMinBlockX() + random.nextInt(16);
        int z = chunk.getMinBlockZ() + random.nextInt(16);
        BlockPos pos = new BlockPos(x, context.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        // For an empty column the height minus one falls below the world, and the bounds check in
        // isLoadedTarget rejects it.
        if (!isLoadedTarget(context.level(), context.loadedChunks(), pos)
                || isSpawnProtected(context.age(), pos)) {
            return;
        }
        BlockState prior = context.level().getBlockState(pos);
        if (canReplace(context.level(), pos, prior, color) && replace(context, pos, prior, color)) {
            data.add(color, pos);
        }
    }

    /**
     * Checks at most 16 entries, starting at a random index and wrapping. For example, with size 5
     * and start 3 the order is 3, 4, 0, 1, 2.
     */
    private static BlockPos selectLoadedSource(ServerLevel level, List<ChunkPos> chunks,
            List<BlockPos> frontier, Random random) {
        if (frontier.isEmpty()) return null;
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
     * The position must be within build height, its chunk must be present in the chunk source, and
     * that chunk must be in the run's list. Shifting right by 4 floors negative coordinates too,
     * so -1 maps to chunk -1.
     */
    static boolean isLoadedTarget(ServerLevel level, List<ChunkPos> chunks, BlockPos pos) {
        return level.isInWorldBounds(pos)
                && level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && chunks.contains(new ChunkPos(pos));
    }

    /**
     * With no saved spawn nothing is protected. Otherwise the box is ±4 on X and Z and runs from 2
     * below to 4 above the spawn, all bounds inclusive.
     */
    static boolean isSpawnProtected(AgeDefinition age, BlockPos pos) {
        BlockPos spawn = age.spawn();
        return spawn != null
                && Math.abs(pos.getX() - spawn.getX()) <= 4
                && Math.abs(pos.getZ() - spawn.getZ()) <= 4
                && pos.getY() >= spawn.getY() - 2
                && pos.getY() <= spawn.getY() + 4;
    }

    /**
     * Rejects positions in non-Age levels, unloaded or out-of-bounds positions, protected or
     * portal blocks, block entities, unbreakable blocks (negative destroy speed), fluids and
     * critical blocks.
     */
    static boolean canReplace(ServerLevel level, BlockPos pos, BlockState prior,
            DecayBlock.Color color) {
        if (!AgeInstabilityRuntime.isAgeDimension(level.dimension().location())
                || !level.isInWorldBounds(pos)
                || !level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || prior.is(PROTECTED)
                || prior.is(BlockTags.PORTALS)
                || prior.hasBlockEntity()
                || level.getBlockEntity(pos) != null
                || prior.getDestroySpeed(level, pos) < 0
                || !prior.getFluidState().isEmpty()
                || isCritical(prior)) {
            return false;
        }
        // Decay never replaces decay of its own color.
        return !prior.is(ModBlocks.DECAY.get()) || prior.getValue(DecayBlock.COLOR) != color;
    }

    /**
     * Because && binds tighter than ||, the last clause matches any block in the rivencraft
     * namespace except decay itself; the other clauses list fixed vanilla blocks.
     */
    private static boolean isCritical(BlockState prior) {
        return prior.is(Blocks.BEDROCK)
                || prior.is(Blocks.BARRIER)
                || prior.is(Blocks.END_PORTAL)
                || prior.is(Blocks.END_PORTAL_FRAME)
                || prior.is(Blocks.END_GATEWAY)
                || prior.is(Blocks.NETHER_PORTAL)
                || prior.is(Blocks.COMMAND_BLOCK)
                || prior.is(Blocks.CHAIN_COMMAND_BLOCK)
                || prior.is(Blocks.REPEATING_COMMAND_BLOCK)
                || prior.is(Blocks.STRUCTURE_BLOCK)
                || prior.is(Blocks.JIGSAW)
                || prior.is(Blocks.LIGHT)
                || prior.is(Blocks.REINFORCED_DEEPSLATE)
                || prior.getBlock() != ModBlocks.DECAY.get() && BuiltInRegistries.BLOCK
                .getKey(prior.getBlock()).getNamespace().equals("rivencraft");
    }

    /**
     * Returns N for a 1-in-N conversion chance, and it is always at least 1, as nextInt requires.
     * Hardness is clamped to 0..1000 and truncated before scaling. For example, stone at 1.5
     * becomes 1, giving blue 2, red 1, purple 20 and white 1.
     */
    static int conversionDifficulty(ServerLevel level, BlockPos pos, BlockState prior,
            DecayBlock.Color color) {
        if (prior.isAir()) {
            return switch (color) {
                case BLUE, RED -> 20;
                case PURPLE -> 8;
                case WHITE -> 50;
            };
        }
        // Same-color decay is already excluded by canReplace, so this case is decay of another
        // color.
        if (prior.is(ModBlocks.DECAY.get())) {
            return color == DecayBlock.Color.WHITE ? 1 : 5;
        }
        float hardness = Math.min(1000F, Math.max(0F, prior.getDestroySpeed(level, pos)));
        return switch (color) {
            case BLUE -> Math.max(1, (int) hardness * 2);
            case RED -> Math.max(1, (int) hardness);
            case PURPLE -> Math.max(1, ((int) hardness + 1) * 10);
            case WHITE -> 1;
        };
    }

    private static boolean replace(AgeInstabilityRuntime.Context context, BlockPos pos,
            BlockState prior, DecayBlock.Color color) {
        ServerLevel level = context.level();
        // The fake player stands at the block centre and acts as the actor in both events.
        FakePlayer actor = FakePlayerFactory.getMinecraft(level);
        actor.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // Air has nothing to break, so only solid targets post a break event that listeners may
        // cancel.
        if (!prior.isAir()) {
            var breakEvent = new BlockEvent.BreakEvent(level, pos, prior, actor);
            NeoForge.EVENT_BUS.post(breakEvent);
            if (breakEvent.isCanceled()) {
                return false;
            }
        }
        // Re-read the target after the event callbacks and claim exactly at the mutation.
        if (level.getBlockState(pos) != prior || !context.budget().claim()) {
            return false;
        }
        // The snapshot is taken before setBlock so that restore can put back the prior state if
        // the place event is cancelled.
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        BlockState decay = ModBlocks.DECAY.get().defaultBlockState().setValue(DecayBlock.COLOR, color);
        // Flag 3 notifies neighbours and sends the change to clients. The budget claim made above
        // stays spent on this path.
        if (!level.setBlock(pos, decay, 3)) {
            return false;
        }
        var placeEvent = new BlockEvent.EntityPlaceEvent(snapshot, prior, actor);
        NeoForge.EVENT_BUS.post(placeEvent);
        if (placeEvent.isCanceled()) {
            snapshot.restore();
            return false;
        }
        // Counts only changes that stuck; pulseForTesting sums these through applied.
        context.budget().recordApplied();
        return true;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }
}
