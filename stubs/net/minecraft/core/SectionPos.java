// Stand-in for Minecraft's SectionPos: block to 16-block section coordinates.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    public static int m_123171_(int blockCoord) { // blockToSectionCoord
        return blockCoord >> 4;
    }
}
