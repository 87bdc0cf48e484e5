/*
 * Declares the mod's common configuration, building one ModConfigSpec in a static initializer and
 * exposing each entry as a public static handle that other code reads at runtime. Entries are
 * grouped into named sections by matched push/pop calls on a single builder. The two page lists
 * check each element through validPageId, which defers to the random page policy's parser. The
 * instability settings are added to the same builder before SPEC is built, so they become part of
 * the same specification.
 */
package net.priredor.rivencraft;

import java.util.List;

import net.priredor.rivencraft.age.PortInstabilityConfig;
import net.priredor.rivencraft.age.PortRandomPagePolicy;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Common configuration specification for the mod. */
public final class PortConfig {
  /**
   * Chosen by the libraries.loot_mode entry, whose default is LEGACY.
   */
  public enum LibraryLootMode { LEGACY, AGE_ONLY }

  /** Server policy for automatic Return Links after successful Descriptive Book travel. */
  public enum ReturnLinkMode { ON_CREATION, ALWAYS, DISABLED }

  /**
   * These fields are handles into the loaded config file rather than constants, so their values
   * can differ from the defaults declared below.
   */
  public static final ModConfigSpec.EnumValue<LibraryLootMode> LIBRARY_LOOT_MODE;
  public static final ModConfigSpec.ConfigValue<List<? extends String>> RANDOM_PAGE_ALLOWLIST;
  public static final ModConfigSpec.ConfigValue<List<? extends String>> RANDOM_PAGE_BLOCKLIST;
  public static final ModConfigSpec.BooleanValue LIVE_BOOK_PREVIEWS;
  public static final ModConfigSpec.BooleanValue CRYSTAL_LIVE_VIEWS;
  public static final ModConfigSpec.BooleanValue SEAMLESS_BOOK_PREVIEWS;
  public static final ModConfigSpec.BooleanValue SEAMLESS_CRYSTAL_VIEWS;
  public static final ModConfigSpec SPEC;
  public static final ModConfigSpec.BooleanValue AUTO_WHITELIST_SERENE_AGES;
  public static final ModConfigSpec.IntValue SYMBOL_INK_COST;
  /** Ink consumed when preparing one baseline Link Panel by hand with paper. */
  public static final ModConfigSpec.IntValue LINK_PANEL_INK_COST;
  public static final ModConfigSpec.EnumValue<ReturnLinkMode> RETURN_LINK_MODE;
  public static final ModConfigSpec.IntValue ACCELERATED_MAX_CHUNKS;
  public static final ModConfigSpec.IntValue ACCELERATED_MAX_ATTEMPTS;
  public static final ModConfigSpec.IntValue ACCELERATED_MACHINE_CANDIDATES;
  public static final ModConfigSpec.IntValue ACCELERATED_MACHINE_TICKS;

  /**
   * Element validator for both page lists: a non-String entry, or any string that parsePageId
   * rejects with IllegalArgumentException, is reported as invalid; other exceptions from the
   * parser are not caught.
   */
  private static boolean validPageId(Object value) {
    if (!(value instanceof String id)) return false;
    try { PortRandomPagePolicy.parsePageId(id); return true; }
    catch (IllegalArgumentException exception) { return false; }
  }

