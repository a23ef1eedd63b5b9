// Stand-in for Minecraft's MinecraftServer: levels, game rules, players, commands and the tick.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, Integer> permissions = new HashMap<>();
    private Consumer<String> console = System.out::println;
    private volatile boolean running = true;

    public MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world");
    }

    public void setConsole(Consumer<String> console) {
        this.console = console;
    }

    public void printToConsole(String line) {
        console.accept(line);
    }

    @Override
    public void m_213846_(Component message) {
        printToConsole(message.getString());
    }

    /** Starts the server: game rules, AboutToStart, the levels of every dimension file, commands, Starting. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        loadLevelData();
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        // Only the overworld and the dimension files found under mod files' data folders become
        // levels, while Minecraft also creates the nether and the end.
        createLevel(OVERWORLD, "minecraft:overworld");
        for (IModFileInfo info : ModList.get().getModFiles()) loadDimensions(info.getFile().findResource("data"));
        registerHostCommands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    private void loadDimensions(Path data) {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path dimensions = namespace.resolve("dimension");
                if (!Files.isDirectory(dimensions)) continue;
                try (Stream<Path> files = Files.list(dimensions)) {
                    for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                        String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                        ResourceLocation id = new ResourceLocation(namespace.getFileName().toString().replace("/", ""), name);
                        createLevel(ResourceKey.m_135785_(Registries.f_256858_, id), json.get("type").getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void createLevel(ResourceKey<Level> key, String dimensionType) {
        boolean overworldType = dimensionType.equals("minecraft:overworld");
        ResourceLocation id = key.location();
        // Build heights come from the type name alone, -64 to 320 for "minecraft:overworld" and 0
        // to 256 otherwise, where Minecraft reads them from the dimension type; saved data always
        // goes under world/dimensions/namespace/path/data, the overworld included, which Minecraft
        // keeps in world/data.
        levels.put(key, new ServerLevel(this, key, overworldType ? -64 : 0, overworldType ? 320 : 256,
                worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data")));
    }

    private void loadLevelData() {
        Path file = worldDir.resolve("level.dat");
        if (!Files.exists(file)) return;
        try {
            CompoundTag rules = NbtIo.readCompressed(file).m_128469_("GameRules");
            GameRules.keys().forEach((name, key) -> {
                if (rules.contains(name)) gameRules.getRule((GameRules.Key) key).deserialize(rules.m_128461_(name));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the game rules and every level's saved data. */
    public void saveAll() {
        CompoundTag rules = new CompoundTag();
        GameRules.keys().forEach((name, key) -> rules.m_128359_(name, gameRules.getRule((GameRules.Key) key).serialize()));
        CompoundTag levelData = new CompoundTag();
        // Minecraft nests the game rules in a "Data" compound of level.dat, while this stub writes
        // and reads them at the root.
        levelData.m_128365_("GameRules", rules);
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(levelData, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        levels.values().forEach(level -> level.m_8895_().save());
    }

    public void stop() {
        running = false;
        saveAll();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public boolean isRunning() {
        return running;
    }

    /** One server tick: ServerTickEvent START, every level, ServerTickEvent END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        levels.values().forEach(ServerLevel::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) { // getLevel
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public RegistryAccess.Frozen m_206579_() { // registryAccess
        return new RegistryAccess.Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
                // Only the block registry is reachable and any other key throws, unlike Minecraft,
                // whose registry access holds every registry.
                if ((Object) key == Registries.f_256747_) return (Registry<E>) (ForgeRegistry<?>) ForgeRegistries.BLOCKS;
                throw new IllegalStateException("Missing registry: " + key);
            }
        };
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Levels come only from join, keyed by player name and defaulting to 0, where Minecraft reads
     * operator levels from its ops list.
     */
    public int getProfilePermissions(GameProfile profile) {
        return permissions.getOrDefault(profile.getName(), 0);
    }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        levels.values().forEach(level -> players.addAll(level.m_6907_()));
        return players;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        return getPlayers().stream().filter(p -> p.m_36316_().getName().equals(name)).findFirst().orElse(null);
    }

    /** A player joins at the overworld spawn with the given permission level. */
    public ServerPlayer join(String name, int permissionLevel) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        permissions.put(name, permissionLevel);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        player.m_7678_(SPAWN.m_123341_() + 0.5, SPAWN.m_123342_(), SPAWN.m_123343_() + 0.5, 0, 0);
        overworld().m_7967_(player);
        printToConsole(name + " joined the game");
        return player;
    }

    public CommandSourceStack createCommandSourceStack() {
        // The console source sits at the fixed SPAWN, where Minecraft uses the overworld's shared
        // spawn position.
        return new CommandSourceStack(this, SPAWN, overworld(), 4, "Server", this, null);
    }

    public CommandSourceStack playerSource(ServerPlayer player) {
        return new CommandSourceStack(player, player.m_20183_(), player.serverLevel(),
                getProfilePermissions(player.m_36316_()), player.m_36316_().getName(), this, player);
    }

    /** Runs a command line (a leading '/' is allowed); errors go back to the source. */
    public void performCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
    }

    /** The host's own console words: gamerule, join and stop. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerHostCommands() {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = Commands.m_82127_("gamerule").requires(s -> s.m_6761_(2));
        GameRules.keys().forEach((name, key) -> gamerule.then(Commands.m_82127_(name)
                .executes(ctx -> {
                    String value = gameRules.getRule((GameRules.Key) key).serialize();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is currently set to: " + value), false);
                    return 1;
                })
                .then(Commands.m_82129_("value", StringArgumentType.word()).executes(ctx -> {
                    String value = StringArgumentType.getString(ctx, "value");
                    if (!gameRules.getRule((GameRules.Key) key).deserialize(value)) {
                        ctx.getSource().m_81352_(Component.m_237113_("Invalid value '" + value + "' for gamerule " + name));
                        return 0;
                    }
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is now set to: " + value), true);
                    return 1;
                }))));
        dispatcher.register(gamerule);
        dispatcher.register(Commands.m_82127_("join").requires(s -> s.m_6761_(4))
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> joinCommand(StringArgumentType.getString(ctx, "name"), 0))
                        .then(Commands.m_82129_("permissionLevel", IntegerArgumentType.integer(0, 4))
                                .executes(ctx -> joinCommand(StringArgumentType.getString(ctx, "name"),
                                        IntegerArgumentType.getInteger(ctx, "permissionLevel"))))));
        dispatcher.register(Commands.m_82127_("stop").requires(s -> s.m_6761_(4)).executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Stopping the server"), true);
            // Only the running flag is cleared and nothing is saved until stop() runs, while
            // Minecraft's stop command halts and saves the server.
            running = false;
            return 1;
        }));
    }

    private int joinCommand(String name, int permissionLevel) {
        if (getPlayerByName(name) != null) {
            printToConsole(name + " is already in the game");
            return 0;
        }
        join(name, permissionLevel);
        return 1;
    }
}
