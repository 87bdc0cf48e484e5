/*
 * Registers the mod's client-side pieces: entity and block entity renderers, the custom sky
 * effects, a tint for crystal portal blocks, menu screens, a custom page item renderer and a
 * reload hook for page textures. clientSetup queues item properties and render layers onto the
 * main thread and adds extras when immersive_portals_core or create is loaded. It also attaches
 * the book interaction, explore overlay and logout listeners to the game event bus, so those
 * handlers only run once setup has happened.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.priredor.rivencraft.book.AgeEnvironmentCompiler;
import net.priredor.rivencraft.client.screen.BookBinderScreen;
import net.priredor.rivencraft.client.screen.InkMixerScreen;
import net.priredor.rivencraft.client.screen.LinkModifierScreen;
import net.priredor.rivencraft.client.screen.NotebookScreen;
import net.priredor.rivencraft.client.screen.WritingDeskScreen;
import net.priredor.rivencraft.compat.RivencraftPonderGuide;
import net.priredor.rivencraft.registry.ModBlockEntities;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModEntities;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.registry.ModMenus;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "rivencraft", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.DROPPED_BOOK.get(), DroppedBookRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.BOOK_STAND.get(), BookStandRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.BOOK_RECEPTACLE.get(), BookReceptacleRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WRITING_DESK.get(), WritingDeskRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STAR_FISSURE.get(), StarFissureRenderer::new);
    }

    @SubscribeEvent
    public static void registerSkyEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Dimensions whose effects id is AgeEnvironmentCompiler.CUSTOM_SKY_EFFECTS draw their sky
        // with RivencraftSkyEffects.
        event.register(AgeEnvironmentCompiler.CUSTOM_SKY_EFFECTS, new RivencraftSkyEffects());
    }

    @SubscribeEvent
    public static void registerPortalColor(RegisterColorHandlersEvent.Block event) {
        // Tint index 0 of a crystal portal takes the sky colour of the receptacle its block entity
        // points to, once that receptacle has a destination. Every other case returns white
        // 0xFFFFFF, which leaves the texture unchanged. That includes a missing level or position,
        // another tint index, no linked receptacle, or a receptacle without a destination.
        event.register((state, level, pos, tintIndex) -> {
            if (level == null || pos == null || tintIndex != 0) {
                return 0xFFFFFF;
            }
            if (!(level.getBlockEntity(pos) instanceof CrystalPortalBlockEntity portal) || portal.receptacle() == null) {
                return 0xFFFFFF;
            }
            return level.getBlockEntity(portal.receptacle()) instanceof BookReceptacleBlockEntity receptacle
                    && receptacle.destination() != null
                    ? receptacle.skyColor()
                    : 0xFFFFFF;
        }, ModBlocks.CRYSTAL_PORTAL.get());
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.NOTEBOOK.get(), (menu, inventory, title) -> new NotebookScreen(menu, inventory, title));
        event.register(ModMenus.WRITING_DESK.get(), (menu, inventory, title) -> new WritingDeskScreen(menu, inventory, title));
        event.register(ModMenus.BOOK_BINDER.get(), (menu, inventory, title) -> new BookBinderScreen(menu, inventory, title));
        event.register(ModMenus.INK_MIXER.get(), (menu, inventory, title) -> new InkMixerScreen(menu, inventory, title));
        event.register(ModMenus.LINK_MODIFIER.get(), (menu, inventory, title) -> new LinkModifierScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerPageItemRenderer(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // One renderer is built per registration and reused for every page item render.
            private final SymbolPageItemRenderer renderer = new SymbolPageItemRenderer();

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return this.renderer;
            }
        }, ModItems.PAGE.get());
    }

    @SubscribeEvent
    public static void registerPageTextureReload(RegisterClientReloadListenersEvent event) {
        // Every client resource reload empties the SymbolPageTextures cache.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> SymbolPageTextures.clear());
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Item property and render-layer registration happens inside enqueueWork, which runs on
        // the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            // rivencraft:bound reads 1.0 when the linking book has a LINK_TARGET component and 0.0
            // otherwise, so item models can switch on it.
            ItemProperties.register(
                    ModItems.LINKING_BOOK.get(),
                    ResourceLocation.fromNamespaceAndPath("rivencraft", "bound"),
                    (stack, level, entity, seed) -> stack.has(ModDataComponents.LINK_TARGET.get()) ? 1.0F : 0.0F
            );
            // The crystal buds, cluster and ink mixer use cutout rendering, and the portal uses
            // translucent.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SMALL_CRYSTAL_BUD.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MEDIUM_CRYSTAL_BUD.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LARGE_CRYSTAL_BUD.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CRYSTAL_CLUSTER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.INK_MIXER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CRYSTAL_PORTAL.get(), RenderType.translucent());
            // The crystal block becomes translucent only when immersive_portals_core is loaded.
            // Otherwise it keeps its default layer.
            if (ModList.get().isLoaded("immersive_portals_core")) {
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.CRYSTAL_BLOCK.get(), RenderType.translucent());
            }
            if (ModList.get().isLoaded("create")) {
                RivencraftPonderGuide.register();
            }
        });
        // ClientBookInteractionHandler and ClientBookExploreOverlay carry no subscription
        // annotations, so their listeners are attached here once, during client setup.
        NeoForge.EVENT_BUS.addListener(ClientBookInteractionHandler::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(ClientBookInteractionHandler::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ClientBookExploreOverlay::onClientTickPre);
        NeoForge.EVENT_BUS.addListener(ClientBookExploreOverlay::onClientTickPost);
        NeoForge.EVENT_BUS.addListener(ClientBookExploreOverlay::onRenderGui);
        NeoForge.EVENT_BUS.addListener(ClientBookExploreOverlay::onMouseButton);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onLogout);
    }

    /**
     * Clearing on logout makes a later server's dimensions be requested afresh instead of reusing
     * stale sky data.
     */
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientAgeCelestialAngles.clear();
    }
}
