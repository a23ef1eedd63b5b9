// Stand-in for Minecraft's NbtUtils: block states and positions to and from NBT.
package net.minecraft.nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    /** Reads "Name" (properties are not kept); a missing name or unknown block gives air. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) { // readBlockState
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        ResourceLocation id = new ResourceLocation(tag.m_128461_("Name"));
        return blocks.get(id).map(Block::m_49966_).orElse(Blocks.f_50016_.m_49966_());
    }

    public static BlockPos m_129239_(CompoundTag tag) { // readBlockPos
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }

    public static CompoundTag m_129224_(BlockPos pos) { // writeBlockPos
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }
}
