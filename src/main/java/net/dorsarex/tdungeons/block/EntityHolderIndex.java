package net.dorsarex.tdungeons.block;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dorsarex.tdungeons.TDungeonsGameRules;
import net.dorsarex.tdungeons.TDungeonsRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Tracks {@code entity_holder} blocks and swaps them for the stored entity when a player comes near,
 * and captures released entities back into a holder block once no player is near them anymore.
 *
 * <p>Released entities are tagged with {@value #DORMANT_TAG}; {@link LivingDropsEvent} is cancelled
 * for tagged entities.</p>
 */
public final class EntityHolderIndex {

    private EntityHolderIndex() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Vertical reach is fixed and does not follow the range gamerule.
     */
    private static final int RANGE_Y = 5;

    /** Holders are checked only once per this many server ticks. */
    private static final int CHECK_INTERVAL = 20;

    /** Bit-shift giving 64x64 block buckets for the x/z TreeMaps. */
    private static final int BUCKET_SHIFT = 6;

    /**
     * Marked on every entity released from an entity_holder; {@link #onLivingDrops} cancels drops
     * for entities carrying it.
     */
    public static final String DORMANT_TAG = "tdungeons_dormant";

    /**
     * Per dimension, holder blocks grouped by x bucket and then z bucket, so {@link #releaseNearPlayers}
     * only visits the buckets a player is near instead of every registered holder.
     */
    private static final Map<ResourceKey<Level>, TreeMap<Integer, TreeMap<Integer, Set<BlockPos>>>> holders =
            new ConcurrentHashMap<>();

    /**
     * Real entities currently out of their holder block (already re-spawned into the level). Tracked so
     * they too can be pulled back in once no player is near them.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> released = new ConcurrentHashMap<>();

    /**
     * Only touched from the server tick, so it needs no synchronisation.
     */
    private static int tickCounter = 0;

    public static void register(Level level, BlockPos pos) {
        TreeMap<Integer, TreeMap<Integer, Set<BlockPos>>> byX =
                holders.computeIfAbsent(level.m_46472_(), k -> new TreeMap<>());
        // Adding the same position twice is harmless because each bucket is a set.
        byX.computeIfAbsent(pos.m_123341_() >> BUCKET_SHIFT, k -> new TreeMap<>())
                .computeIfAbsent(pos.m_123343_() >> BUCKET_SHIFT, k -> new HashSet<>())
                .add(pos.m_7949_());
    }

    public static void unregister(Level level, BlockPos pos) {
        TreeMap<Integer, TreeMap<Integer, Set<BlockPos>>> byX = holders.get(level.m_46472_());
        // Positions that were never registered are ignored.
        if (byX == null) return;
        TreeMap<Integer, Set<BlockPos>> byZ = byX.get(pos.m_123341_() >> BUCKET_SHIFT);
        if (byZ == null) return;
        Set<BlockPos> bucket = byZ.get(pos.m_123343_() >> BUCKET_SHIFT);
        if (bucket != null) {
            bucket.remove(pos);
        }
    }

    /** Entities tagged with {@code DORMANT_TAG} never drop loot. */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Released mobs therefore never drop loot, whether or not they are captured again.
        if (event.getEntity().m_19880_().contains(DORMANT_TAG)) {
            event.setCanceled(true);
        }
    }

    /**
     * Tracks any {@code DORMANT_TAG}-tagged entity that joins a server level, so it can later be
     * recaptured.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Because the tag is saved with the entity, this also re-tracks released entities when
        // their chunk loads again after they were dropped from tracking.
        if (event.getLevel().f_46443_) return;
        if (event.getEntity().m_19880_().contains(DORMANT_TAG)) {
            released.computeIfAbsent(event.getLevel().m_46472_(), k -> ConcurrentHashMap.newKeySet())
                    .add(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Only the END phase counts, so the counter goes up once per server tick.
        if (++tickCounter % CHECK_INTERVAL != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (Map.Entry<ResourceKey<Level>, TreeMap<Integer, TreeMap<Integer, Set<BlockPos>>>> levelEntry : holders.entrySet()) {
            ServerLevel level = server.m_129880_(levelEntry.getKey());
            // Dimensions with no players skip release, since no holder can be within range.
            if (level == null || level.m_6907_().isEmpty()) continue;

            // Gamerule-driven (TDungeonsGameRules): how far out from a player an entity_holder starts releasing
            // what it's holding.
            int range = TDungeonsGameRules.holderRange(level);

            releaseNearPlayers(level, levelEntry.getValue(), range);
        }

        // This runs even in dimensions with no players; with nobody near, every released entity
        // there is captured at this check.
        for (Map.Entry<ResourceKey<Level>, Set<UUID>> levelEntry : released.entrySet()) {
            ServerLevel level = server.m_129880_(levelEntry.getKey());
            // An unloaded dimension keeps its tracked entities until it is loaded again.
            if (level == null) continue;
            int range = TDungeonsGameRules.holderRange(level);
            recaptureFarFromPlayers(level, levelEntry.getValue(), range);
        }
    }

    /** Release any holders of this level that lie near some player right now. */
    private static void releaseNearPlayers(ServerLevel level,
            TreeMap<Integer, TreeMap<Integer, Set<BlockPos>>> byX, int range) {
        // Positions are collected first because release() triggers unregister, which would change
        // the bucket sets while they are being iterated.
        List<BlockPos> toRelease = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            // Spectators neither release holders nor keep entities out.
            if (player.m_5833_()) continue;
            int px = player.m_146903_();
            int pz = player.m_146907_();
            for (Map.Entry<Integer, TreeMap<Integer, Set<BlockPos>>> xEntry
                    : byX.subMap(px - range >> BUCKET_SHIFT, true, px + range >> BUCKET_SHIFT, true).entrySet()) {
                for (Map.Entry<Integer, Set<BlockPos>> zEntry : xEntry.getValue()
                        .subMap(pz - range >> BUCKET_SHIFT, true, pz + range >> BUCKET_SHIFT, true).entrySet()) {
                    for (BlockPos pos : zEntry.getValue()) {
                        if (inRange(player, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), range)) {
                            toRelease.add(pos);
                        }
                    }
                }
            }
        }
        // A holder near two players is listed twice; the second call finds no block entity and
        // only unregisters it.
        for (BlockPos pos : toRelease) {
            release(level, pos);
        }
    }

    /**
     * Replaces the holder at {@code pos} with air and spawns its stored entity there, tagged with
     * {@code DORMANT_TAG}. A position without a holder block entity is just unregistered.
     */
    private static void release(ServerLevel level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof EntityHolderBlockEntity holder) {
            CompoundTag data = holder.getEntityData();
            // The data was read above because replacing the block removes the holder's block
            // entity.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            // A holder with no stored entity just turns into air.
            if (data.m_128456_()) return;
            Entity entity = EntityType.m_20645_(data, level, e -> e);
            if (entity == null) {
                LOGGER.warn("Entity holder at {} contained unloadable entity data.", pos.m_123344_());
                return;
            }
            // The entity is centred on the block's x and z and keeps its saved rotation.
            entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                    entity.m_146908_(), entity.m_146909_());
            entity.m_20049_(DORMANT_TAG);
            // Riders are added with their mount. Only tracked if it was actually added; if not,
            // the holder is already gone and the data is lost.
            if (level.m_8860_(entity)) {
                released.computeIfAbsent(level.m_46472_(), k -> ConcurrentHashMap.newKeySet())
                        .add(entity.m_20148_());
            }
            return;
        }
        unregister(level, pos);
    }

    /**
     * Reverse of {@link #release}: captures each released entity back into a holder block once no
     * player is within range of it anymore. Entities that are gone or dead stop being tracked.
     */
    private static void recaptureFarFromPlayers(ServerLevel level, Set<UUID> uuids, int range) {
        List<UUID> done = new ArrayList<>();
        for (UUID uuid : uuids) {
            // An entity that is not loaded in this level counts as gone here.
            Entity entity = level.m_8791_(uuid);
            if (entity == null || !entity.m_6084_()) {
                done.add(uuid);
                continue;
            }
            boolean anyNear = false;
            for (ServerPlayer player : level.m_6907_()) {
                // Uses the same box test as release, so one range both releases and recaptures.
                if (!player.m_5833_() && inRange(player, entity.m_146903_(), entity.m_146904_(), entity.m_146907_(), range)) {
                    anyNear = true;
                    break;
                }
            }
            if (!anyNear && capture(level, entity)) {
                done.add(uuid);
            }
        }
        // Finished entries are removed after the loop, so the set is not changed while it is
        // iterated.
        uuids.removeAll(done);
    }

    private static boolean capture(ServerLevel level, Entity entity) {
        BlockPos pos = entity.m_20183_();
        // The entity's own block is tried first, then the block above; if neither is free it stays
        // out and is retried next check.
        if (!level.m_8055_(pos).m_60795_()) {
            pos = pos.m_7494_();
            if (!level.m_8055_(pos).m_60795_()) {
                return false; // no free space for the holder block right now; leave it entity-form and retry next check
            }
        }

        CompoundTag tag = new CompoundTag();
        // If the entity cannot be saved it is left in the world and stays tracked for another try.
        if (!entity.m_20223_(tag)) {
            return false;
        }
        tag.m_128473_("UUID");
        // The entity is saved before it is discarded, so its data is taken while it still exists.
        // Its riders are saved with it, so they go too rather than being left behind.
        entity.m_20197_().forEach(Entity::m_146870_);
        entity.m_146870_();
        level.m_7731_(pos, TDungeonsRegistry.ENTITY_HOLDER.get().m_49966_(), 2);
        if (level.m_7702_(pos) instanceof EntityHolderBlockEntity held) {
            held.setEntityData(tag);
        }
        return true;
    }

    /**
     * Replaces every registered holder block of this level with air and forgets all released
     * entities of this level.
     */
    public static void clearAll(ServerLevel level) {
        TreeMap<Integer, TreeMap<Integer, Set<BlockPos>>> byX = holders.get(level.m_46472_());
        if (byX != null) {
            // Copied first because replacing each block unregisters it from these same sets.
            List<BlockPos> all = new ArrayList<>();
            for (TreeMap<Integer, Set<BlockPos>> byZ : byX.values()) {
                for (Set<BlockPos> bucket : byZ.values()) {
                    all.addAll(bucket);
                }
            }
            for (BlockPos pos : all) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        Set<UUID> uuids = released.get(level.m_46472_());
        if (uuids != null) {
            // Released entities stay in the world; only their tracking is dropped here, and
            // onEntityJoin tracks them again if they load later.
            uuids.clear();
        }
    }

    /** Places a holder block at {@code pos} holding the given entity data. */
    public static void place(ServerLevel level, BlockPos pos, CompoundTag entityData) {
        // The block is placed first because the block entity only exists afterwards; placing it
        // registers the holder through onLoad.
        level.m_7731_(pos, TDungeonsRegistry.ENTITY_HOLDER.get().m_49966_(), 2);
        if (level.m_7702_(pos) instanceof EntityHolderBlockEntity held) {
            held.setEntityData(entityData);
        }
    }

    private static boolean inRange(ServerPlayer player, int x, int y, int z, int range) {
        // This is a box, not a sphere: with range 30 a holder 30 blocks away on both x and z still
        // counts, but one 6 blocks above the player does not.
        return Math.abs(player.m_146903_() - x) <= range
                && Math.abs(player.m_146907_() - z) <= range
                && Math.abs(player.m_146904_() - y) <= RANGE_Y;
    }
}
