/*
 * Drives the hosted server through typed rivencraft_port commands and checks each printed line
 * with expect. It then reads the server directly: its loaded levels, the saved age map, the
 * archive folder and the player's state. Helpers turn an age name into its dimension key and
 * level, move the player within the current level and tick once, and count matching blocks around
 * a point. All tests in the class share one session and world, so each creates ages under its own
 * name. The refusal test first moves the player to the overworld rather than relying on where an
 * earlier test left them.
 */
package net.priredor.rivencraft.age;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.mixin.LevelBlockEntityTickersAccessor;
import org.junit.jupiter.api.Test;

/** Age lifecycle, return links / platform / accelerated ticks, instability and libraries, typed in an age. */
class AgeLifeTest extends HostTest {
    /**
     * For example, "home" becomes rivencraft:age/home, the same id the commands print.
     */
    private static Identifier id(String name) { return Identifier.fromNamespaceAndPath("rivencraft", "age/" + name); }

    /**
     * getLevel returns null when that dimension is not loaded, which the unload and retire checks
     * rely on.
     */
    private static ServerLevel level(String name) {
        return session.server().getLevel(ResourceKey.create(Registries.DIMENSION, id(name)));
    }

    /** Enters the age and moves the player to x, z on its surface (away from the protected spawn); a tick loads the chunks around. */
    private static ServerLevel enterAt(String name, double x, double z) {
        expect("rivencraft_port age enter " + name, "Entered rivencraft:age/" + name);
        moveTo(x, z);
        return level(name);
    }

    private static void moveTo(double x, double z) {
        var player = session.player();
        // An empty relative set makes x and z absolute, the current Y is kept, and rotation is
        // reset to zero.
        player.teleportTo(player.level(), x, player.getY(), z, Set.of(), 0F, 0F, true);
        session.tick(1);
    }

    /** Counts the blocks of the 160×160 square around x, z and y 0-3 (the flat ground) that match. */
    private static int count(ServerLevel level, int x, int z, java.util.function.Predicate<BlockState> match) {
        int n = 0;
        // dx and dz run from -80 to 79, so each call reads 160 × 160 columns × 4 layers = 102,400
        // block states.
        for (int dx = -80; dx < 80; dx++) for (int dz = -80; dz < 80; dz++) for (int y = 0; y < 4; y++)
            if (match.test(level.getBlockState(new BlockPos(x + dx, y, z + dz)))) n++;
        return n;
    }

