// Stand-in for FML's ModConfig: one registered config of a mod (its type, spec and file name).
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public record ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP, LOCAL }
}
