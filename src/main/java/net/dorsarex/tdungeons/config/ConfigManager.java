/*
 * Keeps the current loot and mob configs in two static volatile fields that the getters hand out.
 * It fills them from JSON files in the tdungeons config folder at load, and replaces them from
 * JSON strings at runtime. Each new object first goes through validate, which changes it in place
 * by filling null collections, clamping numbers and removing entries whose registry ids do not
 * resolve; only then is the field reassigned. Files are read through readOrCreate, and
 * applyFromJson ends in save, which writes both objects back with the same pretty-printing Gson
 * instance.
 */
package net.dorsarex.tdungeons.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Loads the server's dynamic configs from {@code config/tdungeons/}, creates them with defaults
 * when missing, validates ids against the live registries, and can apply configs given as JSON.
 *
 * Applying new data swaps the references and writes the files.
 */
public final class ConfigManager {

    private ConfigManager() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps the written files readable for hand editing; the same instance parses
     * them, so the SerializedName keys apply both ways.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Both fields start as built-in defaults, so the getters never return null before loadOrCreate
     * runs. Volatile makes a reassigned object visible to other threads, though the two fields are
     * swapped one after the other, not together.
     */
    private static volatile LootConfig loot = LootConfig.defaults();
    private static volatile MobConfig mobs = MobConfig.defaults();

    public static LootConfig loot() {
        return loot;
    }

    public static MobConfig mobs() {
        return mobs;
    }

    /**
     * Produces the same JSON form that applyFromJson accepts and that save writes.
     */
    public static String lootJson() {
        return GSON.toJson(loot);
    }

    public static String mobsJson() {
        return GSON.toJson(mobs);
    }

