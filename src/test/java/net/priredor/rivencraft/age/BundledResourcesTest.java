/*
 * Reads bundled resources without a server. The symbol index goes through PortSymbolPages, the
 * block instability baseline through PortBlockInstability, and the mixin config through the class
 * loader. Unlike the host tests it extends no base class and starts no session.
 */
package net.priredor.rivencraft.age;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.priredor.rivencraft.writing.PortSymbolPages;
import org.junit.jupiter.api.Test;

class BundledResourcesTest {
    @Test
    void symbolIndexAndBlockBaselineLoadThroughTheirReaders() {
        var terrain = PortSymbolPages.find(Identifier.fromNamespaceAndPath("rivencraft", "terrain/flat"));
        assertEquals("terrain", terrain.role());
        // A biome_controller role moves the entry into the biome generation category.
        assertEquals("rivencraft:biome_generation",
                PortSymbolPages.find(Identifier.fromNamespaceAndPath("rivencraft", "biome/single")).category());
        // The sealed pool that sealed notebooks draw from must hold at least 16 ids and, below,
        // must not contain the small corrupted page.
        assertTrue(PortSymbolPages.sealedCandidateIds().size() >= 16);
        assertFalse(PortSymbolPages.sealedCandidateIds().contains(
                Identifier.fromNamespaceAndPath("rivencraft", "corrupted/small")));
        // Nothing sampled: the bundled default stands in.
        assertEquals(38.0, PortBlockInstability.baselineAverage(Identifier.withDefaultNamespace("iron_ore"), Map.of(), 4));
    }

    @Test
    void mixinConfigNamesOnlyExistingClasses() throws Exception {
        var loader = getClass().getClassLoader();
        try (var reader = new InputStreamReader(loader.getResourceAsStream("rivencraft.mixins.json"), StandardCharsets.UTF_8)) {
            var config = JsonParser.parseReader(reader).getAsJsonObject();
            var pkg = config.get("package").getAsString();
            int count = 0;
            for (var side : new String[]{"mixins", "client"}) {
                for (JsonElement name : config.getAsJsonArray(side)) {
                    // Each entry becomes a class file path: package p.mixin with entry LevelMixin
                    // gives p/mixin/LevelMixin.class, looked up on the test class path.
                    assertNotNull(loader.getResource((pkg + "." + name.getAsString()).replace('.', '/') + ".class"), name.getAsString());
                    count++;
                }
            }
            // Both arrays together must list exactly 15 entries, so adding or removing a mixin
            // means changing this count.
            assertEquals(15, count);
        }
    }
}
