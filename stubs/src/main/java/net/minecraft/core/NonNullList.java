// Stand-in for Minecraft's NonNullList: a list that refuses nulls, fixed-size when made with withSize.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> delegate;
    private final E defaultValue;

    protected NonNullList(List<E> delegate, E defaultValue) { this.delegate = delegate; this.defaultValue = defaultValue; }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E value) {
        Objects.requireNonNull(value);
        Object[] array = new Object[size];
        Arrays.fill(array, value);
        return new NonNullList<>(Arrays.asList((E[]) array), value);
    }

    @Override public E get(int i) { return delegate.get(i); }
    @Override public E set(int i, E e) { return delegate.set(i, Objects.requireNonNull(e)); }
    @Override public void add(int i, E e) { delegate.add(i, Objects.requireNonNull(e)); }
    @Override public E remove(int i) { return delegate.remove(i); }
    @Override public int size() { return delegate.size(); }

    @Override public void clear() {
        if (defaultValue == null) { super.clear(); return; }
        for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
