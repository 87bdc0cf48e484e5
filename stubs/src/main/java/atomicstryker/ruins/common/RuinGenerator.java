// Stand-in for the Ruins mod's RuinGenerator: decides how many ruin spawn attempts a chunk gets.
package atomicstryker.ruins.common;

import net.minecraft.world.level.Level;

public class RuinGenerator {
    private final FileHandler fileHandler;

    public RuinGenerator(FileHandler fileHandler) { this.fileHandler = fileHandler; }

    /** Returns the number of spawn attempts made for an overworld-like chunk. */
    public int generateNormal(Level level, int chunkX, int chunkZ) {
        int tries = fileHandler.triesPerChunkNormal;
        return Math.max(0, tries);
    }
    /** Returns the number of spawn attempts made for a nether chunk. */
    public int generateNether(Level level, int chunkX, int chunkZ) {
        int tries = fileHandler.triesPerChunkNether;
        return Math.max(0, tries);
    }
}
