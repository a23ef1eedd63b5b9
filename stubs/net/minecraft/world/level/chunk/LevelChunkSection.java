// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAirCount;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /**
     * Minecraft also counts ticking blocks and fluids when a state is set, while this stub counts
     * only non-air states.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        states[index(x, y, z)] = state;
        if (!old.m_60795_()) nonAirCount--;
        if (!state.m_60795_()) nonAirCount++;
        return old;
    }

    public boolean m_188008_() { // hasOnlyAir
        return nonAirCount == 0;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }
}
