// Stand-in for Minecraft's StructureTemplateManager: the structure templates known by id (registered, or read from the data files on the class path).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

    /** Known templates, else the data file data/<namespace>/structure/<path>.nbt on the class path (gzip NBT), else empty. */
    public Optional<StructureTemplate> get(Identifier id) {
        return Optional.ofNullable(templates.computeIfAbsent(id, StructureTemplateManager::loadResource));
    }

    private static StructureTemplate loadResource(Identifier id) {
        try (InputStream in = StructureTemplateManager.class.getResourceAsStream("/data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt")) {
            if (in == null) return null;
            StructureTemplate template = new StructureTemplate();
            template.load(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return template;
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read structure template " + id, exception);
        }
    }
}
