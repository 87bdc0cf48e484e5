// Stand-in for Minecraft's PreparableReloadListener: something reloaded when packs change.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
