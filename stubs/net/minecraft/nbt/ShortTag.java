// Stand-in for Minecraft's ShortTag: a single short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Always allocates a new tag; Minecraft caches small values and returns shared instances.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    protected String suffix() { return "s"; }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(value); }
}
