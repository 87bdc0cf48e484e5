// Stand-in for RenderPearl's UncheckedAutoCloseable: AutoCloseable without a checked exception.
package com.mojang.renderpearl.util;

@FunctionalInterface
public interface UncheckedAutoCloseable extends AutoCloseable {
    @Override void close();
}
