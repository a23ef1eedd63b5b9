// Stand-in for Minecraft's ServerLevel: a dimension on the server, with its players and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minBuildHeight, int maxBuildHeight, Path dataFolder) {
        super(dimension, false, minBuildHeight, maxBuildHeight);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public MinecraftServer m_7654_() { // getServer
        return server;
    }

    @Override
    public GameRules m_46469_() {
        return server.getGameRules();
    }

    public DimensionDataStorage m_8895_() { // getDataStorage
        return dataStorage;
    }

    /** The stand-in world is always on Normal difficulty, whose local difficulty starts at 2. */
    public DifficultyInstance m_6436_(BlockPos pos) { // getCurrentDifficultyAt
        return new DifficultyInstance(2.0F);
    }

    @Nullable
    public Entity m_8791_(UUID uuid) { // getEntity
        return entities.get(uuid);
    }

    public List<ServerPlayer> m_6907_() { // players
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /** Adds the entity and its riders, unless one of them is already here. */
    public boolean m_8860_(Entity entity) { // tryAddFreshEntityWithPassengers
        List<Entity> all = new ArrayList<>();
        addWithPassengers(entity, all);
        if (all.stream().anyMatch(e -> entities.containsKey(e.m_20148_()))) return false;
        all.forEach(this::m_7967_);
        return true;
    }

    private static void addWithPassengers(Entity entity, List<Entity> all) {
        all.add(entity);
        for (Entity passenger : entity.m_20197_()) addWithPassengers(passenger, all);
    }

    /** The level's live entities: adding or removing one while iterating fails. */
    public Iterable<Entity> m_8583_() { // getAllEntities
        return Collections.unmodifiableCollection(entities.values());
    }

    /** One server tick of this level: every entity updates. */
    public void tick() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) entity.tick();
        }
    }
}
