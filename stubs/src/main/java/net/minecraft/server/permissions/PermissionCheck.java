// Stand-in for Minecraft's PermissionCheck: a test on a PermissionSet, such as "at least game master".
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    static PermissionCheck atLeast(PermissionLevel level) { return permissions -> permissions.hasLevel(level); }
}
