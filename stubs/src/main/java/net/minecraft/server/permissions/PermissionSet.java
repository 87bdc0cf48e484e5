// Stand-in for Minecraft's PermissionSet: what a player or command source may do (here: an operator level).
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = forLevel(PermissionLevel.ALL);
    PermissionSet ALL_PERMISSIONS = forLevel(PermissionLevel.OWNERS);

    boolean hasLevel(PermissionLevel level);

    static PermissionSet forLevel(PermissionLevel granted) { return needed -> granted.id() >= needed.id(); }
}
