/*
 * Checks that the mod's game rules steer dungeon generation and chest filling on TestHost's
 * dungeon level. Each test sets rules through server commands, then generates a dungeon or fills a
 * chest and checks the result, so a rule only counts if it is set before that step. After every
 * test, defaults puts the five rules back and reloads the config so that nothing leaks into the
 * next test.
 */
package net.dorsarex.tdungeons.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.dorsarex.tdungeons.TestHost;
import net.dorsarex.tdungeons.config.ConfigManager;
import net.dorsarex.tdungeons.config.LootConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GameRulesTest {
    private final ServerLevel level = TestHost.dungeon();

    @AfterEach
    void defaults() {
        for (String rule : List.of("tdungeonsRandomChestChance 1000", "tdungeonsMobSpawnChance 100",
                "tdungeonsBossRoomsPerFloor 1", "tdungeonsLockChestsByDefault true", "tdungeonsLootQualityScale 100")) {
            TestHost.run("gamerule " + rule);
        }
        // Reloading after the rules are reset means a chest_loot.json that a test wrote and then
        // deleted no longer shapes the loaded loot table.
        TestHost.run("tdungeons reloadConfig");
    }

    @Test
    void lowChancesLeaveAlmostNoChestsOrHoldersAndNoBossRoomsAreRequired() {
        TestHost.run("gamerule tdungeonsRandomChestChance 1");
        TestHost.run("gamerule tdungeonsMobSpawnChance 1");
        TestHost.run("gamerule tdungeonsBossRoomsPerFloor 0");
        TestHost.generate("1 1 0 sparse 1200 0 1200");
        DungeonSavedData.Entry entry = TestHost.entry("sparse");

        // A chest chance of 1, against the default of 1000 that defaults restores, should leave at
        // most two chests.
        assertTrue(entry.chests.size() <= 2, entry.chests.toString());
        // A holder is a recorded mob spawn whose block at its position fails m_60795_. More than
        // 20 spawns with at most 5 holders shows that the spawn chance, and not a lack of spawn
        // points, kept them empty.
        long holders = entry.mobSpawns.stream().filter(s -> !level.m_8055_(s.pos()).m_60795_()).count();
        assertTrue(entry.mobSpawns.size() > 20 && holders <= 5, holders + " of " + entry.mobSpawns.size());
        assertTrue(entry.mobSpawns.stream().noneMatch(s -> s.piece().equals("boss")));
    }

    @Test
    void lockRuleDecidesTheLockOnEachFill() {
        BlockPos pos = new BlockPos(1500, 10, 1500);
        level.m_7731_(pos, Blocks.CHEST.m_49966_(), 2);
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(pos);
        assertTrue(MarkerProcessor.fillChest(level, pos));
        assertEquals(MarkerProcessor.LOCK_KEY, chest.getLockKey().getKey());

        TestHost.run("gamerule tdungeonsLockChestsByDefault false");
        // Refilling the same chest after the rule is turned off clears its lock, so the rule is
        // read on each fill and not only when the chest was first locked.
        assertTrue(MarkerProcessor.fillChest(level, pos));
        assertEquals("", chest.getLockKey().getKey());
        level.m_7731_(pos, Blocks.STONE.m_49966_(), 2);
        // Once the position holds stone there is no chest, and fillChest reports false.
        assertFalse(MarkerProcessor.fillChest(level, pos));
    }

    @Test
    void lootQualityFavoursRareEntriesHigherUp() {
        // With weights of 100 to 1, a diamond comes about once in 101 rolls. The 10 fills of 20
        // rolls in diamondSlots give about 2 diamonds, well under the bound of 15 at base height.
        TestHost.write(TestHost.configFile("chest_loot.json"), "{\"min_rolls\": 20, \"max_rolls\": 20, \"entries\": ["
                + "{\"item\": \"minecraft:bread\", \"weight\": 100}, {\"item\": \"minecraft:diamond\", \"weight\": 1}]}");
        TestHost.run("tdungeons reloadConfig");
        TestHost.run("gamerule tdungeonsLootQualityScale 10000");
        int base = level.m_141937_() + 20;

        assertTrue(diamondSlots(base) < 15);
        // With scale 10000, a rise of 100 blocks must push diamonds above 60 slots, while scale 0
        // at the same height keeps them near the base rate.
        assertTrue(diamondSlots(base + 100) > 60);
        TestHost.run("gamerule tdungeonsLootQualityScale 0");
        assertTrue(diamondSlots(base + 100) < 15);
        TestHost.configFile("chest_loot.json").toFile().delete();
    }

    /** Fills a chest at the given height 10 times and counts the slots that got the rare item. */
    private int diamondSlots(int y) {
        BlockPos pos = new BlockPos(1600, y, 1600);
        level.m_7731_(pos, Blocks.CHEST.m_49966_(), 2);
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(pos);
        int diamonds = 0;
        for (int fill = 0; fill < 10; fill++) {
            MarkerProcessor.fillChest(level, pos);
            for (int slot = 0; slot < chest.m_6643_(); slot++) {
                if (chest.m_8020_(slot).m_150930_(Items.DIAMOND)) diamonds++;
            }
        }
        assertEquals(20, ConfigManager.loot().maxRolls);
        return diamonds;
    }
}
