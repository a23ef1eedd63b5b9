// Stand-in for Minecraft's CompoundTag: a named-tag map.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    // Insertion order is kept.
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    // ---- SRG-named members the mod calls ----

    // putByte
    public void m_128344_(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }

    // putDouble
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }

    // putString; a null value throws NullPointerException.
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.valueOf(Objects.requireNonNull(value, "value")));
    }

    // put: stores the reference and returns the previous tag or null.
    public Tag m_128365_(String key, Tag value) {
        // Unlike Minecraft, which stores a null tag as given, a null here throws
        // NullPointerException.
        return tags.put(key, Objects.requireNonNull(value, "value"));
    }

    // putInt
    public void m_128405_(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    // getList: the stored list if empty or of the given element type, else a new detached empty list.
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) {
            return l;
        }
        return new ListTag();
    }

    // getInt: 0 if missing or not numeric.
    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    // isEmpty
    public boolean m_128456_() { return tags.isEmpty(); }

    // getString: "" if missing or not a string.
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    // getCompound: the stored compound, or a new detached empty one.
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // remove
    public void m_128473_(String key) { tags.remove(key); }

    // ---- plain helpers ----

    public void putByte(String key, byte value) { m_128344_(key, value); }

    public void putShort(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }

    public void putInt(String key, int value) { m_128405_(key, value); }

    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }

    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }

    public void putDouble(String key, double value) { m_128347_(key, value); }

    public void putString(String key, String value) { m_128359_(key, value); }

    public void putBoolean(String key, boolean value) { m_128344_(key, (byte) (value ? 1 : 0)); }

    public Tag put(String key, Tag value) { return m_128365_(key, value); }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte getByte(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.getAsByte();
    }

    public int getInt(String key) { return m_128451_(key); }

    public long getLong(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0L : n.getAsLong();
    }

    public float getFloat(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0f : n.getAsFloat();
    }

    public double getDouble(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0.0 : n.getAsDouble();
    }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return m_128461_(key); }

    public CompoundTag getCompound(String key) { return m_128469_(key); }

    public ListTag getList(String key, int elementType) { return m_128437_(key, elementType); }

    public void remove(String key) { m_128473_(key); }

    public boolean isEmpty() { return m_128456_(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    // Type 99 matches any numeric tag.
    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return type == 99 ? t instanceof NumericTag : t.getId() == type;
    }

    public Tag get(String key) { return tags.get(key); }

    // Live key view, in insertion order.
    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    // UUIDs are stored as 4 ints, most significant first.
    public void putUUID(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.size() == 4;
    }

    // Throws IllegalArgumentException when the key holds no UUID.
    public UUID getUUID(String key) {
        if (!(tags.get(key) instanceof IntArrayTag a) || a.size() != 4) {
            throw new IllegalArgumentException("no UUID stored under '" + key + "'");
        }
        int[] v = a.getAsIntArray();
        long hi = ((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL);
        long lo = ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL);
        return new UUID(hi, lo);
    }

    // ---- Tag ----

    @Override
    public byte getId() { return TAG_COMPOUND; }

    // Deep copy.
    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Entries are written in insertion order, whereas Minecraft's CompoundTag keeps its tags
        // in a HashMap with no set order.
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            Tag t = e.getValue();
            out.writeByte(t.getId());
            out.writeUTF(e.getKey());
            t.write(out);
        }
        out.writeByte(TAG_END);
    }

    // SNBT-like text, e.g. {a:1,b:"x",c:[1,2]}.
    @Override
    public String getAsString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        // Keys print in insertion order here, which Minecraft's HashMap-backed CompoundTag does
        // not keep.
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) b.append(',');
            first = false;
            String k = e.getKey();
            b.append(PLAIN_KEY.matcher(k).matches() ? k : StringTag.quote(k));
            b.append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }

    @Override
    public String toString() { return getAsString(); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }
}
