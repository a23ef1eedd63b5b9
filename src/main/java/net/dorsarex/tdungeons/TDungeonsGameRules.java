package net.dorsarex.tdungeons;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;

/**
 * TDungeons' custom gamerules, so server owners can tune the mod with {@code /gamerule}.
 *
 * <p>These are plain vanilla {@link net.minecraft.world.level.GameRules GameRules} entries in the
 * {@code MISC} category, so they have sensible defaults and persist with the world normally.</p>
 */
public final class TDungeonsGameRules {

    /**
     * Holds only static gamerule keys and accessors, so it is never instantiated.
     */
    private TDungeonsGameRules() {}

    /** Chance for a random chest, clamped to 1-1000. */
    public static final GameRules.Key<GameRules.IntegerValue> RANDOM_CHEST_CHANCE =
            GameRules.m_46189_("tdungeonsRandomChestChance", GameRules.Category.MISC,
                    GameRules.IntegerValue.m_46312_(1000));

    /** Whether generated chests are locked by default. */
    public static final GameRules.Key<GameRules.BooleanValue> LOCK_CHESTS_BY_DEFAULT =
            GameRules.m_46189_("tdungeonsLockChestsByDefault", GameRules.Category.MISC,
                    GameRules.BooleanValue.m_46250_(true));

    /** Chance for a mob to spawn, clamped to 1-100. */
    public static final GameRules.Key<GameRules.IntegerValue> MOB_SPAWN_CHANCE =
            GameRules.m_46189_("tdungeonsMobSpawnChance", GameRules.Category.MISC,
                    GameRules.IntegerValue.m_46312_(100));

    /** How many blocks around a player an {@code entity_holder} block releases or recaptures its entity. */
    public static final GameRules.Key<GameRules.IntegerValue> ENTITY_HOLDER_RANGE =
            GameRules.m_46189_("tdungeonsEntityHolderRange", GameRules.Category.MISC,
                    GameRules.IntegerValue.m_46312_(30));

    /** How many boss rooms there are per floor. */
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_ROOMS_PER_FLOOR =
            GameRules.m_46189_("tdungeonsBossRoomsPerFloor", GameRules.Category.MISC,
                    GameRules.IntegerValue.m_46312_(1));

    /** Loot quality scale as a percentage, clamped to 0-10000. Defaults to 100. */
    public static final GameRules.Key<GameRules.IntegerValue> LOOT_QUALITY_SCALE =
            GameRules.m_46189_("tdungeonsLootQualityScale", GameRules.Category.MISC,
                    GameRules.IntegerValue.m_46312_(100));

    /** Called from the mod constructor so the keys exist before any {@code MinecraftServer} is built. */
    public static void init() {}

    // ---- Accessors: clamp to sane ranges so a typo'd /gamerule can't, say, set chest chance above 1000 ----

    public static int chestChance(ServerLevel level) {
        // Values outside 1-1000 are pulled back to the nearest bound: 5000 reads as 1000 and 0 or
        // a negative value reads as 1.
        return Mth.m_14045_(level.m_46469_().m_46215_(RANDOM_CHEST_CHANCE), 1, 1000);
    }

    public static boolean lockChests(ServerLevel level) {
        // Boolean rules cannot leave their range, so this one is read as it is.
        return level.m_46469_().m_46207_(LOCK_CHESTS_BY_DEFAULT);
    }

    public static int mobChance(ServerLevel level) {
        // The lower bound is 1, not 0, so this rule can lower the chance but never switch it off.
        return Mth.m_14045_(level.m_46469_().m_46215_(MOB_SPAWN_CHANCE), 1, 100);
    }

    public static int bossRoomsPerFloor(ServerLevel level) {
        // Zero is allowed, so a floor can have no boss rooms; anything above 100 reads as 100.
        return Mth.m_14045_(level.m_46469_().m_46215_(BOSS_ROOMS_PER_FLOOR), 0, 100);
    }

    public static int holderRange(ServerLevel level) {
        // Kept at least 1 so a holder only releases once a player is close, and at most 256 to
        // limit how many buckets each check visits.
        return Mth.m_14045_(level.m_46469_().m_46215_(ENTITY_HOLDER_RANGE), 1, 256);
    }

    public static int lootQualityScale(ServerLevel level) {
        // Zero is allowed here, unlike the chance rules.
        return Mth.m_14045_(level.m_46469_().m_46215_(LOOT_QUALITY_SCALE), 0, 10000);
    }
}
