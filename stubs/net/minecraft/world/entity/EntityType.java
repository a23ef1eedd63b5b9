// Stand-in for Minecraft's EntityType: creates entities of a kind; the vanilla kinds are registered at start.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, false);
    public static final EntityType<Mob> PIG = register("pig", Mob::new, true);
    public static final EntityType<Mob> COW = register("cow", Mob::new, true);
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, true);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new, true);
    public static final EntityType<Mob> SPIDER = register("spider", Mob::new, true);
    public static final EntityType<Mob> CREEPER = register("creeper", Mob::new, true);
    public static final EntityType<Mob> WITHER_SKELETON = register("wither_skeleton", Mob::new, true);
    public static final EntityType<Mob> BLAZE = register("blaze", Mob::new, true);

    @Nullable
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final boolean serialize;

    private EntityType(@Nullable BiFunction<EntityType<T>, Level, T> factory, boolean serialize) {
        this.factory = factory;
        this.serialize = serialize;
    }

    private static <T extends Entity> EntityType<T> register(String name, @Nullable BiFunction<EntityType<T>, Level, T> factory, boolean serialize) {
        EntityType<T> type = new EntityType<>(factory, serialize);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    public boolean canSerialize() {
        return serialize;
    }

    /** A new entity of this type, not added to the level; null for types that cannot be created this way. */
    @Nullable
    public T m_20615_(Level level) { // create
        return factory == null ? null : factory.apply(this, level);
    }

    /** Creates the entity named by the tag's "id", loads the tag into it and seats its "Passengers"; null for an unknown id. */
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) { // loadEntityRecursive
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) return null;
        Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(level);
        if (entity == null) return null;
        entity.load(tag);
        Entity loaded = onLoaded.apply(entity);
        for (Tag riderTag : tag.m_128437_("Passengers", Tag.TAG_COMPOUND)) {
            Entity rider = m_20645_((CompoundTag) riderTag, level, onLoaded);
            if (rider != null) rider.m_20329_(loaded);
        }
        return loaded;
    }
}
