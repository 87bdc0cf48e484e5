/*
 * Places the writing desk in each of the four horizontal facings and breaks either half each time.
 * It checks that the partner half disappears and that the drops total exactly three paper and one
 * desk item. It then builds a fresh desk and drives it through its block entity and
 * WritingDeskMenu: loading ink, previewing and taking a copy, a refused shift-click into a full
 * inventory, page moves inside a folder, tab scrolling and selection. Any failed check throws
 * IllegalStateException. create ends by calling verify, which reads back only the desk at POS and
 * compares it with the values create leaves behind.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.WritingDeskBlock;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Exercises the Port desk through server-side mutations and verifies the resulting desk state.
 */
final class PortWritingDeskProbe {
    /**
     * Every desk in the probe is placed here, so its halves stay inside the drop search box of -3
     * to 4 on X and Z used after each removal.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    private PortWritingDeskProbe() {
    }

    /**
     * Symbol pages are always built in the rivencraft namespace, so callers pass only the path,
     * such as "terrain/flat".
     */
    private static ItemStack page(String path) {
        return PageItem.createSymbolPage(Identifier.fromNamespaceAndPath("rivencraft", path));
    }

    static void create(ServerLevel level) {
        PortAgeTravel.findLanding(level);
        // The fixed profile gives the probe player a stable identity, which is what the copy_page
        // award check later reads.
        PortProgressionPlayer player = new PortProgressionPlayer(level, new GameProfile(
                UUID.fromString("f92ad9ee-1ff0-4fe2-bcd3-994d4c035933"), "RivenDeskProbe"));
        player.setPos(0.5D, 64.0D, 2.5D);
        // Two facings (the horizontal ones) times two break targets give eight place-and-break
        // trials, first breaking the controller and then the extension.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (boolean breakExtension : List.of(false, true)) {
                BlockState state = Rivencraft.WRITING_DESK.get().defaultBlockState().setValue(WritingDeskBlock.FACING, facing);
                level.setBlock(POS, state, 3);
                Rivencraft.WRITING_DESK.get().setPlacedBy(level, POS, state, player,
                        new ItemStack(Rivencraft.WRITING_DESK_ITEM.get()));
                // The extension lies clockwise of FACING, as in WritingDeskBlock.setPlacedBy; for
                // NORTH that is EAST, so (1, 64, 0).
                BlockPos extension = POS.relative(facing.getClockWise());
                if (!level.getBlockState(extension).getValue(WritingDeskBlock.EXTENSION))
                    throw new IllegalStateException("Desk extension not placed");
                WritingDeskBlockEntity removalDesk = (WritingDeskBlockEntity) level.getBlockEntity(POS);
                // Three paper go into slot 90 so the drop count below can show whether the
                // contents were dropped once, lost or doubled.
                removalDesk.setItem(90, new ItemStack(Items.PAPER, 3));
                // With drops enabled, breaking either half must also clear its partner through the
                // block's removal hook.
                level.destroyBlock(breakExtension ? extension : POS, true);
                if (level.getBlockState(POS).is(Rivencraft.WRITING_DESK.get()) || level.getBlockState(extension).is(Rivencraft.WRITING_DESK.get()))
                    throw new IllegalStateException("Desk partner survived removal");
                List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(-3.0D, 60.0D, -3.0D, 4.0D, 69.0D, 4.0D));
                int paperDrops = drops.stream().filter(entity -> entity.getItem().is(Items.PAPER)).mapToInt(entity -> entity.getItem().getCount()).sum();
                int deskDrops = drops.stream().filter(entity -> entity.getItem().is(Rivencraft.WRITING_DESK_ITEM.get())).mapToInt(entity -> entity.getItem().getCount()).sum();
                // Exactly 3 paper and 1 desk item are required; a second desk item would mean the
                // partner half dropped as well, which the desk suppresses.
                if (paperDrops != 3 || deskDrops != 1)
                    throw new IllegalStateException("Desk removal duplicated/lost drops: " + paperDrops + "/" + deskDrops);
                // Discarding the counted items keeps the next trial's sums starting from zero,
                // since it searches the same box.
                drops.forEach(Entity::discard);
            }
        }
        // The default state faces NORTH, so this desk's extension goes east of POS.
        BlockState base = Rivencraft.WRITING_DESK.get().defaultBlockState();
        level.setBlock(POS, base, 3);
        Rivencraft.WRITING_DESK.get().setPlacedBy(level, POS, base, player, new ItemStack(Rivencraft.WRITING_DESK_ITEM.get()));
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity) level.getBlockEntity(POS);
        try {
            // Slot 0 must refuse a Link Panel page even though it accepts symbol pages.
            if (desk.canPlaceItem(0, PageItem.createLinkPanelPage()))
                throw new IllegalStateException("Desk accepted Link Panel");
            desk.setItem(0, page("terrain/flat"));
            ItemStack folder = new ItemStack(Rivencraft.COLLATION_FOLDER.get());
            // The collation folder holds one page in its notebook contents and sits in slot 1, the
            // folder that later page moves work on.
            folder.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(List.of(page("weather/off"))));
            desk.setItem(1, folder);
            desk.setItem(90, new ItemStack(Items.PAPER, 2));
            desk.setItem(88, new ItemStack(Rivencraft.INK_VIAL.get()));

            // Inserting the vial into slot 88 must turn it straight into 16 ink, with an empty
            // glass bottle left in slot 89.
            if (desk.inkRemaining() != 16 || !desk.getItem(89).is(Items.GLASS_BOTTLE))
                throw new IllegalStateException("Desk ink exchange regression");

            WritingDeskMenu menu = new WritingDeskMenu(1, player.getInventory(), desk);
            menu.broadcastChanges();
            // broadcastChanges fills result slot 92 with a preview; showing the preview alone must
            // leave ink at 16.
            if (menu.getSlot(92).getItem().isEmpty() || desk.inkRemaining() != 16)
                throw new IllegalStateException("Desk virtual result consumed inputs");
            // Taking the result spends one paper (2 to 1) and one ink (16 to 15), while the source
            // page in slot 0 stays in place.
            menu.clicked(92, 0, ContainerInput.PICKUP, player);
            if (menu.getCarried().isEmpty() || desk.inkRemaining() != 15
                    || desk.getItem(90).getCount() != 1 || desk.getItem(0).isEmpty())
                throw new IllegalStateException("Desk copy did not consume exactly one paper/ink");
            if (!PortProgressionProbe.isComplete(player, "copy_page"))
                throw new IllegalStateException("Missing copy_page award");
            // The copy on the cursor is dropped so the button presses below start with an empty
            // cursor.
            menu.setCarried(ItemStack.EMPTY);

            // Shift-clicking the result with a full inventory must not consume inputs.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            // The shift-click must move nothing, so it returns an empty stack and ink stays at 15.
            if (!menu.quickMoveStack(player, 92).isEmpty() || desk.inkRemaining() != 15)
                throw new IllegalStateException("Full inventory consumed copy inputs");
            player.getInventory().clearContent();

            // Button ids come from the menu's own encoders. The error text calls this a sparse
            // move, and the next call extracts from position 26 and must put a page on the cursor.
            if (!menu.clickMenuButton(player, WritingDeskMenu.movePageButtonId(1, 0, 1, 26)))
                throw new IllegalStateException("Desk sparse page movement failed");
            if (!menu.clickMenuButton(player, WritingDeskMenu.extractPageButtonId(1, 26, -1)) || menu.getCarried().isEmpty())
                throw new IllegalStateException("Desk page extraction failed");
            menu.setCarried(ItemStack.EMPTY);
            // After 21 presses of button 91, the first visible tab must be 84, and button 87 must
            // be accepted, so all 88 tabs can be reached.
            for (int i = 0; i < 21; i++) menu.clickMenuButton(player, 91);
            if (menu.firstVisibleTab() != 84 || !menu.clickMenuButton(player, 87))
                throw new IllegalStateException("88 desk tabs not reachable");
            // The page put in slot 87 and button 128 set up what verify expects: active collection
            // 87 and a non-empty display page.
            desk.setItem(87, page("lighting/bright"));
            menu.clickMenuButton(player, 128);
            menu.broadcastChanges();
        } finally {
            // The inventory is cleared even when a check throws, so the probe player does not keep
            // the items used here.
            player.getInventory().clearContent();
        }
        verify(level);
    }

    static void verify(ServerLevel level) {
        // The expected ink of 15 and one paper come from the single copy taken in create; any
        // other value, or a missing desk at POS, fails.
        if (!(level.getBlockEntity(POS) instanceof WritingDeskBlockEntity desk)
                || desk.activeCollection() != 87 || desk.inkRemaining() != 15
                || desk.getItem(90).getCount() != 1 || desk.getItem(87).isEmpty() || desk.displayPage().isEmpty())
            throw new IllegalStateException("Desk persistence regression");
    }
}
