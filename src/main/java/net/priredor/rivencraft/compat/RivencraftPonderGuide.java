/*
 * Adds a Ponder storyboard that teaches how to build and use a crystal portal, shown for the book
 * receptacle and crystal block items. register must be called to put the plugin into the Ponder
 * index. Ponder then calls registerScenes, and calls crystalPortal when the scene is opened.
 * crystalPortal scripts block placements, text overlays, a right-click hint and a parrot walking
 * through the finished portal. Timings are in ticks, set through scene.idle and the showText
 * durations.
 */
package net.priredor.rivencraft.compat;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.PonderIndex;
import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.block.CrystalPortalBlock;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class RivencraftPonderGuide implements PonderPlugin {
    /**
     * The scene's base structure comes from the create namespace.
     */
    private static final ResourceLocation DEPOT_TEMPLATE = ResourceLocation.fromNamespaceAndPath(
        "create",
        "depot"
    );

    private RivencraftPonderGuide() {
    }

    public static void register() {
        PonderIndex.addPlugin(new RivencraftPonderGuide());
    }

    @Override
    public String getModId() {
        return "rivencraft";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Both items open the same single scene.
        helper.forComponents(
                ModItems.BOOK_RECEPTACLE.getId(),
                ModItems.CRYSTAL_BLOCK.getId()
            )
            .addStoryBoard(DEPOT_TEMPLATE, RivencraftPonderGuide::crystalPortal);
    }

    private static void crystalPortal(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("crystal_portal", "Building a Crystal Portal");
        // The base plate is 6 by 6, starting at the grid origin.
        scene.configureBasePlate(0, 0, 6);
        scene.scaleSceneView(0.85F);
        scene.showBasePlate();
        // Clears everything above the plate from y 1 to 3, so only blocks placed by the script
        // appear.
        scene.world().setBlocks(
            util.select().fromTo(0, 1, 0, 5, 3, 5),
            Blocks.AIR.defaultBlockState(),
            false
        );
        scene.idle(10);

        // The center of the frame is left open now and filled by the portal block later.
        BlockPos axis = util.grid().at(3, 2, 3);
        scene.overlay()
            .showText(65)
            .text("Build a closed crystal frame with an open center.")
            .pointAt(util.vector().centerOf(axis))
            .placeNearTarget();

        // Places a 3 by 3 frame in the z = 3 plane, minus its center: eight blocks shown 3 ticks
        // apart, 24 ticks in all.
        for (int x = 2; x <= 4; x++) {
            for (int y = 1; y <= 3; y++) {
                if (x == 3 && y == 2) {
                    continue;
                }
                BlockPos position = util.grid().at(x, y, 3);
                scene.world().setBlock(position, ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), false);
                scene.world().showSection(util.select().position(position), Direction.DOWN);
                scene.idle(3);
            }
        }
        scene.idle(30);

        // The receptacle sits just north of the crystal at (2, 1, 3), so facing north points away
        // from the frame.
        BlockPos receptacle = util.grid().at(2, 1, 2);
        scene.overlay()
            .showText(70)
            .text("Attach a Book Receptacle to one crystal, facing outward.")
            .pointAt(util.vector().centerOf(receptacle))
            .placeNearTarget();
        scene.world().setBlock(
            receptacle,
            ModBlocks.BOOK_RECEPTACLE.get()
                .defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.NORTH),
            false
        );
        scene.world().showSection(util.select().position(receptacle), Direction.DOWN);
        scene.idle(75);

        scene.overlay()
            .showText(65)
            .text("Insert a bound Linking or Descriptive Book to activate the portal.")
            .colored(PonderPalette.INPUT)
            .pointAt(util.vector().centerOf(receptacle))
            .placeNearTarget();
        scene.overlay()
            .showControls(util.vector().centerOf(receptacle), Pointing.RIGHT, 55)
            .rightClick()
            .withItem(new ItemStack(ModItems.LINKING_BOOK.get()));
        scene.idle(65);

        // Axis Z matches a frame that lies in a single z plane.
        scene.world().setBlock(
            axis,
            ModBlocks.CRYSTAL_PORTAL.get()
                .defaultBlockState()
                .setValue(CrystalPortalBlock.AXIS, Direction.Axis.Z),
            false
        );
        scene.world().showSection(util.select().position(axis), Direction.DOWN);
        scene.effects().indicateSuccess(axis);
        scene.overlay()
            .showText(80)
            .text("Step through the portal. Remove the book to close it.")
            .colored(PonderPalette.OUTPUT)
            .pointAt(util.vector().centerOf(axis))
            .placeNearTarget();
        scene.idle(20);

        ElementLink<EntityElement> parrot = scene.world().createEntity(level -> {
            Parrot entity = EntityType.PARROT.create(level);
            entity.setNoAi(true);
            // The parrot starts 1.5 blocks north of the frame plane at z = 3, on the center column
            // at x 3.5.
            entity.setPos(3.5D, 2.05D, 1.5D);
            entity.setYRot(0.0F);
            return entity;
        });
        scene.idle(10);
        for (int step = 1; step <= 7; step++) {
            // Seven steps of 0.42 end at z = 4.44. The parrot crosses the portal plane between
            // step 3 (z 2.76) and step 4 (z 3.18).
            double z = 1.5D + step * 0.42D;
            scene.world().modifyEntity(parrot, entity -> entity.setPos(3.5D, 2.05D, z));
            scene.idle(5);
        }
        // The parrot vanishes after crossing, and the portal then flashes success.
        scene.world().modifyEntity(parrot, entity -> entity.discard());
        scene.effects().indicateSuccess(axis);
        scene.idle(20);
        scene.markAsFinished();
    }
}
