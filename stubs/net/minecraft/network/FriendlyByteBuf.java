// Stand-in for Minecraft's FriendlyByteBuf: a byte buffer with VarInt-prefixed arrays.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] data;
    private int readIndex;

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) { // writeByteArray
        writeVarInt(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public byte[] m_130052_() { // readByteArray
        int length = readVarInt();
        if (length < 0 || length > readableBytes()) {
            // Throws IllegalStateException here, where Minecraft throws Netty's DecoderException,
            // so a handler catching that type will not see it.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + readableBytes());
        }
        byte[] bytes = Arrays.copyOfRange(bytes(), readIndex, readIndex + length);
        readIndex += length;
        return bytes;
    }

    public int readableBytes() {
        return bytes().length - readIndex;
    }

    private byte readByte() {
        if (readableBytes() < 1) throw new IndexOutOfBoundsException("No bytes left to read");
        return bytes()[readIndex++];
    }

    private byte[] bytes() {
        if (data == null || data.length != out.size()) data = out.toByteArray();
        return data;
    }
}
