/*
 * Game tests for the book binder block entity and its menu. Each test places a binder at relative
 * position (1,1,1) in the empty template and fills its slots either directly or through menu
 * actions. It then checks save and load, assembly into a Descriptive Book, grammar warnings,
 * Notebook import, drops on removal and guards against duplication. Across the tests, slot 0 holds
 * the cover, slot 1 the Link Panel, slot 2 a Notebook, slots 3 to 254 the ordered pages, and menu
 * slot 255 shows the output. Menu button ids are grouped: 1000 plus n selects page n, 2000 plus n
 * moves the selection, and 3000 plus n addresses strip position n. Menu tests first move a mock
 * server player to the binder's centre, within reach of the menu.
 */
package net.priredor.rivencraft.gametest;

import java.util.List;

import net.priredor.rivencraft.block.BookBinderBlock;
import net.priredor.rivencraft.block.entity.BookBinderBlockEntity;
import net.priredor.rivencraft.book.AgeDimensionService;
import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.book.LinkTarget;
import net.priredor.rivencraft.book.LinkingService;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Groups these tests under this namespace, and turns off the class-name prefix on templates so
 * that "empty" names the template directly.
 */
@GameTestHolder("rivencraft_archive_binder")
@PrefixGameTestTemplate(false)
public final class BookBinderGameTests {
	/**
	 * Only static test methods live here, so the class is never instantiated.
	 */
	private BookBinderGameTests() {
	}

	/**
	 * Builds a fresh terrain symbol page on each call. The tests compare against it with
	 * ItemStack.matches, which checks the item, the count and the components rather than identity.
	 */
	private static ItemStack terrainPage() {
		return PageItem.createSymbolPage(new SymbolReference(
				ResourceLocation.fromNamespaceAndPath("rivencraft", "terrain/standard")));
	}

	/**
	 * A second, distinct symbol page, so that the tests can tell whether page order was kept or
	 * swapped.
	 */
	private static ItemStack weatherPage() {
		return PageItem.createSymbolPage(new SymbolReference(
				ResourceLocation.fromNamespaceAndPath("rivencraft", "weather/normal")));
	}

	/**
	 * Converts the relative position to an absolute one and sets the binder block with UPDATE_ALL.
	 * The cast of the block entity at that position depends on the binder block creating a
	 * BookBinderBlockEntity there. Every test calls this once and works on the returned entity.
	 */
	private static BookBinderBlockEntity place(GameTestHelper helper) {
		BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
		helper.getLevel().setBlock(pos, ((BookBinderBlock) ModBlocks.BOOK_BINDER.get()).defaultBlockState(), Block.UPDATE_ALL);
		return (BookBinderBlockEntity) helper.getLevel().getBlockEntity(pos);
	}

	/**
	 * Round-trips a ready binder through NBT into a second entity and checks that its title,
	 * inputs, readiness and pending Age reference survive.
	 */
	@GameTest(template = "empty")
	public static void binderInputsAndTitleSurviveSaveLoad(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("Ordered Age");
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(1, PageItem.createLinkPanelPage());
		binder.setItem(3, terrainPage());
		CompoundTag saved = binder.saveWithoutMetadata(helper.getLevel().registryAccess());
		// The restored entity is built from the same position and state but is never placed in the
		// level, so setLevel supplies the level it needs for loading.
		BookBinderBlockEntity restored = new BookBinderBlockEntity(binder.getBlockPos(), binder.getBlockState());
		restored.setLevel(helper.getLevel());
		restored.loadWithComponents(saved, helper.getLevel().registryAccess());
		helper.assertValueEqual(restored.title(), "Ordered Age", "Title must persist");
		helper.assertTrue(restored.getItem(0).is(Items.LEATHER), "Cover must persist");
		helper.assertTrue(restored.getItem(1).is(ModItems.PAGE.get()), "Link Panel must persist");
		helper.assertTrue(ItemStack.matches(restored.getItem(3), terrainPage()), "Ordered page must persist");
		// A cover, a Link Panel and one symbol page are enough to make the restored binder ready
		// to assemble.
		helper.assertTrue(restored.canAssemble(), "Restored binder must remain ready to assemble");
		// The preview is taken before the second save, so any Age identity the preview fixes is
		// written into previewSaved. Reloading that tag must then give back the same AgeReference.
		AgeReference beforeSave = binder.previewBook().get(ModDataComponents.AGE_REFERENCE.get());
		CompoundTag previewSaved = binder.saveWithoutMetadata(helper.getLevel().registryAccess());
		restored.loadWithComponents(previewSaved, helper.getLevel().registryAccess());
		helper.assertValueEqual(restored.previewBook().get(ModDataComponents.AGE_REFERENCE.get()), beforeSave,
			"Pending Age identity must survive a world restart");
		helper.succeed();
	}

