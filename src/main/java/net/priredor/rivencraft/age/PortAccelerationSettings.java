/*
 * Stores one non-negative page count as per-level saved data under the rivencraft acceleration id,
 * serialized as a single "pages" field. A level with no stored record starts at zero, and every
 * change goes through setPages.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class PortAccelerationSettings extends SavedData {
    private static final Codec<PortAccelerationSettings> CODEC = Codec.intRange(0, Integer.MAX_VALUE).fieldOf("pages").codec()
            .xmap(PortAccelerationSettings::new, settings -> settings.pages);
    static final SavedDataType<PortAccelerationSettings> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("rivencraft", "acceleration"), () -> new PortAccelerationSettings(0), CODEC);
    private int pages;

    private PortAccelerationSettings(int pages) {
        this.pages = pages;
    }

    int pages() {
        return pages;
    }

    void setPages(int pages) {
        if (pages < 0) {
            throw new IllegalArgumentException("Negative Accelerated page count");
        }
        this.pages = pages;
        // Marking the data dirty is what gets the new count written when the data storage next
        // saves.
        setDirty();
    }
}
