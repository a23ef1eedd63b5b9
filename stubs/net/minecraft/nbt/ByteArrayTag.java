// Stand-in for Minecraft's ByteArrayTag: an array of byte values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike Minecraft's ByteArrayTag, which is a list of ByteTag elements, this stub is not a
 * collection.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    // The live backing array.
    public byte[] getAsByteArray() { return data; }

    public int size() { return data.length; }

    @Override
    public byte getId() { return TAG_BYTE_ARRAY; }

    @Override
    public Tag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override
    public String getAsString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) b.append(',');
            b.append(data[i]).append("b");
        }
        return b.append(']').toString();
    }

    @Override
    public String toString() { return getAsString(); }

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}
