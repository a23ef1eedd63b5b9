/*
 * Runs the tdungeons commands against dungeons generated in the shared dungeon level.
 * TestHost.generate runs respawnDungeon and ticks until the generated reply; the tests then cover
 * stopGeneration, killAllEntities, refreshLoot, refreshMobSpawns, floorSpawns, tpPlayer and
 * clearDungeon. Results are checked against the DungeonSavedData entry each dungeon records under
 * its name, with bounds, floor spawns, chests and mob spawn points, and against blocks and
 * entities in the level. Dungeons from other tests stay recorded, so counts of refreshed chests
 * and spawns are summed over every entry with total().
 */
package net.dorsarex.tdungeons.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.mojang.brigadier.suggestion.Suggestion;
import net.dorsarex.tdungeons.TestHost;
import net.dorsarex.tdungeons.block.EntityHolderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

class DungeonCommandsTest {
    private final ServerLevel level = TestHost.dungeon();

    private static boolean hasLoot(ChestBlockEntity chest) {
        return IntStream.range(0, chest.m_6643_()).anyMatch(i -> !chest.m_8020_(i).m_41619_());
    }

    /** Refreshes cover every recorded dungeon, not just the latest. */
    private int total(ToIntFunction<DungeonSavedData.Entry> count) {
        // Adds up count over each name DungeonSavedData holds, because the refresh commands act on
        // each recorded dungeon.
        DungeonSavedData data = DungeonSavedData.get(level);
        return data.names().stream().mapToInt(name -> count.applyAsInt(data.entry(name))).sum();
    }

    @Test
    void respawnDungeonBuildsEveryFloorWithChestsHoldersSpawnsAndBossRooms() {
        // The 2 gives floors 1 and 2, and the 0 the "delay=0 ticks" in the reply; replies.get(0)
        // is not checked.
        List<String> replies = TestHost.generate("1 2 0 alpha");
        assertTrue(replies.get(1).matches("Generating dungeon 'alpha': \\d+ pieces queued \\(delay=0 ticks, start .*\\)\\.\\.\\."), replies.get(1));
        assertTrue(replies.get(2).startsWith("Dungeon 'alpha' generated: "), replies.get(2));

        DungeonSavedData.Entry entry = TestHost.entry("alpha");
        assertEquals(Set.of(1, 2), entry.floorSpawns.keySet());
        // Pieces sit on the 16-block cell grid that doorways are grouped by when capping.
        assertEquals(0, Math.floorMod(entry.min.m_123341_(), 16));
        assertEquals(0, Math.floorMod(entry.min.m_123343_(), 16));
        // Nothing is built below floor 1, whose spawn stands 6 above its base.
        assertEquals(entry.floorSpawns.get(1).m_123342_() - 6, entry.min.m_123342_());
        BlockPos spawn = entry.floorSpawns.get(2);
        assertTrue(level.m_8055_(spawn).m_60795_());
        assertTrue(level.m_8055_(spawn.m_6625_(2)).m_60713_(Blocks.BEDROCK));

        // The first recorded chest must hold loot and be locked with key tdungeons:locked.
        ChestBlockEntity chest = assertInstanceOf(ChestBlockEntity.class, level.m_7702_(entry.chests.get(0)));
        assertTrue(hasLoot(chest));
        assertEquals("tdungeons:locked", chest.getLockKey().getKey());

        // For each spawn point, "piece is boss" must equal "mob is wither skeleton": boss holders
        // hold wither skeletons and no other holder does.
        for (DungeonSavedData.MobSpawn spawnPoint : entry.mobSpawns) {
            EntityHolderBlockEntity holder = assertInstanceOf(EntityHolderBlockEntity.class, level.m_7702_(spawnPoint.pos()));
            String mob = holder.getEntityData().m_128461_("id");
            assertEquals(spawnPoint.piece().equals("boss"), mob.equals("minecraft:wither_skeleton"), mob);
        }
        // Every floor got its boss room: the boss beacons stand on the floors of the spawns.
        assertEquals(entry.floorSpawns.values().stream().map(p -> p.m_123342_() - 1).collect(Collectors.toSet()),
                entry.mobSpawns.stream().filter(s -> s.piece().equals("boss")).map(s -> s.pos().m_123342_())
                        .collect(Collectors.toSet()));
    }

