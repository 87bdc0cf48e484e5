// Stand-in for DataFixerUpper's DataFixer: the stand-in host runs no data fixes, so it has no members.
package com.mojang.datafixers;

public interface DataFixer {
}
