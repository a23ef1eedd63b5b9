// Stand-in for Minecraft's Block: a block kind with one default state (no properties).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private final BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        this.defaultState = new BlockState(this);
    }

    public BlockState m_49966_() { // defaultBlockState
        return defaultState;
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean hasCollision() {
        return properties.collision;
    }
}