  static {
    ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
    // Each push must be matched by a pop before the next section starts; otherwise later keys
    // would nest under this path instead of, for example, staying at
    // book_previews.reborn_live_views.
    builder.push("book_previews");
    LIVE_BOOK_PREVIEWS = builder.comment(
        "Show live rotating destination views when Immersive Portals Reborn is installed on client and server.",
        "Disable locally to retain the animated Legacy link panels.")
        .define("reborn_live_views", true);
    CRYSTAL_LIVE_VIEWS = builder.comment(
        "Server option: create native live crystal portal surfaces when Reborn is installed.",
        "Disabling keeps crystal portal travel with the animated surface.")
        .define("reborn_crystal_live_views", true);
    SEAMLESS_BOOK_PREVIEWS = builder.comment(
        "Show rotating live book views and handheld look-only exploration with Seamless on client and server.",
        "Disable locally to retain animated Legacy link panels; existing Reborn switches remain independent.")
        .define("seamless_live_views", true);
    SEAMLESS_CRYSTAL_VIEWS = builder.comment(
        "Server option: create native live crystal portal surfaces when Seamless is installed.",
        "Disabling retains normal portal travel and the animated surface.")
        .define("seamless_crystal_live_views", true);
    builder.pop();
    builder.push("random_pages");
    RANDOM_PAGE_ALLOWLIST = builder.comment(
        "Page paths allowed in new random Ages and newly generated library pages.",
        "Restricts only categories it mentions; other categories remain unrestricted.",
        "Example: [\"sky/static\"]; full namespaced IDs are accepted too.")
        .defineList("allowlist", List.of(), () -> "sky/static", PortConfig::validPageId);
    RANDOM_PAGE_BLOCKLIST = builder.comment(
        "Page paths excluded from new random Ages and newly generated library pages.",
        "Blocklist wins. Existing Ages, Creative/JEI pages and manually authored books remain usable.",
        "Required empty categories use safe defaults; Native biomes come from the preset, not biome pages.")
        .defineList("blocklist", List.of(), () -> "sky/static", PortConfig::validPageId);
    builder.pop();
    builder.push("serene_seasons");
    AUTO_WHITELIST_SERENE_AGES = builder.comment("Automatically whitelist Ages with seed-selected/legacy cycling seasons. Explicit pages still apply; existing entries are preserved when disabled.").define("auto_whitelist_ages", true);
    builder.pop();
    builder.push("descriptive_books");
    RETURN_LINK_MODE = builder.comment(
        "Controls automatic Return Links for successful Descriptive Book travel.",
        "ON_CREATION issues one on the first arrival per Age/world; ALWAYS issues one each arrival; DISABLED issues none.")
        .defineEnum("return_link_mode", ReturnLinkMode.DISABLED);
    builder.pop();
    builder.push("libraries");
    LIBRARY_LOOT_MODE = builder.comment(
        "LEGACY uses writing supplies/Sealed Notebooks and random lectern pages; AGE_ONLY uses only pages written into this Age.")
        .defineEnum("loot_mode", LibraryLootMode.LEGACY);
    builder.pop();
    builder.push("writing");
    SYMBOL_INK_COST = builder.comment(
        "Ink units consumed for one Writing Desk symbol copy.")
        .defineInRange("symbol_ink_cost", 1, 1, 16);
    LINK_PANEL_INK_COST = builder.comment(
        "Ink units consumed when preparing one baseline Link Panel by hand with paper.",
        "The Ink Mixer uses one ink unit per panel independently of this setting.")
        .defineInRange("link_panel_ink_cost", 2, 1, 16);
    builder.pop();
    builder.push("accelerated_age");
    ACCELERATED_MAX_CHUNKS = builder.comment("Maximum already-loaded player-nearby chunks given extra random ticks per Age tick.").defineInRange("max_loaded_chunks", 8, 1, 64);
    // Unlike the chunk and candidate limits, whose minimum is 1, this range allows 0 so the value
    // can switch the feature off.
    ACCELERATED_MAX_ATTEMPTS = builder.comment("Maximum extra random-tick positions sampled per Age tick, shared fairly across loaded sections; zero disables extra random ticks.").defineInRange("max_random_tick_attempts_per_tick", 16384, 0, 65536);
    ACCELERATED_MACHINE_CANDIDATES = builder.comment("Maximum registered server machine tickers inspected per Age tick; rotates fairly without loading chunks.").defineInRange("max_machine_candidates_per_tick", 1024, 1, 65536);
    // The range also allows 0 here, turning off machine acceleration while random-tick
    // acceleration keeps its own limit.
    ACCELERATED_MACHINE_TICKS = builder.comment("Maximum extra machine ticker calls per Age tick, shared round-robin. Each Accelerated page requests one extra tick per machine; zero disables machine acceleration independently of random ticks.").defineInRange("max_machine_ticks_per_tick", 4096, 0, 65536);
    builder.pop();
    // Runs after the last pop, so the instability entries are defined at the builder's root level,
    // and before build so they are part of SPEC.
    PortInstabilityConfig.define(builder);
    // Built last, after every handle above has been defined on the builder.
    SPEC = builder.build();
  }

  private PortConfig() {}
}
