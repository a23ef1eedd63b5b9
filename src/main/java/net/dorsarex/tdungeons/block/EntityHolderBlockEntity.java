/*
 * Stores the saved NBT of one entity under HeldEntity and keeps EntityHolderIndex in step with
 * which holders are loaded. On the server side it adds its position to the index when loaded and
 * removes it when removed or when its chunk unloads, so the index lists only holders in loaded
 * chunks and re-learns them on reload.
 */
package net.dorsarex.tdungeons.block;

import net.dorsarex.tdungeons.TDungeonsRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EntityHolderBlockEntity extends BlockEntity {

    /**
     * Empty means nothing is held, in which case EntityHolderIndex.release only turns the block to
     * air.
     */
    private CompoundTag entityData = new CompoundTag();

    public EntityHolderBlockEntity(BlockPos pos, BlockState state) {
        super(TDungeonsRegistry.ENTITY_HOLDER_BE.get(), pos, state);
    }

    public CompoundTag getEntityData() {
        return this.entityData;
    }

    /**
     * Marks the block entity changed so the new tag is written on the next save.
     */
    public void setEntityData(CompoundTag tag) {
        this.entityData = tag;
        this.m_6596_();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            EntityHolderIndex.register(this.f_58857_, this.f_58858_);
        }
    }

    @Override
    public void m_7651_() { // setRemoved
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            EntityHolderIndex.unregister(this.f_58857_, this.f_58858_);
        }
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            EntityHolderIndex.unregister(this.f_58857_, this.f_58858_);
        }
        super.onChunkUnloaded();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.entityData = tag.m_128469_("HeldEntity");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("HeldEntity", this.entityData);
    }
}
