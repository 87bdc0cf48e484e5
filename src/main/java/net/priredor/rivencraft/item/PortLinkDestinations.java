/*
 * Computes relative link targets and optional arrival platforms. A relative link keeps the
 * player's offset from the source level's spawn and applies it to the target level's spawn.
 */
package net.priredor.rivencraft.item;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class PortLinkDestinations {
    private PortLinkDestinations() {
    }

    public static BlockPos relativeOrigin(BlockPos sourceSpawn, BlockPos destinationSpawn, BlockPos departure) {
        // Example: source spawn (0, 64, 0), target spawn (100, 70, -20) and departure (5, 65, 3)
        // give (105, 71, -17).
        return destinationSpawn.offset(
                departure.getX() - sourceSpawn.getX(),
                departure.getY() - sourceSpawn.getY(),
                departure.getZ() - sourceSpawn.getZ());
    }

    public static BlockPos relativeOrigin(ServerLevel source, ServerLevel target, BlockPos departure) {
        BlockPos sourceSpawn = source.getRespawnData().pos();
        BlockPos targetSpawn = target.getRespawnData().pos();
        return relativeOrigin(sourceSpawn, targetSpawn, departure);
    }

    public static LinkBookTarget resolve(ServerLevel source, ServerLevel target, BlockPos departure,
            LinkBookTarget written, LinkProperties properties) {
        if (!properties.has(LinkProperties.RELATIVE_LINK)) return written;
        BlockPos pos = relativeOrigin(source, target, departure);
        // Only the position is replaced; the written dimension, yaw and pitch are kept, and x and
        // z get 0.5 to stand at the block centre.
        return new LinkBookTarget(written.dimension(), pos.getX() + 0.5,
                pos.getY(), pos.getZ() + 0.5, written.yaw(), written.pitch());
    }

    public static void generatePlatform(ServerLevel level, Vec3 arrival, LinkProperties properties) {
        if (!properties.has(LinkProperties.GENERATE_PLATFORM)) return;
        BlockPos feet = BlockPos.containing(arrival);
        BlockPos floor = feet.below();
        // A cloud platform block is placed under the feet only when both that block and the block
        // two above the feet are empty. An existing floor is never replaced.
        if (level.isEmptyBlock(floor) && level.isEmptyBlock(feet.above(2))) {
            level.setBlock(floor, Rivencraft.CLOUD_PLATFORM.get().defaultBlockState(), 3);
        }
    }
}
