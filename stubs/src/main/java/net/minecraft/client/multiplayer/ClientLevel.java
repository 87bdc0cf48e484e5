// Stand-in for Minecraft's ClientLevel: the client's copy of a level. The headless host may give it a mirror
// (the integrated server's level) from which it reads blocks, block entities and entities.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.ClientClockManager;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientPacketListener connection;
    private final ClientClockManager clockManager = new ClientClockManager();
    private Level mirror;
    private int lastAckedSequence = -1;

    public ClientLevel(ClientPacketListener connection, WritableLevelData levelData, ResourceKey<Level> dimension,
                       RegistryAccess registryAccess, Holder<DimensionType> dimensionType, long biomeZoomSeed) {
        super(levelData, dimension, registryAccess, dimensionType, true, false, biomeZoomSeed, 1_000_000);
        this.connection = connection;
    }

    /** Lets reads see the integrated server's level (set by the headless host). */
    public void setMirror(Level mirror) { this.mirror = mirror; }

    /**
     * The game also confirms or rolls back its predicted block changes up to this sequence; this
     * stub only keeps the highest sequence seen.
     */
    public void handleBlockChangedAck(int sequence) { lastAckedSequence = Math.max(lastAckedSequence, sequence); }
    @Override public ClientClockManager clockManager() { return clockManager; }

    @Override public BlockState getBlockState(BlockPos pos) { return mirror != null ? mirror.getBlockState(pos) : super.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return mirror != null ? mirror.getBlockEntity(pos) : super.getBlockEntity(pos); }
    @Override public boolean hasChunkAt(BlockPos pos) { return mirror != null ? mirror.hasChunkAt(pos) : super.hasChunkAt(pos); }
    @Override public Entity getEntity(int id) { return mirror != null ? mirror.getEntity(id) : super.getEntity(id); }
    @Override public Entity getEntity(UUID id) { return mirror != null ? mirror.getEntity(id) : super.getEntity(id); }
    @Override public List<? extends Player> players() { return mirror != null ? mirror.players() : super.players(); }
}
