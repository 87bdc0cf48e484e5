/*
 * Wires client-only parts of the rivencraft mod into the NeoForge client event bus. It registers
 * block entity and entity renderers, a tint for crystal portal blocks, the screens for each mod
 * menu, the symbol page special model renderer, and a reload listener. Each handler is static and
 * independent, and the subscriber annotation only delivers events on the client distribution.
 */
package net.priredor.rivencraft.client;

import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;

@EventBusSubscriber(modid = "rivencraft", value = Dist.CLIENT)
public final class PortBookBinderClientEvents {
    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private PortBookBinderClientEvents() {}

    @SubscribeEvent public static void registerBlockEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(Rivencraft.STAR_FISSURE_BLOCK_ENTITY.get(), c -> new StarFissureRenderer());
        event.registerEntityRenderer(Rivencraft.DROPPED_BOOK.get(), DroppedBookRenderer::new);
        event.registerBlockEntityRenderer(Rivencraft.WRITING_DESK_BLOCK_ENTITY.get(), WritingDeskRenderer::new);
        event.registerBlockEntityRenderer(Rivencraft.BOOK_STAND_BLOCK_ENTITY.get(), BookStandRenderer::new);
        event.registerBlockEntityRenderer(Rivencraft.BOOK_RECEPTACLE_BLOCK_ENTITY.get(), BookReceptacleRenderer::new);
    }

    /**
     * Crystal portal blocks take their color from the linked book receptacle.
     */
    @SubscribeEvent public static void portalTint(RegisterColorHandlersEvent.BlockTintSources event) {
        event.register(List.of(new BlockTintSource() {
            // Without world context there is no receptacle to look up, so the color is plain
            // white.
            public int color(BlockState state) { return 0xFFFFFFFF; }
            public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                // Both the portal and its receptacle must be loaded block entities of the expected
                // types. The receptacle's sky color is then forced fully opaque; any failed lookup
                // falls back to white.
                return level.getBlockEntity(pos) instanceof CrystalPortalBlockEntity portal && portal.receptacle() != null
                        && level.getBlockEntity(portal.receptacle()) instanceof BookReceptacleBlockEntity holder ? 0xFF000000 | holder.skyColor() : 0xFFFFFFFF;
            }
        }), Rivencraft.CRYSTAL_PORTAL.get());
    }

    @SubscribeEvent public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each menu type maps to the screen that opens when the server opens that menu on this
        // client.
        event.register(Rivencraft.BOOK_BINDER_MENU.get(), (menu, inventory, title) -> new PortBookBinderScreen(menu, inventory, title));
        event.register(Rivencraft.INK_MIXER_MENU.get(), (menu, inventory, title) -> new InkMixerScreen(menu, inventory, title));
        event.register(Rivencraft.LINK_MODIFIER_MENU.get(), (menu, inventory, title) -> new LinkModifierScreen(menu, inventory, title));
        event.register(Rivencraft.NOTEBOOK_MENU.get(), (menu, inventory, title) -> new NotebookScreen(menu, inventory, title));
        event.register(Rivencraft.WRITING_DESK_MENU.get(), (menu, inventory, title) -> new WritingDeskScreen(menu, inventory, title));
    }

    @SubscribeEvent public static void registerPageRenderer(RegisterSpecialModelRendererEvent event) {
        // Item models can refer to the symbol page renderer under the id rivencraft:symbol_page,
        // and its codec decodes the renderer's settings from the model.
        event.register(Identifier.fromNamespaceAndPath("rivencraft", "symbol_page"),
                PortSymbolPageRenderer.Unbaked.MAP_CODEC);
    }

    @SubscribeEvent public static void registerPageTextureReload(AddClientReloadListenersEvent event) {
        // PortSymbolPageTextures is cleared on every client resource reload, so nothing it holds
        // outlives a reload.
        event.addListener(Identifier.fromNamespaceAndPath("rivencraft", "symbol_page_textures"),
                (ResourceManagerReloadListener) manager -> PortSymbolPageTextures.clear());
    }
}
