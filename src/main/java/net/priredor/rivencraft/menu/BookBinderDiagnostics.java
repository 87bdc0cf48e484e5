/*
 * Stores one server-wide on/off flag for binder diagnostic messages in the overworld's saved-data
 * storage, so every dimension reads the same instance. get loads or creates it through FACTORY,
 * setEnabled marks it dirty only on a real change so save writes "Enabled", and visibleTo requires
 * both the flag and permission level 2.
 */
package net.priredor.rivencraft.menu;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide binder diagnostics setting, stored with the overworld. */
public final class BookBinderDiagnostics extends SavedData {
    private static final String DATA_NAME = "rivencraft_binder_diagnostics";
    private static final Factory<BookBinderDiagnostics> FACTORY = new Factory<>(BookBinderDiagnostics::new,
            BookBinderDiagnostics::load, null);
    private boolean enabled;

    public static BookBinderDiagnostics get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean visibleTo(ServerPlayer player) {
        return visibleTo(player.hasPermissions(2));
    }

    boolean visibleTo(boolean operator) {
        return enabled && operator;
    }

    /** Returns {@code false} for an unchanged value. */
    public boolean setEnabled(boolean enabled) {
        // Returning false here means a repeated toggle neither marks the data dirty nor reports a
        // change.
        if (this.enabled == enabled) return false;
        this.enabled = enabled;
        setDirty();
        return true;
    }

    static BookBinderDiagnostics load(CompoundTag tag, HolderLookup.Provider registries) {
        BookBinderDiagnostics data = new BookBinderDiagnostics();
        // getBoolean yields false for a missing key, so a new world starts with diagnostics off.
        data.enabled = tag.getBoolean("Enabled");
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Enabled", enabled);
        return tag;
    }
}
