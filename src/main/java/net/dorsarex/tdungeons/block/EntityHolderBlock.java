package net.dorsarex.tdungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The {@code entity_holder} block: its block entity keeps the data of one stored mob.
 */
public class EntityHolderBlock extends Block implements EntityBlock {

    public EntityHolderBlock() {
        super(Block.Properties.m_284310_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { // newBlockEntity
        return new EntityHolderBlockEntity(pos, state);
    }
}
