// Stand-in for Minecraft's Entity: position, rotation, UUID, tags, riders and saving; no physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import org.jetbrains.annotations.Nullable;

public class Entity implements CommandSource {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean removed;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level m_9236_() { // level
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID m_20148_() { // getUUID
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public int m_146903_() { // getBlockX
        return (int) Math.floor(x);
    }

    public int m_146904_() { // getBlockY
        return (int) Math.floor(y);
    }

    public int m_146907_() { // getBlockZ
        return (int) Math.floor(z);
    }

    public BlockPos m_20183_() { // blockPosition
        return new BlockPos(m_146903_(), m_146904_(), m_146907_());
    }

    public float m_146908_() { // getYRot
        return yRot;
    }

    public float m_146909_() { // getXRot
        return xRot;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Set<String> m_19880_() { // getTags
        return tags;
    }

    public boolean m_20049_(String tag) { // addTag
        return tags.size() < 1024 && tags.add(tag);
    }

    public Component m_7755_() { // getName
        // The name is the type's registry key as plain text, where Minecraft gives the custom name
        // or the type's translated description.
        return Component.m_237113_(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(type)));
    }

    public boolean m_20310_(int level) { // hasPermissions
        return false;
    }

    @Override
    public void m_213846_(Component message) { // sendSystemMessage
        // only players receive chat
    }

    public boolean m_6084_() { // isAlive
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Rides the given entity; false if this one already rides something. */
    public boolean m_20329_(Entity vehicle) { // startRiding
        // An entity already riding is refused here, where Minecraft first dismounts it; there is
        // also no check against riding its own rider, nor the vehicle's consent.
        if (this.vehicle != null || vehicle == this) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public List<Entity> m_20197_() { // getPassengers
        return List.copyOf(passengers);
    }

    /** Removed for good: it leaves its vehicle, its riders get off and stay in the level. */
    public void m_146870_() { // discard
        removed = true;
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
        for (Entity passenger : passengers) passenger.vehicle = null;
        passengers.clear();
        if (level != null) level.removeEntity(this);
    }

    /** Writes the entity with its "id" and riders; false for riders, removed entities and types that are not saved. */
    public boolean m_20223_(CompoundTag tag) { // save
        if (removed || vehicle != null || !type.canSerialize()) return false;
        tag.m_128359_("id", String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(type)));
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.m_128365_("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.putUUID("UUID", uuid);
        ListTag tagList = new ListTag();
        for (String t : tags) tagList.add(StringTag.valueOf(t));
        tag.m_128365_("Tags", tagList);
        if (!passengers.isEmpty()) {
            ListTag riders = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag rider = new CompoundTag();
                // Each rider is written with its id, even one whose type is not saved, whereas
                // Minecraft leaves out riders that cannot be saved; only what Entity writes is
                // kept, not Minecraft's motion, fire or air data.
                rider.m_128359_("id", String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(passenger.type)));
                riders.add(passenger.saveWithoutId(rider));
            }
            tag.m_128365_("Passengers", riders);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        m_7678_(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), rotation.getFloat(0), rotation.getFloat(1));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        ListTag tagList = tag.m_128437_("Tags", Tag.TAG_STRING);
        for (int i = 0; i < tagList.size(); i++) tags.add(tagList.getString(i));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        // a plain entity has no further data
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        // a plain entity has no further data
    }

    /** The entity's update each server tick. */
    public void tick() {
        // a plain entity does not move on its own
    }
}
