package net.priredor.rivencraft.age;

/**
 * Terrain families an Age can be built with.
 */
public enum PortAgeTerrain {
    /**
     * Sent over the network by constant name, so both sides need the same names.
     */
    STANDARD, AMPLIFIED, ISLAND, CAVE, FLAT, VOID
}
