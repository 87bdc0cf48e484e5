/*
 * Checks an ordered list of written symbol pages against the writing rules and returns the pages
 * that stay active, the problems found and whether every page is implemented. recover first scans
 * for problems while recording the last index of each single-use role, then builds the active list
 * from that record. Numbers and modifiers stay pending until a page consumes them, and any still
 * pending at the end are reported as dangling.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.priredor.rivencraft.age.PortStaticSkyResolution;
import net.priredor.rivencraft.shared.NativeBiomeKind;
import net.minecraft.resources.Identifier;

public final class PortWritingRecovery {
    /**
     * A problem at a page index; points is 100 for placement, order and dangling problems and 500
     * for duplicates and conflicts.
     */
    public record Diagnostic(String code, int index, int points) {}
    public record Result(List<Identifier> activePages, List<Diagnostic> diagnostics, boolean implemented) {
        public Result {
            activePages = List.copyOf(activePages);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Roles that may appear once; a repeat is reported, and only the last occurrence stays active.
     */
    private static final Set<String> SINGULAR = Set.of("terrain", "biome_controller", "weather",
            "season", "lighting", "sky", "flooding");
    private static final Set<String> MODIFIERS = Set.of("period_modifier", "angle_modifier",
            "phase_modifier", "size_modifier", "celestial_color", "direction_modifier");

    private PortWritingRecovery() {}

    public static Result recover(List<Identifier> pages) {
        var last = new HashMap<String, Integer>();
        var diagnostics = new ArrayList<Diagnostic>();
        var implemented = pages.size() <= 252;
        var previousStage = -1;
        var biomes = 0;
        var pendingModifiers = new LinkedHashMap<String, Integer>();
        Integer pendingNumber = null;
        for (var index = 0; index < pages.size(); index++) {
            var page = pages.get(index);
            var entry = PortSymbolPages.find(page);
            // Unknown or unimplemented pages only clear implemented; they get no diagnostic and do
            // not touch pending state or the stage order.
            if (entry == null || !PortAuthoredWriting.isPageImplemented(page)) {
                implemented = false;
                continue;
            }
            var role = entry.role();
            // A pending number is misplaced unless this page takes it, or this page is another
            // number in a run that ends at flooding or the static sky page. Example: number,
            // number, color flags index 0, because the run from index 1 ends at a color, while
            // number, number, flooding flags nothing.
            if (pendingNumber != null && !numberTarget(role, page) && (!role.equals("color_number")
                    || !numberRunTargetsInteger(pages, index))) {
                diagnostics.add(new Diagnostic("misplaced_modifier", pendingNumber, 100));
                pendingNumber = null;
            }
            if (role.equals("color_number")) pendingNumber = index;
            else if (numberTarget(role, page)) pendingNumber = null;
            // Only the latest index per modifier role is held, so an earlier repeat of the same
            // modifier is never reported; a celestial page consumes all pending modifiers.
            if (MODIFIERS.contains(role)) pendingModifiers.put(role, index);
            else if (role.equals("celestial")) pendingModifiers.clear();
            // A repeat stays in last as the new index and skips the stage check; it is a duplicate
            // when it equals the page at the previous index, a conflict otherwise.
            if (SINGULAR.contains(role)) {
                var previous = last.put(role, index);
                if (previous != null) {
                    diagnostics.add(new Diagnostic(pages.get(previous).equals(page)
                            ? "duplicate" : "conflict", index, 500));
                    continue;
                }
            }
            if (role.equals("biome")) biomes++;
            var stage = stage(role);
            // Colors and numbers never move the stage; modifiers are never flagged but do set it.
            // Example: terrain (0), weather (3), biome (1) flags the biome and leaves the stage at
            // 3.
            if (stage < previousStage && !MODIFIERS.contains(role)
                    && !role.equals("color") && !role.equals("color_number")) {
                diagnostics.add(new Diagnostic("out_of_order", index, 100));
            } else if (!role.equals("color") && !role.equals("color_number")) {
                previousStage = stage;
            }
        }
        if (pendingNumber != null) {
            diagnostics.add(new Diagnostic("dangling_modifier", pendingNumber, 100));
        }
        for (var index : pendingModifiers.values()) {
            diagnostics.add(new Diagnostic("dangling_modifier", index, 100));
        }
        // Only the last controller page counts; the name after the biome/ prefix decides whether
        // it is native, and a native controller allows no biome pages while biome/single allows
        // one.
        var controller = last.get("biome_controller");
        var nativeBiomes = controller != null && NativeBiomeKind.isController(
                pages.get(controller).getPath().substring("biome/".length()));
        var single = controller != null
                && pages.get(controller).getPath().equals("biome/single");
        if ((nativeBiomes && biomes > 0) || (single && biomes > 1)) {
            diagnostics.add(new Diagnostic("conflict", controller, 500));
        }
        var active = new ArrayList<Identifier>();
        var retainedBiome = false;
        for (var index = 0; index < pages.size(); index++) {
            var page = pages.get(index);
            var entry = PortSymbolPages.find(page);
            if (entry != null) {
                var role = entry.role();
                // Singular roles keep only the index recorded in last; biome pages are dropped
                // under a native controller, or after the first under the single controller; pages
                // without an entry are kept.
                if (SINGULAR.contains(role) && last.getOrDefault(role, -1) != index) continue;
                if (role.equals("biome")) {
                    if (nativeBiomes || (single && retainedBiome)) continue;
                    retainedBiome = true;
                }
            }
            active.add(page);
        }
        return new Result(active, diagnostics, implemented);
    }

    /**
     * Skips further color_number pages and reports whether the first other page is flooding or the
     * static sky page; an unknown page or the end of the list gives false.
     */
    private static boolean numberRunTargetsInteger(List<Identifier> pages, int index) {
        for (var next = index + 1; next < pages.size(); next++) {
            var entry = PortSymbolPages.find(pages.get(next));
            if (entry == null) return false;
            if (!entry.role().equals("color_number")) {
                return entry.role().equals("flooding")
                        || pages.get(next).equals(PortStaticSkyResolution.PAGE);
            }
        }
        return false;
    }

    private static boolean numberTarget(String role, Identifier page) {
        return role.equals("color") || role.equals("period_modifier") || role.equals("angle_modifier")
                || role.equals("phase_modifier") || role.equals("size_modifier")
                || role.equals("flooding") || page.equals(PortStaticSkyResolution.PAGE);
    }

    private static int stage(String role) {
        return switch (role) {
            case "terrain" -> 0;
            case "biome" -> 1;
            case "biome_controller" -> 2;
            case "weather" -> 3;
            case "season" -> 4;
            case "lighting" -> 5;
            case "sky", "sky_color", "ambient_color", "color", "color_number" -> 6;
            case "period_modifier", "angle_modifier", "phase_modifier", "size_modifier",
                 "celestial_color", "direction_modifier" -> 7;
            case "celestial" -> 8;
            default -> 9;
        };
    }

}
