package net.dorsarex.tdungeons.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Config for dungeon mob spawning, persisted as `config/tdungeons/mobs.json`.
 *
 * Mob pools are named: each {@link Pool} holds its own weighted {@link Entry entries} list, and
 * {@link #piecePools} assigns a piece-name prefix to a pool (longest matching prefix wins;
 * unassigned pieces use {@link #DEFAULT_POOL}).
 */
public final class MobConfig {

    /**
     * Validation ensures a pool with this name always exists, and poolForPiece falls back to it.
     */
    public static final String DEFAULT_POOL = "default";

    public List<Pool> pools = new ArrayList<>();
    /**
     * Maps a piece-name prefix to a pool name. Validation drops any mapping whose pool does not
     * exist.
     */
    @SerializedName("piece_pools")
    public Map<String, String> piecePools = new LinkedHashMap<>();

    /** Legacy flat list - migrated into {@link #DEFAULT_POOL} on load; not written back. */
    public List<Entry> entries = null;

    /** A named, weighted spawn pool. */
    public static final class Pool {
        /**
         * A pool read without a name key keeps this value. It then collides with the real default
         * pool and is dropped as a duplicate if it comes after it.
         */
        public String name = DEFAULT_POOL;
        public List<Entry> entries = new ArrayList<>();

        public Pool() {
        }

        public Pool(String name) {
            this.name = name;
        }
    }

    /** One weighted entry: entity type, potion effects, attributes, equipment and tags. */
    public static final class Entry {
        public String entity = "minecraft:zombie";
        public int weight = 1;
        public List<EffectSpec> effects = new ArrayList<>();
        /** Attribute overrides. */
        public List<AttributeSpec> attributes = new ArrayList<>();
        /** Equipment by slot name ("mainhand", ...) -> item id. */
        public Map<String, String> equipment = new LinkedHashMap<>();
        public List<String> tags = new ArrayList<>();
    }

    /** A mob attribute (registry id) and its value. */
    public static final class AttributeSpec {
        public String id = "minecraft:generic.max_health";
        public double value = 20.0;

        public AttributeSpec() {
        }

        public AttributeSpec(String id, double value) {
            this.id = id;
            this.value = value;
        }
    }

    /** A potion effect (registry id + amplifier). */
    public static final class EffectSpec {
        public String id = "minecraft:strength";
        public int amplifier = 0;

        public EffectSpec() {
        }

        public EffectSpec(String id, int amplifier) {
            this.id = id;
            this.amplifier = amplifier;
        }
    }

    /** Total entries across all pools (used for logging). */
    public int totalEntries() {
        int total = 0;
        for (Pool pool : this.pools) {
            // Relies on every pool having a non-null entries list, which validation guarantees.
            total += pool.entries.size();
        }
        return total;
    }

    /** Finds a pool by name, or null. */
    public Pool pool(String name) {
        // Returns the first match; after validation, names are unique and non-null.
        for (Pool pool : this.pools) {
            if (pool.name.equals(name)) {
                return pool;
            }
        }
        return null;
    }

    /** Resolves the spawn pool for a generated piece, by the longest matching piece-name prefix. */
    public Pool poolForPiece(String pieceName) {
        String bestPrefix = null;
        for (Map.Entry<String, String> e : this.piecePools.entrySet()) {
            // Only a strictly longer prefix replaces the current best. With keys "boss" and
            // "boss_room", piece "boss_room_2" takes "boss_room". An empty key matches every
            // piece, and matching is case-sensitive.
            if (pieceName.startsWith(e.getKey()) && (bestPrefix == null || e.getKey().length() > bestPrefix.length())) {
                bestPrefix = e.getKey();
            }
        }
        // A prefix that names a missing pool falls back to the default pool. That pool can itself
        // be null if the config was never validated.
        Pool pool = bestPrefix != null ? pool(this.piecePools.get(bestPrefix)) : null;
        return pool != null ? pool : pool(DEFAULT_POOL);
    }

    public static MobConfig defaults() {
        MobConfig config = new MobConfig();

        Pool def = new Pool(DEFAULT_POOL);
        Entry zombie = new Entry();
        zombie.entity = "minecraft:zombie";
        // Default pool weights total 20 (10+6+4).
        zombie.weight = 10;
        zombie.attributes.add(new AttributeSpec("minecraft:generic.max_health", 30));
        zombie.equipment.put("mainhand", "minecraft:iron_sword");
        zombie.tags.add("tdungeons_mob");
        def.entries.add(zombie);

        Entry skeleton = new Entry();
        skeleton.entity = "minecraft:skeleton";
        skeleton.weight = 6;
        skeleton.equipment.put("mainhand", "minecraft:bow");
        skeleton.tags.add("tdungeons_mob");
        def.entries.add(skeleton);

        Entry spider = new Entry();
        spider.entity = "minecraft:spider";
        spider.weight = 4;
        spider.effects.add(new EffectSpec("minecraft:speed", 0));
        spider.tags.add("tdungeons_mob");
        def.entries.add(spider);
        config.pools.add(def);

        // Example boss pool, assigned to pieces whose name starts with "boss".
        Pool boss = new Pool("boss");
        Entry witherSkel = new Entry();
        witherSkel.entity = "minecraft:wither_skeleton";
        witherSkel.weight = 1;
        witherSkel.attributes.add(new AttributeSpec("minecraft:generic.max_health", 60));
        witherSkel.effects.add(new EffectSpec("minecraft:strength", 1));
        witherSkel.equipment.put("mainhand", "minecraft:stone_sword");
        witherSkel.tags.add("tdungeons_mob");
        witherSkel.tags.add("tdungeons_boss");
        boss.entries.add(witherSkel);
        config.pools.add(boss);
        // Pieces such as "boss_hall" resolve to this pool, and all other pieces use the default
        // pool.
        config.piecePools.put("boss", "boss");

        return config;
    }
}
