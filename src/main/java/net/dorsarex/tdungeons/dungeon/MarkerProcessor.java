package net.dorsarex.tdungeons.dungeon;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dorsarex.tdungeons.TDungeonsGameRules;
import net.dorsarex.tdungeons.TDungeonsRegistry;
import net.dorsarex.tdungeons.block.EntityHolderIndex;
import net.dorsarex.tdungeons.config.ConfigManager;
import net.dorsarex.tdungeons.config.LootConfig;
import net.dorsarex.tdungeons.config.MobConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.LockCode;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Turns the marker blocks found while pasting a dungeon piece into gameplay:
 *  - chest markers: by the chest chance gamerule (in permille) the chest is kept and filled
 *    with random loot from the loot config; otherwise the block is removed.
 *  - beacon markers: the position is recorded, the block removed, and by the mob chance
 *    gamerule a mob is rolled from the piece's mob pool and stored in
 *    {@link EntityHolderIndex}.
 */
public final class MarkerProcessor {
    
    private MarkerProcessor() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Lock key applied to generated chests when chest locking is enabled. */
    public static final String LOCK_KEY = "tdungeons:locked";

    /**
     * Processes one generated piece: chests (fill + record) and beacons (record in
     * {@link DungeonSavedData#addMobSpawn}, remove the block, roll a mob spawn).
     */
    public static void process(ServerLevel level, String dungeonName, String pieceName,
            List<BlockPos> chests, List<BlockPos> beacons) {
        for (BlockPos chestPos : chests) {
            processChest(level, dungeonName, chestPos);
        }

        for (BlockPos beaconPos : beacons) {
            // Recorded so the spawn can be re-rolled later, tied to the piece for its mob pool.
            DungeonSavedData.get(level).addMobSpawn(dungeonName, beaconPos, pieceName);
            // Recorded before removal and before the roll, so a beacon whose roll fails can still
            // be rolled again by refreshMobSpawns.
            level.m_7731_(beaconPos, Blocks.f_50016_.m_49966_(), 2);
            rollSpawn(level, pieceName, beaconPos);
        }
    }

    private static void processChest(ServerLevel level, String dungeonName, BlockPos pos) {
        // Example: chest chance 250 keeps the chest when the 0..999 roll is below 250, about 1 in
        // 4; 1000 or more always keeps it, 0 or less never does.
        RandomSource random = level.m_213780_();

        // Rolled in permille.
        if (random.m_188503_(1000) >= TDungeonsGameRules.chestChance(level)) {
            // Rejected markers are removed and never recorded.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            return;
        }

        // Only chests with a chest block entity are recorded, so later refresh and clear runs
        // start from real chests.
        if (fillChest(level, pos)) {
            DungeonSavedData.get(level).addChest(dungeonName, pos);
        }
    }

