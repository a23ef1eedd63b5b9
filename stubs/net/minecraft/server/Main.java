// Stand-in for the host's start: loads the mod from the game folder, starts the server and runs its console and ticks.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class Main {
    private Main() {}

    private static final String END_OF_INPUT = new String("end of input");

    /** Usage: Main <gameDir> <modClass> [--client <player> <permissionLevel>] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Main <gameDir> <modClass> [--client <player> <permissionLevel>]");
            System.exit(2);
        }
        Path gameDir = Path.of(args[0]);
        boolean client = args.length >= 5 && args[2].equals("--client");
        loadMod(gameDir, args[1], client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        MinecraftServer server = startServer(gameDir);
        if (client) connectClient(server, args[3], Integer.parseInt(args[4]));
        runConsole(server, System.in);
        System.exit(0);
    }

    /** Loads the @Mod class: constructs it, registers its subscribers, fills the registries and runs setup. */
    public static void loadMod(Path gameDir, String modClassName, Dist dist) throws Exception {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = dist;
        Class<?> modClass = Class.forName(modClassName);
        String modId = modClass.getAnnotation(Mod.class).value();
        Path location = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        ModList.get().addModFile(modId, location);

        IEventBus modBus = new EventBus();
        Constructor<?> constructor = Arrays.stream(modClass.getConstructors())
                .filter(c -> c.getParameterCount() == 0 || c.getParameterTypes()[0] == FMLJavaModLoadingContext.class)
                .findFirst().orElseThrow();
        if (constructor.getParameterCount() == 0) constructor.newInstance();
        else constructor.newInstance(new FMLJavaModLoadingContext(modBus));

        for (Class<?> type : modClasses(location, modClass)) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(dist)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }

        // Only these six registries get a RegisterEvent; Forge posts one for every registry, so
        // entries meant for any other registry are never registered here.
        for (var registry : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.ENTITY_TYPES,
                ForgeRegistries.MOB_EFFECTS, ForgeRegistries.ATTRIBUTES, ForgeRegistries.BLOCK_ENTITY_TYPES)) {
            modBus.post(new RegisterEvent(registry));
        }
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        modBus.post(common);
        common.runEnqueuedWork();
        if (dist == Dist.CLIENT) {
            FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
            modBus.post(clientSetup);
            clientSetup.runEnqueuedWork();
        }
    }

    /** The classes in the mod file under the @Mod class's package, loaded without running their initialisers. */
    private static List<Class<?>> modClasses(Path location, Class<?> modClass) throws IOException, URISyntaxException {
        // Only classes under the @Mod class's package are scanned, so subscribers elsewhere in the
        // mod file are never registered; Forge scans every class in the mod file.
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        FileSystem jar = Files.isDirectory(location) ? null : FileSystems.newFileSystem(location);
        Path root = jar == null ? location : jar.getPath("/");
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(name -> name.startsWith(prefix) && name.endsWith(".class"))
                    .sorted()
                    .<Class<?>>map(name -> {
                        try {
                            return Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                                    modClass.getClassLoader());
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    }).toList();
        }
    }

    public static MinecraftServer startServer(Path gameDir) {
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();
        return server;
    }

    /** The client's player joins the integrated server and the client's connection is set. */
    public static ServerPlayer connectClient(MinecraftServer server, String name, int permissionLevel) {
        ServerPlayer player = server.join(name, permissionLevel);
        Minecraft.m_91087_().setConnection(new ClientPacketListener(player));
        return player;
    }

    /** Ticks 20 times a second and runs console lines between ticks until stop or end of input. */
    public static void runConsole(MinecraftServer server, InputStream input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                lines.add(END_OF_INPUT);
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        boolean ended = false;
        while (server.isRunning() && !ended) {
            server.tick();
            for (String line = lines.poll(); line != null && server.isRunning(); line = lines.poll()) {
                if (line == END_OF_INPUT) {
                    ended = true;
                    break;
                }
                if (!line.isBlank() && !runClientWord(server, line.trim())) {
                    server.performCommand(server.createCommandSourceStack(), line.trim());
                }
            }
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            // When a tick runs late the schedule restarts from now, so lost ticks are dropped;
            // Minecraft's server instead runs late ticks back to back to catch up, skipping only
            // after falling more than two seconds behind.
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else nextTick = System.nanoTime();
        }
        server.stop();
    }

    /**
     * In client mode, the mod list's and the mouse's part: config, press, type and select act on the open screen,
     * then print what it draws. Returns false for any other line.
     */
    private static boolean runClientWord(MinecraftServer server, String line) {
        Minecraft minecraft = Minecraft.m_91087_();
        String[] words = line.split(" ", 2);
        if (minecraft.m_91403_() == null || !List.of("config", "press", "type", "select").contains(words[0])) return false;
        String argument = words.length > 1 ? words[1].trim() : "";
        Screen screen = minecraft.f_91080_;
        String failure;
        try {
            failure = words[0].equals("config") ? openConfigScreen(minecraft, screen)
                    : screen == null ? "No screen is open"
                    : words[0].equals("press") ? pressButton(screen, argument)
                    : words[0].equals("type") ? typeInto(screen, argument)
                    : selectRow(screen, argument);
        } catch (NumberFormatException e) {
            failure = "Not a number: " + argument;
        }
        if (failure != null) {
            server.printToConsole(failure);
        } else if (minecraft.f_91080_ == null) {
            server.printToConsole("No screen is open");
        } else {
            minecraft.f_91080_.renderText().forEach(text -> server.printToConsole("  " + text));
        }
        return true;
    }

    /** The mod list's Config button: opens the registered config screen over the open one. */
    private static String openConfigScreen(Minecraft minecraft, Screen parent) {
        var factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
        if (factory.isEmpty()) return "No mod registered a config screen";
        minecraft.m_91152_(factory.get().screenFunction().apply(minecraft, parent));
        return null;
    }

    private static String pressButton(Screen screen, String label) {
        try {
            return screen.press(label) ? null : "Button '" + label + "' is inactive";
        } catch (NoSuchElementException e) {
            return e.getMessage();
        }
    }

    /** Sets the text of the n-th edit box, counting from 1. */
    private static String typeInto(Screen screen, String argument) {
        String[] parts = argument.split(" ", 2);
        int n = Integer.parseInt(parts[0]);
        List<EditBox> boxes = screen.editBoxes();
        if (n < 1 || n > boxes.size()) return "No edit box " + n + "; the screen has " + boxes.size();
        boxes.get(n - 1).m_94144_(parts.length > 1 ? parts[1] : "");
        return null;
    }

    /** Clicks row n, counting from 1, of the screen's entry list. */
    private static String selectRow(Screen screen, String argument) {
        int n = Integer.parseInt(argument);
        @SuppressWarnings("rawtypes")
        List<AbstractSelectionList> lists = screen.childrenOfType(AbstractSelectionList.class);
        if (lists.isEmpty()) return "The screen has no entry list";
        AbstractSelectionList<?> list = lists.get(0);
        int x = list.getRowLeft() + 5;
        int y = list.rowTop(n - 1) + 1;
        if (n < 1 || n > list.m_6702_().size() || list.getEntryAtPosition(x, y) != list.m_6702_().get(n - 1)) {
            return "No row " + n + " on the screen; it shows " + list.m_6702_().size();
        }
        screen.mouseClicked(x, y, 0);
        return null;
    }
}