    @Test
    void chunkByChunkModeBuildsTheDungeon() {
        // The -1 in the third place gives chunk-by-chunk, unthrottled mode, with the start at 300,
        // 0, 300.
        List<String> replies = TestHost.generate("1 1 -1 beta 300 0 300 0");
        assertTrue(replies.get(1).contains("(chunk-by-chunk, unthrottled, start 300, 0, 300)"), replies.get(1));
        assertTrue(replies.get(2).startsWith("Dungeon 'beta' generated: "));
        assertEquals(Set.of(1), TestHost.entry("beta").floorSpawns.keySet());
    }

    @Test
    void stopGenerationDiscardsTheQueuedJobs() {
        // A 40-tick delay leaves jobs queued after one tick for stopGeneration to discard, so a
        // second call finds none.
        TestHost.run("tdungeons respawnDungeon 1 1 40 gamma");
        TestHost.tick(1);
        assertTrue(TestHost.run("tdungeons stopGeneration").get(0).matches("Generation stopped; \\d+ queued job\\(s\\) discarded\\."));
        assertEquals(List.of("No generation in progress."), TestHost.run("tdungeons stopGeneration"));
    }

    @Test
    void killAllEntitiesDiscardsMobsAndHoldersButNotPlayers() {
        TestHost.generate("1 1 0 delta");
        BlockPos holderPos = TestHost.entry("delta").mobSpawns.get(0).pos();
        Mob pig = EntityType.PIG.m_20615_(level);
        level.m_7967_(pig);
        // The player at y 200 is in the same level but is not counted: the reply's single kill is
        // the pig.
        ServerPlayer player = TestHost.server().join("Killer", 0);
        player.m_8999_(level, 0, 200, 0, 0, 0);

        assertEquals(List.of("Killed 1 entities and cleared all entity holder blocks in the dungeon dimension."),
                TestHost.run("tdungeons killAllEntities"));
        assertFalse(pig.m_6084_());
        // The first holder's block position is empty afterwards, as the reply says.
        assertTrue(level.m_8055_(holderPos).m_60795_());
        assertSame(player, level.m_8791_(player.m_20148_()));
        player.m_146870_();
    }

    @Test
    void refreshLootRefillsChestsAndForgetsTheMissingOnes() {
        TestHost.generate("1 1 0 epsilon");
        // Copied because refreshLoot drops positions that no longer hold a chest from the recorded
        // list.
        List<BlockPos> chests = List.copyOf(TestHost.entry("epsilon").chests);
        ChestBlockEntity emptied = (ChestBlockEntity) level.m_7702_(chests.get(0));
        // The first chest is changed with m_6211_ so it needs refilling, and the second position
        // is set to block f_50016_ so it must be forgotten.
        emptied.m_6211_();
        level.m_7731_(chests.get(1), Blocks.f_50016_.m_49966_(), 2);

        // The expected count is taken before the command: recorded positions, across all dungeons,
        // that still hold a chest block entity.
        int standing = total(entry -> (int) entry.chests.stream().filter(p -> level.m_7702_(p) instanceof ChestBlockEntity).count());
        assertEquals(List.of("Refreshed loot in " + standing + " chest(s)."), TestHost.run("tdungeons refreshLoot"));
        assertTrue(hasLoot(emptied));
        assertFalse(TestHost.entry("epsilon").chests.contains(chests.get(1)));
    }

    @Test
    void refreshMobSpawnsRerollsEveryRecordedBeacon() {
        TestHost.generate("1 1 0 zeta");
        List<DungeonSavedData.MobSpawn> spawns = TestHost.entry("zeta").mobSpawns;
        // Every recorded spawn block is replaced and 8 pigs are added. The refresh must kill the
        // pigs and put a holder back at each recorded spawn.
        spawns.forEach(s -> level.m_7731_(s.pos(), Blocks.f_50016_.m_49966_(), 2));
        List<Mob> pigs = IntStream.range(0, 8).mapToObj(i -> EntityType.PIG.m_20615_(level)).toList();
        pigs.forEach(level::m_7967_);

        assertEquals(List.of("Cleared all mobs and holder blocks; re-rolled " + total(entry -> entry.mobSpawns.size())
                        + " spawn position(s)."),
                TestHost.run("tdungeons refreshMobSpawns"));
        spawns.forEach(s -> assertInstanceOf(EntityHolderBlockEntity.class, level.m_7702_(s.pos())));
        pigs.forEach(pig -> assertFalse(pig.m_6084_()));
    }

