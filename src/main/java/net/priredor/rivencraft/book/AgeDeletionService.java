/*
 * Retires an Age in a fixed order: registry check, occupancy check, dimension unload, path checks,
 * archive move, and finally marking the Age dead. Every early return before markDead leaves the
 * registry unchanged, so the call can be retried once the reported Result is dealt with. Dimension
 * data is moved out of the world folder into a sibling "-retired-ages" folder and is not
 * discarded.
 */
package net.priredor.rivencraft.book;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** Retires an Age by marking it dead in the registry and moving only its owned dimension data. */
public final class AgeDeletionService {
    public enum Result { RETIRED, ALREADY_DEAD, OCCUPIED, UNLOAD_FAILED, STORAGE_FAILED }
    private AgeDeletionService() {}

    public static Result retire(MinecraftServer server, AgeDefinition age) {
        AgeRegistrySavedData registry = AgeRegistrySavedData.get(server.overworld());
        // This check comes first, so a repeated call on a retired Age never touches storage.
        if (registry.isDead(age.id())) return Result.ALREADY_DEAD;
        ServerLevel level = server.getLevel(AgeDimensionService.dimensionKey(age));
        // Only a loaded level can be occupied, and an unloaded one (null) skips this check.
        if (level != null && !level.players().isEmpty()) return Result.OCCUPIED;
        // The level must be fully unloaded before its folder is moved, because a loaded level can
        // still write chunk data into it.
        if (AgeDimensionService.unload(server, age) == AgeDimensionService.UnloadResult.FAILED) return Result.UNLOAD_FAILED;

        // Only Rivencraft's per-Age dimension folder may be touched. The directory is retained
        // as an archive; its files are removed only after they have been copied there.
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path ageRoot = world.resolve("dimensions/rivencraft/age").normalize();
        Path data = world.resolve("dimensions").resolve(age.dimensionId().getNamespace()).resolve(age.dimensionId().getPath()).normalize();
        // normalize() resolves "..", so a path such as "age/../x" ends up outside ageRoot and is
        // rejected. An empty remainder would make data equal ageRoot, which is rejected so that
        // the whole age folder is never moved.
        if (!data.startsWith(ageRoot) || data.equals(ageRoot) || !"rivencraft".equals(age.dimensionId().getNamespace()) || !age.dimensionId().getPath().startsWith("age/")) {
            return Result.STORAGE_FAILED;
        }
        try {
            // Each directory from dimensions down to the Age folder is checked for symbolic links,
            // so the move cannot follow one out of the world.
            if (Files.isSymbolicLink(world.resolve("dimensions")) || Files.isSymbolicLink(world.resolve("dimensions/rivencraft")) || Files.isSymbolicLink(ageRoot) || Files.isSymbolicLink(data)) {
                return Result.STORAGE_FAILED;
            }
            // When the Age never wrote any data, nothing is archived and the Age is still marked
            // dead.
            if (Files.exists(data, LinkOption.NOFOLLOW_LINKS)) {
                // For a world at <saves>/<world>, the archive is <saves>/<world>-retired-ages/<age
                // uuid>.
                Path archive = world.getParent().resolve(world.getFileName() + "-retired-ages").resolve(age.id().toString());
                // An existing archive is never overwritten, and the retirement stops with
                // STORAGE_FAILED.
                if (Files.exists(archive, LinkOption.NOFOLLOW_LINKS)) return Result.STORAGE_FAILED;
                Files.createDirectories(archive.getParent());
                try {
                    Files.move(data, archive, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException exception) {
                    // An atomic rename fails across file stores, so the data is copied in full
                    // first and the source is deleted only after every copy has succeeded.
                    copyThenDelete(data, archive);
                }
                Rivencraft.LOGGER.warn("Retired Age {} data moved from {} to {}", age.id(), data, archive);
            }
        } catch (IOException exception) {
            Rivencraft.LOGGER.error("Cannot archive data for Age {}", age.id(), exception);
            return Result.STORAGE_FAILED;
        }
        // The Age is marked dead only after the storage step has succeeded or was not needed.
        registry.markDead(age.id());
        return Result.RETIRED;
    }

    private static void copyThenDelete(Path source, Path target) throws IOException {
        // Files.walk is pre-order, so each directory is created before its contents. The first
        // entry is the source itself, which relativizes to "" and copies to target.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
            }
        }
        try (Stream<Path> paths = Files.walk(source)) {
            // Sorting in reverse puts children before their parents (a path sorts after its own
            // prefix), so every directory is empty by the time it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
