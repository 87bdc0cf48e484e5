// Stand-in for Minecraft's DataFixers: hands out the (empty) data fixer; the stand-in host upgrades no old data.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {};
    private DataFixers() {}
    public static DataFixer getDataFixer() { return FIXER; }
}
