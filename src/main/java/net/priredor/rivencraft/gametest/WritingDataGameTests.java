/*
 * Game tests that check how writing data is saved, synced, parsed and edited. Each static test
 * builds its inputs, sends them through a codec, an ItemStack save and reload, a NotebookMenu or
 * WritingInkService, asserts on the result, and calls succeed only once every check has passed.
 * Codecs are checked both ways: JSON through JsonOps for saved data, and a FriendlyByteBuf stream
 * codec for network sync. The tests share no fields; they use the static symbol catalog, a mock
 * server player created per test, and two helpers: reference builds a SymbolReference, and
 * rejectDefinition asserts that a JSON symbol definition fails with a given diagnostic.
 */
package net.priredor.rivencraft.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.item.InkVialItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.NotebookMenu;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolDefinition;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.SymbolNumerals;
import net.priredor.rivencraft.writing.SymbolPoems;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingInkService;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_writing")
@PrefixGameTestTemplate(false)
public final class WritingDataGameTests {
    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private WritingDataGameTests() {
    }

    /**
     * The expected flag values are every subset of the bits 1, 4 and 8, so three independent
     * modifier bits give 2^3 = 8 pages; for example 13 = 1 | 4 | 8 and 9 = 1 | 8.
     */
    @GameTest(template = "empty")
    public static void creativeLinkPanelsIncludeEveryActiveModifierCombination(GameTestHelper helper) {
        List<ItemStack> pages = PageItem.creativeLinkPanelPages();
        helper.assertValueEqual(pages.size(), 8,
                "The base panel and seven modifier combinations must be listed");
        helper.assertTrue(pages.stream().allMatch(page ->
                        PageItem.content(page).kind() == PageContent.Kind.LINK_PANEL),
                "All variants must be usable Link Panels");
        // A page without the LINK_PROPERTIES component counts as LinkProperties.NONE, which
        // supplies the 0 flag value for the base panel.
        Set<Integer> flags = pages.stream()
                .map(page -> page.getOrDefault(ModDataComponents.LINK_PROPERTIES.get(), LinkProperties.NONE).flags())
                .collect(Collectors.toSet());
        // Collecting into a Set drops duplicates, so a set of eight values together with the size
        // check of eight above shows that no combination repeats.
        helper.assertValueEqual(flags, Set.of(0, 1, 4, 8, 5, 9, 12, 13),
                "Every active modifier combination must be represented exactly once");
        helper.succeed();
    }

    /**
     * The unknown ID has no catalog entry, so this checks that both codecs carry an unresolved
     * reference through unchanged instead of dropping or rewriting it.
     */
    @GameTest(template = "empty")
    public static void orderedWritingPreservesKnownUnknownAndLinkPanelEntries(GameTestHelper helper) {
        SymbolReference known = reference("rivencraft:terrain/standard");
        SymbolReference unknown = reference("example:removed_symbol");
        OrderedWriting original = new OrderedWriting(List.of(
                WritingEntry.symbol(known),
                WritingEntry.symbol(unknown),
                WritingEntry.linkPanel()
        ));

        // orElseThrow makes an encode error fail the test at once instead of passing an empty
        // result on to the next assertions.
        JsonElement json = OrderedWriting.CODEC.encodeStart(JsonOps.INSTANCE, original).result().orElseThrow();
        helper.assertValueEqual(json.getAsJsonObject().get("schema_version").getAsInt(),
                1, "Writing must save an explicit schema version");
        // Record equality against the original checks both the entry order and the exact IDs, not
        // just the number of entries.
        OrderedWriting persistentCopy = OrderedWriting.CODEC.parse(JsonOps.INSTANCE, json).result().orElseThrow();
        helper.assertValueEqual(persistentCopy, original,
                "Persistent writing codec must retain entry order and unknown symbol IDs");

        // An unpooled heap buffer is enough here; decoding reads from the same buffer from its
        // start, just as a receiving client would.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        OrderedWriting.STREAM_CODEC.encode(buffer, original);
        OrderedWriting networkCopy = OrderedWriting.STREAM_CODEC.decode(buffer);
        helper.assertValueEqual(networkCopy, original,
                "Network writing codec must retain entry order and unknown symbol IDs");
        helper.succeed();
    }

