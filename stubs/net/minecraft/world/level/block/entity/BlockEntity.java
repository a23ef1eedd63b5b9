// Stand-in for Minecraft's BlockEntity (with Forge's onLoad / onChunkUnloaded hooks).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level f_58857_; // level
    protected final BlockPos f_58858_; // worldPosition
    private final BlockState blockState;
    private boolean remove;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setLevel(Level level) {
        this.f_58857_ = level;
    }

    public void m_6596_() { // setChanged
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public void m_7651_() { // setRemoved
        remove = true;
    }

    public boolean isRemoved() {
        return remove;
    }

    /** Forge hook: the block entity was added to a level. */
    public void onLoad() {
        // the base block entity has nothing to set up
    }

    /** Forge hook: the block entity's chunk was unloaded. */
    public void onChunkUnloaded() {
        // the base block entity has nothing to release
    }

    public void m_142466_(CompoundTag tag) { // load
        // the stand-in keeps no Forge data beyond the subclass's own
    }

    protected void m_183515_(CompoundTag tag) { // saveAdditional
        // subclasses write their data
    }

    public final CompoundTag m_187482_() { // saveWithoutMetadata
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
}
