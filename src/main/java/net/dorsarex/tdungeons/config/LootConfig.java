/*
 * Holds the chest loot settings as a plain Gson-mapped object: a roll range and a list of weighted
 * item entries, each with a count range and a map of extra NBT values. Fields start at defaults,
 * so keys missing from the JSON keep these values when Gson builds the object through the
 * no-argument constructors. defaults() adds six entries to a fresh instance, and ConfigManager
 * clamps the numbers and removes unknown item ids after parsing.
 */
package net.dorsarex.tdungeons.config;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Config for the chest loot pool, persisted as `config/tdungeons/chest_loot.json`.
 */
public final class LootConfig {

    /**
     * The JSON uses the snake_case keys; the Java names apply only in code.
     */
    @SerializedName("min_rolls") public int minRolls = 2;
    @SerializedName("max_rolls") public int maxRolls = 5;
    public List<Entry> entries = new ArrayList<>();

    /** One weighted entry: item id, optional NBT data, weight, and count range. */
    public static final class Entry {
        public String item = "minecraft:iron_ingot";
        public int weight = 1;
        @SerializedName("min_count") public int minCount = 1;
        @SerializedName("max_count") public int maxCount = 1;
        /** Optional NBT data. */
        @SerializedName("nbt_bytes") public Map<String, JsonElement> nbtBytes = new LinkedHashMap<>();

        public Entry() {
        }

        /**
         * nbtBytes stays the empty map from its initialiser.
         */
        public Entry(String item, int weight, int minCount, int maxCount) {
            this.item = item;
            this.weight = weight;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }
    }

    /**
     * Each call returns a new instance that callers may change. The weights 10, 6, 8, 3, 2 and 3
     * sum to 32, so iron ingots carry 10 of 32.
     */
    public static LootConfig defaults() {
        LootConfig config = new LootConfig();
        config.entries.add(new Entry("minecraft:iron_ingot", 10, 1, 4));
        config.entries.add(new Entry("minecraft:gold_ingot", 6, 1, 3));
        config.entries.add(new Entry("minecraft:bread", 8, 2, 5));
        config.entries.add(new Entry("minecraft:golden_apple", 3, 1, 1));
        config.entries.add(new Entry("minecraft:diamond", 2, 1, 2));
        config.entries.add(new Entry("minecraft:ender_pearl", 3, 1, 2));
        return config;
    }
}
