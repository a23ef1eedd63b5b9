// Stand-in for Minecraft's Level: a dimension's chunks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public final boolean f_46443_; // isClientSide
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final RandomSource random = RandomSource.create();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minBuildHeight, int maxBuildHeight) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = maxBuildHeight;
    }

    public ResourceKey<Level> m_46472_() { // dimension
        return dimension;
    }

    public abstract GameRules m_46469_(); // getGameRules

    public RandomSource m_213780_() { // getRandom
        return random;
    }

    public int m_141937_() { // getMinBuildHeight
        return minBuildHeight;
    }

    public int m_151558_() { // getMaxBuildHeight
        return maxBuildHeight;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.m_123342_() < minBuildHeight || pos.m_123342_() >= maxBuildHeight;
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) { // getChunk
        // Each chunk is created empty on first use, while Minecraft loads or generates it.
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(this));
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        return isOutsideBuildHeight(pos) ? Blocks.VOID_AIR.m_49966_() : chunkAt(pos).m_8055_(pos);
    }

    /**
     * The flags are ignored, so no neighbour updates, client sync or lighting happen, unlike
     * Minecraft.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = chunkAt(pos);
        BlockPos key = pos.m_7949_();
        if (chunk.setBlockState(key, state) == state) return false;
        BlockEntity old = chunk.getBlockEntities().remove(key);
        if (old != null) old.m_7651_();
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.m_142194_(key, state);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                chunk.getBlockEntities().put(key, blockEntity);
                blockEntity.onLoad();
            }
        }
        return true;
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        return isOutsideBuildHeight(pos) ? null : chunkAt(pos).getBlockEntities().get(pos.m_7949_());
    }

    /** Adds the entity unless one with its UUID is here or EntityJoinLevelEvent is cancelled. */
    public boolean m_7967_(Entity entity) { // addFreshEntity
        if (entities.containsKey(entity.m_20148_())) return false;
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    /** Blows up the non-air blocks within the radius; ExplosionEvent.Detonate may spare some. */
    public void explode(BlockPos center, int radius) {
        List<BlockPos> affected = new ArrayList<>();
        // Takes every non-air block in the whole cube, with no blast resistance, randomness,
        // entity damage or drops, unlike Minecraft's ray-cast explosion.
        BoundingBox box = new BoundingBox(center.m_123341_() - radius, center.m_123342_() - radius, center.m_123343_() - radius,
                center.m_123341_() + radius, center.m_123342_() + radius, center.m_123343_() + radius);
        for (int x = box.m_162395_(); x <= box.maxX(); x++)
            for (int y = box.m_162396_(); y <= box.maxY(); y++)
                for (int z = box.m_162398_(); z <= box.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!m_8055_(pos).m_60795_()) affected.add(pos);
                }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, affected));
        for (BlockPos pos : affected) m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
