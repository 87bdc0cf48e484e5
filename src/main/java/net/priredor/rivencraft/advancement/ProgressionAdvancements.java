/*
 * Grants the mod's progression advancements to server players by looking up the advancement under
 * the mod namespace at progression/ followed by one of the path constants below.
 */
package net.priredor.rivencraft.advancement;

import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Centralized progression advancement awards. */
public final class ProgressionAdvancements {
  public static final String OPEN_PORTAL = "open_portal";
  public static final String LINK_PANEL = "link_panel";
  public static final String COPY_PAGE = "copy_page";
  public static final String BIND_AGE = "bind_age";
  public static final String ENTER_AGE = "enter_age";

  private ProgressionAdvancements() {}

  public static void award(ServerPlayer player, String path) {
    AdvancementHolder advancement = player.level().getServer().getAdvancements()
        .get(Identifier.fromNamespaceAndPath("rivencraft", "progression/" + path));
    // If the advancement is not loaded on this server, nothing is granted and no error is raised.
    if (advancement != null) {
      // Awards the criterion named "completed", which the looked-up advancement needs to define.
      player.getAdvancements().award(advancement, "completed");
    }
  }

  public static void awardAgeTravel(ServerPlayer player) {
    // Awards only when the player's current dimension is one of the saved Ages; travel into any
    // other dimension grants nothing.
    if (RuntimeAgeBackend.savedAges(player.level().getServer()).containsKey(player.level().dimension().identifier())) {
      award(player, ENTER_AGE);
    }
  }
}
