// Stand-in for FML's IConfigSpec: a config definition a mod registers with its container.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
