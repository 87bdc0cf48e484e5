// Stand-in for Minecraft's DimensionDataStorage: saved data of one level, written as gzipped NBT under <level>/data.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage implements AutoCloseable {
    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    public Path getDataFile(Identifier id) {
        Path folder = id.getNamespace().equals("minecraft") ? dataFolder : dataFolder.resolve(id.getNamespace());
        return folder.resolve(id.getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T found = get(type);
        if (found != null) return found;
        T created = type.constructor().get();
        set(type, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    @Nullable public <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> Optional.ofNullable(read(type))).orElse(null);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, Optional.of(data));
        data.setDirty();
    }

    @Nullable private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = getDataFile(type.id());
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            Tag data = root.get("data");
            // The stored tag is parsed as it is, with no data fixing; Minecraft upgrades old saved
            // data first.
            return type.codec().parse(RegistryOps.create(NbtOps.INSTANCE, registries), data).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        @SuppressWarnings("unchecked") T typed = (T) data;
        Tag encoded = type.codec().encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), typed).getOrThrow();
        CompoundTag root = new CompoundTag();
        root.put("data", encoded);
        // A fixed data version is written here; Minecraft writes the running game's own data
        // version.
        root.putInt("DataVersion", 4700);
        Path file = getDataFile(type.id());
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        data.setDirty(false);
    }

    // Writes every dirty entry now (the stand-in saves synchronously).
    public void saveAndJoin() {
        cache.forEach((type, data) -> data.filter(SavedData::isDirty).ifPresent(d -> write(type, d)));
    }

    @Override public void close() { saveAndJoin(); }
}
