/*
 * Registers an admin-only rivencraft_port library command tree for inspecting and forcing the
 * seed-based library feature. Each subcommand reads the source's level and position and calls into
 * PortLibraryFeature. Together they place a library on the spot, override spacing for the session,
 * find the nearest candidate chunk, probe or list a chunk's library chest, and teleport the player
 * beside the nearest loaded library. The spacing override is cleared when the server stops.
 */
package net.priredor.rivencraft.age;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Set;

import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Operator diagnostics for proving and testing seed-derived discovery. */
@EventBusSubscriber(modid = "rivencraft")
public final class PortLibraryCommands {
	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		// The permission check sits on the root, so every subcommand inherits it.
		var root = Commands.literal("rivencraft_port").requires(Commands.hasPermission(Commands.LEVEL_ADMINS));
		root.then(Commands.literal("library")
				.then(Commands.literal("test_place").executes(context -> {
					ServerLevel level = context.getSource().getLevel();
					// Non-player sources such as the console place the library facing north.
					Direction direction = context.getSource().getEntity() instanceof Player player ? player.getDirection() : Direction.NORTH;
					var result = PortLibraryFeature.testPlace(level, BlockPos.containing(context.getSource().getPosition()),
							direction, level.getSeed(), PortLibraryWriting.get(level.getServer()).symbols(level.dimension().identifier()));
					if (result.isEmpty()) {
						context.getSource().sendFailure(Component.literal("No clear placement nearby; use open ground with headroom."));
						return 0;
					}
					context.getSource().sendSuccess(() -> Component.literal("Library placed. Chest: " + result.get().toShortString()), false);
					return 1;
				}))
				.then(Commands.literal("test_spacing")
						.then(Commands.argument("chunks", IntegerArgumentType.integer(1, 32)).executes(context -> {
							ServerLevel level = context.getSource().getLevel();
							// Only dimensions listed among saved Ages accept the override; any
							// other level throws.
							if (!RuntimeAgeBackend.savedAges(level.getServer()).containsKey(level.dimension().identifier()))
								throw new IllegalArgumentException("Use this test override inside a Rivencraft Age");
							int spacing = IntegerArgumentType.getInteger(context, "chunks");
							// The override is keyed by level seed and affects only chunks
							// generated afterwards.
							PortLibraryFeature.setTestSpacing(level.getSeed(), spacing);
							context.getSource().sendSuccess(() -> Component.literal("Session-only library spacing: "
									+ spacing + " chunks. Applies to newly generated chunks; 32 restores normal spacing."), false);
							return 1;
						})))
				.then(Commands.literal("candidate").executes(context -> {
					ServerLevel level = context.getSource().getLevel();
					ChunkPos origin = ChunkPos.containing(BlockPos.containing(context.getSource().getPosition()));
					ChunkPos best = null; long distance = Long.MAX_VALUE;
					// Searches both the default 32-chunk grid and the seed's current spacing, so
					// an override never hides default candidates.
					for (int spacing : new int[]{32, PortLibraryFeature.spacing(level.getSeed())}) {
						// floorDiv keeps negative chunks in the right region: with spacing 32,
						// chunk -1 is region -1 and chunk 70 is region 2, so the 5x5 window covers
						// regions 0 to 4.
						int rx = Math.floorDiv(origin.x(), spacing), rz = Math.floorDiv(origin.z(), spacing);
						for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
							ChunkPos candidate = PortLibraryFeature.candidateChunk(level.getSeed(), rx + dx, rz + dz, spacing);
							// Squared chunk distance is computed in long, and a tie keeps the
							// candidate found first.
							long x = candidate.x() - origin.x(), z = candidate.z() - origin.z(), d = x * x + z * z;
							if (d < distance) { distance = d; best = candidate; }
						}
					}
					// Copied to an effectively final local for the lambda; after 25 candidates per
					// spacing, best has been set.
					ChunkPos candidate = best;
					context.getSource().sendSuccess(() -> Component.literal("Nearest candidate chunk " + candidate + ", center X="
							+ (candidate.getMinBlockX() + 8) + " Z=" + (candidate.getMinBlockZ() + 8)
							+ ". A candidate is not a guaranteed library: footing, slope and clear space must pass."), false);
					return 1;
				}))
				.then(Commands.literal("probe").executes(context -> {
					ServerLevel level = context.getSource().getLevel();
					LevelChunk chunk = level.getChunkAt(BlockPos.containing(context.getSource().getPosition()));
					// A chest already marked in the chunk is reported first; otherwise check
					// explains whether generation would accept this chunk.
					var chest = PortLibraryFeature.libraryChest(chunk);
					if (chest.isPresent()) {
						context.getSource().sendSuccess(() -> Component.literal("Generated library chest: " + chest.get().toShortString()), false);
					} else {
						var check = PortLibraryFeature.check(level, chunk.getPos(), level.getSeed());
						context.getSource().sendSuccess(() -> Component.literal(check.eligible()
								? "Eligible library candidate, floor Y=" + check.floorY()
								: "No library in this chunk: " + check.reason()), false);
					}
					return 1;
				}))
				.then(Commands.literal("inspect_loot").executes(context -> {
					ServerLevel level = context.getSource().getLevel();
					LevelChunk chunk = level.getChunkAt(BlockPos.containing(context.getSource().getPosition()));
					var pos = PortLibraryFeature.libraryChest(chunk);
					if (pos.isEmpty()) { context.getSource().sendFailure(Component.literal("No marked library chest in this chunk.")); return 0; }
					ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(pos.get());
					ArrayList<String> items = new ArrayList<>();
					for (int i = 0; i < chest.getContainerSize(); i++) {
						ItemStack item = chest.getItem(i);
						if (!item.isEmpty()) items.add(item.getCount() + "x " + item.getHoverName().getString());
					}
					// Counts book stand block entities in this chunk only.
					long stands = chunk.getBlockEntities().values().stream().filter(be -> be instanceof BookStandBlockEntity).count();
					context.getSource().sendSuccess(() -> Component.literal("Library at " + pos.get().toShortString()
							+ "; stands in this chunk=" + stands + "; chest=" + items), false);
					return 1;
				}))
				.then(Commands.literal("nearest_loaded").executes(context -> {
					ServerPlayer player = context.getSource().getPlayerOrException();
					ServerLevel level = player.level();
					ChunkPos origin = player.chunkPosition();
					BlockPos best = null;
					double distance = Double.MAX_VALUE;
					// Scans a 33 by 33 chunk square around the player but reads only loaded
					// chunks, never loading new ones.
					for (int x = origin.x() - 16; x <= origin.x() + 16; x++) {
						for (int z = origin.z() - 16; z <= origin.z() + 16; z++) {
							LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
							if (chunk == null) continue;
							var found = PortLibraryFeature.libraryChest(chunk);
							if (found.isPresent()) {
								// Picks the chest nearest by squared block distance to its center.
								double d = player.distanceToSqr(Vec3.atCenterOf(found.get()));
								if (d < distance) { distance = d; best = found.get(); }
							}
						}
					}
					if (best == null) { context.getSource().sendFailure(Component.literal("No library in loaded chunks within 16 chunks. Use candidate or test_spacing to explore new terrain.")); return 0; }
					Direction facing = level.getBlockState(best).getValue(ChestBlock.FACING);
					// The aisle spot is two blocks out from the chest front and one block toward
					// the counter-clockwise side of that facing.
					BlockPos feet = best.relative(facing, 2).relative(facing.getCounterClockWise());
					Vec3 target = Vec3.atBottomCenterOf(feet);
					// Teleports only when the floor's top face is sturdy, the feet and head blocks
					// hold no fluid, and the player's box fits at the target.
					boolean usable = level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
							&& level.getFluidState(feet).isEmpty() && level.getFluidState(feet.above()).isEmpty()
							&& level.noCollision(player, player.getBoundingBox().move(target.subtract(player.position())));
					if (!usable) { context.getSource().sendFailure(Component.literal("Library found at " + best.toShortString() + " but its aisle is obstructed.")); return 0; }
					// Yaw turns the player back toward the chest, with level pitch.
					player.teleportTo(level, target.x, target.y, target.z, Set.of(), facing.getOpposite().toYRot(), 0.0F, true);
					return 1;
				})));
		event.getDispatcher().register(root);
	}

	/**
	 * Drops the session spacing override so it never carries into the next server run.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) { PortLibraryFeature.clearTestSpacing(); }
}
