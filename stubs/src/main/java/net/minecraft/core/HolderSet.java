// Stand-in for Minecraft's HolderSet: a fixed list of holders, or a named tag whose contents the registry binds.
package net.minecraft.core;

import net.minecraft.tags.TagKey;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    Holder<T> get(int index);

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();
        public Stream<Holder<T>> stream() { return contents().stream(); }
        public int size() { return contents().size(); }
        public Holder<T> get(int index) { return contents().get(index); }
        public Iterator<Holder<T>> iterator() { return contents().iterator(); }
    }

    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        protected List<Holder<T>> contents() { return contents; }
        @Override public boolean equals(Object o) { return o instanceof Direct<?> d && contents.equals(d.contents); }
        @Override public int hashCode() { return contents.hashCode(); }
        @Override public String toString() { return "DirectSet" + contents; }
    }

    class Named<T> extends ListBacked<T> {
        private final HolderOwner<T> owner;
        private final TagKey<T> key;
        /**
         * An unbound tag reads as an empty list in this stub, whereas Minecraft's Named throws
         * when an unbound tag's contents are read.
         */
        private List<Holder<T>> contents = List.of();

        public Named(HolderOwner<T> owner, TagKey<T> key) { this.owner = owner; this.key = key; }

        public void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
        protected List<Holder<T>> contents() { return contents; }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
