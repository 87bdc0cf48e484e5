// Stand-in for NeoForge's ConnectionType: whether the other side runs NeoForge (carried by network buffers).
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE, OTHER;
}