    @Test
    void floorSpawnsTpPlayerAndNameSuggestions() {
        TestHost.generate("1 2 0 eta");
        BlockPos spawn = TestHost.entry("eta").floorSpawns.get(2);
        // One line per floor, indented, each position shown by m_123344_.
        assertEquals("Floor spawns for 'eta':\n  floor 1: " + TestHost.entry("eta").floorSpawns.get(1).m_123344_()
                + "\n  floor 2: " + spawn.m_123344_(), TestHost.run("tdungeons floorSpawns eta").get(0));

        ServerPlayer alex = TestHost.server().join("Alex", 0);
        // Alex lands in the dungeon level on the exact floor 2 spawn block.
        assertEquals(List.of("Teleported Alex to floor 2 of dungeon 'eta' (" + spawn.m_123344_() + ")."),
                TestHost.run("tdungeons tpPlayer Alex eta 2"));
        assertSame(level, alex.m_9236_());
        assertEquals(spawn, alex.m_20183_());
        // A missing floor, an unknown dungeon and an unknown player each give their own reply.
        assertEquals(List.of("No spawn recorded for floor 7 of dungeon 'eta'."), TestHost.run("tdungeons tpPlayer Alex eta 7"));
        assertEquals(List.of("No dungeon named 'nope'."), TestHost.run("tdungeons tpPlayer Alex nope 1"));
        assertEquals(List.of("No player was found"), TestHost.run("tdungeons tpPlayer Nobody eta 1"));
        alex.m_146870_();

        var server = TestHost.server();
        // Completing after "e" offers recorded names starting with it: eta, made above, but not
        // alpha from another test.
        var parse = server.getDispatcher().parse("tdungeons floorSpawns e", server.createCommandSourceStack());
        List<String> suggested = server.getDispatcher().getCompletionSuggestions(parse).join().getList().stream()
                .map(Suggestion::getText).toList();
        assertTrue(suggested.contains("eta"), suggested.toString());
        assertFalse(suggested.contains("alpha"), suggested.toString());
    }

    @Test
    void clearDungeonEmptiesOnlyItsBoundsAndForgetsIt() {
        TestHost.generate("1 1 0 theta 900 0 900");
        DungeonSavedData.Entry entry = TestHost.entry("theta");
        // One block past max on x lies just outside the recorded bounds, so it must survive the
        // clear.
        BlockPos outside = entry.max.m_7918_(1, 0, 0);
        level.m_7731_(outside, Blocks.STONE.m_49966_(), 2);

        List<String> replies = TestHost.run("tdungeons clearDungeon theta");
        assertTrue(replies.get(0).matches("Clearing 'theta' \\(\\d+ chunk\\(s\\) queued\\)\\.\\.\\."), replies.get(0));
        // Clearing is queued by chunk, so up to 2000 ticks run until the second reply arrives.
        for (int i = 0; i < 2000 && replies.size() < 2; i++) TestHost.tick(1);
        assertEquals("Cleared 'theta'.", replies.get(1));
        // Sampled every 3 blocks on x and z and at every y within the bounds.
        for (int x = entry.min.m_123341_(); x <= entry.max.m_123341_(); x += 3)
            for (int y = entry.min.m_123342_(); y <= entry.max.m_123342_(); y++)
                for (int z = entry.min.m_123343_(); z <= entry.max.m_123343_(); z += 3)
                    assertTrue(level.m_8055_(new BlockPos(x, y, z)).m_60795_());
        assertTrue(level.m_8055_(outside).m_60713_(Blocks.STONE));
        // The entry is removed after clearing, and a name with no entry gets the "No dungeon
        // named" reply.
        assertNull(TestHost.entry("theta"));
        assertEquals(List.of("No dungeon named 'nope'."), TestHost.run("tdungeons clearDungeon nope"));
    }
}
