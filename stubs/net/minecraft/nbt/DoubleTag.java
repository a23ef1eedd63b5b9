// Stand-in for Minecraft's DoubleTag: a single double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    /**
     * Unlike Minecraft, which returns one shared tag for zero, each call makes a new tag.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    protected String suffix() { return "d"; }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(value); }
}
