// Stand-in for Minecraft's CustomSpawner: a level's extra mob spawner (phantoms, patrols...).
package net.minecraft.world.level;

public interface CustomSpawner {
}
