/*
 * Drives TDungeonsConfigScreen the way a client player would. open() connects with a given
 * permission level and opens the screen through the registered factory. fill() types into the open
 * editor's boxes and presses Done, while rows() and clickRow() read and select list rows. The
 * tests add, edit and delete loot entries, change roll counts, reload, manage mob pools and piece
 * assignments, and collect each editor's error messages. Outcomes are checked in the saved files,
 * ConfigManager and the server console. leave() runs after every test and puts the client, players
 * and config files back to defaults.
 */
package net.dorsarex.tdungeons.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.dorsarex.tdungeons.TestHost;
import net.dorsarex.tdungeons.config.ConfigManager;
import net.dorsarex.tdungeons.network.TDungeonsNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.Main;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigScreenTest {
    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Filled with the server's console lines once open() points the server's console at this list.
     */
    private final List<String> console = new ArrayList<>();

    /** Joins the client's player with the permission level and opens the screen from the mod list's factory. */
    private TDungeonsConfigScreen open(String player, int permission) {
        TestHost.server().setConsole(console::add);
        Main.connectClient(TestHost.server(), player, permission);
        var factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        // The factory is called with null as the parent screen, and the result must be the mod's
        // screen.
        mc.m_91152_(factory.screenFunction().apply(mc, null));
        return assertInstanceOf(TDungeonsConfigScreen.class, mc.f_91080_);
    }

    @AfterEach
    void leave() {
        // The screen is closed before the connection is dropped, and then players are removed.
        // Both config files are deleted and loadOrCreate runs, so the next test starts from the
        // default 6 loot and 4 mob entries.
        mc.m_91152_(null);
        mc.setConnection(null);
        TestHost.server().getPlayers().forEach(p -> p.m_146870_());
        TestHost.configFile("chest_loot.json").toFile().delete();
        TestHost.configFile("mobs.json").toFile().delete();
        ConfigManager.loadOrCreate();
    }

    private Screen current() {
        return mc.f_91080_;
    }

    /** Fills the open editor's boxes (null keeps a box) and presses Done. */
    private void fill(String... values) {
        // Boxes are matched by position, so values follow the editor's box order; a null skips a
        // box and keeps its text, and boxes past the end of values are left as they are.
        List<EditBox> boxes = current().editBoxes();
        for (int i = 0; i < values.length; i++) if (values[i] != null) boxes.get(i).m_94144_(values[i]);
        current().press("Done");
    }

    private List<String> rows() {
        // Entry rows are told apart from the rest of the rendered text by the "   w=" weight
        // marker.
        return current().renderText().stream().filter(s -> s.contains("   w=")).toList();
    }

    private void clickRow(int index) {
        var list = current().childrenOfType(AbstractSelectionList.class).get(0);
        // The click lands 5 pixels in from the row's left edge and 1 below its top, inside the
        // first selection list on the screen.
        current().mouseClicked(list.getRowLeft() + 5, list.rowTop(index) + 1, 0);
        current().renderText();
    }

    @Test
    void addingALootEntryAndSavingWritesTheConfig() throws IOException {
        open("Op", 2);
        // The 6 default loot rows come first, so the added entry shows up at index 6.
        assertEquals(6, rows().size());
        current().press("Add");
        // Boxes: item id, weight 2, two counts of 1 and an empty NBT box, which show as "1-1" and
        // "0 nbt tag(s)".
        fill("minecraft:diamond_sword", "2", "1", "1", "");
        assertEquals("minecraft:diamond_sword   w=2   1-1   0 nbt tag(s)", rows().get(6));
        current().press("Save & Close");

        // The save reply is sent to the player and shows on the console as "[to Op] ..."; 7 is the
        // 6 defaults plus the new entry.
        assertTrue(console.contains("[to Op] tdungeons config saved: 7 loot entries, 4 mob entries in 2 pool(s)."), console.toString());
        assertTrue(Files.readString(TestHost.configFile("chest_loot.json")).contains("minecraft:diamond_sword"));
        // Save & Close leaves no screen open.
        assertEquals(null, current());
    }

    @Test
    void nonOperatorsAreIgnoredAndOutsideAWorldTheScreenSaysSo() throws IOException {
        // Read first to prove that the guest's save leaves the file untouched.
        String before = Files.readString(TestHost.configFile("chest_loot.json"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // The server logs ignored requests to System.err, so it is swapped for a buffer and
        // restored in finally even if an assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            TDungeonsConfigScreen screen = open("Guest", 0);
            // The screen keeps waiting for a permission-0 player, because the server answers
            // nothing.
            assertTrue(screen.renderText().contains("Requesting config from the server... (operators only)"));
            // A save packet sent straight over the channel, without the screen, must be ignored as
            // well.
            TDungeonsNetwork.CHANNEL.sendToServer(new TDungeonsNetwork.C2SSaveConfig("{\"entries\": []}", "{}"));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(log.toString().contains("Ignoring tdungeons config request from non-operator Guest."), log.toString());
        assertTrue(log.toString().contains("Ignoring tdungeons config save from non-operator Guest."), log.toString());
        assertEquals(before, Files.readString(TestHost.configFile("chest_loot.json")));
        assertTrue(console.stream().noneMatch(line -> line.contains("tdungeons config")), console.toString());

        mc.setConnection(null);
        // Without a connection the screen shows the join hint, and Done closes it.
        mc.m_91152_(new TDungeonsConfigScreen(null));
        assertTrue(current().renderText().contains("Join a world to edit the tdungeons config."));
        current().press("Done");
        assertEquals(null, current());
    }

    @Test
    void editingDeletingRollsAndReload() {
        open("Op", 2);
        current().renderText();
        // press returns false for Edit while no row is selected.
        assertFalse(current().press("Edit"));
        clickRow(1);
        current().press("Edit");
        // Only the second box, the weight, changes to 7; the id box keeps minecraft:gold_ingot.
        fill(null, "7");
        assertTrue(rows().get(1).startsWith("minecraft:gold_ingot   w=7"), rows().get(1));
        // Deleting row 0 leaves 5 of the 6 default entries.
        clickRow(0);
        current().press("Delete");
        assertEquals(5, rows().size());
        // Min rolls 4 and max 3 are saved as 4 and 4, so a max below the min is raised to it.
        current().editBoxes().get(0).m_94144_("4");
        current().editBoxes().get(1).m_94144_("3");
        current().press("Save & Close");
        assertEquals(4, ConfigManager.loot().minRolls);
        assertEquals(4, ConfigManager.loot().maxRolls);
        assertEquals(5, ConfigManager.loot().entries.size());

        // The file and ConfigManager change under an open screen, but the 5 rows stay until Reload
        // fetches the new config.
        open("Op", 2);
        TestHost.write(TestHost.configFile("chest_loot.json"), "{\"entries\": [{\"item\": \"minecraft:bread\"}]}");
        ConfigManager.loadOrCreate();
        assertEquals(5, rows().size());
        current().press("Reload");
        // The bread entry gets weight 1 and counts 1-1 from defaults, with no nbt tags.
        assertEquals(List.of("minecraft:bread   w=1   1-1   0 nbt tag(s)"), rows());
    }

    @Test
    void mobPoolsEntriesAndAssignments() {
        open("Op", 2);
        current().press("Mobs");
        assertTrue(current().renderText().contains("Pool: default"));
        // Deleting the default pool is refused; it is still the pool shown.
        current().press("Del Pool");
        assertTrue(current().renderText().contains("Pool: default"));
        current().press("New Pool");
        fill("crypt");
        assertTrue(current().renderText().contains("Pool: crypt"));
        current().press("Add");
        // Boxes: entity, weight, effects (id or id*amplifier, comma-separated), attributes
        // (id=value), equipment (slot=item) and entity tags. The row counts them: 2 effects, 1
        // attribute, 2 equipment and 2 tags.
        fill("minecraft:skeleton", "3", "minecraft:speed*1, minecraft:strength", "minecraft:generic.max_health=40",
                "mainhand=minecraft:bow, head=minecraft:iron_helmet", "tdungeons_mob, crypt_guard");
        assertEquals(List.of("minecraft:skeleton   w=3   2 effect(s), 1 attr(s), 2 equip, 2 tag(s)"), rows());
        current().press("Assign...");
        // Assignments are prefix=pool pairs; the crypt pair is checked below through
        // poolForPiece("crypt_hall").
        fill("boss=boss, crypt=crypt");
        // The pool button cycles through the pools in the order default, boss, crypt and back to
        // default.
        current().press("Pool: crypt");
        assertTrue(current().renderText().contains("Pool: default"));
        current().press("Save & Close");

        assertEquals("crypt", ConfigManager.mobs().poolForPiece("crypt_hall").name);
        var entry = ConfigManager.mobs().pool("crypt").entries.get(0);
        // The text max_health=40 is stored as the number 40.0.
        assertEquals(40.0, entry.attributes.get(0).value);
        assertEquals("minecraft:iron_helmet", entry.equipment.get("head"));

        open("Op", 2);
        current().press("Mobs");
        // Two presses go from default to boss to crypt, so Del Pool removes crypt; default is then
        // shown, and the next press shows boss.
        current().press("Pool: default");
        current().press("Pool: boss");
        current().press("Del Pool");
        assertFalse(current().renderText().contains("Pool: crypt"));
        current().press("Pool: default");
        assertTrue(current().renderText().contains("Pool: boss"));
    }

    /** Opens an editor from the screen, fills it and returns the message it shows. */
    private String rejection(String tab, String button, String... values) {
        // The tab is pressed first so every editor opens from a known tab; the message is read
        // from the last rendered line while the editor is still open, and then Cancel closes it.
        current().press(tab);
        current().press(button);
        fill(values);
        String message = current().renderText().get(current().renderText().size() - 1);
        current().press("Cancel");
        return message;
    }

    @Test
    void editorsRejectBadInput() {
        open("Op", 2);
        // Only the id box is set, and the unknown id is the error reported.
        assertEquals("Unknown item id: minecraft:nope", rejection("Chest Loot", "Add", "minecraft:nope"));
        // A known item with weight "x" fails the whole-number check.
        assertEquals("Weight and counts must be whole numbers.", rejection("Chest Loot", "Add", "minecraft:bread", "x"));
        // The four kept boxes raise no error, so the message names the fifth box, the NBT value
        // level=high.
        assertEquals("Bad NBT tag value in: level=high", rejection("Chest Loot", "Add", null, null, null, null, "level=high"));
        // On the mob editor the effect, attribute, equipment and tag boxes are the third to sixth;
        // each case fills only one of them.
        assertEquals("Unknown effect id: minecraft:flying", rejection("Mobs", "Add", null, null, "minecraft:flying"));
        assertEquals("Unknown attribute id: minecraft:luck", rejection("Mobs", "Add", null, null, null, "minecraft:luck=1"));
        assertEquals("Unknown equipment slot: tail (use mainhand/offhand/head/chest/legs/feet)",
                rejection("Mobs", "Add", null, null, null, null, "tail=minecraft:bow"));
        assertEquals("Entity tags cannot contain spaces: two words",
                rejection("Mobs", "Add", null, null, null, null, null, "two words"));
        // Pool names with a space are refused, and boss clashes with a pool that already exists.
        assertEquals("Pool name must be non-empty and contain no spaces.", rejection("Mobs", "New Pool", "my pool"));
        assertEquals("A pool named 'boss' already exists.", rejection("Mobs", "New Pool", "boss"));
        // An assignment naming a pool that does not exist is refused.
        assertEquals("Unknown pool: nowhere", rejection("Mobs", "Assign...", "hall=nowhere"));
    }
}
