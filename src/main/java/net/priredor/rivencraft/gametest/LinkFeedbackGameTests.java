/*
 * Runs two server-side game tests in the empty template against link option flags and link sound
 * selection. The first builds a LinkProperties from a bit mask and checks that forDescriptiveBook
 * clears the intra-linking flags while keeping the shared ones. The second checks which ModSounds
 * entry LinkVisualEffects.sound picks for each flag and travel mode. Neither test places blocks or
 * keeps state, so they can run in any order.
 */
package net.priredor.rivencraft.gametest;

import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.book.LinkVisualEffects;
import net.priredor.rivencraft.registry.ModSounds;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Non-client coverage for Legacy link-option and visual-feedback rules. */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class LinkFeedbackGameTests {
    private LinkFeedbackGameTests() {}

    @GameTest(template = "empty")
    public static void modifierFlagsKeepLegacyIntraRules(GameTestHelper helper) {
        // 121 = 64 + 32 + 16 + 8 + 1, so every flag checked below starts set.
        LinkProperties linking = new LinkProperties(121);
        // A single assertTrue covers all three flags, so a failure message does not say which of
        // them was missing.
        helper.assertTrue(linking.has(LinkProperties.INTRA_LINKING_ONLY) && linking.has(LinkProperties.RELATIVE_LINK)
                        && linking.has(LinkProperties.DISABLE_PLATFORM),
                "The new link options must retain independent flag values");

        // forDescriptiveBook must drop 8 and 16 while keeping 1, 32 and 64.
        LinkProperties descriptive = linking.forDescriptiveBook();
        helper.assertTrue(!descriptive.has(LinkProperties.INTRA_LINKING)
                        && !descriptive.has(LinkProperties.INTRA_LINKING_ONLY),
                "Intra-only controls must not constrain Descriptive Books");
        helper.assertTrue(descriptive.has(LinkProperties.DISARM)
                        && descriptive.has(LinkProperties.RELATIVE_LINK)
                        && descriptive.has(LinkProperties.DISABLE_PLATFORM),
                "Shared link options must remain active on Descriptive Books");
        // Without succeed the framework waits until the test times out and reports a failure, so
        // it must come after every assertion has passed.
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void linkSoundPriorityMatchesLegacy(GameTestHelper helper) {
        // The second argument marks portal travel. Flag 8 selects the intra sound, and flag 1
        // takes precedence over the portal sound.
        helper.assertTrue(LinkVisualEffects.sound(LinkProperties.NONE, false) == ModSounds.LINK.get(),
                "Ordinary book travel uses the Legacy link sound");
        // These checks compare with ==, so sound must return the same registered SoundEvent
        // instance that get() yields, not an equal copy.
        helper.assertTrue(LinkVisualEffects.sound(new LinkProperties(8), false)
                        == ModSounds.LINK_INTRA.get(), "Intra Linking uses its Legacy sound");
        helper.assertTrue(LinkVisualEffects.sound(LinkProperties.NONE, true) == ModSounds.LINK_PORTAL.get(),
                "Portal travel uses its Legacy sound");
        helper.assertTrue(LinkVisualEffects.sound(new LinkProperties(1), true)
                        == ModSounds.LINK_DISARM.get(), "Legacy Disarm takes precedence over the portal sound");
        helper.succeed();
    }
}
