// Stand-in for Minecraft's StringTag: a single string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = Objects.requireNonNull(value); }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    // The raw string, without quotes.
    @Override
    public String getAsString() { return value; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    // Quoted form used in SNBT text.
    public static String quote(String s) {
        // Always quotes with double quotes and escapes inner ones; Minecraft switches to single
        // quotes when a double quote comes first.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    @Override
    public String toString() { return quote(value); }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }
}
