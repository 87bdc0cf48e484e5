/*
 * Wires the mod's book packets and carries out the server side of binding, creating and travelling
 * through books. registerPayloads declares the client-bound payloads and gives each server-bound
 * payload a handler that first requires a ServerPlayer, then calls a binding, travel or menu
 * method here or in another class. Linking and descriptive books can arrive from a hand, a book
 * stand or a dropped book entity. Each source is checked before reaching the shared bindLinking,
 * bindDescriptive, LinkingBookItem.travel or travelDescriptive paths. createAge turns a title and
 * optional written pages into a seeded age id, and descriptive travel records a return link after
 * it succeeds.
 */
package net.priredor.rivencraft.network;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.age.PortAgeColors;
import net.priredor.rivencraft.age.PortAgeTerrain;
import net.priredor.rivencraft.age.PortAgeTravel;
import net.priredor.rivencraft.age.PortBiomePlan;
import net.priredor.rivencraft.age.PortDayCycle;
import net.priredor.rivencraft.age.PortEnvironmentSelection;
import net.priredor.rivencraft.age.PortRandomAgeSelection;
import net.priredor.rivencraft.age.PortRandomFeatureSelection;
import net.priredor.rivencraft.age.PortRandomPagePolicy;
import net.priredor.rivencraft.age.PortReturnLinks;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.compat.ImmersiveBookPreviews;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.item.PortHandheldTravel;
import net.priredor.rivencraft.menu.LinkModifierMenu;
import net.priredor.rivencraft.menu.PortBookBinderMenu;
import net.priredor.rivencraft.writing.PortAuthoredTerrainSelection;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.PortWritingRecovery;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PortBookNetworking {
    /**
     * Titles are compared after strip, so a title of 1 to 32 characters is accepted; createAge
     * rechecks the same bound for callers outside this class.
     */
    public static final int MAX_BOOK_TITLE_LENGTH = 32;

    private PortBookNetworking() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All payloads below share the network version string passed here.
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToClient(OpenDroppedBookScreenPayload.TYPE, OpenDroppedBookScreenPayload.STREAM_CODEC);
        registrar.playToServer(DroppedBookActionPayload.TYPE, DroppedBookActionPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) droppedBookAction(player, payload); });
        registrar.playToClient(BookPreviewPayload.TYPE, BookPreviewPayload.STREAM_CODEC);
        registrar.playToServer(RequestBookPreviewPayload.TYPE, RequestBookPreviewPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) ImmersiveBookPreviews.open(player, payload); });
        registrar.playToServer(ReleaseBookPreviewPayload.TYPE, ReleaseBookPreviewPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) ImmersiveBookPreviews.release(player, payload.session()); });
        registrar.playToServer(SetLinkModifierSeedPayload.TYPE, SetLinkModifierSeedPayload.STREAM_CODEC, (payload, context) -> {
            // Menu payloads carry the container id the client saw; a packet for a menu the player
            // has since closed or replaced fails the id check and is dropped.
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof LinkModifierMenu menu && menu.containerId == payload.containerId())
                menu.setSeed(player, payload.age(), payload.seed());
        });
        registrar.playToServer(SetLinkModifierTitlePayload.TYPE, SetLinkModifierTitlePayload.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof LinkModifierMenu menu && menu.containerId == payload.containerId())
                menu.setTitle(player, payload.title());
        });
        registrar.playToClient(SereneAgeWhitelistPayload.TYPE, SereneAgeWhitelistPayload.STREAM_CODEC);
        registrar.playToClient(WritingDeskCatalogPayload.TYPE, WritingDeskCatalogPayload.STREAM_CODEC);
        registrar.playToServer(BindLinkingBookPayload.TYPE, BindLinkingBookPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) bind(player, payload); });
        registrar.playToServer(UseBookStandPayload.TYPE, UseBookStandPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) useStand(player, payload); });
        registrar.playToServer(UseLinkingBookPayload.TYPE, UseLinkingBookPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) use(player, payload); });
        registrar.playToServer(BindDescriptiveBookPayload.TYPE, BindDescriptiveBookPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) bindAge(player, payload); });
        registrar.playToServer(UseDescriptiveBookPayload.TYPE, UseDescriptiveBookPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) enterAge(player, payload); });
        registrar.playToServer(AssembleBinderPayload.TYPE, AssembleBinderPayload.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof PortBookBinderMenu menu) {
                menu.assemble(player, payload.title().strip());
            }
        });
        // Uses the same container id guard as the link modifier handlers, but the raw title is
        // passed on without stripping.
        registrar.playToServer(SetBinderTitlePayload.TYPE, SetBinderTitlePayload.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof PortBookBinderMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.setTitle(player, payload.title());
            }
        });
    }

    private static void bind(ServerPlayer player, BindLinkingBookPayload payload) {
        bindLinking(player, player.getItemInHand(hand(payload.offhand())), payload.title());
    }

    /**
     * Binds only an unbound linking book: a book that already has a target is left untouched. The
     * stack is edited in place, so callers pass the live stack rather than a copy.
     */
    private static void bindLinking(ServerPlayer player, ItemStack stack, String requestedTitle) {
        if (!stack.is(Rivencraft.LINKING_BOOK.get()) || stack.has(Rivencraft.LINK_BOOK_TARGET.get())) return;
        String title = requestedTitle.strip();
        // Example: "  Home  " strips to "Home" (4 characters) and binds; an all-space title strips
        // to empty and the request is silently ignored.
        if (title.isEmpty() || title.length() > MAX_BOOK_TITLE_LENGTH) return;
        // The target is where the player stands now, and the destination name comes from the
        // player's current level.
        stack.set(Rivencraft.LINK_BOOK_TARGET.get(), LinkBookTarget.at(player));
        stack.set(Rivencraft.LINK_DESTINATION_NAME.get(), LinkingBookItem.destinationName(player.level()));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 1.0f);
        player.sendOverlayMessage(Component.literal("Bound Linking Book: " + title));
        // Pushes the changed stack to the client's open menu so the new name and target show
        // straight away.
        player.containerMenu.broadcastChanges();
    }

    private static void use(ServerPlayer player, UseLinkingBookPayload payload) {
        ItemStack stack = player.getItemInHand(hand(payload.offhand()));
        if (!stack.is(Rivencraft.LINKING_BOOK.get())) return;
        // PortHandheldTravel.travel is given the actual teleport as a callback and returns a
        // failure message or null; only a non-null result is shown.
        String failure = PortHandheldTravel.travel(player, hand(payload.offhand()), stack,
                () -> LinkingBookItem.travel(player, stack));
        if (failure != null) player.sendOverlayMessage(Component.literal(failure));
    }

    private static void bindAge(ServerPlayer player, BindDescriptiveBookPayload payload) {
        bindDescriptive(player, player.getItemInHand(hand(payload.offhand())), payload.title());
    }

    /**
     * Mirrors bindLinking for descriptive books, but the age is created first; if createAge
     * returns null the book gets no id, author or name.
     */
    private static void bindDescriptive(ServerPlayer player, ItemStack stack, String requestedTitle) {
        if (!stack.is(Rivencraft.DESCRIPTIVE_BOOK.get()) || stack.has(Rivencraft.AGE_BOOK_ID.get())) return;
        String title = requestedTitle.strip();
        if (title.isEmpty() || title.length() > MAX_BOOK_TITLE_LENGTH) return;
        Identifier id = createAge(player, title);
        if (id == null) return;
        stack.set(Rivencraft.AGE_BOOK_ID.get(), id);
        stack.set(Rivencraft.BOOK_AUTHOR.get(), player.getGameProfile().name());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 1.0f);
        player.sendOverlayMessage(Component.literal("Bound Descriptive Book: " + title));
        player.containerMenu.broadcastChanges();
    }

    public static Identifier createAge(ServerPlayer player, String title) {
        return createAge(player, title, List.of());
    }

    /**
     * Random ages (no pages) use the configured page policy and random terrain, biome and feature
     * selection; written pages switch to UNRESTRICTED and authored selection. Returns null after
     * telling the player when selection or creation throws.
     */
    public static Identifier createAge(ServerPlayer player, String title, List<Identifier> pages) {
        if (title == null || title.isBlank() || title.length() > MAX_BOOK_TITLE_LENGTH) return null;
        // A single seed from the player's random source is passed to every selection and plan
        // below.
        long seed = player.getRandom().nextLong();
        PortRandomPagePolicy policy = pages.isEmpty() ? PortRandomPagePolicy.configured() : PortRandomPagePolicy.UNRESTRICTED;
        // Recovery yields the active pages used for the environment; terrain selection still
        // receives the full page list.
        PortWritingRecovery.Result recovery = PortWritingRecovery.recover(pages);
        List<Identifier> activePages = recovery.activePages();
        PortAgeTerrain terrain;
        PortBiomePlan biomePlan;
        List<Identifier> generationPages;
        try {
            if (pages.isEmpty()) {
                PortRandomAgeSelection.Selection random = PortRandomAgeSelection.select(
                        player.level().getServer(), seed, policy);
                terrain = random.terrain();
                biomePlan = random.biomes();
                // With no pages, generationPages stays the empty list, so the authored vegetation
                // plan below is built from nothing.
                generationPages = pages;
            } else {
                PortAuthoredTerrainSelection.Selection selected = PortAuthoredTerrainSelection.select(
                        player.level().getServer(), pages, seed);
                terrain = selected.terrain();
                biomePlan = selected.biomes();
                generationPages = selected.generationPages();
            }
        } catch (IllegalArgumentException exception) {
            player.sendOverlayMessage(Component.literal("Age writing unavailable: " + exception.getMessage()));
            return null;
        }
        // Builds the id path from the title: runs of characters outside a-z, 0-9, '.', '_' and '-'
        // collapse to one underscore, then leading and trailing separators are trimmed. Example:
        // "Storm Peak!" lowercases to "storm peak!", becomes "storm_peak_", then "storm_peak".
        String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_").replaceAll("^[_\\.-]+|[_\\.-]+$", "");
        // A title made only of symbols, such as "!!!", reduces to "_" and then to empty, so the
        // fallback name age is used.
        if (base.isEmpty()) base = "age";
        MinecraftServer server = player.level().getServer();
        String name = base;
        int suffix = 2;
        // Append a numeric suffix until the age id is free.
        Identifier id = Identifier.fromNamespaceAndPath("rivencraft", "age/" + name);
        // Example: if rivencraft:age/storm_peak is taken, the loop tries storm_peak_2, then
        // storm_peak_3, keeping the base and counting up from 2.
        while (RuntimeAgeBackend.isNameTaken(server, id)) {
            name = base + "_" + suffix++;
            id = Identifier.fromNamespaceAndPath("rivencraft", "age/" + name);
        }
        try {
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(activePages, seed, terrain, policy);
            // randomFeatures is non-null only for random ages; when it is null the rock, dungeon,
            // lake and terrain feature plans are built from the authored generationPages instead.
            PortRandomFeatureSelection.Selection randomFeatures = pages.isEmpty() ? PortRandomFeatureSelection.select(
                    server, seed, terrain, biomePlan, policy) : null;
            RuntimeAgeBackend.create(server, id, seed, biomePlan, terrain,
                    randomFeatures == null ? PortAuthoredWriting.rockPlan(generationPages, seed) : randomFeatures.rocks(),
                    PortAuthoredWriting.vegetationPlan(generationPages), randomFeatures == null
                            ? PortAuthoredWriting.dungeonCount(generationPages) : randomFeatures.dungeons(),
                    randomFeatures == null ? PortAuthoredWriting.lakePlan(generationPages, seed)
                            : randomFeatures.lakes(),
                    randomFeatures == null ? PortAuthoredWriting.terrainFeaturePlan(generationPages, seed)
                            : randomFeatures.terrain(),
                    environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.resolve(pages, seed), PortDayCycle.resolve(
                            pages, seed, PortDayCycle.nativeTicks(server.overworld()), policy), pages, title, policy);
            return id;
        } catch (RuntimeException exception) {
            Rivencraft.LOGGER.warn("Age creation failed for {}", id, exception);
            player.sendOverlayMessage(Component.literal("Age creation failed: "
                    + Objects.toString(exception.getMessage(), "internal error")));
            return null;
        }
    }

    private static void enterAge(ServerPlayer player, UseDescriptiveBookPayload payload) {
        ItemStack stack = player.getItemInHand(hand(payload.offhand()));
        if (!stack.is(Rivencraft.DESCRIPTIVE_BOOK.get())) return;
        travelDescriptive(player, stack, hand(payload.offhand()));
    }

    /**
     * Accepts a stand book only when the client's claim matches the server: same dimension, block
     * centre within 8 blocks (64 squared), chunk loaded before its block is read, a book stand
     * with its block entity, and a stack equal in item, count and components. Any failed check
     * returns ItemStack.EMPTY, which matches neither book type in useStand, so nothing happens.
     */
    public static ItemStack validatedStandBook(ServerPlayer player, UseBookStandPayload payload) {
        ServerLevel level = player.level();
        if (!level.dimension().identifier().equals(payload.dimension())
                || player.distanceToSqr(Vec3.atCenterOf(payload.pos())) > 64.0D
                || !level.hasChunkAt(payload.pos())
                || !level.getBlockState(payload.pos()).is(Rivencraft.BOOK_STAND.get())
                || !(level.getBlockEntity(payload.pos()) instanceof BookStandBlockEntity stand)
                || !ItemStack.matches(stand.getBook(), payload.book())) return ItemStack.EMPTY;
        return stand.getBook();
    }

    private static void useStand(ServerPlayer player, UseBookStandPayload payload) {
        ItemStack book = validatedStandBook(player, payload);
        // Stand travel uses no hand, so the advancement is awarded here on success; descriptive
        // books get it inside travelDescriptive through the null hand.
        if (book.is(Rivencraft.LINKING_BOOK.get())) {
            String failure = LinkingBookItem.travel(player, book);
            if (failure != null) player.sendOverlayMessage(Component.literal(failure));
            else ProgressionAdvancements.awardAgeTravel(player);
        } else if (book.is(Rivencraft.DESCRIPTIVE_BOOK.get())) {
            travelDescriptive(player, book, null);
        }
    }

    private static void travelDescriptive(
            ServerPlayer player, ItemStack stack, InteractionHand heldHand) {
        travelDescriptive(player, stack, heldHand, false);
    }

    /**
     * Enters the age named by the book's AGE_BOOK_ID; an unbound book returns silently. A null
     * heldHand runs the travel directly and awards the travel advancement, while a hand routes it
     * through PortHandheldTravel. portal is only forwarded to applySuccessfulLink.
     */
    public static void travelDescriptive(
            ServerPlayer player,
            ItemStack stack,
            InteractionHand heldHand,
            boolean portal) {
        Identifier id = stack.get(Rivencraft.AGE_BOOK_ID.get());
        if (id == null) return;
        // Level, return target, position and velocity are captured before travel, because once
        // PortAgeTravel.enter succeeds the player is in the age and these would describe the
        // destination.
        ServerLevel source = player.level();
        LinkBookTarget returnTarget = LinkBookTarget.at(player);
        Vec3 departure = player.position();
        Vec3 incoming = player.getDeltaMovement();
        Supplier<String> travel = () -> {
            String result = PortAgeTravel.enter(player, id, stack.getOrDefault(
                    Rivencraft.LINK_PROPERTIES.get(),
                    LinkProperties.NONE).forDescriptiveBook());
            if (result == null) {
                LinkingBookItem.applySuccessfulLink(player, stack.getOrDefault(
                        Rivencraft.LINK_PROPERTIES.get(),
                        LinkProperties.NONE),
                        source, departure, incoming, player.getYRot(), portal);
            }
            return result;
        };
        String failure = heldHand == null ? travel.get() : PortHandheldTravel.travel(
                player, heldHand, stack, travel);
        if (failure != null) player.sendOverlayMessage(Component.literal(failure));
        else {
            if (heldHand == null) ProgressionAdvancements.awardAgeTravel(player);
            // After any successful trip, held or not, the return link is recorded against the
            // departure target captured above.
            PortReturnLinks.afterSuccessfulTravel(player, id, returnTarget);
        }
    }

    /**
     * Sends the client a snapshot of the dropped book: entity network id, UUID and a copy of its
     * item, with USE, an empty title and false as defaults. The client later returns this data in
     * a DroppedBookActionPayload, which droppedBookAction checks against the live entity.
     */
    public static void openDroppedBook(ServerPlayer player, DroppedBookEntity entity) {
        DroppedBookActionPayload source = new DroppedBookActionPayload(entity.getId(), entity.getUUID(),
                entity.getItem().copy(), DroppedBookActionPayload.Action.USE, "", false);
        PacketDistributor.sendToPlayer(player, new OpenDroppedBookScreenPayload(source));
    }

    public static void droppedBookAction(ServerPlayer player, DroppedBookActionPayload payload) {
        DroppedBookEntity entity = DroppedBookEntity.validated(player, payload.entityId(),
                payload.entityUuid(), payload.book());
        // A null result from DroppedBookEntity.validated ends the action before any book is
        // touched.
        if (entity == null) return;
        ItemStack stack = entity.getItem();
        switch (payload.action()) {
            case USE -> {
                if (stack.is(Rivencraft.LINKING_BOOK.get())) {
                    String failure = LinkingBookItem.travel(player, stack);
                    if (failure != null) player.sendOverlayMessage(Component.literal(failure));
                    else ProgressionAdvancements.awardAgeTravel(player);
                } else if (stack.is(Rivencraft.DESCRIPTIVE_BOOK.get())) {
                    travelDescriptive(player, stack, null);
                }
            }
            case BIND -> {
                if (stack.is(Rivencraft.LINKING_BOOK.get())) {
                    bindLinking(player, stack, payload.title());
                } else if (stack.is(Rivencraft.DESCRIPTIVE_BOOK.get())) {
                    bindDescriptive(player, stack, payload.title());
                }
                // The bind helpers edit the entity's own stack in place; a copy of the result is
                // then stored back through setItem, even when binding was refused.
                entity.setItem(stack.copy());
            }
            // Actions other than USE and BIND do nothing here.
            default -> {}
        }
    }

    /**
     * Maps the payload's boolean to a hand: true selects the off hand, false the main hand.
     */
    private static InteractionHand hand(boolean offhand) {
        return offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }
}
