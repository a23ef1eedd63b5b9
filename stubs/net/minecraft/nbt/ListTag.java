// Stand-in for Minecraft's ListTag: a list of tags that all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {}

    // Type id of the elements; TAG_END until something has been added.
    public byte getElementType() { return elementType; }

    // Used by the reader so an empty list keeps the type it was stored with.
    void setElementType(byte type) { elementType = type; }

    // Checks the tag fits this list; an empty list takes on the new type.
    private void accept(Tag tag, boolean replacingOnly) {
        if (tag == null) throw new NullPointerException("null tag");
        byte id = tag.getId();
        if (id == TAG_END) throw new UnsupportedOperationException("cannot add an end tag to a list");
        if (items.isEmpty() || replacingOnly) {
            elementType = id;
        } else if (id != elementType) {
            throw new UnsupportedOperationException(
                    "list holds type " + elementType + ", cannot add type " + id);
        }
    }

    @Override
    public boolean add(Tag tag) {
        accept(tag, false);
        return items.add(tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag, false);
        items.add(index, tag);
    }

    @Override
    public Tag get(int index) { return items.get(index); }

    @Override
    public Tag set(int index, Tag tag) {
        accept(tag, items.size() == 1 && index == 0);
        return items.set(index, tag);
    }

    @Override
    public Tag remove(int index) { return items.remove(index); }

    @Override
    public int size() { return items.size(); }

    private Tag at(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    // getCompound: the element if it is a compound, else a new empty one.
    public CompoundTag m_128728_(int index) {
        return at(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // getInt: the value if the element is an IntTag, else 0.
    public int m_128763_(int index) {
        return at(index) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public double getDouble(int index) {
        return at(index) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return at(index) instanceof FloatTag t ? t.getAsFloat() : 0.0f;
    }

    public String getString(int index) {
        Tag t = at(index);
        return t instanceof StringTag s ? s.getAsString() : "";
    }

    @Override
    public byte getId() { return TAG_LIST; }

    // Deep copy.
    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        out.elementType = elementType;
        for (Tag t : items) out.items.add(t.copy());
        return out;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType);
        out.writeInt(items.size());
        for (Tag t : items) t.write(out);
    }

    @Override
    public String getAsString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) b.append(',');
            b.append(items.get(i));
        }
        return b.append(']').toString();
    }

    @Override
    public String toString() { return getAsString(); }

    // equals/hashCode by content come from AbstractList.
}
