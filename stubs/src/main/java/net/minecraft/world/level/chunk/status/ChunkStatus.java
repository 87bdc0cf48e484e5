// Stand-in for Minecraft's ChunkStatus: generation steps, in order. Below FEATURES a chunk holds terrain only.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    private static final java.util.List<ChunkStatus> ALL = new java.util.ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    /**
     * Takes the place of Minecraft's noise, surface and carvers steps, so the later steps have
     * lower indexes here than in Minecraft.
     */
    public static final ChunkStatus TERRAIN = new ChunkStatus("terrain");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;
    private ChunkStatus(String name) { this.name = name; this.index = ALL.size(); ALL.add(this); }
    public String getName() { return name; }
    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }
    public boolean isAfter(ChunkStatus other) { return index > other.index; }
    public static java.util.List<ChunkStatus> getStatusList() { return ALL; }
    @Override public String toString() { return name; }
}
