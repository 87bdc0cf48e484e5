/*
 * Registers the mod's network payloads and handles the server-bound requests for linking and
 * descriptive books and their machines. Each server handler first checks that the sender is a
 * ServerPlayer. It then finds the book in the chosen hand or on a book stand within 8 blocks,
 * edits that live stack's data components, and in some cases replies with a client-bound payload
 * such as the descriptive book screen or a link preview. Client-bound payloads are passed straight
 * to client handlers. The only shared state is WRITING_BOOKS, which stops screen or bind requests
 * from touching a descriptive book while it is being bound.
 */
package net.priredor.rivencraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeDimensionService;
import net.priredor.rivencraft.book.AgeEnvironmentCompiler;
import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.book.LinkTarget;
import net.priredor.rivencraft.book.LinkingService;
import net.priredor.rivencraft.client.ClientAgeCelestialAngles;
import net.priredor.rivencraft.client.ClientBookInteractionHandler;
import net.priredor.rivencraft.client.ClientLinkPreviewHandler;
import net.priredor.rivencraft.client.ClientSereneAgeWhitelist;
import net.priredor.rivencraft.client.ClientWritingDeskCatalog;
import net.priredor.rivencraft.compat.ImmersivePortalsChunkLoaders;
import net.priredor.rivencraft.event.AgeCelestialAngleSync;
import net.priredor.rivencraft.item.DescriptiveBookItem;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.menu.BookBinderMenu;
import net.priredor.rivencraft.menu.LinkModifierMenu;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {
    /**
     * Upper bound applied by normalizeTitle after stripping, so a 40-character title keeps only
     * its first 32 characters, minus any trailing whitespace.
     */
    public static final int MAX_BOOK_TITLE_LENGTH = 32;
    // Descriptive books currently being written into an age; identity-based so each stack instance is tracked.
    private static final Set<ItemStack> WRITING_BOOKS = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ModNetworking() {
    }

    /**
     * Must run during RegisterPayloadHandlersEvent. Every payload is tied to one direction, and
     * each server-bound handler receives the payload together with the context that identifies the
     * sending player.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        // The string given to the registrar is the protocol version for this whole payload set, so
        // both sides must register with the same value.
        final PayloadRegistrar registrar = event.registrar("18");
        registrar.playToServer(RequestDescriptiveBookScreenPayload.TYPE, RequestDescriptiveBookScreenPayload.STREAM_CODEC, ModNetworking::requestDescriptiveBookScreen);
        registrar.playToClient(OpenDescriptiveBookScreenPayload.TYPE, OpenDescriptiveBookScreenPayload.STREAM_CODEC,
                (payload, context) -> ClientBookInteractionHandler.openDescriptiveBook(payload, context));
        registrar.playToServer(BindLinkingBookPayload.TYPE, BindLinkingBookPayload.STREAM_CODEC, ModNetworking::bindBook);
        registrar.playToServer(BindDescriptiveBookPayload.TYPE, BindDescriptiveBookPayload.STREAM_CODEC, ModNetworking::bindDescriptiveBook);
        registrar.playToServer(UseLinkingBookPayload.TYPE, UseLinkingBookPayload.STREAM_CODEC, ModNetworking::useBook);
        registrar.playToServer(UseDescriptiveBookPayload.TYPE, UseDescriptiveBookPayload.STREAM_CODEC, ModNetworking::useDescriptiveBook);
        registrar.playToServer(UseBookStandPayload.TYPE, UseBookStandPayload.STREAM_CODEC, ModNetworking::useBookStand);
        registrar.playToServer(RequestLinkPreviewPayload.TYPE, RequestLinkPreviewPayload.STREAM_CODEC,
                ModNetworking::requestLinkPreview);
        // The release request carries no data the handler needs; only the sending player, taken
        // from the context, matters.
        registrar.playToServer(ReleaseLinkPreviewPayload.TYPE, ReleaseLinkPreviewPayload.STREAM_CODEC,
                (payload, context) -> releaseLinkPreview(context));
        registrar.playToClient(LinkPreviewPayload.TYPE, LinkPreviewPayload.STREAM_CODEC, ClientLinkPreviewHandler::handle);
        registrar.playToClient(AgeCelestialAnglePayload.TYPE, AgeCelestialAnglePayload.STREAM_CODEC, ClientAgeCelestialAngles::handle);
        registrar.playToServer(RequestAgeSkyPayload.TYPE, RequestAgeSkyPayload.STREAM_CODEC, ModNetworking::requestAgeSky);
        registrar.playToClient(SereneAgeWhitelistPayload.TYPE, SereneAgeWhitelistPayload.STREAM_CODEC,
                ClientSereneAgeWhitelist::handle);
        registrar.playToClient(WritingDeskCatalogPayload.TYPE, WritingDeskCatalogPayload.STREAM_CODEC,
                ClientWritingDeskCatalog::handle);
        registrar.playToServer(SetBookBinderTitlePayload.TYPE, SetBookBinderTitlePayload.STREAM_CODEC,
                ModNetworking::setBookBinderTitle);
        registrar.playToServer(SetLinkModifierTitlePayload.TYPE, SetLinkModifierTitlePayload.STREAM_CODEC,
                ModNetworking::setLinkModifierTitle);
        registrar.playToServer(SetLinkModifierSeedPayload.TYPE, SetLinkModifierSeedPayload.STREAM_CODEC,
                ModNetworking::setLinkModifierSeed);
    }

    /**
     * Looks for the first registered age whose dimension key equals the requested dimension and
     * sends its celestial angles. Any other dimension gets no reply.
     */
    private static void requestAgeSky(final RequestAgeSkyPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        AgeRegistrySavedData.get(player.serverLevel()).definitions().stream()
                .filter(age -> AgeDimensionService.dimensionKey(age).equals(payload.dimension()))
                .findFirst()
                .ifPresent(age -> AgeCelestialAngleSync.send(player, age));
    }

    /**
     * The containerId match discards packets meant for a menu the player has since closed or
     * swapped, so a title is only applied to the book binder menu the client actually had open.
     */
    private static void setBookBinderTitle(final SetBookBinderTitlePayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof BookBinderMenu menu)
                || menu.containerId != payload.containerId()) {
            return;
        }
        menu.setTitle(player, payload.title());
    }

    /**
     * Uses the same open-menu and containerId guard as the book binder title handler, but for the
     * link modifier menu.
     */
    private static void setLinkModifierTitle(final SetLinkModifierTitlePayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof LinkModifierMenu menu)
                || menu.containerId != payload.containerId()) {
            return;
        }
        menu.setTitle(player, payload.title());
    }

    /**
     * Same guard as setLinkModifierTitle. Only the seed value is forwarded to the open menu.
     */
    private static void setLinkModifierSeed(final SetLinkModifierSeedPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof LinkModifierMenu menu)
                || menu.containerId != payload.containerId()) {
            return;
        }
        menu.setSeed(player, payload.seed());
    }

    /**
     * Opens the descriptive book screen. Nothing is sent when the book is missing, out of reach,
     * or currently being bound.
     */
    private static void requestDescriptiveBookScreen(final RequestDescriptiveBookScreenPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        final BookAccess access = descriptiveBookAccess(player, payload.fromStand(), payload.offhand(), payload.standPos());
        if (access == null || WRITING_BOOKS.contains(access.stack())) return;
        // A reference whose id is no longer in the age registry leaves existingAge null, so that
        // book is treated like an unbound one for traits.
        final AgeReference existingReference = access.stack().get(ModDataComponents.AGE_REFERENCE.get());
        final AgeDefinition existingAge = existingReference == null ? null : AgeRegistrySavedData.get(player.serverLevel())
                .find(existingReference.id())
                .orElse(null);
        // Fills in a missing generation profile from the registered age, then runs the sync so a
        // stand-held book is pushed back through the stand.
        if (existingAge != null && !access.stack().has(ModDataComponents.AGE_GENERATION_PROFILE.get())) {
            access.stack().set(ModDataComponents.AGE_GENERATION_PROFILE.get(), existingAge.generationProfile());
            access.sync().run();
        }
        // Pushes any in-place changes to hand-held stacks to the client before the screen payload
        // arrives.
        player.inventoryMenu.broadcastChanges();
        final OrderedWriting writing = access.stack().getOrDefault(ModDataComponents.BOOK_WRITING.get(), OrderedWriting.EMPTY);
        // Only SYMBOL entries are turned into display metadata. orElseThrow relies on every SYMBOL
        // entry carrying a symbol.
        final List<SymbolDisplayMetadata> writingSymbols = writing.entries().stream()
                .filter(entry -> entry.kind() == WritingEntry.Kind.SYMBOL)
                .map(entry -> SymbolCatalog.display(entry.symbol().orElseThrow()))
                .toList();
        // The stack is sent as a copy so the payload does not hold the live server stack. The
        // GlobalPos uses the player's current dimension even when the book is not on a stand.
        PacketDistributor.sendToPlayer(player, new OpenDescriptiveBookScreenPayload(payload.fromStand(), payload.offhand(),
                GlobalPos.of(player.level().dimension(), payload.standPos()), access.stack().copy(),
                existingAge == null ? null : existingAge.plan() != null && existingAge.plan().biomeSelection() != null
                        ? existingAge.traits().withBiomeDistribution(existingAge.plan().biomeSelection().distribution())
                        : existingAge.traits(),
                writingSymbols));
    }

    /**
     * Binds a descriptive book to a new age. A book that already has an age reference is never
     * rebound, and a title that is empty after normalizing is dropped silently.
     */
    private static void bindDescriptiveBook(final BindDescriptiveBookPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        final BookAccess access = descriptiveBookAccess(player, payload.fromStand(), payload.offhand(), payload.standPos());
        if (access == null || WRITING_BOOKS.contains(access.stack()) || access.stack().has(ModDataComponents.AGE_REFERENCE.get())) return;
        final String title = normalizeTitle(payload.title());
        if (title.isEmpty()) {
            return;
        }
        final var grammar = WritingGrammar.parse(access.stack().getOrDefault(ModDataComponents.BOOK_WRITING.get(), OrderedWriting.EMPTY));
        // Grammar errors are reported using the first parse error's message, shown as an
        // action-bar message.
        if (!grammar.canCreate()) {
            player.displayClientMessage(Component.translatable("message.rivencraft.descriptive_book.invalid_writing",
                    grammar.firstError().orElseThrow().message()), true);
            return;
        }
        try {
            // Registry-level validation reports problems by throwing IllegalArgumentException, and
            // its message is shown to the player in the same format as grammar errors.
            AgeRegistrySavedData.validateNewWriting(player.serverLevel(), title, access.stack().getOrDefault(ModDataComponents.BOOK_WRITING.get(), OrderedWriting.EMPTY));
        } catch (final IllegalArgumentException exception) {
            player.displayClientMessage(Component.translatable("message.rivencraft.descriptive_book.invalid_writing",
                    exception.getMessage()), true);
            return;
        }
        // The stack is marked before resolving so that repeat screen or bind requests for this
        // same stack instance are refused until the finally block clears it.
        WRITING_BOOKS.add(access.stack());
        try {
            // Each bind creates a fresh random id, so two books with the same title still get
            // separate references.
            final AgeReference reference = new AgeReference(UUID.randomUUID(), title);
            // Resolve receives the book's writing, plus a flag that is true unless the book's link
            // properties include DISABLE_PLATFORM. An empty result leaves the stack untouched.
            if (AgeDimensionService.resolve(player,
                    reference,
                    access.stack().getOrDefault(ModDataComponents.BOOK_WRITING.get(), OrderedWriting.EMPTY),
                    !access.stack().getOrDefault(ModDataComponents.LINK_PROPERTIES.get(), LinkProperties.NONE).has(LinkProperties.DISABLE_PLATFORM)
            ).isEmpty()) {
                player.displayClientMessage(Component.translatable("message.rivencraft.descriptive_book.unavailable"), true);
                return;
            }
            // The reference is set before the generation profile is looked up, and the profile is
            // copied only if the registry holds a definition for the new id after resolve.
            access.stack().set(ModDataComponents.AGE_REFERENCE.get(), reference);
            access.stack().set(ModDataComponents.BOOK_AUTHOR.get(), player.getGameProfile().getName());
            AgeRegistrySavedData.get(player.serverLevel()).find(reference.id())
                    .ifPresent(definition -> access.stack().set(ModDataComponents.AGE_GENERATION_PROFILE.get(), definition.generationProfile()));
            access.stack().set(DataComponents.CUSTOM_NAME, Component.literal(title));
            // The sync runs after all component writes, so a stand receives the finished book in
            // one step.
            access.sync().run();
            player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
            player.displayClientMessage(Component.translatable("message.rivencraft.descriptive_book.created", title), true);
        } finally {
            // This cleanup runs on the unavailable return and on any exception too, so a failed
            // bind never leaves the stack blocked.
            WRITING_BOOKS.remove(access.stack());
        }
    }

    /**
     * Binds an unbound linking book in the chosen hand to the player's current position and level.
     * No distance check is needed because the book is held.
     */
    private static void bindBook(final BindLinkingBookPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        final ItemStack stack = player.getItemInHand(hand(payload.offhand()));
        if (!stack.is(ModItems.LINKING_BOOK.get()) || stack.has(ModDataComponents.LINK_TARGET.get())) {
            return;
        }

        final String title = normalizeTitle(payload.title());
        if (title.isEmpty()) {
            return;
        }

        // The target, destination name and custom name are all written to the live stack in the
        // hand, and a stack that already has a target is refused above.
        stack.set(ModDataComponents.LINK_TARGET.get(), LinkTarget.from(player));
        stack.set(ModDataComponents.LINK_DESTINATION_NAME.get(), LinkingBookItem.destinationName(player.serverLevel()));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.displayClientMessage(Component.translatable("message.rivencraft.linking_book.bound", title), true);
    }

    /**
     * Only a bound linking book in the chosen hand is used. The hand is resolved again and passed
     * on rather than the stack itself.
     */
    private static void useBook(final UseLinkingBookPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        final ItemStack stack = player.getItemInHand(hand(payload.offhand()));
        if (stack.is(ModItems.LINKING_BOOK.get()) && stack.has(ModDataComponents.LINK_TARGET.get())) {
            LinkingBookItem.useHandheldBook(player, hand(payload.offhand()));
        }
    }

    /**
     * The squared-distance limit of 64 allows players within 8 blocks of the stand's centre: at 7
     * blocks the squared distance is 49 and passes, at 9 blocks it is 81 and is rejected.
     */
    private static void useBookStand(final UseBookStandPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if (player.distanceToSqr(Vec3.atCenterOf(payload.pos())) > 64.0) {
            return;
        }
        if (!(player.level().getBlockEntity(payload.pos()) instanceof BookStandBlockEntity stand)) {
            return;
        }
        // The stand's book is used only if it is a bound linking book; any other item, or an
        // unbound book, is ignored.
        final ItemStack stack = stand.getBook();
        if (stack.is(ModItems.LINKING_BOOK.get()) && stack.has(ModDataComponents.LINK_TARGET.get())) {
            LinkingBookItem.useBoundBook(player, stack);
        }
    }

    /**
     * Stand books go to useWrittenBook with the stack, and held books go to useHandheldBook with
     * the hand. Either way, only descriptive book items are acted on.
     */
    private static void useDescriptiveBook(final UseDescriptiveBookPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        final ItemStack stack;
        if (payload.fromStand()) {
            if (player.distanceToSqr(Vec3.atCenterOf(payload.standPos())) > 64.0
                    || !(player.level().getBlockEntity(payload.standPos()) instanceof BookStandBlockEntity stand)) {
                return;
            }
            stack = stand.getBook();
        } else {
            stack = player.getItemInHand(hand(payload.offhand()));
        }
        if (stack.is(ModItems.DESCRIPTIVE_BOOK.get())) {
            if (payload.fromStand()) {
                DescriptiveBookItem.useWrittenBook(player, stack);
            } else {
                DescriptiveBookItem.useHandheldBook(player, hand(payload.offhand()));
            }
        }
    }

    /**
     * Builds a preview of a book's destination. The descriptiveBook flag must match the actual
     * item, otherwise target stays null and nothing is sent.
     */
    private static void requestLinkPreview(final RequestLinkPreviewPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        final ItemStack stack;
        if (payload.fromStand()) {
            if (player.distanceToSqr(Vec3.atCenterOf(payload.standPos())) > 64.0
                    || !(player.level().getBlockEntity(payload.standPos()) instanceof BookStandBlockEntity stand)) {
                return;
            }
            stack = stand.getBook();
        } else {
            stack = player.getItemInHand(hand(payload.offhand()));
        }
        final LinkTarget target;
        if (payload.descriptiveBook() && stack.is(ModItems.DESCRIPTIVE_BOOK.get())) {
            final AgeReference age = stack.get(ModDataComponents.AGE_REFERENCE.get());
            // A descriptive book without an age reference gives no target. One with a reference is
            // resolved with an empty writing and the same DISABLE_PLATFORM rule used when binding.
            target = age == null ? null : AgeDimensionService.resolve(player, age, OrderedWriting.EMPTY,
                    !stack.getOrDefault(ModDataComponents.LINK_PROPERTIES.get(), LinkProperties.NONE).has(LinkProperties.DISABLE_PLATFORM)).orElse(null);
        } else if (!payload.descriptiveBook() && stack.is(ModItems.LINKING_BOOK.get())) {
            target = stack.get(ModDataComponents.LINK_TARGET.get());
        } else {
            target = null;
        }
        if (target == null) {
            return;
        }

        // Celestial angles for the target age are sent before the preview payload, and only when
        // the target dimension belongs to a registered age.
        AgeRegistrySavedData.get(player.serverLevel()).definitions().stream()
                .filter(age -> AgeDimensionService.dimensionKey(age).equals(target.location().dimension()))
                .findFirst()
                .ifPresent(age -> AgeCelestialAngleSync.send(player, age));

        // A target whose dimension the server cannot supply as a ServerLevel ends the request
        // without a reply.
        final ServerLevel level = player.getServer().getLevel(target.location().dimension());
        if (level == null) {
            return;
        }
        // When resolveDestination has no result, the stored target position is used as the preview
        // origin.
        final BlockPos origin = LinkingService.resolveDestination(level, target.location().pos(), payload.descriptiveBook())
                .map(BlockPos::containing)
                .orElse(target.location().pos());

        // Snapshot a 32-block cube around the destination, stored relative to its minimum corner.
        final List<LinkPreviewPayload.SnapshotBlock> blocks = new ArrayList<>();
        // Offsets run from -16 to +15, giving 32 positions per axis and 32768 blocks scanned. For
        // origin (100,64,-20), block (84,48,-36) is stored as (0,0,0) and block (115,79,-5) as
        // (31,31,31).
        final int negativeRadius = 16;
        final int positiveRadius = negativeRadius - 1;
        for (final BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-negativeRadius, -negativeRadius, -negativeRadius),
                origin.offset(positiveRadius, positiveRadius, positiveRadius))) {
            final BlockState state = level.getBlockState(pos);
            // Air is skipped, so the payload carries only non-air blocks, each with coordinates
            // between 0 and 31.
            if (!state.isAir()) {
                blocks.add(new LinkPreviewPayload.SnapshotBlock(
                        pos.subtract(origin).offset(negativeRadius, negativeRadius, negativeRadius),
                        state));
            }
        }
        final int skyColor = previewSkyColor(level, origin);
        // Chunk loading through the compat layer happens only when the client asks for an
        // immersive portal and that mod is loaded. releaseLinkPreview closes it again.
        if (payload.immersivePortal() && ModList.get().isLoaded("immersive_portals_core")) {
            ImmersivePortalsChunkLoaders.open(player, level, origin);
        }
        // The block list is copied with List.copyOf before it is placed in the payload.
        PacketDistributor.sendToPlayer(player, new LinkPreviewPayload(target.location().dimension(), origin,
                target.yaw(), target.pitch(), skyColor, List.copyOf(blocks)));
    }

    /**
     * Counterpart to the chunk-loader opening in requestLinkPreview. It does nothing when the
     * sender is not a ServerPlayer or when the portal mod is not loaded.
     */
    private static void releaseLinkPreview(final IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player && ModList.get().isLoaded("immersive_portals_core")) {
            ImmersivePortalsChunkLoaders.close(player);
        }
    }

    /**
     * Delegates to the environment compiler using the resolved preview origin.
     */
    private static int previewSkyColor(final ServerLevel level, final BlockPos origin) {
        return AgeEnvironmentCompiler.previewSkyColor(level, origin);
    }

    /**
     * true selects the off hand and false selects the main hand. Every hand-based handler here
     * uses this mapping.
     */
    private static InteractionHand hand(final boolean offhand) {
        return offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Strips whitespace at both ends, then cuts to the maximum length and strips any trailing
     * whitespace again. "  My Age  " becomes "My Age", and a cut that ends in a space gives a
     * title shorter than 32 characters.
     */
    private static String normalizeTitle(final String title) {
        final String normalized = title.strip();
        return normalized.length() <= MAX_BOOK_TITLE_LENGTH ? normalized : normalized.substring(0, MAX_BOOK_TITLE_LENGTH).stripTrailing();
    }

    /**
     * Returns null when a stand is out of range, missing, or not holding a descriptive book, and
     * when the chosen hand does not hold one.
     */
    private static BookAccess descriptiveBookAccess(final ServerPlayer player, final boolean fromStand, final boolean offhand,
                                                   final BlockPos standPos) {
        if (fromStand) {
            if (player.distanceToSqr(Vec3.atCenterOf(standPos)) > 64.0
                    || !(player.level().getBlockEntity(standPos) instanceof BookStandBlockEntity stand)
                    || !stand.getBook().is(ModItems.DESCRIPTIVE_BOOK.get())) {
                return null;
            }
            // The sync reads stand.getBook() when it runs and passes that stack back to setBook,
            // so the stand's setter runs after in-place edits. Held stacks get a sync that does
            // nothing.
            return new BookAccess(stand.getBook(), () -> stand.setBook(stand.getBook()));
        }
        final ItemStack stack = player.getItemInHand(hand(offhand));
        return stack.is(ModItems.DESCRIPTIVE_BOOK.get()) ? new BookAccess(stack, () -> {}) : null;
    }

    /**
     * Pairs the live stack to edit with the action that must run after writing components to it.
     */
    private record BookAccess(ItemStack stack, Runnable sync) {
    }
}
