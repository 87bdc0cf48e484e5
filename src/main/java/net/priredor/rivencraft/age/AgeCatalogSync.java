/*
 * Keeps catalog state for each server: a version counter and, for each player, the version that
 * player acknowledged. Login sends the catalog, and a matching acknowledgement from the client
 * records the player as current. A catalog change bumps the version, clears every acknowledgement
 * and resends the catalog to all online players. Travel is allowed only while ready reports that
 * the player has acknowledged the current version and the target dimension exists. Logout removes
 * the player's entry and server stop discards the whole state.
 */
package net.priredor.rivencraft.age;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.compat.ImmersivePortalsCompatibility;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends the complete Age dimension catalog and blocks travel until acknowledged. */
public final class AgeCatalogSync {
  /**
   * Keyed by server instance identity, with one State per running server.
   */
  private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

  private AgeCatalogSync() {}

  public static void registerPayloads(RegisterPayloadHandlersEvent event) {
    // Both payloads are registered under this version string.
    PayloadRegistrar registrar = event.registrar("12");
    registrar.playToClient(AgeCatalogPayload.TYPE, AgeCatalogPayload.STREAM_CODEC);
    registrar.playToServer(AgeCatalogAckPayload.TYPE, AgeCatalogAckPayload.STREAM_CODEC,
        (payload, context) -> {
          if (context.player() instanceof ServerPlayer player) {
            acknowledge(player, payload.version());
          }
        });
  }

  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      // If sending fails, the player has no acknowledgement recorded, so ready keeps returning
      // false.
      try { send(player); }
      catch (RuntimeException exception) {
        Rivencraft.LOGGER.error("Could not send initial Age catalog to {}; travel remains blocked",
            player.getName().getString(), exception);
      }
    }
  }

  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      State state = STATES.get(player.level().getServer());
      // The entry is removed, so a reconnecting player must acknowledge again before travelling.
      if (state != null) state.acknowledged.remove(player.getUUID());
    }
  }

  public static void onServerStopped(ServerStoppedEvent event) {
    STATES.remove(event.getServer());
  }

  public static void onCatalogChanged(MinecraftServer server) {
    State state = state(server);
    // For example, version 3 with players A and B acknowledged becomes version 4 with an empty
    // map, and ready is false for both until each sends back 4.
    state.version++;
    state.acknowledged.clear();
    // If the optional portal compatibility cannot synchronize, no catalog is sent and travel
    // stays blocked because no player has acknowledged the new version.
    if (!ImmersivePortalsCompatibility.synchronize(server)) return;
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      // Each player is tried on their own, so one failed send does not stop the rest.
      try { send(player); }
      catch (RuntimeException exception) {
        Rivencraft.LOGGER.error("Could not send Age catalog to {}; travel remains blocked",
            player.getName().getString(), exception);
      }
    }
  }

  public static boolean ready(ServerPlayer player, Identifier target) {
    MinecraftServer server = player.level().getServer();
    State state = state(server);
    // An unacknowledged player gets -1, which never equals the version because it starts at 1 and
    // only increases; the target must also be one of the server's current levels.
    return state.version == state.acknowledged.getOrDefault(player.getUUID(), -1)
        && server.levelKeys().stream().anyMatch(key -> key.identifier().equals(target));
  }

  private static void send(ServerPlayer player) {
    MinecraftServer server = player.level().getServer();
    State state = state(server);
    // Clears any earlier acknowledgement first, so a resend blocks travel until the client replies
    // to this version.
    state.acknowledged.remove(player.getUUID());
    if (!ImmersivePortalsCompatibility.beforeCatalog(player)) {
      throw new IllegalStateException("Optional portal dimension catalog is unavailable");
    }
    // Dimension identifiers are sorted so the list is always sent in the same order.
    List<Identifier> dimensions = server.levelKeys().stream()
        .map(ResourceKey::identifier).sorted().toList();
    PacketDistributor.sendToPlayer(player, new AgeCatalogPayload(state.version, dimensions,
        RuntimeAgeBackend.savedColors(server), RuntimeAgeBackend.savedDayCycles(server),
        RuntimeAgeBackend.loadedDescriptions(server)));
  }

  private static void acknowledge(ServerPlayer player, int version) {
    State state = state(player.level().getServer());
    // Rejects replies to an older catalog, for example an acknowledgement of 3 that arrives after
    // a change has moved the version to 4.
    if (version != state.version) {
      Rivencraft.LOGGER.warn("Ignoring stale Age catalog acknowledgement {} from {} (current {})",
          version, player.getName().getString(), state.version);
      return;
    }
    state.acknowledged.put(player.getUUID(), version);
    Rivencraft.LOGGER.info("Age catalog {} acknowledged by {}", version, player.getName().getString());
  }

  private static State state(MinecraftServer server) {
    // Created on first use by any method, including ready and acknowledge.
    return STATES.computeIfAbsent(server, ignored -> new State());
  }

  private static final class State {
    /**
     * Starts at 1 so that the -1 default used in ready can never match.
     */
    private int version = 1;
    private final Map<UUID, Integer> acknowledged = new HashMap<>();
  }
}
