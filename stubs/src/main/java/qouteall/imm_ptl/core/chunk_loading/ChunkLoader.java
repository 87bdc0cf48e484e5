// Stand-in for Immersive Portals' ChunkLoader: keeps a square of chunks around a centre loaded for a player.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkLoader(ResourceKey<Level> dimension, int x, int z, int radius) {}
