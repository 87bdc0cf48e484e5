// Stand-in for Minecraft's PermissionLevel: the operator levels 0 (all) to 4 (owners).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public int id() { return ordinal(); }
}
