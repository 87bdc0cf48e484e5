/*
 * Runs extra block-entity ticks for a server level, scaled by a page count. It keeps one
 * AcceleratedMachineWork per level and passes it the level's ticker list, the configured candidate
 * and tick limits, an eligibility test and TickingBlockEntity::tick as the action.
 */
package net.priredor.rivencraft.age;

import java.util.Map;
import java.util.WeakHashMap;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.mixin.LevelBlockEntityTickersAccessor;
import net.priredor.rivencraft.shared.AcceleratedMachineWork;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

public final class PortMachineTicks {
	/**
	 * Weak keys let a level's work object go once nothing else holds that level.
	 */
	private static final Map<ServerLevel, AcceleratedMachineWork> WORK = new WeakHashMap<>();

	private PortMachineTicks() {
	}

	public static void tick(ServerLevel level, int pages) {
		// A zero or negative page count, or a stepping or frozen tick rate, means no extra work
		// this tick.
		if (pages <= 0 || !level.tickRateManager().runsNormally() || level.tickRateManager().isFrozen())
			return;
		WORK.computeIfAbsent(level, ignored -> new AcceleratedMachineWork()).run(
			((LevelBlockEntityTickersAccessor) level).rivencraft$blockEntityTickers(), pages,
			PortConfig.ACCELERATED_MACHINE_CANDIDATES.get(), PortConfig.ACCELERATED_MACHINE_TICKS.get(),
			ticker -> eligible(level, ticker), TickingBlockEntity::tick);
	}

	private static boolean eligible(ServerLevel level, TickingBlockEntity ticker) {
		BlockPos pos = ticker.getPos();
		// Checked for each ticker, which also repeats the tick-rate tests on every check.
		return level.tickRateManager().runsNormally() && !level.tickRateManager().isFrozen() && !ticker.isRemoved() &&
			level.getWorldBorder().isWithinBounds(pos) && level.hasChunkAt(pos) && level.shouldTickBlocksAt(pos);
	}
}