    /**
     * Fills the chest block entity at {@code pos} with freshly rolled loot and (re)applies the
     * lock according to the gamerule.
     *
     * @return whether a chest block entity was found and filled.
     */
    public static boolean fillChest(ServerLevel level, BlockPos pos) {
        // The marker block is left in place here; the caller simply does not record it.
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity chest)) {
            LOGGER.warn("Chest marker at {} has no chest block entity - skipping.", pos.m_123344_());
            return false;
        }

        RandomSource random = level.m_213780_();
        // Existing contents go first, so a refill replaces loot rather than adding to it.
        chest.m_6211_();
        LootConfig loot = ConfigManager.loot();

        // With no loot entries the chest stays empty but still gets its lock applied.
        if (!loot.entries.isEmpty()) {
            int rolls = Mth.m_216271_(random, loot.minRolls, loot.maxRolls);
            for (int i = 0; i < rolls; i++) {
                LootConfig.Entry pick = pickQualityScaled(loot.entries, random, level, pos.m_123342_());
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(pick.item));
                // An unknown item id still uses up one of the rolls.
                if (item == null) {
                    continue;
                }
                // Stop rolling once the chest is full.
                int slot = findEmptySlot(chest, random);
                if (slot < 0) {
                    break;
                }
                ItemStack stack = new ItemStack(item, Mth.m_216271_(random, pick.minCount, pick.maxCount));
                // Values whose text contains '.' become doubles, all others bytes: "1.5" stores
                // 1.5, while "300" is cut by the byte cast to 44.
                if (!pick.nbtBytes.isEmpty()) {
                    CompoundTag itemTag = stack.m_41784_();
                    for (Map.Entry<String, JsonElement> tag : pick.nbtBytes.entrySet()) {
                        String raw = tag.getValue().getAsString();
                        if (raw.indexOf('.') >= 0) {
                            itemTag.m_128347_(tag.getKey(), tag.getValue().getAsDouble());
                        } else {
                            itemTag.m_128344_(tag.getKey(), (byte) tag.getValue().getAsInt());
                        }
                    }
                }
                chest.m_6836_(slot, stack);
            }
        }
        // The lock is always rewritten, so turning the gamerule off unlocks a chest on its next
        // fill.
        setLock(chest, TDungeonsGameRules.lockChests(level) ? LOCK_KEY : "");
        chest.m_6596_();
        return true;
    }

    private static int findEmptySlot(ChestBlockEntity chest, RandomSource random) {
        int size = chest.m_6643_();
        // Starts at a random slot and wraps round, so loot is scattered instead of packed from
        // slot 0; -1 only when every slot is taken.
        int start = random.m_188503_(size);
        for (int i = 0; i < size; i++) {
            int slot = (start + i) % size;
            if (chest.m_8020_(slot).m_41619_()) {
                return slot;
            }
        }
        return -1;
    }

    /** Set/clear the standard container "Lock" tag. */
    private static void setLock(BlockEntity be, String key) {
        CompoundTag tag = be.m_187482_();
        // Any previous lock is removed before the new code writes its own entry.
        tag.m_128473_("Lock");
        new LockCode(key).m_19109_(tag);
        be.m_142466_(tag);
    }

    /**
     * Rolls one mob spawn for a recorded beacon: the mob chance gamerule (percent), then a
     * weighted entity pick from the piece's mob pool.
     */
    private static void rollSpawn(ServerLevel level, String pieceName, BlockPos pos) {
        RandomSource random = level.m_213780_();
        // Percent here, unlike the permille chest chance: a mob chance of 30 passes about 30 of
        // 100 rolls.
        if (random.m_188503_(100) >= TDungeonsGameRules.mobChance(level)) {
            return;
        }
        MobConfig.Pool pool = ConfigManager.mobs().poolForPiece(pieceName);
        // Pieces with no pool or an empty pool never spawn; pickWeighted needs at least one entry.
        if (pool == null || pool.entries.isEmpty()) {
            return;
        }

        MobConfig.Entry entry = pickWeighted(pool.entries, random, e -> e.weight);
        LOGGER.debug("Rolled {} from pool '{}' for piece {} at {}.",
                entry.entity, pool.name, pieceName, pos.m_123344_());
        spawnMob(level, pos, entry, random);
    }

    /**
     * Discards every non-player entity in the level, clears the entity holder index and
     * re-rolls a spawn for every recorded beacon.
     *
     * @return how many beacon positions were rolled.
     */
    public static int refreshMobSpawns(ServerLevel level) {
        // Discarded, not killed: no death drops. Collected first, since discarding changes the
        // level's entities while they are iterated.
        List<Entity> all = new ArrayList<>();
        level.m_8583_().forEach(all::add);
        for (Entity entity : all) {
            // Players are the only entities kept, and this covers the whole level, not just
            // dungeon areas.
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
        // Cleared before re-rolling, so the index holds only the holders placed below.
        EntityHolderIndex.clearAll(level);

        List<DungeonSavedData.MobSpawn> spawns = new ArrayList<>();
        DungeonSavedData data = DungeonSavedData.get(level);
        for (String name : data.names()) {
            DungeonSavedData.Entry entry = data.entry(name);
            if (entry != null) {
                spawns.addAll(entry.mobSpawns);
            }
        }

        // Chunk order for a deterministic roll order.
        spawns.sort(Comparator.comparingLong(s -> ChunkPos.m_151388_(s.pos())));
        int rolled = 0;
        for (DungeonSavedData.MobSpawn spawn : spawns) {
            // Remove a leftover entity holder block before re-rolling.
            if (level.m_8055_(spawn.pos()).m_60713_(TDungeonsRegistry.ENTITY_HOLDER.get())) {
                level.m_7731_(spawn.pos(), Blocks.f_50016_.m_49966_(), 2);
            }
            rollSpawn(level, spawn.piece(), spawn.pos());
            // Counts rolls attempted, not mobs placed; a roll that fails its chance still counts.
            rolled++;
        }
        return rolled;
    }

    /** Creates one mob from a pool entry, applying tags, effects, attributes and equipment. */
    private static void spawnMob(ServerLevel level, BlockPos pos, MobConfig.Entry entry, RandomSource random) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(entry.entity));
        if (type == null) {
            return;
        }
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            return;
        }
        // Centered on the marker block, with a random facing.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, random.m_188501_() * 360.0F, 0.0F);
        for (String tag : entry.tags) {
            entity.m_20049_(tag);
        }

        if (entity instanceof Mob mob) {
            // Finalized first, so the configured effects, attributes and equipment below are
            // applied after whatever this step sets.
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
            mob.m_21530_();
            for (MobConfig.EffectSpec spec : entry.effects) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(spec.id));
                if (effect != null) {
                    // Permanent (duration -1); amplifier 0 = level I, 1 = level II, ...
                    mob.m_7292_(new MobEffectInstance(effect, -1, Math.max(spec.amplifier, 0)));
                }
            }
            for (MobConfig.AttributeSpec spec : entry.attributes) {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_(spec.id));
                AttributeInstance instance = attribute == null ? null : mob.m_21051_(attribute);
                if (instance == null) {
                    continue;
                }
                instance.m_22100_(spec.value);
                // A changed max health also sets the current health to it.
                if (attribute == Attributes.f_22276_) {
                    mob.m_21153_((float) spec.value);
                }
            }
            for (Map.Entry<String, String> eq : entry.equipment.entrySet()) {
                EquipmentSlot slot;
                try {
                    // Unknown slot names throw; such an entry is logged and skipped without
                    // stopping the rest of the spawn.
                    slot = EquipmentSlot.m_20747_(eq.getKey());
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Unknown equipment slot '{}' in mob config.", eq.getKey());
                    continue;
                }
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(eq.getValue()));
                if (item != null) {
                    mob.m_8061_(slot, new ItemStack(item));
                    mob.m_21409_(slot, 0.0F); // equipment never drops
                }
            }
        }
        // Store the configured mob's data at the marker position; the instance itself is discarded.
        CompoundTag data = new CompoundTag();
        // If nothing is written, no holder is placed, yet the entity is discarded all the same.
        if (entity.m_20223_(data)) {
            EntityHolderIndex.place(level, pos, data);
        }
        entity.m_146870_();
    }

    /**
     * Picks a loot entry, boosting the weight of rarer entries the higher the chest sits above
     * the base floor (min build height + 20): the boost grows by the loot quality gamerule's
     * percent per 100 blocks and scales with each entry's rarity relative to the most common
     * entry. Every entry weighs at least 1.
     */
    private static LootConfig.Entry pickQualityScaled(List<LootConfig.Entry> entries, RandomSource random,
            ServerLevel level, int chestY) {
        int rate = TDungeonsGameRules.lootQualityScale(level);
        // Example: min build height -64, chest at y=156, rate 50 gives levels=200 and bonus=1.0;
        // weight 10 against a max of 40 has rarity 0.75, so its effective weight is 17.5, while
        // the weight-40 entry stays at 40.
        int levels = Math.max(chestY - (level.m_141937_() + 20), 0);
        double bonus = levels * rate / 100.0 / 100.0; // 0 at the base floor, +rate% per 100 blocks
        // Also catches a zero or negative rate, falling back to plain weights.
        if (bonus <= 0.0) {
            return pickWeighted(entries, random, e -> e.weight);
        }

        // Starts at 1 so the rarity division never divides by zero when every weight is 0 or less.
        int maxWeight = 1;
        for (LootConfig.Entry e : entries) {
            maxWeight = Math.max(maxWeight, e.weight);
        }
        double[] effective = new double[entries.size()];
        double total = 0.0;
        for (int i = 0; i < entries.size(); i++) {
            double weight = Math.max(entries.get(i).weight, 1);
            // 0 for the most common entry, approaching 1 for the rarest.
            double rarity = 1.0 - weight / maxWeight;
            effective[i] = weight * (1.0 + bonus * rarity);
            total += effective[i];
        }
        double roll = random.m_188500_() * total;
        for (int i = 0; i < entries.size(); i++) {
            roll -= effective[i];
            if (roll < 0.0) {
                return entries.get(i);
            }
        }
        // Reached only if floating-point rounding leaves the roll unspent after the last entry.
        return entries.get(entries.size() - 1);
    }

    private interface WeightGetter<T> {
        int weight(T entry);
    }

    /**
     * Each weight counts as at least 1, so zero or negative weights can still be picked; callers
     * ensure entries is not empty.
     */
    private static <T> T pickWeighted(List<T> entries, RandomSource random, WeightGetter<T> getter) {
        int total = 0;
        for (T entry : entries) {
            total += Math.max(getter.weight(entry), 1);
        }
        int roll = random.m_188503_(total);
        for (T entry : entries) {
            roll -= Math.max(getter.weight(entry), 1);
            if (roll < 0) {
                return entry;
            }
        }
        return entries.get(entries.size() - 1);
    }

    // ----- bulk admin operations ---------------------------------------------------

    /** Empties every recorded chest. */
    public static int clearAllChests(ServerLevel level) {
        DungeonSavedData data = DungeonSavedData.get(level);
        int cleared = 0;
        for (String name : data.names()) {
            DungeonSavedData.Entry entry = data.entry(name);
            if (entry == null) {
                continue;
            }
            // Positions without a chest block entity are skipped here but stay recorded.
            for (BlockPos pos : entry.chests) {
                if (level.m_7702_(pos) instanceof ChestBlockEntity chest) {
                    chest.m_6211_();
                    // Marked changed, so the emptied chest is saved with its chunk.
                    chest.m_6596_();
                    cleared++;
                }
            }
        }
        return cleared;
    }

    /**
     * Refills every recorded chest in place with fresh loot and drops recorded chests that no
     * longer hold a chest block entity. Chests are processed in chunk order so the random
     * sequence is consumed deterministically.
     *
     * @return how many chests were refilled.
     */
    public static int refreshAllChests(ServerLevel level) {
        DungeonSavedData data = DungeonSavedData.get(level);
        int refilled = 0;
        for (String name : data.names()) {
            DungeonSavedData.Entry entry = data.entry(name);
            if (entry == null) {
                continue;
            }
            // A sorted copy is iterated, so the stored list can be rebuilt afterwards without
            // being changed mid-loop.
            List<BlockPos> ordered = new ArrayList<>(entry.chests);
            ordered.sort(Comparator.comparingLong(ChunkPos::m_151388_));
            List<BlockPos> surviving = new ArrayList<>();
            for (BlockPos pos : ordered) {
                if (fillChest(level, pos)) {
                    surviving.add(pos);
                    refilled++;
                }
            }
            // Positions that no longer hold a chest are dropped from the record here.
            entry.chests.clear();
            entry.chests.addAll(surviving);
        }
        // Marked dirty once at the end because the chest lists were edited directly.
        data.m_77762_();
        return refilled;
    }
}
