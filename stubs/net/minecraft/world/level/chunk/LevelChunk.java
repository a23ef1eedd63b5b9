// Stand-in for Minecraft's LevelChunk: a 16-wide column of sections plus its block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level) {
        this.level = level;
        this.sections = new LevelChunkSection[m_151559_()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    private int minSection() {
        return level.m_141937_() >> 4;
    }

    public int m_151566_(int sectionY) { // getSectionIndexFromSectionY
        return sectionY - minSection();
    }

    public int m_151559_() { // getSectionsCount
        return (level.m_151558_() >> 4) - minSection();
    }

    public LevelChunkSection m_183278_(int index) { // getSection
        return sections[index];
    }

    public BlockState m_8055_(BlockPos pos) { // getBlockState
        int index = m_151566_(pos.m_123342_() >> 4);
        if (index < 0 || index >= sections.length) return Blocks.f_50016_.m_49966_();
        return sections[index].getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** Writes the state; the caller has checked the height range. Returns the old state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Minecraft's version also places or removes block entities and updates heightmaps,
        // returning null when nothing changes; this one only writes the section and returns the
        // old state.
        return sections[m_151566_(pos.m_123342_() >> 4)].setBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
