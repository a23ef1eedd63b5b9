// Stand-in for Minecraft's StructureTemplate: blocks loaded from structure NBT and placed rotated into a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jetbrains.annotations.Nullable;

public class StructureTemplate {
    private record BlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    private final List<BlockInfo> blocks = new ArrayList<>();
    private BlockPos size = BlockPos.f_121853_;

    public BlockPos getSize() {
        return size;
    }

    /**
     * Minecraft reads every palette under "palettes" when that key exists, plus entities; this
     * stub prefers "palette", takes only the first of "palettes" and reads no entities.
     */
    public void m_246595_(HolderGetter<Block> blockGetter, CompoundTag tag) { // load
        blocks.clear();
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
        size = new BlockPos(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2));
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        if (palette.isEmpty()) {
            palette = tag.m_128437_("palettes", Tag.TAG_LIST).isEmpty() ? palette
                    : (ListTag) tag.m_128437_("palettes", Tag.TAG_LIST).get(0);
        }
        List<BlockState> states = new ArrayList<>();
        for (Tag entry : palette) states.add(NbtUtils.m_247651_(blockGetter, (CompoundTag) entry));
        for (Tag t : tag.m_128437_("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) t;
            ListTag pos = block.m_128437_("pos", Tag.TAG_INT);
            CompoundTag nbt = block.contains("nbt") ? block.m_128469_("nbt") : null;
            blocks.add(new BlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    states.get(block.m_128451_("state")), nbt));
        }
    }

    /** Rotates a template-relative position about the origin. */
    private static BlockPos transform(BlockPos pos, Rotation rotation) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, pos.m_123342_(), x);
            case CLOCKWISE_180 -> new BlockPos(-x, pos.m_123342_(), -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, pos.m_123342_(), -x);
            case NONE -> pos;
        };
    }

    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) { // getBoundingBox
        BlockPos a = transform(BlockPos.f_121853_, settings.getRotation()).m_121955_(pos);
        BlockPos b = transform(size.m_7918_(-1, -1, -1), settings.getRotation()).m_121955_(pos);
        return new BoundingBox(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    /**
     * Here pivot and random are unused, block states are placed unrotated, and only an empty block
     * list gives false, whereas Minecraft also returns false for a template with a zero size.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) { // placeInWorld
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.getBoundingBox();
        for (BlockInfo info : blocks) {
            BlockPos worldPos = transform(info.pos(), settings.getRotation()).m_121955_(pos);
            if (box != null && !box.isInside(worldPos)) continue;
            level.m_7731_(worldPos, info.state(), flags);
            BlockEntity blockEntity = info.nbt() == null ? null : level.m_7702_(worldPos);
            if (blockEntity != null) blockEntity.m_142466_(info.nbt().copy());
        }
        return true;
    }
}