	/**
	 * Checks that a page whose symbol no longer exists keeps its id through a reload, and that it
	 * still blocks assembly.
	 */
	@GameTest(template = "empty")
	public static void missingSymbolPageSurvivesReloadButCannotBeAssembled(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("Recoverable Writing");
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(1, PageItem.createLinkPanelPage());
		SymbolReference missing = new SymbolReference(ResourceLocation.parse("example:removed_symbol"));
		// createRecoveredPage wraps a symbol id that has no catalog entry, as the "removed
		// data-pack symbol" message describes.
		binder.setItem(3, PageItem.createRecoveredPage(missing));

		CompoundTag saved = binder.saveWithoutMetadata(helper.getLevel().registryAccess());
		BookBinderBlockEntity restored = new BookBinderBlockEntity(binder.getBlockPos(), binder.getBlockState());
		restored.loadWithComponents(saved, helper.getLevel().registryAccess());
		helper.assertValueEqual(
				PageItem.content(restored.getItem(3)).symbol().orElseThrow(),
				missing, "Reload must preserve the removed data-pack symbol ID");

		// Puts a valid terrain symbol's display data onto the recovered page. canAssemble must
		// stay false, so validity is judged by the stored symbol id and not by the display
		// component.
		restored.getItem(3).set(
			ModDataComponents.PAGE_SYMBOL_DISPLAY.get(),
			SymbolCatalog.display(new SymbolReference(
				ResourceLocation.parse("rivencraft:terrain/standard"))));
		helper.assertFalse(restored.canAssemble(),
			"Forged display metadata cannot make a missing symbol valid for a new Age");
		helper.assertTrue(restored.getItem(3).is(ModItems.PAGE.get()),
			"Rejected writing must remain recoverable as a Page");
		helper.succeed();
	}

	/**
	 * A duplicate terrain symbol makes an unstable but assemblable Age, and the warning must point
	 * at the right page in a strip that has gaps.
	 */
	@GameTest(template = "empty")
	public static void conflictingGrammarKeepsBinderInputsRecoverable(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("Recoverable Duplicate");
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(1, PageItem.createLinkPanelPage());
		// Pages sit in slots 3 and 8, leaving slots 4 to 7 empty between them.
		binder.setItem(3, terrainPage());
		binder.setItem(8, terrainPage());

		helper.assertTrue(binder.canAssemble(), "Duplicate terrain must create an unstable Age");
		// The grammar's entry index skips the gaps. With the Link Panel at 0, the first terrain is
		// entry 1 and the duplicate is entry 2.
		int errorEntry = ((WritingGrammar.Diagnostic) binder.writingGrammar().firstWarning().orElseThrow()).index();
		helper.assertValueEqual(errorEntry, 2, "Parser must identify the second authored symbol");
		// The strip index counts the empty positions. With the panel at strip 0, slot 3 maps to
		// strip 1 and slot 8 maps to strip 6, which is slot minus 2.
		helper.assertValueEqual(binder.writingStripIndex(errorEntry), 6,
			"An instability warning must highlight the correct strip page despite empty positions");
		helper.assertValueEqual(binder.writingGrammar().writingInstability(), 500,
			"An extra controller must carry a persisted writing penalty");
		// Computing the warning preview must leave the cover, the panel and the duplicate page in
		// place.
		helper.assertTrue(binder.getItem(0).is(Items.LEATHER),
			"Warning preview must not consume the cover");
		helper.assertTrue(binder.getItem(1).is(ModItems.PAGE.get()),
			"Warning preview must not consume the Link Panel");
		helper.assertTrue(
			binder.getItem(8).is(ModItems.PAGE.get()),
			"Unstable writing must remain editable before assembly");

		// takePage counts from slot 3, so page index 5 is slot 8, the duplicate terrain page.
		ItemStack removed = binder.takePage(5);
		helper.assertTrue(removed.is(ModItems.PAGE.get()),
			"Player must be able to remove the duplicate page");
		helper.assertTrue(binder.canAssemble(),
			"Corrected partial writing must remain assemblable");
		helper.succeed();
	}

