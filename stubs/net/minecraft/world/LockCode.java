// Stand-in for Minecraft's LockCode: a container's lock key.
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;

public class LockCode {
    private final String key;

    public LockCode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void m_19109_(CompoundTag tag) { // addToTag
        if (!key.isEmpty()) tag.m_128359_("Lock", key);
    }

    /**
     * Always builds a new LockCode, unlike Minecraft, which returns its shared NO_LOCK when "Lock"
     * is absent.
     */
    public static LockCode fromTag(CompoundTag tag) {
        return new LockCode(tag.m_128461_("Lock"));
    }
}