    /**
     * Checks backward compatibility in two places: writing stored as a plain JSON list, and books
     * saved before the BOOK_WRITING component existed.
     */
    @GameTest(template = "empty")
    public static void oldBareListWritingAndPageFreeBooksRemainReadable(GameTestHelper helper) {
        OrderedWriting writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(reference("example:removed_symbol"))
        ));
        // Encoding only the entries with the entry list codec gives the older bare-array layout,
        // with no schema_version object around it.
        JsonElement oldJson = WritingEntry.CODEC.listOf()
                .encodeStart(JsonOps.INSTANCE, writing.entries()).result().orElseThrow();
        // OrderedWriting.CODEC must accept that array as well as its current versioned object and
        // upgrade it into an equal OrderedWriting.
        OrderedWriting migrated = OrderedWriting.CODEC.parse(JsonOps.INSTANCE, oldJson).result().orElseThrow();
        helper.assertValueEqual(migrated, writing,
                "0.3.7.2 bare-list writing must load into schema version 1 intact");

        // The book gets only an AGE_REFERENCE, so after reload BOOK_WRITING is absent and the
        // getOrDefault below must fall back to EMPTY.
        ItemStack oldPageFreeBook = new ItemStack(ModItems.DESCRIPTIVE_BOOK.get());
        AgeReference originalAge = new AgeReference(UUID.randomUUID(), "Legacy Page-Free Age");
        oldPageFreeBook.set(ModDataComponents.AGE_REFERENCE.get(), originalAge);
        // saveOptional returns a general Tag; for a non-empty stack it is a compound, which the
        // cast relies on.
        CompoundTag saved = (CompoundTag) oldPageFreeBook.saveOptional(helper.getLevel().registryAccess());
        ItemStack restored = ItemStack.parseOptional(helper.getLevel().registryAccess(), saved);
        helper.assertValueEqual(restored.get(ModDataComponents.AGE_REFERENCE.get()), originalAge,
                "A page-free book must keep its existing Age identity");
        // Passing EMPTY as the default means the assertion holds only if the reload did not invent
        // a non-empty writing component.
        helper.assertValueEqual(restored.getOrDefault(ModDataComponents.BOOK_WRITING.get(), OrderedWriting.EMPTY),
                OrderedWriting.EMPTY,
                "Older page-free books must not require writing migration");
        helper.succeed();
    }

    /**
     * Checks that the server catalog knows its built-in symbols and still produces display
     * metadata for IDs it does not know.
     */
    @GameTest(template = "empty")
    public static void serverCatalogResolvesBuiltinsAndKeepsUnknownReferencesReadable(GameTestHelper helper) {
        SymbolReference known = reference("rivencraft:terrain/standard");
        SymbolReference unknown = reference("example:removed_symbol");

        // Six is the number of built-in terrain symbols that the creative-page test below loops
        // over.
        helper.assertTrue(SymbolCatalog.symbols().size() >= 6,
                "The built-in catalog must exercise every writing workflow");
        helper.assertTrue(SymbolCatalog.isKnown(known),
                "The built-in Standard Terrain symbol must be server-authoritative");
        helper.assertFalse(SymbolCatalog.isKnown(unknown),
                "An absent data-pack symbol must remain unresolved");
        // The display lookup must not throw for an unknown reference; it returns metadata flagged
        // as unresolved that keeps the ID.
        SymbolDisplayMetadata unresolved = SymbolCatalog.display(unknown);
        helper.assertFalse(unresolved.resolved(), "Unknown symbol display metadata must be marked unresolved");
        helper.assertValueEqual(unresolved.id(), unknown.id(),
                "Unresolved display metadata must preserve the original namespaced ID");
        helper.succeed();
    }

    /**
     * For each terrain the page must be listed for the creative tab, built with the matching
     * rivencraft ID, and already carry display metadata.
     */
    @GameTest(template = "empty")
    public static void creativePagesIncludeEveryBuiltInTerrain(GameTestHelper helper) {
        for (String terrain : List.of("standard", "amplified", "cave", "island", "flat", "void")) {
            String path = "terrain/" + terrain;
            helper.assertTrue(PageItem.bundledCreativeSymbols().contains(path),
                    "The matching symbol-page creative tab must include " + path);
            ItemStack page = PageItem.createBundledCreativePage(path);
            helper.assertValueEqual(PageItem.content(page).symbol().orElseThrow().id(),
                    ResourceLocation.fromNamespaceAndPath("rivencraft", path),
                    "The creative starter page must contain the matching terrain symbol");
            // page.get returns null when the component is missing, so a page without
            // PAGE_SYMBOL_DISPLAY would end this test with an exception rather than an assertion
            // message.
            helper.assertTrue(page.get(ModDataComponents.PAGE_SYMBOL_DISPLAY.get()).resolved(),
                    "The creative starter page must have display metadata before catalog reload");
        }
        helper.succeed();
    }

    /**
     * Covers the symbol definition schema: built-in v2 content, numeral marks and base-25 digits,
     * v1 compatibility, rejection of invalid semantics, and keeping semantics out of the client
     * display payload.
     */
    @GameTest(template = "empty")
    public static void semanticSchemaIsServerOnlyBoundedAndV1Compatible(GameTestHelper helper) {
        SymbolDefinition builtIn = SymbolCatalog.find(reference("rivencraft:terrain/standard")).orElseThrow();
        // Version 2 is the schema that allows a semantics block; version 1 definitions are checked
        // to stay display-only further down.
        helper.assertValueEqual(builtIn.schemaVersion(), 2,
                "Built-in symbol must use semantic schema v2");
        helper.assertValueEqual(builtIn.semantics().orElseThrow().role(),
                SymbolSemantics.Role.TERRAIN,
                "Built-in terrain symbol must declare its grammar role");
        // The expected poem has four words; the "only two" definition at the end is rejected with
        // a "poem" diagnostic.
        helper.assertValueEqual(builtIn.poem(), "Terrain Form Tradition Flow",
                "Built-in page artwork must carry its four-word Legacy poem");
        // SymbolPoems must return the same poem from the ID alone, so pages saved without poem
        // data can still be shown.
        helper.assertValueEqual(
                SymbolPoems.builtIn(reference("rivencraft:terrain/standard").id()),
                builtIn.poem(),
                "Pre-artwork saved starter pages must retain their original poem");
        // componentsForDigit maps one base-25 digit (0 to 24) to the mark indexes overlaid to draw
        // it; these arrays are the expected indexes.
        helper.assertTrue(Arrays.equals(SymbolNumerals.componentsForDigit(0), new int[]{1}),
                "Zero must use Legacy's dedicated number mark");
        helper.assertTrue(Arrays.equals(SymbolNumerals.componentsForDigit(1), new int[]{56}),
                "One must use Legacy's first bottom-row mark");
        helper.assertTrue(Arrays.equals(SymbolNumerals.componentsForDigit(5), new int[]{60}),
                "Five must use Legacy's first five-step mark");
        helper.assertTrue(Arrays.equals(SymbolNumerals.componentsForDigit(10), new int[]{61}),
                "Ten must use Legacy's second five-step mark");
        // Fourteen is ten plus four, so its array is the ten mark 61 followed by 59, the mark that
        // the messages here call the four or unit mark.
        helper.assertTrue(Arrays.equals(SymbolNumerals.componentsForDigit(14), new int[]{61, 59}),
                "Fourteen must overlay the ten and four marks");
        helper.assertTrue(Arrays.equals(SymbolNumerals.componentsForDigit(20), new int[]{63}),
                "Twenty must use Legacy's final five-step mark");
        helper.assertTrue(Arrays.equals(SymbolNumerals.componentsForDigit(24), new int[]{63, 59}),
                "Twenty-four must combine Legacy's five and unit marks");
        // digitsFor gives base-25 places with the most significant first: 25 = 1 * 25 + 0 gives
        // {1, 0}, and 49 = 1 * 25 + 24 gives {1, 24}.
        helper.assertTrue(Arrays.equals(SymbolNumerals.digitsFor(25), new int[]{1, 0}),
                "Twenty-five must start a second base-25 place");
        helper.assertTrue(Arrays.equals(SymbolNumerals.digitsFor(49), new int[]{1, 24}),
                "Forty-nine must use twenty-four in its ones place");
        helper.assertTrue(Arrays.equals(SymbolNumerals.digitsFor(50), new int[]{2, 0}),
                "Fifty must carry into the second base-25 place");
        // 87 = 3 * 25 + 12, which gives {3, 12}.
        helper.assertTrue(Arrays.equals(SymbolNumerals.digitsFor(87), new int[]{3, 12}),
                "Last writing-desk tab must retain its numeric value");

        // A fragment of JSON members with no braces, reused inside every test definition so that
        // only the version and semantics differ between cases.
        String display = "\"name\":\"symbol.example.test\",\"description\":\"symbol.example.test.description\","
                + "\"category\":\"example:terrain\"";
        SymbolDefinition legacy = SymbolDefinition.parse(JsonParser.parseString(
                "{\"schema_version\":1," + display + "}"));
        helper.assertTrue(legacy.semantics().isEmpty(), "Existing v1 definitions must remain display-only");
        // A category of "terrain" with no namespace parses as a ResourceLocation in the default
        // "minecraft" namespace.
        SymbolDefinition oldCategory = SymbolDefinition.parse(JsonParser.parseString(
                "{\"schema_version\":1,\"name\":\"symbol.example.test\","
                        + "\"description\":\"symbol.example.test.description\",\"category\":\"terrain\"}"));
        helper.assertValueEqual(oldCategory.category().toString(), "minecraft:terrain",
                "A v1 category without a namespace must retain the old ResourceLocation behavior");
        helper.assertValueEqual(legacy.display(reference("example:test").id()).id(), reference("example:test").id(),
                "Display metadata must preserve the symbol ID");

        // A period_modifier value of 0 must pass the range check that the 2.01 case below fails.
        SymbolDefinition period = SymbolDefinition.parse(JsonParser.parseString(
                "{\"schema_version\":2," + display + ",\"semantics\":{\"role\":\"period_modifier\",\"value\":0}}"));
        helper.assertValueEqual(period.semantics().orElseThrow().role(), SymbolSemantics.Role.PERIOD_MODIFIER,
                "Zero-length modifier must be accepted");

        // Each case must fail with an IllegalArgumentException whose message names the offending
        // part: an unknown role, an unknown value for the weather role, a number out of range, an
        // extra key, or semantics under schema v1.
        rejectDefinition(helper, "{\"schema_version\":2," + display
                + ",\"semantics\":{\"role\":\"unknown\",\"value\":\"normal\"}}", "role");
        rejectDefinition(helper, "{\"schema_version\":2," + display
                + ",\"semantics\":{\"role\":\"weather\",\"value\":\"blizzard\"}}", "value");
        // 2.01 lies just outside the accepted period range, while 0 inside it is accepted above.
        rejectDefinition(helper, "{\"schema_version\":2," + display
                + ",\"semantics\":{\"role\":\"period_modifier\",\"value\":2.01}}", "value");
        rejectDefinition(helper, "{\"schema_version\":2," + display
                + ",\"semantics\":{\"role\":\"terrain\",\"value\":\"minecraft:overworld\",\"extra\":1}}", "extra");
        // Semantics are rejected under schema_version 1 even with a role and value that would be
        // valid, because v1 definitions may only carry display data.
        rejectDefinition(helper, "{\"schema_version\":1," + display
                + ",\"semantics\":{\"role\":\"weather\",\"value\":\"normal\"}}", "v1");

        // Display metadata built from a full definition is the form sent to clients, so its
        // encoded JSON must leave out semantics and still include the poem.
        SymbolDisplayMetadata clientJson = builtIn.display(reference("rivencraft:terrain/standard").id());
        JsonElement encoded = SymbolDisplayMetadata.CODEC.encodeStart(JsonOps.INSTANCE, clientJson)
                .result().orElseThrow();
        helper.assertFalse(encoded.getAsJsonObject().has("semantics"),
                "Client display payload must never contain generation semantics");
        helper.assertValueEqual(encoded.getAsJsonObject().get("poem").getAsString(), builtIn.poem(),
                "Client display payload must carry page artwork metadata");
        // Here "only two" is the only fault, since the role and value are the same as in a valid
        // case, so the failure must come from the poem's word count.
        rejectDefinition(helper, "{\"schema_version\":2," + display
                + ",\"semantics\":{\"role\":\"weather\",\"value\":\"normal\"},\"poem\":\"only two\"}", "poem");
        helper.succeed();
    }

    /**
     * Counts as rejected only when parse throws IllegalArgumentException and its message contains
     * diagnostic. If parse returns normally, or the message lacks the text, the assertion fails;
     * any other exception type leaves the method uncaught and fails the test as an error.
     */
    private static void rejectDefinition(GameTestHelper helper, String json, String diagnostic) {
        boolean rejected = false;
        try {
            SymbolDefinition.parse(JsonParser.parseString(json));
        } catch (IllegalArgumentException exception) {
            rejected = exception.getMessage().contains(diagnostic);
        }
        helper.assertTrue(rejected,
                "Invalid symbol must be rejected with diagnostic containing '" + diagnostic + "'");
    }

    /**
     * Checks all four page states: blank, known symbol, unresolved symbol and link panel. Each one
     * goes through the JSON codec and the stream codec separately.
     */
    @GameTest(template = "empty")
    public static void pageStatesPersistAndNetworkRoundTrip(GameTestHelper helper) {
        SymbolReference known = reference("rivencraft:terrain/standard");
        SymbolReference removed = reference("example:removed_symbol");
        List<PageContent> states = List.of(
                PageContent.BLANK,
                PageContent.symbol(known),
                PageContent.unresolved(removed),
                PageContent.LINK_PANEL
        );

        for (PageContent state : states) {
            JsonElement json = PageContent.CODEC.encodeStart(JsonOps.INSTANCE, state).result().orElseThrow();
            PageContent persistentCopy = PageContent.CODEC.parse(JsonOps.INSTANCE, json).result().orElseThrow();
            helper.assertValueEqual(persistentCopy, state, "Page content must persist exactly");

            // A fresh buffer for each state keeps a decode from reading bytes left over from an
            // earlier iteration.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            PageContent.STREAM_CODEC.encode(buffer, state);
            helper.assertValueEqual(PageContent.STREAM_CODEC.decode(buffer), state,
                    "Page content must network-sync exactly");
        }
        helper.succeed();
    }

    /**
     * Checks that symbol pages keep their content and display metadata through save and reload,
     * that recovered pages keep unknown IDs, and that createSymbolPage refuses unknown IDs.
     */
    @GameTest(template = "empty")
    public static void pageItemPreservesContentAndRejectsForgedUnknownSymbols(GameTestHelper helper) {
        SymbolReference known = reference("rivencraft:terrain/standard");
        SymbolReference unknown = reference("example:forged_symbol");
        ItemStack page = PageItem.createSymbolPage(known);

        // Saving with the level's registry access is needed because data components are encoded
        // through registry-aware codecs.
        CompoundTag serialized = (CompoundTag) page.saveOptional(helper.getLevel().registryAccess());
        ItemStack restored = ItemStack.parseOptional(helper.getLevel().registryAccess(), serialized);
        helper.assertValueEqual(restored.get(ModDataComponents.PAGE_CONTENT.get()), PageContent.symbol(known),
                "Symbol page content must survive an ItemStack save/load");
        helper.assertValueEqual(restored.get(ModDataComponents.PAGE_SYMBOL_DISPLAY.get()),
                SymbolCatalog.display(known),
                "Server-selected display metadata must survive for remote clients");

        // createRecoveredPage is the way to hold a page for an ID the catalog lacks; it keeps the
        // ID but leaves the page unusable as writing.
        ItemStack recovered = PageItem.createRecoveredPage(unknown);
        CompoundTag recoveredTag = (CompoundTag) recovered.saveOptional(helper.getLevel().registryAccess());
        ItemStack restoredRecovered = ItemStack.parseOptional(helper.getLevel().registryAccess(), recoveredTag);
        helper.assertValueEqual(PageItem.content(restoredRecovered).symbol().orElseThrow(), unknown,
                "A missing symbol must survive a full Page item reload");
        helper.assertFalse(PageItem.isUsableWriting(recovered),
                "An unresolved page must remain recoverable without becoming valid writing");

        // helper.fail throws an assertion exception, not IllegalArgumentException, so a missing
        // rejection is not swallowed by the catch; succeed is reached only through the expected
        // exception.
        try {
            PageItem.createSymbolPage(unknown);
            helper.fail("The server must reject new pages for unknown symbols");
        } catch (IllegalArgumentException expected) {
            helper.succeed();
        }
    }

    /**
     * The EMPTY stack in the middle tests that gaps are stored in place, so the positions do not
     * shift after a reload.
     */
    @GameTest(template = "empty")
    public static void notebookContentsPreserveOrderGapsNamesAndUnknownPages(GameTestHelper helper) {
        ItemStack first = PageItem.createSymbolPage(reference("rivencraft:terrain/standard"));
        first.set(DataComponents.CUSTOM_NAME, Component.literal("Foundation"));
        ItemStack unknown = PageItem.createRecoveredPage(reference("example:removed_symbol"));
        NotebookContents contents = new NotebookContents(List.of(first, ItemStack.EMPTY, unknown));

        ItemStack notebook = new ItemStack(ModItems.NOTEBOOK.get());
        notebook.set(ModDataComponents.NOTEBOOK_CONTENTS.get(), contents);
        CompoundTag serialized = (CompoundTag) notebook.saveOptional(helper.getLevel().registryAccess());
        ItemStack restored = ItemStack.parseOptional(helper.getLevel().registryAccess(), serialized);
        NotebookContents restoredContents = restored.get(ModDataComponents.NOTEBOOK_CONTENTS.get());

        helper.assertTrue(restoredContents != null, "Notebook contents must survive ItemStack persistence");
        helper.assertValueEqual(restoredContents.pages().size(), 3,
                "Notebook persistence must retain ordered positions");
        // Index 1 is the gap and index 2 the unknown page; if empty entries were dropped, the
        // unknown page would move to index 1 and the size check above would fail.
        helper.assertTrue(restoredContents.pages().get(1).isEmpty(),
                "Notebook persistence must retain empty positions between pages");
        helper.assertValueEqual(restoredContents.pages().get(0).getHoverName().getString(), "Foundation",
                "Renamed contained pages must retain their names");
        helper.assertValueEqual(PageItem.content(restoredContents.pages().get(2)).kind(),
                PageContent.Kind.UNRESOLVED_SYMBOL,
                "Unknown symbol pages must remain present and removable");
        helper.succeed();
    }

    /**
     * Checks that notebook slots accept only non-link Page items and that a server-side reorder
     * writes through to the held notebook stack.
     */
    @GameTest(template = "empty")
    public static void notebookMenuValidatesInsertionAndPersistsReorder(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        ItemStack notebook = new ItemStack(ModItems.NOTEBOOK.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, notebook);
        NotebookMenu menu = new NotebookMenu(7, player.getInventory(), InteractionHand.MAIN_HAND);
        ItemStack first = PageItem.createSymbolPage(reference("rivencraft:terrain/standard"));
        first.set(DataComponents.CUSTOM_NAME, Component.literal("Terrain Base"));
        ItemStack second = PageItem.createRecoveredPage(reference("example:removed_symbol"));

        // Slot 0 must reject both plain items and Link Panel pages; the link panel case shows that
        // being a Page is not enough.
        helper.assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.DIRT)),
                "Notebook slots must reject non-Page items");
        helper.assertFalse(menu.getSlot(0).mayPlace(PageItem.createLinkPanelPage()),
                "Notebook slots must reject Link Panels");
        menu.getSlot(0).set(first);
        menu.getSlot(1).set(second);
        // Button id 252 is expected to swap slots 0 and 1: afterwards the named page is at index 1
        // and the recovered page at index 0.
        helper.assertTrue(menu.clickMenuButton(player, 252),
                "The server menu must accept a valid adjacent reorder");

        // Reads the component from the same stack object put in the hand, so the menu must have
        // stored the reorder on the held item with no separate save step.
        NotebookContents saved = notebook.get(ModDataComponents.NOTEBOOK_CONTENTS.get());
        helper.assertTrue(saved != null, "Menu changes must persist immediately to the Notebook item");
        helper.assertValueEqual(saved.pages().get(1).getHoverName().getString(), "Terrain Base",
                "Reordering must preserve existing Page item data");
        helper.assertValueEqual(PageItem.content(saved.pages().get(0)).kind(),
                PageContent.Kind.UNRESOLVED_SYMBOL,
                "Reordering must preserve unresolved pages");
        helper.succeed();
    }

    /**
     * The menu must look up the held notebook each time rather than keep the stack object it
     * opened with, or the edits and validity checks below would use a stale copy.
     */
    @GameTest(template = "empty")
    public static void notebookMenuSurvivesInventoryStackReplacementAndClicks(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NOTEBOOK.get()));
        NotebookMenu menu = new NotebookMenu(8, player.getInventory(), InteractionHand.MAIN_HAND);

        // copy() puts an equal but different ItemStack object in the hand, the way inventory
        // syncing can replace stacks.
        player.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
        helper.assertTrue(menu.stillValid(player),
                "Replacing the held stack object must not close an open Notebook menu");

        // The assertion reads the new held stack, so a slot write must reach whichever stack is in
        // the hand now.
        menu.getSlot(0).set(PageItem.createSymbolPage(reference("rivencraft:terrain/standard")));
        helper.assertTrue(player.getMainHandItem().has(ModDataComponents.NOTEBOOK_CONTENTS.get()),
                "Page edits must persist to the current held Notebook stack");

        // The test expects menu slot 252 to be backed by inventory index 9; picking up that slot
        // should carry the dirt.
        player.getInventory().setItem(9, new ItemStack(Items.DIRT));
        menu.clicked(252, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().is(Items.DIRT),
                "Clicking a player inventory item must pick it up without closing the Notebook");
        helper.assertTrue(menu.stillValid(player),
                "Normal inventory clicks must leave the Notebook menu valid");
        helper.succeed();
    }

    /**
     * Checks that placing a page into a far slot keeps the empty positions before it instead of
     * moving the page to the front.
     */
    @GameTest(template = "empty")
    public static void notebookMenuPreservesSparsePagePositions(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NOTEBOOK.get()));
        NotebookMenu menu = new NotebookMenu(9, player.getInventory(), InteractionHand.MAIN_HAND);
        ItemStack page = PageItem.createSymbolPage(reference("rivencraft:terrain/standard"));

        // Setting the carried stack first and then a PICKUP click on an empty slot places it, the
        // same path as a player's left click.
        menu.setCarried(page);
        menu.clicked(9, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().isEmpty(),
                "Clicking a distant empty Notebook slot must place the carried Page");
        NotebookContents saved = player.getMainHandItem().get(ModDataComponents.NOTEBOOK_CONTENTS.get());
        // Placing the page in slot 9 means the saved list needs at least ten entries, with indexes
        // 0 to 8 kept as empty stacks.
        helper.assertTrue(saved != null && saved.pages().size() > 9,
                "Notebook persistence must extend through the highest occupied position");
        for (int index = 0; index < 9; index++) {
            helper.assertTrue(saved.pages().get(index).isEmpty(),
                    "Earlier empty page positions must remain empty rather than being packed together");
        }
        helper.assertValueEqual(PageItem.content(saved.pages().get(9)).kind(), PageContent.Kind.SYMBOL,
                "The Page must remain in the selected distant position");
        helper.succeed();
    }

    /**
     * Stacking follows data components, so a vial with INK_REMAINING set to 7 must differ from a
     * new vial that has no such component.
     */
    @GameTest(template = "empty")
    public static void inkVialsPersistAndOnlyStackWithMatchingContents(GameTestHelper helper) {
        ItemStack vial = new ItemStack(ModItems.INK_VIAL.get());
        vial.set(ModDataComponents.INK_REMAINING.get(), 7);
        CompoundTag serialized = (CompoundTag) vial.saveOptional(helper.getLevel().registryAccess());
        ItemStack restored = ItemStack.parseOptional(helper.getLevel().registryAccess(), serialized);

        helper.assertValueEqual(InkVialItem.remaining(restored), 7,
                "Remaining ink must survive ItemStack persistence");
        // isSameItemSameComponents compares the item and its full component map, which the vanilla
        // stack merge also uses.
        helper.assertTrue(ItemStack.isSameItemSameComponents(vial, restored),
                "Vials with equal ink contents must be eligible to stack");
        helper.assertFalse(ItemStack.isSameItemSameComponents(vial, new ItemStack(ModItems.INK_VIAL.get())),
                "Vials with different ink contents must not stack");
        helper.succeed();
    }

    /**
     * Runs four cases: a first success with two paper, a rejected written page, rejected low ink,
     * and an exact-ink success that empties the vial.
     */
    @GameTest(template = "empty")
    public static void linkPanelPreparationConsumesOnePageAndConfiguredInkOnlyOnSuccess(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // With two paper, the panel cannot replace the offhand stack, so it has to go into the
        // inventory; the single-paper case at the end checks that replacement happens instead.
        ItemStack pages = new ItemStack(Items.PAPER, 2);
        ItemStack vial = new ItemStack(ModItems.INK_VIAL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, vial);
        player.setItemInHand(InteractionHand.OFF_HAND, pages);

        helper.assertTrue(WritingInkService.prepareLinkPanel(player, InteractionHand.MAIN_HAND),
                "Paper and sufficient ink must prepare one link panel");
        // pages is still the offhand stack object, so its count shows the paper consumed in place.
        helper.assertValueEqual(pages.getCount(), 1,
                "Preparation must consume exactly one paper");
        helper.assertValueEqual(InkVialItem.remaining(player.getMainHandItem()), 16 - WritingInkService.linkPanelCost(),
                "Preparation must consume exactly the server-configured ink cost");
        // Adds up counts across main inventory slots, so a panel in any slot counts and a stack of
        // two would fail the check of one.
        long panels = player.getInventory().items.stream()
                .filter(stack -> stack.is(ModItems.PAGE.get())
                        && PageItem.content(stack).kind() == PageContent.Kind.LINK_PANEL)
                .mapToInt(ItemStack::getCount)
                .sum();
        helper.assertValueEqual(panels, 1L,
                "Preparation must output exactly one link panel");

        // A written symbol page is not blank paper, so preparation must refuse it and leave the
        // page and the ink as they were.
        ItemStack written = PageItem.createSymbolPage(reference("rivencraft:terrain/standard"));
        player.setItemInHand(InteractionHand.OFF_HAND, written);
        int inkBefore = InkVialItem.remaining(player.getMainHandItem());
        helper.assertFalse(WritingInkService.prepareLinkPanel(player, InteractionHand.MAIN_HAND),
                "A written Page must not be overwritten as a link panel");
        helper.assertValueEqual(InkVialItem.remaining(player.getMainHandItem()), inkBefore,
                "Rejected writing must not consume ink");
        helper.assertValueEqual(PageItem.content(written).kind(), PageContent.Kind.SYMBOL,
                "Rejected writing must not modify the input Page");

        // One below the cost is the smallest shortfall, so it checks that the comparison counts
        // ink equal to the cost as enough.
        ItemStack lowInk = new ItemStack(ModItems.INK_VIAL.get());
        lowInk.set(ModDataComponents.INK_REMAINING.get(), WritingInkService.linkPanelCost() - 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, lowInk);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.PAPER));
        helper.assertFalse(WritingInkService.prepareLinkPanel(player, InteractionHand.MAIN_HAND),
                "Insufficient ink must reject link-panel preparation");
        helper.assertValueEqual(InkVialItem.remaining(player.getMainHandItem()), WritingInkService.linkPanelCost() - 1,
                "Insufficient ink must remain untouched");
        helper.assertTrue(player.getOffhandItem().is(Items.PAPER),
                "Insufficient ink must leave paper untouched");

        // Changes the same stack object that is in the main hand, which works because the failed
        // attempt above did not replace it.
        lowInk.set(ModDataComponents.INK_REMAINING.get(), WritingInkService.linkPanelCost());
        helper.assertTrue(WritingInkService.prepareLinkPanel(player, InteractionHand.MAIN_HAND),
                "Exact remaining ink must be usable");
        // Spending the last ink turns the vial into a glass bottle instead of a vial with zero
        // remaining.
        helper.assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE),
                "A depleted Ink Vial must return a reusable glass bottle");
        helper.assertValueEqual(PageItem.content(player.getOffhandItem()).kind(), PageContent.Kind.LINK_PANEL,
                "A single paper must be replaced by one Link Panel Page");
        helper.succeed();
    }

    /**
     * Checks that using ink from a stack of vials splits one off, so only that vial loses ink and
     * the rest stay full.
     */
    @GameTest(template = "empty")
    public static void stackedInkVialsSplitWithoutChangingTheOtherVials(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Fresh vials have no INK_REMAINING set, yet they report 16, the full amount the
        // assertions below expect.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.INK_VIAL.get(), 2));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.PAPER));

        helper.assertTrue(WritingInkService.prepareLinkPanel(player, InteractionHand.MAIN_HAND),
                "A stack of full vials must support preparing one panel");
        helper.assertValueEqual(player.getMainHandItem().getCount(), 1,
                "Using one vial must leave the other full vial in hand");
        helper.assertValueEqual(InkVialItem.remaining(player.getMainHandItem()), 16,
                "The unconsumed vial must remain full");
        // The used vial is searched for anywhere in the main inventory, and its count must be
        // exactly one at the reduced amount.
        long partialVials = player.getInventory().items.stream()
                .filter(stack -> stack.is(ModItems.INK_VIAL.get())
                        && InkVialItem.remaining(stack) == 16 - WritingInkService.linkPanelCost())
                .mapToInt(ItemStack::getCount)
                .sum();
        helper.assertValueEqual(partialVials, 1L,
                "The used vial must reappear with only its own ink reduced");
        helper.succeed();
    }

    /**
     * Parses a namespaced ID; a malformed string throws from ResourceLocation.parse, so callers
     * pass fixed literals only.
     */
    private static SymbolReference reference(String id) {
        return new SymbolReference(ResourceLocation.parse(id));
    }
}
