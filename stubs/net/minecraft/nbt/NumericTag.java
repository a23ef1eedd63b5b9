// Stand-in for Minecraft's NumericTag: base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    /**
     * For byte, short and int, fractional values truncate here (-1.5 gives -1), where Minecraft
     * floors them (-2).
     */
    public byte getAsByte() { return getAsNumber().byteValue(); }

    public short getAsShort() { return getAsNumber().shortValue(); }

    public int getAsInt() { return getAsNumber().intValue(); }

    public long getAsLong() { return getAsNumber().longValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    // SNBT suffix for this number type ("" for int).
    protected abstract String suffix();

    @Override
    public String getAsString() { return getAsNumber() + suffix(); }

    @Override
    public String toString() { return getAsString(); }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }
}