    @Test
    void lifecycleCommandsActOnTheAges() throws IOException {
        expect("rivencraft_port age create home 1 flat", "Created rivencraft:age/home");
        expect("rivencraft_port age create spare 2 void", "Created rivencraft:age/spare");
        // The list prints name=value; spare was created with 2, and the reseed below replaces that
        // saved value with 5.
        expect("rivencraft_port age list", "rivencraft:age/spare=2");
        expect("rivencraft_port age enter home", "Entered rivencraft:age/home after Age catalog acknowledgement");
        assertEquals(level("home"), session.player().level());
        expect("rivencraft_port age book spare", "Granted bound Descriptive Book for rivencraft:age/spare");
        var inventory = session.player().getInventory();
        // Walks every inventory slot index from 0 to size - 1 and needs one Descriptive Book whose
        // age id component names spare.
        assertTrue(Stream.iterate(0, i -> i + 1).limit(inventory.getContainerSize()).map(inventory::getItem)
                .anyMatch(s -> s.is(Rivencraft.DESCRIPTIVE_BOOK.get()) && id("spare").equals(s.get(Rivencraft.AGE_BOOK_ID.get()))));
        expect("rivencraft_port age unload spare", "Unloaded rivencraft:age/spare");
        assertNull(level("spare"));
        expect("rivencraft_port age reload spare", "Reloaded rivencraft:age/spare");
        assertNotNull(level("spare"));
        expect("rivencraft_port age reseed spare 5", "Reseeded rivencraft:age/spare to 5 for future chunks");
        assertEquals(5L, RuntimeAgeBackend.savedAges(session.server()).get(id("spare")));
        expect("rivencraft_port age retire spare", "Retired rivencraft:age/spare; exact Age data archived");
        assertNull(level("spare"));
        assertFalse(RuntimeAgeBackend.savedAges(session.server()).containsKey(id("spare")));
        // The archive sits beside the temporary world, so a world folder named w gives
        // w-retired-ages. JUnit's temp-dir cleanup does not reach it, which is why it is deleted
        // by hand below.
        Path archive = world.resolveSibling(world.getFileName() + "-retired-ages");
        assertTrue(Files.isDirectory(archive.resolve("spare")));
        try (Stream<Path> files = Files.walk(archive)) {
            // Reverse order visits children before their parent folders, since File.delete cannot
            // remove a folder that still has entries.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void returnLinksPlatformAndAcceleratedTicks() {
        expect("rivencraft_port age create_return_fixture ret 3", "rivencraft:age/ret Return Link mode=DISABLED; ON_CREATION issued=true");
        expect("rivencraft_port age return_link_status ret", "ON_CREATION issued=true");
        expect("rivencraft_port age create_platform pad 4", "rivencraft:age/pad platform passed");
        assertTrue(level("pad").getBlockState(new BlockPos(0, 63, 0)).is(Rivencraft.CLOUD_PLATFORM.get()));
        expect("rivencraft_port age create_accelerated fast 5 4", "rivencraft:age/fast Accelerated pages=4");
        ServerLevel fast = enterAt("fast", 0.5, 0.5);
        // A one-element array lets the anonymous ticker change a count the test reads afterwards,
        // since captured locals must be effectively final.
        int[] ticks = {0};
        ((LevelBlockEntityTickersAccessor) fast).rivencraft$blockEntityTickers().add(new TickingBlockEntity() {
            @Override public void tick() { ticks[0]++; }
            // Returning false keeps the entry in the list; the level drops tickers that report
            // themselves removed.
            @Override public boolean isRemoved() { return false; }
            // The level only ticks entries whose position lies in a ticking chunk, so the counter
            // sits beside the point where enterAt put the player.
            @Override public BlockPos getPos() { return new BlockPos(0, 4, 0); }
            @Override public String getType() { return "counter"; }
        });
        // Ten server ticks with four Accelerated pages give 10 × (1 + 4) = 50 counter calls.
        session.tick(10);
        assertEquals(50, ticks[0]); // each tick: the level's own tick and one more per Accelerated page
        expect("rivencraft_port age acceleration fast", "rivencraft:age/fast Accelerated pages=4");
    }

    @Test
    void instabilityActsInTheAge() {
        expect("rivencraft_port age create unstable 7 flat", "Created rivencraft:age/unstable");
        // The age is entered at 40.5, 40.5, so the count squares below are centred on the spot
        // where the player stands.
        ServerLevel level = enterAt("unstable", 40.5, 40.5);
        var player = session.player();
        // The session-only override sets the score that the instability commands below work from;
        // it is cleared near the end of the test.
        expect("rivencraft_port instability test_score 20000", "Session-only score override set");
        expect("rivencraft_port instability status", "effective score=20000");
        expect("rivencraft_port instability decay red 32", "Decay red: ");
        assertTrue(count(level, 40, 40, s -> s.is(Rivencraft.DECAY.get())) > 0);
        expect("rivencraft_port instability environment burning", "Applied burning");
        assertTrue(player.getRemainingFireTicks() > 0);
        // Flag 3 both notifies neighbours and sends the change to clients, as a normal placement
        // does.
        level.setBlock(new BlockPos(41, 3, 40), Blocks.WATER.defaultBlockState(), 3);
        player.setXRot(90F); // looking down at the grass beside the water
        expect("rivencraft_port instability environment erosion", "Applied erosion");
        // Erosion is expected to turn the looked-at block at 40, 3, 40, next to the placed water,
        // into water.
        assertTrue(level.getBlockState(new BlockPos(40, 3, 40)).is(Blocks.WATER));
        // Air is counted before each destructive step, so the explosion and then the meteor must
        // each add air beyond the previous count.
        int air = count(level, 40, 40, BlockState::isAir);
        expect("rivencraft_port instability hazard explosions", "Triggered explosions");
        int afterExplosion = count(level, 40, 40, BlockState::isAir);
        assertTrue(afterExplosion > air);
        expect("rivencraft_port instability meteor", "Meteor descent scheduled");
        // Forty ticks give the scheduled meteor time to come down before the square is counted
        // again.
        session.tick(40);
        assertTrue(count(level, 40, 40, BlockState::isAir) > afterExplosion);
        expect("rivencraft_port instability pulse weakness", "Applied rivencraft:weakness");
        assertTrue(player.hasEffect(MobEffects.WEAKNESS));
        expect("rivencraft_port instability clear_test_score", "Cleared test override");
        // Disabling comes last, so the earlier commands run while instability is still enabled;
        // the lightning hazard is then refused.
        expect("rivencraft_port instability enabled false", "Age instability enabled=false");
        expect("rivencraft_port instability hazard lightning", "Hazard disabled by config, Age or provider policy");
    }

    @Test
    void libraryCommandsPlaceAndFindLibraries() {
        expect("rivencraft_port age create lib 9 flat", "Created rivencraft:age/lib");
        ServerLevel level = enterAt("lib", -100.5, -100.5);
        // expect returns every printed line, and the test parses only the first one, so the chest
        // position must be printed on that line.
        var placed = expect("rivencraft_port library test_place", "Library placed. Chest: ").getFirst();
        // The text after "Chest: " is split on ", ", so "Chest: 12, 64, -98" gives 12, 64 and -98.
        String[] xyz = placed.substring(placed.indexOf("Chest: ") + 7).split(", ");
        assertTrue(level.getBlockState(new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]))).is(Blocks.CHEST));
        expect("rivencraft_port library test_spacing 1", "Session-only library spacing: 1 chunks");
        // The player at -100.5 is in chunk -7 on both axes (block -101 >> 4 = -7), so with spacing
        // 1 the nearest candidate is the player's own chunk.
        expect("rivencraft_port library candidate", "Nearest candidate chunk [-7, -7]");
        moveTo(200.5, 200.5); // fresh chunks, generated with a library in each candidate chunk
        expect("rivencraft_port library probe", "Generated library chest: ");
        // A loot line ending in chest=[] would mean the generated chest is empty, so this requires
        // at least one item.
        assertFalse(expect("rivencraft_port library inspect_loot", "Library at ").getFirst().endsWith("chest=[]"));
        var before = session.player().position();
        run("rivencraft_port library nearest_loaded");
        // nearest_loaded teleports the player, and any move over half a block counts as having
        // been sent to a library.
        assertTrue(session.player().position().distanceTo(before) > 0.5);
        expect("rivencraft_port library inspect_loot", "stands in this chunk=");
        // The session-only spacing is set back to 32 so the shared session does not keep
        // generating a library in every chunk.
        expect("rivencraft_port library test_spacing 32", "Session-only library spacing: 32 chunks");
    }

    @Test
    void commandsRefuseOutsideTheirAgeForUnknownAgesAndWithPlayersInside() {
        var player = session.player();
        // Standing in the overworld makes the age-only commands refuse, whatever level an earlier
        // test left the player in.
        player.teleportTo(session.server().overworld(), 0.5, 80, 0.5, Set.of(), 0F, 0F, true);
        expect("rivencraft_port instability status", "Use this command inside a Rivencraft Age");
        expect("rivencraft_port library test_spacing 4", "Use this test override inside a Rivencraft Age");
        expect("rivencraft_port age enter nowhere", "Age not loaded: rivencraft:age/nowhere");
        expect("rivencraft_port age unload nowhere", "Age not active: rivencraft:age/nowhere");
        expect("rivencraft_port age book nowhere", "Age not active: rivencraft:age/nowhere");
        expect("rivencraft_port age create busy 11 flat", "Created rivencraft:age/busy");
        expect("rivencraft_port age enter busy", "Entered rivencraft:age/busy");
        // Retire is refused while the player stands in busy, and the next two checks confirm that
        // the level and its saved entry were left in place.
        expect("rivencraft_port age retire busy", "Age still contains players; move them before unloading: rivencraft:age/busy");
        assertNotNull(level("busy"));
        assertTrue(RuntimeAgeBackend.savedAges(session.server()).containsKey(id("busy")));
        // Each invalid argument is answered with a message naming the valid choices.
        expect("rivencraft_port instability decay black", "Choose blue, purple, red or white");
        expect("rivencraft_port instability hazard storms", "Choose lightning or explosions");
        expect("rivencraft_port instability pulse nothing", "Unknown instability provider");
    }
}
