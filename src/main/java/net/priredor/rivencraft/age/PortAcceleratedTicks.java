/*
 * Adds acceleration to Age levels. The page count is saved per level. After each level tick, an
 * Age with pages runs `PortMachineTicks`, then spends a random-tick budget on loaded chunks around
 * players. The budget grows by three attempts per page per eligible section, capped by config.
 * Rotating offsets based on the server tick count spread the work across chunks and sections.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.priredor.rivencraft.PortConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class PortAcceleratedTicks {
	public static final Identifier PAGE = Identifier.fromNamespaceAndPath("rivencraft", "environment/accelerated");

	private PortAcceleratedTicks() {}

	/**
	 * Counts duplicates, so two accelerated pages give 2.
	 */
	public static int pageCount(List<Identifier> pages) {
		return (int) pages.stream().filter(PAGE::equals).count();
	}

	/**
	 * `saveAndJoin` writes the data storage right away instead of waiting for a normal save.
	 */
	public static void configure(ServerLevel level, int pages) {
		if (!(level instanceof PortAgeLevel))
			throw new IllegalArgumentException("Not a Rivencraft Age");
		level.getDataStorage().computeIfAbsent(PortAccelerationSettings.TYPE).setPages(pages);
		level.getDataStorage().saveAndJoin();
	}

	/**
	 * Creates default settings when none exist yet.
	 */
	public static int pages(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(PortAccelerationSettings.TYPE).pages();
	}

	public static void onLevelTickPost(LevelTickEvent.Post event) {
		if (event.getLevel() instanceof PortAgeLevel level)
			tick(level);
	}

	static void tick(ServerLevel level) {
		int maximumAttempts = PortConfig.ACCELERATED_MAX_ATTEMPTS.get();
		int pages = pages(level);
		// Skips everything when the level has no pages, isn't running normally or is frozen.
		// Machine ticks still run when the random-tick attempt limit is zero.
		if (pages == 0 || !level.tickRateManager().runsNormally() || level.tickRateManager().isFrozen()) return;
		PortMachineTicks.tick(level, pages);
		if (maximumAttempts == 0) return;
		List<ChunkPos> chunks = loadedPlayerChunks(level);
		if (chunks.isEmpty()) return;

		// Rotate the starting chunk and section each tick so the budget is spread evenly over time
		int maximumChunks = Math.min(chunks.size(), PortConfig.ACCELERATED_MAX_CHUNKS.get());
		// For example, at tick 10 with 3 chunks the scan starts at index 1 and goes 1, 2, 0,
		// stopping after `maximumChunks`.
		int first = Math.floorMod(level.getServer().getTickCount(), chunks.size());
		List<TickSection> eligible = new ArrayList<>();
		for (int offset = 0; offset < maximumChunks; offset++) {
			ChunkPos pos = chunks.get((first + offset) % chunks.size());
			// `getChunkNow` returns null for a chunk that is not fully loaded, and that chunk is
			// skipped.
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
			if (chunk == null) continue;
			LevelChunkSection[] sections = chunk.getSections();
			for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
				LevelChunkSection section = sections[sectionIndex];
				// Sections with no randomly ticking blocks are left out so the budget isn't spent
				// on them.
				if (!section.isRandomlyTickingBlocks()) continue;
				int baseY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
				eligible.add(new TickSection(pos, baseY, section));
			}
		}
		if (eligible.isEmpty()) return;
		int total = attemptBudget(pages, eligible.size(), maximumAttempts);
		// For example, a total of 10 over 4 sections gives 2 each with 2 left over. The first two
		// sections in rotated order take 3, so 3+3+2+2=10.
		int perSection = total / eligible.size();
		int remainder = total % eligible.size();
		int firstSection = Math.floorMod(level.getServer().getTickCount(), eligible.size());
		RandomSource random = level.getRandom();
		for (int offset = 0; offset < eligible.size(); offset++) {
			TickSection candidate = eligible.get((firstSection + offset) % eligible.size());
			int samples = perSection + (offset < remainder ? 1 : 0);
			for (int sample = 0; sample < samples; sample++) {
				int x = random.nextInt(16);
				int y = random.nextInt(16);
				int z = random.nextInt(16);
				BlockState state = candidate.section().getBlockState(x, y, z);
				if (state.isRandomlyTicking())
					state.randomTick(level, new BlockPos(candidate.chunk().getMinBlockX() + x, candidate.baseY() + y,
							candidate.chunk().getMinBlockZ() + z), random);
			}
		}
	}

	/**
	 * Three attempts per page per section, capped at `maximumAttempts`. The check divides rather
	 * than multiplies, which keeps it in range. With pages 2, 5 sections and max 20, 6 > 4 gives
	 * 20; with pages 1, 5 sections and max 100, the result is 15.
	 */
	static int attemptBudget(int pages, int sections, int maximumAttempts) {
		if (pages < 0 || sections < 0 || maximumAttempts < 0)
			throw new IllegalArgumentException("Negative accelerated tick budget input");
		if (sections == 0)
			return 0;
		long perSection = 3L * pages;
		return perSection > (long) maximumAttempts / sections ? maximumAttempts : (int) (perSection * sections);
	}

	/**
	 * Collects the 3×3 chunk square around each player that the chunk source reports as present.
	 * The linked set merges overlaps and keeps first-seen order.
	 */
	private static List<ChunkPos> loadedPlayerChunks(ServerLevel level) {
		Set<ChunkPos> chunks = new LinkedHashSet<>();
		for (ServerPlayer player : level.players()) {
			ChunkPos center = player.chunkPosition();
			for (int x = -1; x <= 1; x++)
				for (int z = -1; z <= 1; z++) {
					int chunkX = center.x() + x;
					int chunkZ = center.z() + z;
					if (level.getChunkSource().hasChunk(chunkX, chunkZ))
						chunks.add(new ChunkPos(chunkX, chunkZ));
				}
		}
		return new ArrayList<>(chunks);
	}

	private record TickSection(ChunkPos chunk, int baseY, LevelChunkSection section) {}
}
