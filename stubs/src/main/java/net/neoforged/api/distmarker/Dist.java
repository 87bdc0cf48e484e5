// Stand-in for NeoForge's Dist: which side (physical client or dedicated server) code runs on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
