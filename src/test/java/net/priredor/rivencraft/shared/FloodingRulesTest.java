/*
 * Checks FloodingRules with fixed inputs: the value requested by a page list ending in FLOODED,
 * the default and none cases, and the surface and platform floor computed for the given heights.
 */
package net.priredor.rivencraft.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class FloodingRulesTest {
    @Test
    void floodedPageTakesTheNumberBeforeItAndClampsToTheLevel() {
        int requested = FloodingRules.requested(List.of(2, 13, FloodingRules.FLOODED));
        assertEquals(63, requested);
        assertEquals(FloodingRules.DEFAULT_SURFACE, FloodingRules.requested(List.of(FloodingRules.OTHER, FloodingRules.FLOODED)));
        assertEquals(FloodingRules.NONE, FloodingRules.requested(List.of(2, 13)));
        assertEquals(59, FloodingRules.surface(200, -64, 64));
        assertEquals(64, FloodingRules.platformFloor(requested, -64, 320));
    }
}
