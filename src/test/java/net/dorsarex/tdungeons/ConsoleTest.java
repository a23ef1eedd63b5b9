/*
 * Exercises the mod's console side through TestHost. One test runs reloadConfig against a
 * rewritten, a broken and a deleted chest_loot.json and reads the summary replies. The other feeds
 * four scripted lines to Main.runConsole and checks what the console printed and that the server
 * stopped. Both use the one shared server, so each test ends with the loot count back at its
 * default of 6 and the holder range rule back at 30, as the other tests expect.
 */
package net.dorsarex.tdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class ConsoleTest {

    @Test
    void reloadConfigReadsTheFilesAndKeepsValuesOnBadJson() {
        // The default config gives 6 loot entries and 4 mob entries in 2 pools; the mob half never
        // changes here because only chest_loot.json is rewritten.
        assertEquals(List.of("tdungeons config reloaded: 6 loot entries, 4 mob entries in 2 pool(s)."),
                TestHost.run("tdungeons reloadConfig"));

        // Of the two entries written, the unknown item id is dropped, so the loot count falls from
        // 6 to 1.
        TestHost.write(TestHost.configFile("chest_loot.json"),
                "{\"entries\": [{\"item\": \"minecraft:diamond\"}, {\"item\": \"minecraft:no_such_item\"}]}");
        assertEquals(List.of("tdungeons config reloaded: 1 loot entries, 4 mob entries in 2 pool(s)."),
                TestHost.run("tdungeons reloadConfig"));

        // JSON that cannot be parsed replaces nothing: the 1-entry loot loaded before stays in
        // effect.
        TestHost.write(TestHost.configFile("chest_loot.json"), "{ not json");
        assertEquals(List.of("tdungeons config reloaded: 1 loot entries, 4 mob entries in 2 pool(s)."),
                TestHost.run("tdungeons reloadConfig"));

        // With the file gone, reload falls back to the defaults and the count returns to 6.
        TestHost.configFile("chest_loot.json").toFile().delete();
        assertEquals(List.of("tdungeons config reloaded: 6 loot entries, 4 mob entries in 2 pool(s)."),
                TestHost.run("tdungeons reloadConfig"));
    }

    @Test
    void consolePrintsRepliesAndErrorsThenStops() throws InterruptedException {
        MinecraftServer server = TestHost.server();
        List<String> printed = new ArrayList<>();
        server.setConsole(printed::add);
        // Four lines: an unknown dungeon name, a slash-prefixed unknown subcommand, setting the
        // range rule to 12, and querying it; the reply to the third line, index 2, is not checked.
        String input = "tdungeons floorSpawns nope\n/tdungeons bogus\ngamerule tdungeonsEntityHolderRange 12\n"
                + "gamerule tdungeonsEntityHolderRange\n";
        Main.runConsole(server, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));

        assertEquals("No floor spawns stored for dungeon 'nope'.", printed.get(0));
        assertTrue(printed.get(1).startsWith("Incorrect argument for command"), printed.get(1));
        assertEquals("Gamerule tdungeonsEntityHolderRange is currently set to: 12", printed.get(3));
        // The stream ends after the fourth line, and by the time runConsole returns the server
        // must no longer be running.
        assertFalse(server.isRunning());
        // The rule was saved with the level data on stop.
        assertEquals(12, TestHost.server().getGameRules().m_46215_(TDungeonsGameRules.ENTITY_HOLDER_RANGE));
        // Restores 30, the value ModLoadTest expects, on the server that TestHost.server() started
        // at the line above.
        TestHost.run("gamerule tdungeonsEntityHolderRange 30");
    }
}
