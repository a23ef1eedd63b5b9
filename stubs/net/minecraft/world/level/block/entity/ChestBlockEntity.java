// Stand-in for Minecraft's ChestBlockEntity: 27 item slots and a lock.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.LockCode;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[27];
    private LockCode lockKey = new LockCode("");

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public LockCode getLockKey() {
        return lockKey;
    }

    public void m_6211_() { // clearContent
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Minecraft also trims the stack to the slot's stack limit; here the stack is stored as given.
     */
    public void m_6836_(int slot, ItemStack stack) { // setItem
        items[slot] = stack;
        m_6596_();
    }

    public int m_6643_() { // getContainerSize
        return items.length;
    }

    public ItemStack m_8020_(int slot) { // getItem
        return items[slot];
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        Arrays.fill(items, ItemStack.EMPTY);
        // Minecraft skips Items when a LootTable is named and also reads CustomName; this stub
        // reads only Items and Lock.
        for (Tag t : tag.m_128437_("Items", Tag.TAG_COMPOUND)) {
            CompoundTag itemTag = (CompoundTag) t;
            int slot = itemTag.getByte("Slot") & 255;
            if (slot < items.length) items[slot] = ItemStack.of(itemTag);
        }
        lockKey = LockCode.fromTag(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].m_41619_()) continue;
            CompoundTag itemTag = items[slot].save(new CompoundTag());
            itemTag.m_128344_("Slot", (byte) slot);
            list.add(itemTag);
        }
        tag.m_128365_("Items", list);
        lockKey.m_19109_(tag);
    }
}
