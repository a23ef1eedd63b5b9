/*
 * Keeps the dungeon's active effect ids and their amplifiers in saved level data, fetched or
 * created through the level's data storage under one key, so ActiveEffects can reapply them each
 * interval and after a restart. Changes go through put and remove, which call m_77762_; load and
 * m_7176_ turn the map into and out of an NBT list of id and amplifier compounds.
 */
package net.dorsarex.tdungeons.dungeon;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The mob effects currently active across the dungeon, keyed by effect id with their
 * amplifier, saved with the level so they survive a restart.
 */
public final class ActiveEffectsData extends SavedData {

    private static final String STORAGE_KEY = "tdungeons_active_effects";

    /**
     * Insertion order is kept, so saving and reapplying follow the order ids were first added;
     * putting an existing id again keeps its place.
     */
    private final Map<String, Integer> effects = new LinkedHashMap<>();

    public static ActiveEffectsData get(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(ActiveEffectsData::load, ActiveEffectsData::new, STORAGE_KEY);
    }

    /** Live view; callers must not modify it, use {@link #put} and {@link #remove}. */
    public Map<String, Integer> effects() {
        return effects;
    }

    public void put(String id, int amplifier) {
        effects.put(id, amplifier);
        m_77762_();
    }

    public boolean remove(String id) {
        // An unknown id returns false and skips m_77762_.
        boolean removed = effects.remove(id) != null;
        if (removed) {
            m_77762_();
        }
        return removed;
    }

    public static ActiveEffectsData load(CompoundTag tag) {
        ActiveEffectsData data = new ActiveEffectsData();
        ListTag list = tag.m_128437_("effects", Tag.TAG_COMPOUND);
        for (Tag t : list) {
            CompoundTag effectTag = (CompoundTag) t;
            // A duplicate id in the saved list overwrites the earlier entry, so its last amplifier
            // wins.
            data.effects.put(effectTag.m_128461_("id"), effectTag.m_128451_("amplifier"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Integer> e : effects.entrySet()) {
            CompoundTag effectTag = new CompoundTag();
            effectTag.m_128359_("id", e.getKey());
            effectTag.m_128405_("amplifier", e.getValue());
            list.add(effectTag);
        }
        // Stored under the same "effects" key that load reads back.
        tag.m_128365_("effects", list);
        return tag;
    }
}
