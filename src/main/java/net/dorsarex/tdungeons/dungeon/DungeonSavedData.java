/*
 * Keeps a per-level record of dungeons by name: bounds, a floor-number-to-spawn map, chest
 * positions and mob spawn markers tagged with their piece. get returns the instance held in the
 * level's data storage, decoded by load or freshly built when nothing is saved. Every mutator goes
 * through getOrCreate, so writing to an unknown name creates its entry, and each marks the data
 * dirty so the save method re-encodes all entries as one "dungeons" list. Read helpers never
 * create entries.
 */
package net.dorsarex.tdungeons.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Persisted state for every generated dungeon, keyed by name. Each dungeon holds its bounds,
 * one spawn position per floor, its chests and its mob spawn markers. Stored as
 * {@link SavedData} in the level's data storage.
 */
public final class DungeonSavedData extends SavedData {

    /**
     * get looks up only this key, so changing it leaves previously saved dungeons unread.
     */
    private static final String STORAGE_KEY = "tdungeons_dungeons";

    /** A mob spawn marker and the piece it sits in (selects the mob pool). */
    public record MobSpawn(BlockPos pos, String piece) {}

    /** One dungeon. */
    public static final class Entry {
        public BlockPos min = BlockPos.f_121853_;
        public BlockPos max = BlockPos.f_121853_;
        /** floor number -> spawn position. */
        public final Map<Integer, BlockPos> floorSpawns = new TreeMap<>();
        public final List<BlockPos> chests = new ArrayList<>();
        public final List<MobSpawn> mobSpawns = new ArrayList<>();
    }

    /** Dungeon name -> its entry. */
    private final Map<String, Entry> dungeons = new HashMap<>();

    public static DungeonSavedData get(ServerLevel level) {
        // The first reference decodes an existing saved tag; the second builds an empty instance
        // when none exists.
        return level.m_8895_().m_164861_(DungeonSavedData::load, DungeonSavedData::new, STORAGE_KEY);
    }

    // ----- read helpers ------------------------------------------------------------

    public Set<String> names() {
        // This is the map's live key view, not a copy, so adding or removing a dungeon while
        // iterating it throws ConcurrentModificationException.
        return dungeons.keySet();
    }

    @Nullable
    public Entry entry(String name) {
        return dungeons.get(name);
    }

    public boolean has(String name) {
        return dungeons.containsKey(name);
    }

    @Nullable
    public BlockPos getFloorSpawn(String name, int floor) {
        Entry entry = dungeons.get(name);
        // Null both for an unknown dungeon and for a floor without a spawn; use has to tell them
        // apart.
        return entry == null ? null : entry.floorSpawns.get(floor);
    }

    public List<BlockPos> getChests(String name) {
        Entry entry = dungeons.get(name);
        // An unknown name yields an immutable empty list, while a known name yields the entry's
        // own mutable list.
        return entry == null ? List.of() : entry.chests;
    }

    // ----- mutators (each marks dirty so it persists) ------------------------------

    /** The dungeon's entry, created (and persisted) if it does not exist yet. */
    public Entry getOrCreate(String name) {
        Entry entry = dungeons.computeIfAbsent(name, n -> new Entry());
        // Marked dirty even if the entry already existed; later edits a caller makes directly on
        // the returned Entry are saved only if something marks dirty again.
        m_77762_();
        return entry;
    }

    public void setBounds(String name, BlockPos min, BlockPos max) {
        Entry entry = getOrCreate(name);
        entry.min = min;
        entry.max = max;
        m_77762_();
    }

    public void setFloorSpawn(String name, int floor, BlockPos pos) {
        // put replaces any earlier spawn for the same floor.
        getOrCreate(name).floorSpawns.put(floor, pos);
        m_77762_();
    }

    public void addChest(String name, BlockPos pos) {
        // Duplicates are kept: a position added twice is stored and saved twice.
        getOrCreate(name).chests.add(pos);
        m_77762_();
    }

    public void addMobSpawn(String name, BlockPos pos, String piece) {
        getOrCreate(name).mobSpawns.add(new MobSpawn(pos, piece));
        m_77762_();
    }

    public void remove(String name) {
        // Only a removal that found an entry marks dirty; an unknown name changes nothing.
        if (dungeons.remove(name) != null) {
            m_77762_();
        }
    }

    // ----- persistence -------------------------------------------------------------

    public static DungeonSavedData load(CompoundTag tag) {
        DungeonSavedData data = new DungeonSavedData();
        // A missing "dungeons" key yields an empty list, so the data starts with no dungeons.
        ListTag list = tag.m_128437_("dungeons", Tag.TAG_COMPOUND);
        for (Tag t : list) {
            CompoundTag d = (CompoundTag) t;
            Entry entry = new Entry();
            entry.min = NbtUtils.m_129239_(d.m_128469_("min"));
            entry.max = NbtUtils.m_129239_(d.m_128469_("max"));
            for (Tag c : d.m_128437_("chests", Tag.TAG_COMPOUND)) {
                entry.chests.add(NbtUtils.m_129239_((CompoundTag) c));
            }
            for (Tag s : d.m_128437_("floorSpawns", Tag.TAG_COMPOUND)) {
                CompoundTag fs = (CompoundTag) s;
                // If two compounds carry the same floor number, the later one overwrites the
                // earlier.
                entry.floorSpawns.put(fs.m_128451_("floor"), NbtUtils.m_129239_(fs.m_128469_("pos")));
            }
            for (Tag m : d.m_128437_("mobSpawns", Tag.TAG_COMPOUND)) {
                CompoundTag ms = (CompoundTag) m;
                entry.mobSpawns.add(new MobSpawn(NbtUtils.m_129239_(ms.m_128469_("pos")),
                        ms.m_128461_("piece")));
            }
            // Duplicate names in the tag keep only the last entry read.
            data.dungeons.put(d.m_128461_("name"), entry);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Entries are written in HashMap iteration order, which load does not rely on because it
        // keys entries by the stored name.
        for (Map.Entry<String, Entry> e : dungeons.entrySet()) {
            Entry entry = e.getValue();
            CompoundTag d = new CompoundTag();
            d.m_128359_("name", e.getKey());
            d.m_128365_("min", NbtUtils.m_129224_(entry.min));
            d.m_128365_("max", NbtUtils.m_129224_(entry.max));

            ListTag chests = new ListTag();
            for (BlockPos pos : entry.chests) {
                chests.add(NbtUtils.m_129224_(pos));
            }
            d.m_128365_("chests", chests);

            ListTag spawns = new ListTag();
            for (Map.Entry<Integer, BlockPos> f : entry.floorSpawns.entrySet()) {
                CompoundTag fs = new CompoundTag();
                fs.m_128405_("floor", f.getKey());
                fs.m_128365_("pos", NbtUtils.m_129224_(f.getValue()));
                spawns.add(fs);
            }
            d.m_128365_("floorSpawns", spawns);

            ListTag mobs = new ListTag();
            for (MobSpawn spawn : entry.mobSpawns) {
                CompoundTag ms = new CompoundTag();
                ms.m_128365_("pos", NbtUtils.m_129224_(spawn.pos()));
                ms.m_128359_("piece", spawn.piece());
                mobs.add(ms);
            }
            d.m_128365_("mobSpawns", mobs);

            list.add(d);
        }
        // Replaces any "dungeons" value already present in the passed tag.
        tag.m_128365_("dungeons", list);
        return tag;
    }
}
