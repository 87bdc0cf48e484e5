// Stand-in for Minecraft's ServerPlayer: a logged-in player on the server side.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    // Told about each menu this player opens, with the extra data written for the client (set by the host).
    public interface MenuListener { void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extra); }
    public static MenuListener menuListener = (player, menu, title, extra) -> {};

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private PlayerAdvancements advancements;
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private int containerCounter;
    // What this player may do (op level); set by the host at login.
    public net.minecraft.server.permissions.PermissionSet permissionSet = net.minecraft.server.permissions.PermissionSet.NO_PERMISSIONS;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override public net.minecraft.server.permissions.PermissionSet permissions() { return permissionSet; }

    /**
     * Built on first call in this stub; Minecraft's ServerPlayer gets its advancements from the
     * player list when it is constructed.
     */
    public PlayerAdvancements getAdvancements() {
        if (advancements == null)
            advancements = new PlayerAdvancements(null, server.getPlayerList(), server.getAdvancements(),
                    server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(getUUID() + ".json"), this);
        return advancements;
    }

    public ServerRecipeBook getRecipeBook() { return recipeBook; }

    // Unlocks the recipes and fires the recipe-unlocked trigger for each new one; returns how many were new.
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        // Unlike Minecraft, nothing is sent to the client here; new recipes are only recorded and
        // triggered.
        int added = 0;
        for (RecipeHolder<?> recipe : recipes)
            if (recipeBook.add(recipe.id())) { added++; CriteriaTriggers.RECIPE_UNLOCKED.trigger(this, recipe); }
        return added;
    }

    public void awardRecipesByKey(List<ResourceKey<Recipe<?>>> keys) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (ResourceKey<Recipe<?>> key : keys) server.getRecipeManager().byKey(key).ifPresent(recipes::add);
        awardRecipes(recipes);
    }

    /**
     * Minecraft sends this to the client as a chat packet; this stub passes it to
     * PlayerList.deliver, which prints it.
     */
    @Override public void sendSystemMessage(Component message) { server.getPlayerList().deliver(this, message, false); }

    public void sendOverlayMessage(Component message) { server.getPlayerList().deliver(this, message, true); }

    @Override public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, buffer -> {}); }

    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraData.accept(buffer);
        containerMenu = menu;
        // Minecraft sends an open-screen packet and initialises the menu's slots; this stub only
        // hands the menu, title and extra data to menuListener.
        menuListener.opened(this, menu, provider.getDisplayName(), buffer);
        return OptionalInt.of(containerCounter);
    }

    // Moves the player, across levels when the target differs (Entity.teleportTo comes here too).
    @Override @Nullable public Entity teleport(TeleportTransition transition) {
        // Minecraft's cross-level teleport also sends respawn packets to the client; this stub
        // only moves the player between levels.
        if (transition.newLevel() != level() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, transition.newLevel().dimension())).isCanceled()) return null;
        changeLevel(transition.newLevel());
        snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    private void changeLevel(ServerLevel target) {
        ServerLevel from = level();
        if (from == target) return;
        from.removePlayer(this);
        setLevel(target);
        target.addNewPlayer(this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
    }
}
