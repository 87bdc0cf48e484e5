// Stand-in for Minecraft's LevelStorageSource: the saves folder and access to one world folder in it.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }
    /**
     * No session lock is taken, unlike Minecraft, so close below has nothing to release.
     */
    public LevelStorageAccess createAccess(String levelId) { return new LevelStorageAccess(baseDir.resolve(levelId)); }

    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelPath;

        public LevelStorageAccess(Path levelPath) { this.levelPath = levelPath; }
        public Path getLevelPath(LevelResource resource) { return levelPath.resolve(resource.id()).normalize(); }

        // Overworld: the world folder; any other level: dimensions/<namespace>/<path>.
        public Path getDimensionPath(ResourceKey<Level> dimension) {
            if (dimension == Level.OVERWORLD || dimension.equals(Level.OVERWORLD)) return levelPath;
            return levelPath.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
        }

        @Override public void close() {}
    }
}
