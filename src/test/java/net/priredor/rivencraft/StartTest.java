package net.priredor.rivencraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The start registers the mod, answers commands and keeps ages, their blocks and entities across a restart. */
class StartTest extends HostTest {
    @Test
    void startRegistersTheModAndAgesSurviveARestart() {
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("rivencraft", "book_binder")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("rivencraft", "linking_book")));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Identifier.fromNamespaceAndPath("rivencraft", "book_receptacle")));
        assertTrue(BuiltInRegistries.MENU.containsKey(Identifier.fromNamespaceAndPath("rivencraft", "writing_desk")));
        expect("/rivencraft_port compat", "Optional mods: jei=false");
        expect("rivencraft_port age create t1 1", "Created rivencraft:age/t1");
        expect("rivencraft_port age create_writing_desk_fixture wd 1", "Writing Desk transaction/removal checks passed");
        expect("rivencraft_port age create_dropped_fixture dr 3", "Dropped book ownership/codec checks passed");
        session.stop();
        session = host.start.HostSession.start(world);
        expect("rivencraft_port age list", "rivencraft:age/t1");
        expect("rivencraft_port age writing_desk_probe wd", "Writing Desk persistence passed"); // the desk's chunk is read back from disk
        expect("rivencraft_port age dropped_probe dr", "Dropped book persistence checks passed"); // the books come back with their chunk
    }
}
