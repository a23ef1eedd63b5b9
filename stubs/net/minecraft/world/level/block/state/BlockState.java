// Stand-in for Minecraft's BlockState: a block in the world (the stand-in keeps no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean m_60795_() { // isAir
        return block.isAir();
    }

    public boolean m_60713_(Block other) { // is
        return block == other;
    }

    /**
     * Shapes here are a full cube or nothing; Minecraft's chest, for one, has a smaller box.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { // getCollisionShape
        return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    @Override
    public String toString() {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(block) + "}";
    }
}
