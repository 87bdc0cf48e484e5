// Host start: one single-player session: the integrated server with its world folder, one op player and the headless client.
// Everything runs on the thread that calls start, tick and runCommand (server and client share it, as tasks do in the game).
package host.start;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import mezz.jei.library.RecordingJei;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostSession {
    private static final Logger LOGGER = LoggerFactory.getLogger("host");
    private static HostSession current;
    private static boolean listening;

    private final Path worldDir;
    private final Properties levelProperties = new Properties();
    private final PrimaryLevelData levelData;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Minecraft client = Minecraft.getInstance();
    private final ClientPacketListener connection;
    private List<String> capture;
    private RecordingJei jei;

    private HostSession(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        ModLoader.load();
        FMLPaths.loadAbsolutePaths(this.worldDir.getParent());
        // the world folder: level.properties keeps the seed and clocks; saved data and levels live beside it
        Path props = this.worldDir.resolve("level.properties");
        try {
            Files.createDirectories(this.worldDir);
            if (Files.exists(props)) try (Reader in = Files.newBufferedReader(props)) { levelProperties.load(in); }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long seed = Long.parseLong(levelProperties.getProperty("seed", Long.toString(new java.util.Random().nextLong())));
        levelData = new PrimaryLevelData(this.worldDir.getFileName().toString());
        levelData.setGameTime(Long.parseLong(levelProperties.getProperty("gameTime", "0")));
        levelData.setDayTime(Long.parseLong(levelProperties.getProperty("dayTime", "0")));
        LevelStorageSource.LevelStorageAccess storage = new LevelStorageSource(this.worldDir.getParent()).createAccess(this.worldDir.getFileName().toString());
        RegistryAccess.Frozen registries = GameData.registries();
        server = new MinecraftServer(storage, registries, levelData, new WorldGenSettings(new WorldOptions(seed)));
        server.getPlayerList().output = this::print;
        GameData.serverData(server);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(registries, TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        server.commands = new Commands(); // posts RegisterCommandsEvent
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        server.createLevels(); // posts LevelEvent.Load per level
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        listenOnce();

        // log the player in, with the headless client as the other end of its connection
        ServerLevel overworld = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes()), "Dev");
        // In the game, PlayerList.placeNewPlayer loads the saved player data; here it is read
        // before the ServerPlayer exists, because its saved dimension chooses the level the player
        // is built in.
        CompoundTag saved = readPlayerData(profile.id()); // where and with what the player left, if it played here before
        ServerLevel savedLevel = saved == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(saved.getStringOr("Dimension", "minecraft:overworld"))));
        player = new ServerPlayer(server, savedLevel != null ? savedLevel : overworld, profile, ClientInformation.createDefault());
        player.permissionSet = PermissionSet.ALL_PERMISSIONS; // op level 4
        if (saved != null) player.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), saved));
        if (savedLevel == null) {
            // The game places a new player at a random spot within the spawn radius around the
            // world spawn; here the player goes to the centre of the exact spawn column, on top of
            // its motion-blocking heightmap.
            var spawn = overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, overworld.getRespawnData().pos());
            player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        }
        connection = new ClientPacketListener(null);
        connection.levels = new java.util.HashSet<>(server.levelKeys()); // the dimensions the login tells the client about
        followLevel(player.level());
        client.player = new LocalPlayer(client.level, profile);
        client.player.snapTo(player.getX(), player.getY(), player.getZ(), 0, 0);
        client.setConnection(connection);
        client.gameMode = new MultiPlayerGameMode(new MenuInput());
        PacketDistributor.clientSink = (target, payload) -> { if (target == player) toClient(payload); };
        player.connection.sink = this::packetToClient;
        ClientPacketDistributor.setSink(this::toServer);
        ServerPlayer.menuListener = this::openClientMenu;
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(registries, TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player, connection));
        try { // JEI starts its plugins once the client has joined (its registries and connection are there)
            jei = ModList.get().isLoaded("jei") ? ModLoader.startJei() : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build the JEI plugins", e);
        }
        LOGGER.info("Player {} joined {} (world {})", profile.name(), player.level().dimension().identifier(), this.worldDir);
        current = this;
    }

    /** Starts the mods (once per JVM), the server on the given world folder (created when missing) and logs the player in. */
    public static HostSession start(Path worldDir) {
        if (current != null) throw new IllegalStateException("a session is running; stop it first");
        return new HostSession(worldDir);
    }

    /** The running session, or null. */
    public static HostSession current() { return current; }

    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public Minecraft client() { return client; }
    public Path worldDir() { return worldDir; }
    /** What the mods' JEI plugins registered at this join, or null when JEI is not reported loaded. */
    public RecordingJei jei() { return jei; }

    /** Runs one line as a command typed by the player (leading '/' optional) and returns the lines it printed. */
    public List<String> runCommand(String line) {
        List<String> out = new ArrayList<>();
        capture = out;
        try {
            server.getCommands().performPrefixedCommand(commandSource(), line.strip());
        } finally {
            capture = null;
        }
        syncClient();
        return out;
    }

    /** The player right-clicks a block face with what the hand holds: the client's side first (its handlers may open a
     *  screen), then the server's, as the game's use path runs them. Returns the server's result. */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        syncClient();
        useItemOn(client.player, hand, hit);
        InteractionResult result = useItemOn(player, hand, hit);
        syncClient();
        return result;
    }

    /** The player right-clicks with the item in the hand (client side first, then the server). */
    public InteractionResult useItem(InteractionHand hand) {
        syncClient();
        useItem(client.player, hand);
        InteractionResult result = useItem(player, hand);
        syncClient();
        return result;
    }

    /** The player right-clicks an entity: the server runs the entity's interaction, as the interact packet has it do. */
    public InteractionResult interact(net.minecraft.world.entity.Entity target, InteractionHand hand) {
        syncClient();
        // The game's interact packet goes through Player.interactOn, which posts NeoForge's
        // EntityInteract event and falls back to the held item's own entity interaction; here only
        // the entity's interaction runs.
        InteractionResult result = target.interact(player, hand, target.position());
        syncClient();
        return result;
    }

    /**
     * The game's server-side use path also returns early for spectators and for items on cooldown,
     * and it reads the RightClickBlock event's separate use-block and use-item results; here only
     * the event's cancellation is checked before the block and item are tried.
     */
    private static InteractionResult useItemOn(Player user, InteractionHand hand, BlockHitResult hit) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(user, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        Level level = user.level();
        ItemStack stack = user.getItemInHand(hand);
        if (!user.isSecondaryUseActive() || user.getMainHandItem().isEmpty() && user.getOffhandItem().isEmpty()) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            InteractionResult result = state.useItemOn(stack, level, user, hand, hit);
            if (result.consumesAction()) return result;
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, user, hit);
                if (result.consumesAction()) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(level, user, hand, stack, hit));
    }

    /**
     * The game's server-side item use also returns PASS for spectators and for an item on
     * cooldown; here neither check is made before the item's use runs.
     */
    private static InteractionResult useItem(Player user, InteractionHand hand) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(user, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = user.getItemInHand(hand);
        InteractionResult result = stack.getItem().use(user.level(), user, hand);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null && success.heldItemTransformedTo() != stack)
            user.setItemInHand(hand, success.heldItemTransformedTo());
        return result;
    }

    /** What the server sends the client about its player each tick: inventory, selected slot, position, sneaking. */
    private void syncClient() {
        // Where the game sends inventory, slot and position packets, this copies the server
        // player's state straight onto the local player: each stack is copied, so the two sides
        // never share a stack.
        LocalPlayer local = client.player;
        if (local == null) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) local.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        local.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setShiftKeyDown(player.isShiftKeyDown());
    }

    public CommandSourceStack commandSource() {
        return new CommandSourceStack(player::sendSystemMessage, player.position(), player.level(), player.permissions(),
                player.getGameProfile().name(), server, player);
    }

    /** Ticks server and client n times (no waiting; the console start paces them at 20 a second). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            client.tick();
            if (client.player.containerMenu != client.player.inventoryMenu && player.containerMenu == player.inventoryMenu)
                client.player.clientSideCloseContainer(); // the server closed the menu
            syncClient();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** Logs the player out, saves (saved data, levels, level.properties) and stops the server with its events. */
    public void stop() {
        if (current != this) return;
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player, connection));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        TagValueOutput data = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(data);
        data.putString("Dimension", player.level().dimension().identifier().toString());
        server.stopServer(); // posts stopping, saves levels and saved data, unloads levels, posts stopped
        server.getPlayerList().getPlayers().remove(player);
        levelProperties.setProperty("seed", Long.toString(server.getWorldGenSettings().options().seed()));
        levelProperties.setProperty("gameTime", Long.toString(levelData.getGameTime()));
        levelProperties.setProperty("dayTime", Long.toString(levelData.getDayTime()));
        try (Writer out = Files.newBufferedWriter(worldDir.resolve("level.properties"))) {
            levelProperties.store(out, "Rivencraft host world");
            Files.createDirectories(playerFile(player.getUUID()).getParent());
            NbtIo.writeCompressed(data.buildResult(), playerFile(player.getUUID()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        client.gui.setScreen(null);
        client.player = null;
        client.level = null;
        client.setConnection(null);
        PacketDistributor.clientSink = (target, payload) -> {};
        ClientPacketDistributor.setSink(payload -> {});
        ServerPlayer.menuListener = (p, menu, title, extra) -> {};
        current = null;
    }

    private Path playerFile(UUID id) { return worldDir.resolve("playerdata").resolve(id + ".dat"); }

    private CompoundTag readPlayerData(UUID id) {
        try {
            return Files.exists(playerFile(id)) ? NbtIo.readCompressed(playerFile(id), NbtAccounter.unlimitedHeap()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void print(String line) {
        System.out.println(line);
        if (capture != null) capture.add(line);
    }

    // ---- the player's dimension, as the client sees it ----

    private static void listenOnce() {
        if (listening) return;
        listening = true;
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            HostSession session = current;
            if (session != null && event.getEntity() == session.player) session.followLevel(session.player.level());
        });
    }

    /** Gives the client a level for the player's dimension that reads the server's level (as the synced chunks would). */
    private void followLevel(ServerLevel level) {
        ClientLevel clientLevel = new ClientLevel(connection, (WritableLevelData) level.getLevelData(), level.dimension(),
                server.registryAccess(), level.dimensionTypeRegistration(), level.getBiomeZoomSeed());
        clientLevel.setMirror(level);
        connection.setLevel(clientLevel);
        client.level = clientLevel;
        if (client.player != null) client.player.setLevel(clientLevel);
    }

    // ---- payloads: through their stream codecs, to the handlers the mod registered ----

    private void packetToClient(Object packet) {
        switch (packet) {
            case CustomPacketPayload payload -> toClient(PayloadRegistrar.roundTrip(payload, server.registryAccess()));
            case ClientboundCustomPayloadPacket(CustomPacketPayload payload) -> toClient(PayloadRegistrar.roundTrip(payload, server.registryAccess()));
            case ClientboundBlockChangedAckPacket ack -> connection.handleBlockChangedAck(ack);
            default -> {} // block entity data and the rest: the client level reads the server's level directly
        }
    }

    private void toClient(CustomPacketPayload payload) {
        if (!ModLoader.clientPayloads.handle(payload, new Context(client.player, connection, this::toServer, true)))
            LOGGER.warn("No client handler for payload {}", payload.type().id());
    }

    private void toServer(CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadRegistrar.roundTrip(payload, server.registryAccess());
        serverHandle(copy);
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void serverHandle(T payload) {
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.registration((CustomPacketPayload.Type<T>) payload.type());
        if (registration == null || registration.serverHandler() == null) {
            LOGGER.warn("No server handler for payload {}", payload.type().id());
            return;
        }
        registration.serverHandler().handle(payload, new Context(player, player.connection, p -> PacketDistributor.sendToPlayer(player, p), false));
    }

    /** Both sides run on this thread, so queued work runs at once (client work through the client's executor). */
    private record Context(Player player, Object listener, java.util.function.Consumer<CustomPacketPayload> replies, boolean clientSide)
            implements IPayloadContext {
        @Override public void reply(CustomPacketPayload payload) { replies.accept(payload); }
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            if (clientSide) Minecraft.getInstance().execute(task); else task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    // ---- menus: the client builds its copy from the extra data, shows the screen, and the server menu keeps it in sync ----

    private void openClientMenu(ServerPlayer target, AbstractContainerMenu menu, Component title, net.minecraft.network.RegistryFriendlyByteBuf extra) {
        if (target != player) return;
        var type = menu.getType();
        AbstractContainerMenu clientMenu = type.constructor() instanceof IContainerFactory<?> factory
                ? factory.create(menu.containerId, client.player.getInventory(), extra) : type.create(menu.containerId, client.player.getInventory());
        client.player.containerMenu = clientMenu;
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override public void sendInitialData(AbstractContainerMenu m) {
                List<ItemStack> items = m.getItems().stream().map(ItemStack::copy).toList();
                clientMenu.initializeContents(m.getStateId(), items, m.getCarried().copy());
            }
            @Override public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) { clientMenu.setItem(slot, m.getStateId(), stack); }
            @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) { clientMenu.setCarried(stack); }
            @Override public void sendDataChange(AbstractContainerMenu m, int id, int value) { clientMenu.setData(id, value); }
        });
        MenuScreens.open(type, clientMenu, client.player.getInventory(), title);
    }

    /** What the client does in a menu, applied to the server player's open menu. */
    private final class MenuInput implements MultiPlayerGameMode.Server {
        @Override public void containerInput(int containerId, int slot, int button, ContainerInput input) {
            // The game's container-click handling also ignores spectators, menus that are no
            // longer valid for the player and slot numbers out of range, and resends the full menu
            // on a state id mismatch; here only the container id is compared before the click is
            // applied.
            if (player.containerMenu.containerId != containerId) return;
            player.containerMenu.clicked(slot, button, input, player);
            player.containerMenu.broadcastChanges();
        }
        @Override public void menuButton(int containerId, int buttonId) {
            // The game also skips this for spectators and for menus no longer valid for the
            // player; here only the container id is compared.
            if (player.containerMenu.containerId == containerId && player.containerMenu.clickMenuButton(player, buttonId))
                player.containerMenu.broadcastChanges();
        }
        @Override public void closeContainer(int containerId) {
            if (player.containerMenu.containerId == containerId) player.closeContainer();
        }
    }
}
