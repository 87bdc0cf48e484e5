/*
 * A GameTest for BookBinderDiagnostics, run against the test level's shared saved data. It checks
 * that the flag starts off and that setEnabled reports only real changes. It also checks that a
 * save/load round trip keeps the flag, and that visibility needs both the flag and operator
 * status.
 */
package net.priredor.rivencraft.menu;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing disabled, the "empty" template name is used as written rather than combined with
 * the class name.
 */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class BookBinderDiagnosticsGameTests {
    private BookBinderDiagnosticsGameTests() {}

    @GameTest(template = "empty")
    public static void binderMessagesDefaultOffAndPersist(GameTestHelper helper) {
        BookBinderDiagnostics data = BookBinderDiagnostics.get(helper.getLevel());
        helper.assertFalse(data.enabled(), "Binder diagnostic messages must default to off");

        helper.assertTrue(data.setEnabled(true), "An OP toggle must change the world setting");
        helper.assertFalse(data.setEnabled(true), "Repeating a toggle must not change the setting");

        CompoundTag saved = data.save(new CompoundTag(), helper.getLevel().registryAccess());
        // load builds a new object from the saved tag, so toggling restored does not touch data,
        // which still holds true.
        BookBinderDiagnostics restored = BookBinderDiagnostics.load(saved, helper.getLevel().registryAccess());
        helper.assertTrue(restored.enabled(), "The OP setting must survive world reload");
        helper.assertTrue(restored.visibleTo(true), "An OP must see enabled binder diagnostics");
        helper.assertFalse(restored.visibleTo(false), "A non-OP must not see enabled binder diagnostics");

        helper.assertTrue(restored.setEnabled(false), "An OP toggle must disable messages");
        helper.assertFalse(restored.visibleTo(true), "Disabled messages must be invisible even to OPs");
        // data is the world-wide instance returned by get, so it is reset to off to leave later
        // tests in the same world at the default.
        data.setEnabled(false);
        helper.succeed();
    }
}
