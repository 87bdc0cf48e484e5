/*
 * Reads six block model JSON files from the classpath and checks that every texture they reference
 * in the `rivencraft` namespace has a bundled PNG. It then checks that the library structure
 * template is on the classpath. Missing files fail through the helper's assertions. An
 * `IOException` while reading or closing a model is rethrown unchecked with the model path
 * attached.
 */
package net.priredor.rivencraft.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies that packaged block model textures and the library template are present at runtime. */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class PackagedResourceGameTests {
    private PackagedResourceGameTests() {
    }

    @GameTest(template = "empty")
    public static void coreModelsResolveBundledTextures(GameTestHelper helper) {
        // Each name maps to `assets/rivencraft/models/block/<name>.json`, the same layout the
        // texture path below assumes.
        for (String model : List.of("book_binder", "ink_mixer", "writing_desk", "book_receptacle", "crystal_block", "crystal_portal")) {
            String path = "assets/rivencraft/models/block/" + model + ".json";
            try (InputStream stream = resource(path)) {
                // This assertion runs before parsing, so a missing model is reported with its path
                // instead of reaching the reader as null.
                helper.assertTrue(stream != null, "Missing packaged block model " + path);
                JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                // Models with no `textures` object have nothing to check here and are skipped, not
                // failed.
                if (!json.has("textures")) continue;
                for (var texture : json.getAsJsonObject("textures").entrySet()) {
                    String reference = texture.getValue().getAsString();
                    // References in other namespaces, such as `minecraft:block/stone`, are left
                    // unchecked because they are not packaged in this JAR.
                    if (!reference.startsWith("rivencraft:")) continue;
                    // Example: `rivencraft:block/ink_mixer` becomes
                    // `assets/rivencraft/textures/block/ink_mixer.png`.
                    String texturePath = "assets/rivencraft/textures/" + reference.substring("rivencraft:".length()) + ".png";
                    helper.assertTrue(PackagedResourceGameTests.class.getClassLoader().getResource(texturePath) != null,
                            "Model " + model + " references missing texture " + texturePath);
                }
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot inspect " + path, exception);
            }
        }
        // This check runs once, after every model passed, so it is not repeated per model.
        helper.assertTrue(PackagedResourceGameTests.class.getClassLoader()
                        .getResource("data/rivencraft/structure/mystcraft_library.nbt") != null,
                "The Legacy library template must be included in the mod JAR");
        helper.succeed();
    }

    /**
     * Returns null rather than throwing when the path is absent, which the caller's assertion
     * relies on.
     */
    private static InputStream resource(String path) {
        return PackagedResourceGameTests.class.getClassLoader().getResourceAsStream(path);
    }
}
