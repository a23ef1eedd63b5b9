package net.dorsarex.tdungeons;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;

import net.dorsarex.tdungeons.commands.TDungeonsCommand;
import net.dorsarex.tdungeons.dungeon.DungeonSavedData;

/**
 * The mod loaded once per test run by the stand-in host's starter, as a client with its integrated server.
 */
public final class TestHost {
    private TestHost() {}

    public static final Path GAME_DIR;
    private static MinecraftServer server;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("tdungeons-game");
            Main.loadMod(GAME_DIR, tdungeons.class.getName(), Dist.CLIENT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized MinecraftServer server() {
        if (server == null || !server.isRunning()) server = Main.startServer(GAME_DIR);
        return server;
    }

    /** Stops the server (saving its data) and starts a new one in the same game folder. */
    public static MinecraftServer restart() {
        server().stop();
        return server();
    }

    public static ServerLevel dungeon() {
        return server().m_129880_(TDungeonsCommand.DUNGEON_LEVEL);
    }

    /** Runs a command as the console and returns what it replied. */
    public static List<String> run(String command) {
        List<String> replies = new ArrayList<>();
        MinecraftServer s = server();
        CommandSourceStack source = new CommandSourceStack(message -> replies.add(message.getString()),
                MinecraftServer.SPAWN, s.overworld(), 4, "Server", s, null);
        s.performCommand(source, command);
        return replies;
    }

    /** Runs respawnDungeon with the given arguments and ticks until the dungeon is generated. */
    public static List<String> generate(String arguments) {
        List<String> replies = run("tdungeons respawnDungeon " + arguments);
        for (int i = 0; i < 20 * 300 && replies.stream().noneMatch(r -> r.contains(" generated: ")); i++) tick(1);
        return replies;
    }

    public static DungeonSavedData.Entry entry(String dungeonName) {
        return DungeonSavedData.get(dungeon()).entry(dungeonName);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server().tick();
    }

    public static Path configFile(String name) {
        return GAME_DIR.resolve("config").resolve("tdungeons").resolve(name);
    }

    public static void write(Path file, String content) {
        try {
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
