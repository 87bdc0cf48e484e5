// Stand-in for Minecraft's ListTag: an NBT list (mixed element types are wrapped on write, as Minecraft does).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    public ListTag(List<Tag> list) { this.list = new ArrayList<>(list); }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }
    public CompoundTag getCompound(int index) { return index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** The common element id, TAG_END when empty, TAG_COMPOUND when the types are mixed (elements get wrapped). */
    public byte getElementType() {
        if (list.isEmpty()) return TAG_END;
        byte id = list.getFirst().getId();
        return list.stream().allMatch(t -> t.getId() == id) ? id : TAG_COMPOUND;
    }
    public byte getId() { return TAG_LIST; }
    public ListTag copy() { return new ListTag(list.stream().map(Tag::copy).toList()); }
    public void write(DataOutput out) throws IOException {
        byte type = getElementType();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            if (type == TAG_COMPOUND && !(tag instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                tag = wrapper;
            }
            tag.write(out);
        }
    }
    /** Undoes the wrapping of mixed lists after a read. */
    static Tag unwrap(Tag tag) {
        return tag instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : tag;
    }
    @Override public String toString() { return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]")); }
}
