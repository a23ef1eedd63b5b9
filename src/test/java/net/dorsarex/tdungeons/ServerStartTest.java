/*
 * Checks what server start does with the config folder and PieceExtractor.piecesDir(). It writes a
 * default mobs.json and the five structure pieces, boss, deadend, entrance, room and stair.
 * Restarts through TestHost then show that only missing files are written and existing ones are
 * kept even with junk contents. They also show that a mobs.json naming an unknown entity loads
 * with that entry dropped and a default pool added first.
 */
package net.dorsarex.tdungeons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.dorsarex.tdungeons.config.ConfigManager;
import net.dorsarex.tdungeons.dungeon.PieceExtractor;
import org.junit.jupiter.api.Test;

class ServerStartTest {

    @Test
    void startWritesDefaultConfigAndExtractsOnlyMissingPieces() throws Exception {
        TestHost.server();
        assertTrue(Files.readString(TestHost.configFile("mobs.json")).contains("minecraft:wither_skeleton"));
        Path pieces = PieceExtractor.piecesDir();
        assertEquals(List.of("boss.nbt", "deadend.nbt", "entrance.nbt", "room.nbt", "stair.nbt"),
                Files.list(pieces).map(p -> p.getFileName().toString()).sorted().toList());

        // room.nbt is deleted so it must be restored byte for byte, and boss.nbt gets three junk
        // bytes that must survive.
        byte[] room = Files.readAllBytes(pieces.resolve("room.nbt"));
        Files.delete(pieces.resolve("room.nbt"));
        Files.write(pieces.resolve("boss.nbt"), new byte[] {1, 2, 3});
        TestHost.write(TestHost.configFile("mobs.json"), "{\"pools\": [{\"name\": \"boss\", \"entries\": [{\"entity\": \"minecraft:nope\"}]}]}");
        // The restart writes back only the missing room.nbt and loads the one-pool mobs.json.
        TestHost.restart();

        assertArrayEquals(room, Files.readAllBytes(pieces.resolve("room.nbt")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(pieces.resolve("boss.nbt")));
        // The unknown entity is dropped and the missing "default" pool is added.
        assertEquals(0, ConfigManager.mobs().totalEntries());
        assertEquals("default", ConfigManager.mobs().pools.get(0).name);

        // With both files gone, the next start writes a real boss.nbt, longer than the 3 junk
        // bytes, and a fresh default mobs.json for later tests.
        Files.delete(pieces.resolve("boss.nbt"));
        Files.delete(TestHost.configFile("mobs.json"));
        TestHost.restart();
        assertTrue(Files.size(pieces.resolve("boss.nbt")) > 3);
    }
}
