// Stand-in for Minecraft's chunk storage: one gzip NBT file per chunk, <folder>/<x>.<z>.dat, holding its status,
// per section a palette and indices of block states and of biomes, its block entities and its entities (players aside).
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class ChunkStorage {
    private final Path folder;
    private final Set<ChunkPos> withEntities = new HashSet<>(); // chunks whose file holds entities

    public ChunkStorage(Path folder) { this.folder = folder; }

    private Path file(LevelChunk chunk) { return folder.resolve(chunk.getPos().x() + "." + chunk.getPos().z() + ".dat"); }

    public void write(LevelChunk chunk) throws IOException {
        HolderLookup.Provider registries = chunk.getLevel().registryAccess();
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", chunk.getPersistedStatus().getName());
        ListTag sections = new ListTag();
        for (LevelChunkSection section : chunk.getSections()) {
            CompoundTag s = new CompoundTag();
            s.put("block_states", writeValues(section.getStates(), 16, ChunkStorage::writeState));
            s.put("biomes", writeValues(section.getBiomes(), 4, biome -> StringTag.valueOf(biome.getRegisteredName())));
            sections.add(s);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) blockEntities.add(blockEntity.saveWithFullMetadata(registries));
        tag.put("block_entities", blockEntities);
        // Entities go into the chunk file here, where Minecraft keeps them in separate entity
        // files.
        ListTag entities = new ListTag();
        for (Entity entity : entities(chunk)) {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
            if (entity.save(output)) entities.add(output.buildResult());
        }
        tag.put("entities", entities);
        if (entities.isEmpty()) withEntities.remove(chunk.getPos()); else withEntities.add(chunk.getPos());
        Files.createDirectories(folder);
        NbtIo.writeCompressed(tag, file(chunk));
    }

    // Fills a fresh chunk from its file; false when there is none.
    public boolean read(LevelChunk chunk) throws IOException {
        Path file = file(chunk);
        if (!Files.exists(file)) return false;
        HolderLookup.Provider registries = chunk.getLevel().registryAccess();
        HolderLookup.RegistryLookup<net.minecraft.world.level.biome.Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        String status = tag.getString("Status");
        chunk.setPersistedStatus(ChunkStatus.getStatusList().stream().filter(s -> s.getName().equals(status)).findFirst().orElse(ChunkStatus.EMPTY));
        ListTag sections = tag.getListOrEmpty("sections");
        for (int i = 0; i < sections.size(); i++) {
            // Sections are matched by their position in the list, where Minecraft saves each
            // section's Y and places it by that.
            LevelChunkSection section = chunk.getSection(i);
            readValues(sections.getCompound(i).getCompound("block_states"), 16, ChunkStorage::readState, section::setBlockState);
            readValues(sections.getCompound(i).getCompound("biomes"), 4,
                    t -> biomes.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(((StringTag) t).value()))), section::setNoiseBiome);
        }
        for (Tag t : tag.getListOrEmpty("block_entities")) {
            CompoundTag entity = (CompoundTag) t;
            BlockPos pos = new BlockPos(entity.getInt("x"), entity.getInt("y"), entity.getInt("z"));
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), entity, registries);
            if (blockEntity != null) chunk.setBlockEntity(blockEntity);
        }
        for (Tag t : tag.getListOrEmpty("entities")) {
            CompoundTag data = (CompoundTag) t;
            Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(data.getString("id")))
                    .map(type -> type.create(chunk.getLevel(), EntitySpawnReason.LOAD)).orElse(null);
            if (entity == null) continue;
            entity.load(TagValueInput.create(ProblemReporter.DISCARDING, registries, data));
            ((ServerLevel) chunk.getLevel()).addEntity(entity, true);
            withEntities.add(chunk.getPos());
        }
        return true;
    }

    // Written even when the blocks did not change: entities change and move without marking their chunk.
    public boolean hasEntities(LevelChunk chunk) { return withEntities.contains(chunk.getPos()) || !entities(chunk).isEmpty(); }

    private static List<Entity> entities(LevelChunk chunk) {
        return chunk.getLevel().entities.stream().filter(e -> !(e instanceof Player) && e.chunkPosition().equals(chunk.getPos())).toList();
    }

    // A palette of the distinct values and, when there are several, each position's palette index (y, z, x order).
    private static <T> CompoundTag writeValues(PalettedContainerRO<T> values, int size, Function<T, Tag> encode) {
        Map<T, Integer> ids = new LinkedHashMap<>();
        int[] data = new int[size * size * size];
        int n = 0;
        for (int y = 0; y < size; y++) for (int z = 0; z < size; z++) for (int x = 0; x < size; x++)
            data[n++] = ids.computeIfAbsent(values.get(x, y, z), v -> ids.size());
        ListTag palette = new ListTag();
        for (T value : ids.keySet()) palette.add(encode.apply(value));
        CompoundTag tag = new CompoundTag();
        tag.put("palette", palette);
        // Each index takes one int here, where Minecraft packs the indices into a long array. As
        // in Minecraft, a one-value palette stores no data.
        if (ids.size() > 1) tag.putIntArray("data", data);
        return tag;
    }

    private interface Setter<T> { void set(int x, int y, int z, T value); }

    private static <T> void readValues(CompoundTag tag, int size, Function<Tag, T> decode, Setter<T> setter) {
        List<T> palette = tag.getListOrEmpty("palette").stream().map(decode).toList();
        int[] data = tag.getIntArray("data");
        int n = 0;
        for (int y = 0; y < size; y++) for (int z = 0; z < size; z++) for (int x = 0; x < size; x++, n++)
            setter.set(x, y, z, palette.get(data.length == 0 ? 0 : data[n]));
    }

    private static Tag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getProperties()) properties.putString(property.getName(), valueName(state, property));
        if (!properties.getAllKeys().isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }

    private static BlockState readState(Tag t) {
        CompoundTag tag = (CompoundTag) t;
        BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(tag.getString("Name"))).defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (property != null) state = withValue(state, property, properties.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
