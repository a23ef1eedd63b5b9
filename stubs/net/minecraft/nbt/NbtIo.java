// Stand-in for Minecraft's NbtIo: reads and writes binary NBT (optionally GZIP-compressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    // readCompressed: GZIP binary NBT with a compound root; closes the stream.
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        } finally {
            in.close();
        }
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException { return m_128939_(in); }

    public static CompoundTag readCompressed(Path file) throws IOException {
        return m_128939_(Files.newInputStream(file));
    }

    // GZIP-compresses the compound as a root tag with an empty name; closes the stream.
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        } finally {
            out.close();
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        writeCompressed(tag, Files.newOutputStream(file));
    }

    // Uncompressed: type byte, root name, compound payload.
    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("root tag must be a compound, got type " + type);
        }
        in.readUTF(); // root name, usually ""
        return (CompoundTag) readPayload(type, in);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    // Reads the payload of one tag of the given type.
    static Tag readPayload(byte type, DataInput in) throws IOException {
        // No nesting depth limit is kept here; Minecraft's reader throws once tags nest more than
        // 512 deep, while this recursion goes on until the stack runs out.
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[length(in)];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = length(in);
                if (elem < Tag.TAG_END || elem > Tag.TAG_LONG_ARRAY) {
                    throw new IOException("unknown list element type " + elem);
                }
                if (elem == Tag.TAG_END && n > 0) throw new IOException("non-empty list of end tags");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in));
                list.setElementType(elem);
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String name = in.readUTF();
                    c.m_128365_(name, readPayload(t, in));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("unknown tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("negative length " + n);
        return n;
    }
}