	/**
	 * Checks that a failed assembly consumes nothing and that a successful one consumes every
	 * input once. The resulting book must keep the page order, the link properties and the Age
	 * identity through copying and saving.
	 */
	@GameTest(template = "empty")
	public static void assemblyIsAtomicAndRetainsPageOrder(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("A New Age");
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(3, terrainPage());
		binder.setItem(4, weatherPage());

		helper.assertFalse(binder.canAssemble(), "Missing Link Panel must prevent assembly");
		// consumeAssembly reports failure as false, and the cover is checked afterwards to show
		// that nothing was taken.
		helper.assertFalse(binder.consumeAssembly(), "Failure must consume nothing");
		helper.assertTrue(binder.getItem(0).is(Items.LEATHER), "Rejected assembly must preserve cover");

		ItemStack flavoredPanel = PageItem.createLinkPanelPage();
		flavoredPanel.set(ModDataComponents.LINK_PROPERTIES.get(), new LinkProperties(13));
		// The expected properties come from calling forDescriptiveBook on the panel's own value
		// rather than from a literal, so the assertion follows whatever that conversion keeps.
		LinkProperties expectedProperties = flavoredPanel.get(ModDataComponents.LINK_PROPERTIES.get()).forDescriptiveBook();
		binder.setItem(1, flavoredPanel);
		net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
				binder.getBlockPos().getZ() + 0.5);
		net.priredor.rivencraft.menu.BookBinderMenu menu = new net.priredor.rivencraft.menu.BookBinderMenu(1, player.getInventory(), binder);
		// broadcastChanges refreshes the menu slots so that output slot 255 reflects the binder's
		// now-valid inputs.
		menu.broadcastChanges();
		helper.assertTrue(menu.getSlot(255).hasItem(), "Valid binder must show output");
		// A PICKUP click on the output slot puts the book on the cursor. Taking it here is what
		// consumes the inputs and registers the Age.
		menu.clicked(255, 0, net.minecraft.world.inventory.ClickType.PICKUP, player);
		ItemStack book = menu.getCarried();

		helper.assertTrue(book.is(ModItems.DESCRIPTIVE_BOOK.get()), "Result must be a Descriptive Book");
		helper.assertValueEqual(book.get(ModDataComponents.LINK_PROPERTIES.get()), expectedProperties,
			"Binder must retain Disarm and Momentum but omit Intra Linking");
		AgeReference age = book.get(ModDataComponents.AGE_REFERENCE.get());
		helper.assertTrue(age != null, "Assembled book must already be a written Age book");
		OrderedWriting writing = book.get(ModDataComponents.BOOK_WRITING.get());
		helper.assertTrue(writing != null, "Assembled book must keep its writing");
		helper.assertValueEqual(writing.schemaVersion(), 1,
			"Assembled writing must use the current schema");
		// Three entries: the Link Panel, then one entry for each page in slots 3 and 4.
		helper.assertValueEqual(writing.entries().size(), 3, "Link Panel and two pages must be present");
		helper.assertValueEqual(writing.entries().get(0).kind(), WritingEntry.Kind.LINK_PANEL, "Link Panel must be first");
		helper.assertValueEqual(writing.entries().get(1).symbol().orElseThrow().id().toString(), "rivencraft:terrain/standard", "Terrain page order must be preserved");
		helper.assertValueEqual(writing.entries().get(2).symbol().orElseThrow().id().toString(), "rivencraft:weather/normal", "Weather page order must be preserved");
		helper.assertTrue(AgeRegistrySavedData.get(helper.getLevel()).find(age.id()).isPresent(), "Taking the completed book must register its random Age definition");

