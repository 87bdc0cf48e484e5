// Stand-in for Minecraft's ResourceManager: looks up pack files by identifier.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;
import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    // Reads assets/<namespace>/<path> (or data/...) from the class path under the given root folder.
    static ResourceManager classpath(String root) {
        return id -> {
            String path = root + "/" + id.getNamespace() + "/" + id.getPath();
            return ResourceManager.class.getClassLoader().getResource(path) == null ? Optional.empty()
                    : Optional.of(() -> ResourceManager.class.getClassLoader().getResourceAsStream(path));
        };
    }
}
