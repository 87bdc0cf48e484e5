/*
 * Boots the session with several optional mods reported loaded and checks what each integration
 * receives from the mod. It checks JEI categories, recipes, subtypes, catalysts and ingredients.
 * For each new age it checks Immersive Portals dimension ids, the Serene Seasons whitelist and
 * Ruins knowledge. A test TerraBlender region's non-vanilla biome must reach the overworld pool on
 * a data reload. With the portal mod present, the linking book screen previews and explores its
 * destination, and a book in a receptacle on a crystal ring produces portal views. The last test
 * covers age rules: Ruins spawns cancelled inside ages, retired ages dropped from the seasons
 * config, and page subtypes.
 */
package net.priredor.rivencraft.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atomicstryker.ruins.common.EventRuinTemplateSpawn;
import atomicstryker.ruins.common.RuinTemplate;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.client.PortLinkingBookScreen;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.SymbolReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.lwjgl.glfw.GLFW;
import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.dimension.DimensionIntId;
import sereneseasons.init.ModConfig;
import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

/** With the optional mods reported loaded by the start, each gets what the mod hands it. One instance per class, made
 *  before the class's @BeforeAll, so the static initialiser below runs before HostTest boots the start. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OptionalModsTest extends HostTest {
    /**
     * A biome id outside the vanilla set. It is handed to the region below and registered in the
     * biome registry only later.
     */
    private static final ResourceKey<Biome> GLADE = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("testmod", "glade"));

    static {
        // read by the start before it boots the mods (HostTest boots after this class is initialised)
        System.setProperty("host.mods", "jei,terrablender,sereneseasons,ruins,immersive_portals_reborn");
        // a biome mod's TerraBlender region, registered at its own start
        Regions.register(new Region(Identifier.fromNamespaceAndPath("testmod", "region"), RegionType.OVERWORLD, 1) {
            // The region maps two biomes. Only GLADE is expected in the overworld pool later,
            // since plains is vanilla.
            @Override public void addBiomes(Registry<Biome> registry, java.util.function.Consumer<Pair<Object, ResourceKey<Biome>>> mapper) {
                mapper.accept(Pair.of(null, GLADE));
                mapper.accept(Pair.of(null, Biomes.PLAINS));
            }
        });
    }

    /**
     * Returns a bare Identifier rather than a key, because the compat checks below take
     * identifiers or strings.
     */
    private static Identifier age(String name) { return Identifier.fromNamespaceAndPath("rivencraft", "age/" + name); }

    /**
     * Overwrites slot 0 and selects it, so the next use acts with exactly this stack.
     * ItemStack.EMPTY gives an empty hand.
     */
    private static void holdNew(ItemStack stack) {
        session.player().getInventory().setItem(0, stack);
        session.player().getInventory().setSelectedSlot(0);
    }

    @Test
    void optionalModsGetWhatTheModHandsThem() {
        // The compat report must show both JEI and TerraBlender as detected.
        expect("rivencraft_port compat", "jei=true, terrablender=true");

        var jei = session.jei();
        // JEI gets two categories. Their recipe lists hold 4 entries and one more than the
        // built-in ink modifier count, in that order.
        assertEquals(2, jei.categories.size());
        assertEquals(List.of(4, 1 + net.priredor.rivencraft.writing.InkModifierIngredients.builtIn().size()),
                jei.recipes.values().stream().map(List::size).toList());
        assertTrue(jei.subtypes.keySet().containsAll(Set.of(Rivencraft.PAGE.get(), Rivencraft.SYMBOL_PORTFOLIO.get())));
        assertTrue(jei.catalysts.values().stream().anyMatch(stations -> stations.contains(Rivencraft.INK_MIXER_ITEM.get())));
        assertTrue(jei.ingredients.stream().anyMatch(PageItem::isLinkPanel));

        expect("rivencraft_port age create opt1 1", "Created rivencraft:age/opt1");
        // Creating one age registers it with the portal mod's dimension ids, adds its string form
        // to the seasons whitelist and makes Ruins treat it as an age.
        assertTrue(DimensionIntId.clientRecord.getDimIdSet().contains(ResourceKey.create(Registries.DIMENSION, age("opt1"))));
        assertTrue(ModConfig.seasons.whitelistedDimensions.contains("rivencraft:age/opt1"));
        assertTrue(RuinsCompatibility.isKnownAge(age("opt1")));

        // a region's non-vanilla biome joins the overworld pool when the data is reloaded
        ((WritableRegistry<Biome>) session.server().registryAccess().lookupOrThrow(Registries.BIOME)).register(GLADE, new Biome());
        // A tags-updated event with the server-data-load cause is posted as the reload that
        // rebuilds the pool.
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(session.server().registryAccess(), TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        // Plains is left out, so the pool holds GLADE alone.
        assertEquals(List.of(GLADE.identifier()), TerraBlenderBiomes.overworld(session.server().registryAccess()));
        // After the reload, the compat report counts one biome from testmod.
        expect("rivencraft_port compat", "testmod=1");
    }

    @Test
    void immersivePortalsPreviewsExplorationAndCrystalViews() {
        expect("rivencraft_port link book", "Granted Linking Book");
        // The loop does not stop at a match, so the last hotbar slot holding a linking book is the
        // one selected.
        for (int slot = 0; slot < 9; slot++)
            if (session.player().getInventory().getItem(slot).is(Rivencraft.LINKING_BOOK.get())) session.player().getInventory().setSelectedSlot(slot);
        // A copy is kept so the same book can be placed in the receptacle later.
        ItemStack book = session.player().getMainHandItem().copy();

        // the book screen asks for a preview: the server leases the destination's chunks to the player
        session.useItem(InteractionHand.MAIN_HAND);
        Screen screen = assertInstanceOf(PortLinkingBookScreen.class, session.client().screen());
        // Opening the screen leases one chunk loader to the player for the preview.
        assertEquals(1, PortalAPI.chunkLoaders(session.player()).size());
        // Two ticks let the preview come up so the eye button becomes visible.
        session.tick(2);
        Button eye = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).findFirst().orElseThrow();
        assertTrue(eye.visible);
        // exploring closes the screen and keeps the player in place; a right click returns to the book
        eye.onPress();
        assertNull(session.client().screen());
        Vec3 at = session.client().player.position();
        session.client().player.setPos(at.add(5, 0, 0));
        // After a tick, the client player is back at the saved position despite the 5-block move.
        session.tick(1);
        assertEquals(at, session.client().player.position());
        // A right-button press posted on the event bus brings back the same screen instance.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0));
        assertSame(screen, session.client().screen());
        screen.onClose();
        // Closing the screen releases the chunk lease.
        assertTrue(PortalAPI.chunkLoaders(session.player()).isEmpty());

        // a linking book in a receptacle on a crystal ring fills it and the portal mod gets a view each way
        ServerLevel level = (ServerLevel) session.player().level();
        BlockPos origin = session.player().blockPosition().offset(3, 1, 3);
        // Builds a crystal ring 4 wide and 5 tall in the x-y plane. Only edge cells are filled (x
        // 0 or 3, y 0 or 4), which gives 14 blocks around a hollow 2 by 3 interior.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 5; y++)
            if (x == 0 || x == 3 || y == 0 || y == 4) level.setBlock(origin.offset(x, y, 0), Rivencraft.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        // The receptacle sits one block north of the ring's bottom corner, facing north.
        BlockPos receptacle = origin.north();
        level.setBlock(receptacle, Rivencraft.BOOK_RECEPTACLE.get().defaultBlockState().setValue(BookReceptacleBlock.FACING, Direction.NORTH), 3);
        holdNew(book);
        session.useItemOn(InteractionHand.MAIN_HAND, receptacle, Direction.NORTH);
        List<Portal> portals = level.getEntitiesOfClass(Portal.class, new AABB(origin).inflate(8));
        // Inserting the book produces two portal entities near the ring.
        assertEquals(2, portals.size());
        // Both portals must lead to the player's current dimension and report themselves valid.
        assertTrue(portals.stream().allMatch(portal -> portal.getDestDim().equals(level.dimension()) && portal.isPortalValid()));
        // taking the book out removes the views
        holdNew(ItemStack.EMPTY);
        // Clicking with the empty hand takes the book out of the receptacle.
        session.useItemOn(InteractionHand.MAIN_HAND, receptacle, Direction.NORTH);
        // The portals are still found but are all marked removed.
        assertTrue(level.getEntitiesOfClass(Portal.class, new AABB(origin).inflate(8)).stream().allMatch(Portal::isRemoved));
    }

    @Test
    void ageRulesForRuinsSeasonsAndJeiSubtypes() {
        expect("rivencraft_port age create opt2 2", "Created");
        ServerLevel opt2 = session.server().getLevel(ResourceKey.create(Registries.DIMENSION, age("opt2")));
        // a Ruins spawn of a template the age never chose is cancelled there, and left alone outside ages
        RuinTemplate template = new RuinTemplate("tower", 1, Set.of());
        // The same template spawn is cancelled inside the age.
        assertTrue(NeoForge.EVENT_BUS.post(new EventRuinTemplateSpawn(opt2, template, 0, 64, 0, 0, false, true)).isCancelled());
        // In the overworld the same spawn is left alone.
        assertFalse(NeoForge.EVENT_BUS.post(new EventRuinTemplateSpawn(session.server().overworld(), template, 0, 64, 0, 0, false, true)).isCancelled());
        // This event differs from the first one only in its first boolean, and it is not cancelled
        // in the age.
        assertFalse(NeoForge.EVENT_BUS.post(new EventRuinTemplateSpawn(opt2, template, 0, 64, 0, 0, true, true)).isCancelled());

        // a retired age leaves the seasons whitelist (written to the config)
        assertTrue(ModConfig.seasons.whitelistedDimensions.contains("rivencraft:age/opt2"));
        expect("rivencraft_port age retire opt2", "Retired");
        assertFalse(ModConfig.seasons.whitelistedDimensions.contains("rivencraft:age/opt2"));
        // The retirement is also written to the config's stored whitelist list, not only the live
        // one.
        assertFalse(((List<?>) ModConfig.seasons.written.get("dimension_settings.whitelisted_dimensions")).contains("rivencraft:age/opt2"));

        // JEI tells pages apart by what is written on them
        var pages = session.jei().subtypes.get(Rivencraft.PAGE.get());
        Identifier symbol = Identifier.fromNamespaceAndPath("rivencraft", "terrain/standard");
        // A symbol page's subtype string is "symbol:" followed by its symbol id, so pages with
        // different symbols stay apart in JEI.
        assertEquals("symbol:" + symbol, pages.getSubtypeData(PageItem.createSymbolPage(new SymbolReference(symbol)), null));
        // A page with no components reports the subtype "blank".
        assertEquals("blank", pages.getSubtypeData(new ItemStack(Rivencraft.PAGE.get()), null));
    }
}