		// The copy must share both the writing and the AgeReference, so copying a book never
		// assigns a fresh Age.
		ItemStack copy = book.copy();
		helper.assertValueEqual(copy.get(ModDataComponents.BOOK_WRITING.get()), writing,
			"A book copy must retain identical ordered writing");
		helper.assertValueEqual(copy.get(ModDataComponents.AGE_REFERENCE.get()), age,
			"A book copy must retain the same Age rather than assigning a new one");
		// saveOptional is cast to CompoundTag and parsed back, a full item round-trip through NBT
		// using the level's registry access.
		CompoundTag savedBook = (CompoundTag) copy.saveOptional(helper.getLevel().registryAccess());
		ItemStack restoredBook = ItemStack.parseOptional(helper.getLevel().registryAccess(), savedBook);
		helper.assertValueEqual(restoredBook.get(ModDataComponents.BOOK_WRITING.get()), writing,
			"Versioned ordered writing must survive full book save/load");
		helper.assertTrue(binder.getItem(0).isEmpty(), "Cover must be consumed once");
		helper.assertTrue(binder.getItem(1).isEmpty(), "Link Panel must be consumed once");
		helper.assertTrue(binder.getItem(3).isEmpty(), "Pages must be consumed once");
		// Refreshes the menu again after consumption, so an empty slot 255 shows that no second
		// book is offered.
		menu.broadcastChanges();
		helper.assertTrue(menu.getSlot(255).getItem().isEmpty(), "No duplicate output may remain");
		helper.succeed();
	}

	/**
	 * Checks that a Link Panel with no symbol pages yields a book that keeps its travel modifiers
	 * after save and load, and that the modifiers act during real travel.
	 */
	@GameTest(template = "empty")
	public static void panelOnlyBookRetainsApplicableModifiers(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("Modified Random Age");
		binder.setItem(0, new ItemStack(Items.LEATHER));

		ItemStack panel = PageItem.createLinkPanelPage();
		panel.set(ModDataComponents.LINK_PROPERTIES.get(), new LinkProperties(13));
		net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
			binder.getBlockPos().getZ() + 0.5);
		net.priredor.rivencraft.menu.BookBinderMenu menu =
			new net.priredor.rivencraft.menu.BookBinderMenu(1, player.getInventory(), binder);
		menu.setCarried(panel);
		// Button 3000 is strip position 0, the Link Panel slot, and it takes the panel from the
		// cursor.
		helper.assertTrue(menu.clickMenuButton(player, 3_000),
			"The link strip must accept the modified panel without symbol pages");
		// quickMoveStack on slot 255 moves the output into the player's inventory and returns the
		// moved stack.
		ItemStack result = menu.quickMoveStack(player, 255);
		helper.assertTrue(result.is(ModItems.DESCRIPTIVE_BOOK.get()),
			"A Link Panel alone must create a random-Age Descriptive Book");
		// Here the expected value is a literal, unlike the assembly test above, which derived it
		// through forDescriptiveBook.
		LinkProperties expected = new LinkProperties(5);
		helper.assertValueEqual(result.get(ModDataComponents.LINK_PROPERTIES.get()), expected,
			"The panel-only book must keep travel modifiers but omit Intra Linking");
		ItemStack restored = ItemStack.parseOptional(helper.getLevel().registryAccess(),
			(CompoundTag) result.saveOptional(helper.getLevel().registryAccess()));
		helper.assertValueEqual(restored.get(ModDataComponents.LINK_PROPERTIES.get()), expected,
			"Panel-only book modifiers must survive save and reload");

		// Builds a landing spot 3 blocks along x: stone to stand on and two air blocks for the
		// player's height.
		BlockPos departure = player.blockPosition();
		BlockPos destination = departure.offset(3, 0, 0);
		helper.getLevel().setBlock(destination.below(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),
			Block.UPDATE_ALL);
		helper.getLevel().setBlock(destination, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
			Block.UPDATE_ALL);
		helper.getLevel().setBlock(destination.above(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
			Block.UPDATE_ALL);
		// Three diamonds in inventory slot 4 are what the travel must drop at the departure point.
		player.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
		LinkTarget target = new LinkTarget(GlobalPos.of(helper.getLevel().dimension(), destination), 0.0f, 0.0f);
		// The restored book's properties pass through forDescriptiveBook again before travel, and
		// travel must report SUCCESS.
		helper.assertValueEqual(LinkingService.travelWithFooting(player, target,
				restored.get(ModDataComponents.LINK_PROPERTIES.get()).forDescriptiveBook()),
			LinkingService.LinkResult.SUCCESS,
			"The panel-only book's properties must be accepted by grounded travel");
		helper.assertTrue(player.getInventory().getItem(4).isEmpty(),
			"Disarm must remove the carried items during panel-only book travel");
		// Adds up the diamond counts of item entities within 5 blocks of the departure point. At
		// least 3 shows that all the removed items were dropped there.
		helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(departure).inflate(5),
				entity -> entity.getItem().is(Items.DIAMOND)).stream()
				.mapToInt(entity -> entity.getItem().getCount()).sum() >= 3,
			"Disarm must drop the items at the departure location");
		helper.succeed();
	}

	/**
	 * Checks that a cover and a Link Panel alone produce a written book. Its Age must be named
	 * after the title, registered when the book is taken, and resolvable for the player.
	 */
	@GameTest(template = "empty")
	public static void linkPanelOnlyCreatesCompletedRandomAgeBook(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("Random Binder Age");
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(1, PageItem.createLinkPanelPage());
		net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
			binder.getBlockPos().getZ() + 0.5);
		net.priredor.rivencraft.menu.BookBinderMenu menu =
			new net.priredor.rivencraft.menu.BookBinderMenu(1, player.getInventory(), binder);

		// Unlike the assembly test, no broadcastChanges comes before this click, and the output is
		// still expected on the cursor.
		menu.clicked(255, 0,
			net.minecraft.world.inventory.ClickType.PICKUP, player);
		ItemStack book = menu.getCarried();
		AgeReference age = book.get(ModDataComponents.AGE_REFERENCE.get());
		helper.assertTrue(age != null, "Link-Panel-only output must be written, not unwritten");
		helper.assertValueEqual(age.name(), "Random Binder Age", "The assigned title must name the Age");
		// With no symbol pages, the writing holds only the Link Panel entry.
		helper.assertValueEqual(book.get(ModDataComponents.BOOK_WRITING.get()).entries().size(), 1,
			"A random Age book must contain only its Link Panel when no symbols are supplied");
		helper.assertTrue(AgeRegistrySavedData.get(helper.getLevel()).find(age.id()).isPresent(),
			"Taking the book must register its random Age definition");
		helper.assertTrue(AgeDimensionService.resolve(player, age).isPresent(),
			"The completed book must resolve to a usable random Age");
		helper.succeed();
	}

	/**
	 * Checks that a Notebook import sends each page to its place in order, and that an import into
	 * a full binder leaves the Notebook untouched.
	 */
	@GameTest(template = "empty")
	public static void notebookImportPreservesOrderAndRejectsOverflow(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		ItemStack notebook = new ItemStack(ModItems.NOTEBOOK.get());
		notebook.set(ModDataComponents.NOTEBOOK_CONTENTS.get(), new NotebookContents(List.of(
				PageItem.createLinkPanelPage(), terrainPage(), weatherPage())));
		binder.setItem(2, notebook);

		// The panel goes to slot 1 and the two symbols go to slots 3 and 4 in list order. The
		// emptied Notebook stays in slot 2.
		helper.assertTrue(binder.importNotebook(), "Notebook pages must import together");
		helper.assertTrue(binder.getItem(1).is(ModItems.PAGE.get()),
			"Imported Link Panel must use its dedicated slot");
		helper.assertTrue(ItemStack.matches(binder.getItem(3), terrainPage()),
			"First Notebook symbol must stay first");
		helper.assertTrue(ItemStack.matches(binder.getItem(4), weatherPage()),
			"Second Notebook symbol must stay second");
		helper.assertValueEqual(binder.getItem(2)
				.getOrDefault(ModDataComponents.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pageCount(), 0,
			"Empty Notebook cover must remain recoverable");

		// Slots 3 and 4 are already filled, so filling 5 to 254 occupies all 252 page slots and
		// leaves no room for one more page.
		for (int slot = 5; slot < 255; slot++) {
			binder.setItem(slot, terrainPage());
		}
		ItemStack overflow = new ItemStack(ModItems.NOTEBOOK.get());
		overflow.set(ModDataComponents.NOTEBOOK_CONTENTS.get(), new NotebookContents(List.of(weatherPage())));
		binder.setItem(2, overflow);
		// The rejected import must leave the Notebook's single page inside it, with nothing partly
		// moved.
		helper.assertFalse(binder.importNotebook(), "Full binder must reject Notebook import");
		helper.assertValueEqual(binder.getItem(2)
				.getOrDefault(ModDataComponents.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pageCount(), 1,
			"Rejected import must preserve the Notebook page");
		helper.succeed();
	}

	/**
	 * Checks the page select and move buttons, the rejection of invalid actions, and that breaking
	 * the block drops each stored input exactly once.
	 */
	@GameTest(template = "empty")
	public static void pageControlsAndBreakingPreserveStoredInputs(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(1, PageItem.createLinkPanelPage());
		binder.setItem(3, terrainPage());
		net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
				binder.getBlockPos().getZ() + 0.5);
		net.priredor.rivencraft.menu.BookBinderMenu menu = new net.priredor.rivencraft.menu.BookBinderMenu(1, player.getInventory(), binder);
		// 2000 is a move with no page selected beforehand, so it fails.
		helper.assertFalse(menu.clickMenuButton(player, 2000), "Move without selection must be rejected");
		// 1000 selects page 0, the one in slot 3. Then 2001 moves it to page position 1, slot 4.
		helper.assertTrue(menu.clickMenuButton(player, 1000), "Page selection must succeed");
		helper.assertTrue(menu.clickMenuButton(player, 2001), "Page move must succeed");
		helper.assertTrue(binder.getItem(3).isEmpty(), "Old position must be empty");
		helper.assertTrue(ItemStack.matches(binder.getItem(4), terrainPage()), "Moved page must keep its data");
		// 999 lies below every button range and is rejected.
		helper.assertFalse(menu.clickMenuButton(player, 999), "Unknown action must be rejected");
		BlockPos pos = binder.getBlockPos();
		// Replacing the block with air removes the binder, so its contents drop and the menu must
		// stop being valid.
		helper.getLevel().setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		helper.assertFalse(menu.stillValid(player), "Removed binder must invalidate the menu");
		List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
		int leather = drops.stream().filter(entity -> entity.getItem().is(Items.LEATHER)).mapToInt(entity -> entity.getItem().getCount()).sum();
		int pages = drops.stream().filter(entity -> entity.getItem().is(ModItems.PAGE.get())).mapToInt(entity -> entity.getItem().getCount()).sum();
		// One leather and two pages, the panel and the terrain page, must drop. A higher count
		// would mean a duplicate.
		helper.assertValueEqual(leather, 1, "Cover must drop once");
		helper.assertValueEqual(pages, 2, "Link Panel and writing page must drop once each");
		helper.succeed();
	}

	/**
	 * With no inventory room, taking the output must fail without consuming anything. The title
	 * packet must also enforce its length limit.
	 */
	@GameTest(template = "empty")
	public static void fullInventoryCannotConsumeBinderInputs(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("Full Inventory");
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(1, PageItem.createLinkPanelPage());
		net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
				binder.getBlockPos().getZ() + 0.5);
		// Fills the 36 main inventory slots with full stacks of 64, so the book has nowhere to go.
		for (int slot = 0; slot < 36; slot++) {
			player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
		}
		net.priredor.rivencraft.menu.BookBinderMenu menu = new net.priredor.rivencraft.menu.BookBinderMenu(1, player.getInventory(), binder);
		helper.assertTrue(menu.quickMoveStack(player, 255).isEmpty(),
				"Full inventory must reject output transfer");
		helper.assertTrue(binder.getItem(0).is(Items.LEATHER), "Rejected transfer must preserve cover");
		helper.assertTrue(binder.getItem(1).is(ModItems.PAGE.get()),
			"Rejected transfer must preserve Link Panel");
		helper.assertTrue(menu.getSlot(255).hasItem(),
				"Result must remain available after inventory space is freed");
		// setTitle returns false for the oversized string and keeps the earlier title.
		helper.assertFalse(menu.setTitle(player, "A title that is much too long for the binder slot"),
			"Oversized title packet must be rejected");
		helper.assertValueEqual(binder.title(), "Full Inventory", "Rejected title must preserve existing title");
		helper.succeed();
	}

	/**
	 * Two players open menus with container ids 1 and 2 on the same binder. Out-of-range buttons,
	 * a stale second viewer and a replayed output request must not yield a second book.
	 */
	@GameTest(template = "empty")
	public static void forgedBinderActionsAndReplayedOutputCannotDuplicateBook(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setTitle("Single Assembly");
		binder.setItem(0, new ItemStack(Items.LEATHER));
		binder.setItem(1, PageItem.createLinkPanelPage());
		net.minecraft.server.level.ServerPlayer first = helper.makeMockServerPlayerInLevel();
		net.minecraft.server.level.ServerPlayer second = helper.makeMockServerPlayerInLevel();
		for (net.minecraft.server.level.ServerPlayer player : List.of(first, second)) {
			player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
				binder.getBlockPos().getZ() + 0.5);
		}
		net.priredor.rivencraft.menu.BookBinderMenu firstMenu =
			new net.priredor.rivencraft.menu.BookBinderMenu(1, first.getInventory(), binder);
		net.priredor.rivencraft.menu.BookBinderMenu secondMenu =
			new net.priredor.rivencraft.menu.BookBinderMenu(2, second.getInventory(), binder);
		// Page indices run from 0 to 251, for slots 3 to 254, so 1252 selects index 252, which
		// would be slot 255, just past the end.
		helper.assertFalse(firstMenu.clickMenuButton(first, 1_252),
			"A fabricated page selection must be rejected");
		// Strip positions run from 0 to 252, so 3253 would address slot 255 and is rejected.
		helper.assertFalse(firstMenu.clickMenuButton(first, 3_253),
			"A fabricated strip address must be rejected");
		helper.assertTrue(firstMenu.quickMoveStack(first, 255)
				.is(ModItems.DESCRIPTIVE_BOOK.get()), "The first viewer must receive the single assembled book");
		// Once the first viewer has taken the book, the inputs are gone, so the second menu's
		// output is empty.
		helper.assertTrue(secondMenu.quickMoveStack(second, 255)
				.isEmpty(), "Another viewer must not take a stale result");
		helper.assertTrue(firstMenu.quickMoveStack(first, 255)
				.isEmpty(), "Replaying the output request must not create a second book");
		// Counts the books across the first player's main inventory. Exactly one shows that the
		// replay gave nothing.
		int books = first.getInventory().items.stream()
			.filter(stack -> stack.is(ModItems.DESCRIPTIVE_BOOK.get()))
			.mapToInt(ItemStack::getCount).sum();
		helper.assertValueEqual(books, 1, "Only one completed book may be emitted");
		helper.assertTrue(binder.getItem(0).isEmpty(), "Cover must be consumed once");
		helper.assertTrue(binder.getItem(1).isEmpty(), "Panel must be consumed once");
		helper.getLevel().setBlock(binder.getBlockPos(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
			Block.UPDATE_ALL);
		// After the block is removed, even a button that could be valid (2002) must be refused by
		// the stale menu.
		helper.assertFalse(firstMenu.clickMenuButton(first, 2_002),
			"A stale binder menu must reject packets after block removal");
		helper.succeed();
	}

	/**
	 * Checks strip clicks with items on the cursor. Each click inserts before the existing pages,
	 * shifting them right, or with an empty cursor takes a page and closes the gap.
	 */
	@GameTest(template = "empty")
	public static void legacyStripInsertsAndRemovesPagesInOrder(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
			binder.getBlockPos().getZ() + 0.5);
		net.priredor.rivencraft.menu.BookBinderMenu menu =
			new net.priredor.rivencraft.menu.BookBinderMenu(1, player.getInventory(), binder);

		menu.setCarried(PageItem.createLinkPanelPage());
		// Position 0 takes the carried Link Panel into slot 1 and leaves the cursor empty.
		helper.assertTrue(menu.clickMenuButton(player, 3_000), "The first thumbnail must accept a Link Panel");
		helper.assertTrue(menu.getCarried().isEmpty(), "Inserted panel must leave the cursor");

		menu.setCarried(terrainPage());
		helper.assertTrue(menu.clickMenuButton(player, 3_001), "The strip must accept a written Page");
		menu.setCarried(weatherPage());
		// Position 1 maps to slot 3. Inserting weather there moves terrain from slot 3 to slot 4.
		helper.assertTrue(menu.clickMenuButton(player, 3_001), "Inserting before a Page must shift it right");
		helper.assertTrue(ItemStack.matches(binder.getItem(3), weatherPage()),
			"Inserted Page must be first");
		helper.assertTrue(ItemStack.matches(binder.getItem(4), terrainPage()),
			"Existing Page must move right");

		// With an empty cursor, the same position takes the weather page back, and terrain shifts
		// left into slot 3.
		helper.assertTrue(menu.clickMenuButton(player, 3_001), "Clicking a thumbnail with an empty cursor must take the Page");
		helper.assertTrue(ItemStack.matches(menu.getCarried(), weatherPage()), "Removed Page must return to the cursor");
		helper.assertTrue(ItemStack.matches(binder.getItem(3), terrainPage()),
			"Removal must close the gap");

		// The cursor now holds the weather page, and position 0 must refuse it because only a Link
		// Panel belongs there.
		helper.assertFalse(menu.clickMenuButton(player, 3_000), "A symbol Page must not replace the Link Panel");
		helper.succeed();
	}

	/**
	 * A carried Notebook clicked on strip position 1 inserts its pages at slot 3 and pushes the
	 * existing page right. The emptied Notebook stays on the cursor.
	 */
	@GameTest(template = "empty")
	public static void legacyStripImportsNotebookAtClickedPosition(GameTestHelper helper) {
		BookBinderBlockEntity binder = place(helper);
		binder.setItem(1, PageItem.createLinkPanelPage());
		binder.setItem(3, terrainPage());
		net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.moveTo(binder.getBlockPos().getX() + 0.5, binder.getBlockPos().getY() + 0.5,
			binder.getBlockPos().getZ() + 0.5);
		net.priredor.rivencraft.menu.BookBinderMenu menu =
			new net.priredor.rivencraft.menu.BookBinderMenu(1, player.getInventory(), binder);
		ItemStack notebook = new ItemStack(ModItems.NOTEBOOK.get());
		notebook.set(ModDataComponents.NOTEBOOK_CONTENTS.get(), new NotebookContents(List.of(weatherPage())));
		menu.setCarried(notebook);

		helper.assertTrue(menu.clickMenuButton(player, 3_001), "Notebook pages must import where clicked");
		helper.assertValueEqual(menu.getCarried().getOrDefault(ModDataComponents.NOTEBOOK_CONTENTS.get(),
				NotebookContents.EMPTY).pageCount(), 0, "The empty Notebook must remain on the cursor");
		helper.assertTrue(ItemStack.matches(binder.getItem(3), weatherPage()),
			"Imported Page must occupy the clicked position");
		helper.assertTrue(ItemStack.matches(binder.getItem(4), terrainPage()),
			"Existing Page must shift right");
		helper.succeed();
	}
}
