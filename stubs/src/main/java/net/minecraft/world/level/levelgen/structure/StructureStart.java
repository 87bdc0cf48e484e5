// Stand-in for Minecraft's StructureStart: a structure started in a chunk, with its bounding box (plain: vanilla structures never start).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public record StructureStart(Structure structure, ChunkPos chunkPos, BoundingBox boundingBox) {
    public boolean isValid() { return true; }
}
