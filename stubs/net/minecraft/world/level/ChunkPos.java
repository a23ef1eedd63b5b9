// Stand-in for Minecraft's ChunkPos: packs chunk coordinates into a long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {
    private ChunkPos() {}

    public static long m_45589_(int chunkX, int chunkZ) { // asLong
        return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
    }

    public static int m_45592_(long packed) { // getX
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int m_45602_(long packed) { // getZ
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public static long m_151388_(BlockPos pos) { // asLong
        return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