    /**
     * The path is resolved from the Forge config folder on each call; nothing is cached.
     */
    private static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("tdungeons");
    }

    /** Loads both config files, creating defaults where absent. */
    public static void loadOrCreate() {
        try {
            Files.createDirectories(dir());
        } catch (IOException e) {
            LOGGER.error("Could not create config directory {}", dir(), e);
            // If the folder cannot be made, neither file is read and both fields keep their
            // current values.
            return;
        }
        // A null result means the file existed but could not be read or parsed; the old value is
        // then kept rather than falling back to defaults.
        LootConfig loaded = readOrCreate("chest_loot.json", LootConfig.class, LootConfig.defaults());
        if (loaded != null) {
            // Validation runs before the swap, so readers never get an object with null lists or
            // unknown ids.
            validate(loaded);
            loot = loaded;
        }
        MobConfig loadedMobs = readOrCreate("mobs.json", MobConfig.class, MobConfig.defaults());
        if (loadedMobs != null) {
            validate(loadedMobs);
            mobs = loadedMobs;
        }
        // The counts come from the fields, so after a failed read they describe the previous
        // values.
        LOGGER.info("tdungeons config: {} loot entries, {} mob entries in {} pool(s).",
                loot.entries.size(), mobs.totalEntries(), mobs.pools.size());
    }

    private static <T> T readOrCreate(String fileName, Class<T> type, T defaults) {
        Path file = dir().resolve(fileName);
        // A missing file is written with the defaults, and that same defaults object is returned
        // for the caller to validate.
        if (!Files.exists(file)) {
            writeFile(file, GSON.toJson(defaults));
            return defaults;
        }
        try {
            T parsed = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
            // Gson returns null for empty input instead of throwing; raising a JsonSyntaxException
            // sends that case through the same catch and log path.
            if (parsed == null) {
                throw new JsonSyntaxException("empty file");
            }
            return parsed;
        } catch (IOException | JsonSyntaxException e) {
            LOGGER.error("Could not read {} - keeping previous values. ({})", file, e.toString());
            return null;
        }
    }

    /** Applies configs given as JSON. Returns an empty Optional on success, else an error message. */
    public static Optional<String> applyFromJson(String lootJson, String mobsJson) {
        LootConfig newLoot;
        MobConfig newMobs;
        try {
            // Both strings are parsed before anything changes, so a syntax error in either leaves
            // both current configs untouched. A null string parses to null and is caught by the
            // check below.
            newLoot = GSON.fromJson(lootJson, LootConfig.class);
            newMobs = GSON.fromJson(mobsJson, MobConfig.class);
        } catch (JsonSyntaxException e) {
            return Optional.of("Invalid config JSON: " + e.getMessage());
        }
        if (newLoot == null || newMobs == null) {
            return Optional.of("Empty config payload.");
        }
        // Validation only removes entries or clamps numbers and never rejects, so once both
        // payloads parse the apply goes through.
        validate(newLoot);
        validate(newMobs);
        loot = newLoot;
        mobs = newMobs;
        // Write failures are logged inside writeFile and do not change the returned result.
        save();
        return Optional.empty();
    }

    /** Persists the current in-memory configs to disk. */
    public static void save() {
        try {
            Files.createDirectories(dir());
        } catch (IOException e) {
            LOGGER.error("Could not create config directory {}", dir(), e);
            return;
        }
        writeFile(dir().resolve("chest_loot.json"), GSON.toJson(loot));
        writeFile(dir().resolve("mobs.json"), GSON.toJson(mobs));
    }

    private static void writeFile(Path file, String content) {
        try {
            // Replaces any existing file in full.
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Could not write {}", file, e);
        }
    }

    // ---- Validation -----------------------------------------------------------------------
    // Unknown ids are dropped.

    private static void validate(LootConfig config) {
        if (config.entries == null) {
            config.entries = new ArrayList<>();
        }
        // For example, minRolls -3 and maxRolls 1 become 0 and 1, while minRolls 4 and maxRolls 2
        // become 4 and 4, so max never ends below min.
        config.minRolls = Math.max(config.minRolls, 0);
        config.maxRolls = Math.max(config.maxRolls, config.minRolls);
        Iterator<LootConfig.Entry> it = config.entries.iterator();
        while (it.hasNext()) {
            LootConfig.Entry entry = it.next();
            if (entry == null || !isValidId(entry.item, "item")) {
                // Removing through the iterator keeps the loop valid while the list shrinks.
                it.remove();
                continue;
            }
            // Weight and minimum count are floored at 1, so weight 0 with counts 0..0 becomes
            // weight 1 with counts 1..1.
            entry.weight = Math.max(entry.weight, 1);
            entry.minCount = Math.max(entry.minCount, 1);
            entry.maxCount = Math.max(entry.maxCount, entry.minCount);
            if (entry.nbtBytes == null) {
                entry.nbtBytes = new LinkedHashMap<>();
            }
        }
    }

    private static void validate(MobConfig config) {
        if (config.pools == null) {
            config.pools = new ArrayList<>();
        }
        if (config.piecePools == null) {
            config.piecePools = new LinkedHashMap<>();
        }
        // Migrate a legacy flat `entries` list into the "default" pool.
        if (config.entries != null) {
            // Legacy entries are appended to an existing default pool, or to a new one inserted
            // first. Clearing the field keeps the legacy list out of the next save, since Gson
            // skips null fields.
            MobConfig.Pool def = config.pool(MobConfig.DEFAULT_POOL);
            if (def == null) {
                def = new MobConfig.Pool(MobConfig.DEFAULT_POOL);
                config.pools.add(0, def);
            }
            def.entries.addAll(config.entries);
            config.entries = null;
        }
        // Pools: drop unnamed/duplicate, guarantee "default", validate entries.
        config.pools.removeIf(p -> p == null || p.name == null || p.name.isBlank());
        Set<String> names = new HashSet<>();
        config.pools.removeIf(p -> !names.add(p.name));
        // This check runs again because the removals above can drop a default pool; afterwards
        // pool(DEFAULT_POOL) is non-null.
        if (config.pool(MobConfig.DEFAULT_POOL) == null) {
            config.pools.add(0, new MobConfig.Pool(MobConfig.DEFAULT_POOL));
        }
        for (MobConfig.Pool pool : config.pools) {
            if (pool.entries == null) {
                pool.entries = new ArrayList<>();
            }
            validateEntries(pool.entries);
        }
        // Piece assignments must point at a real pool.
        config.piecePools.values().removeIf(poolName -> {
            if (config.pool(poolName) == null) {
                LOGGER.warn("tdungeons config: piece pool assignment references unknown pool '{}' - dropped.", poolName);
                return true;
            }
            return false;
        });
    }

    /**
     * Each entry is changed in place. Effects, attributes and equipment items with unknown ids are
     * removed one by one without dropping the whole entry.
     */
    private static void validateEntries(List<MobConfig.Entry> entries) {
        Iterator<MobConfig.Entry> it = entries.iterator();
        while (it.hasNext()) {
            MobConfig.Entry entry = it.next();
            if (entry == null || !isValidId(entry.entity, "entity")) {
                it.remove();
                continue;
            }
            entry.weight = Math.max(entry.weight, 1);
            if (entry.effects == null) {
                entry.effects = new ArrayList<>();
            }
            entry.effects.removeIf(e -> e == null || !isValidId(e.id, "effect"));
            if (entry.attributes == null) {
                entry.attributes = new ArrayList<>();
            }
            entry.attributes.removeIf(a -> a == null || !isValidId(a.id, "attribute"));
            if (entry.equipment == null) {
                entry.equipment = new LinkedHashMap<>();
            }
            // Only the item id is checked and slot names are left as given; a null item id fails
            // isValidId and removes that slot.
            entry.equipment.values().removeIf(id -> !isValidId(id, "item"));
            if (entry.tags == null) {
                entry.tags = new ArrayList<>();
            }
            entry.tags.removeIf(t -> t == null || t.isBlank());
        }
    }

    private static boolean isValidId(String id, String kind) {
        // The id is parsed and looked up in the registry matching kind. A null id, a null parse
        // result or an unrecognised kind all count as invalid and are logged.
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        boolean valid = rl != null && switch (kind) {
            case "item" -> ForgeRegistries.ITEMS.containsKey(rl);
            case "entity" -> ForgeRegistries.ENTITY_TYPES.containsKey(rl);
            case "effect" -> ForgeRegistries.MOB_EFFECTS.containsKey(rl);
            case "attribute" -> ForgeRegistries.ATTRIBUTES.containsKey(rl);
            default -> false;
        };
        if (!valid) {
            LOGGER.warn("tdungeons config: unknown {} id '{}' - entry dropped.", kind, id);
        }
        return valid;
    }
}
