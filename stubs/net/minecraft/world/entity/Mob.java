// Stand-in for Minecraft's Mob: a living entity with equipment; no AI.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import org.jetbrains.annotations.Nullable;

public class Mob extends LivingEntity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * A slot with no chance set has none here, while Minecraft defaults each slot to 0.085.
     */
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** The stand-in rolls no random equipment or attributes. */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) { // finalizeSpawn
        return spawnData;
    }

    public void m_21530_() { // setPersistenceRequired
        persistenceRequired = true;
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        equipment.put(slot, stack);
    }

    public void m_21409_(EquipmentSlot slot, float chance) { // setDropChance
        dropChances.put(slot, chance);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        CompoundTag items = new CompoundTag();
        CompoundTag chances = new CompoundTag();
        // The "Equipment" and "DropChances" compounds keyed by slot name differ from Minecraft's
        // "HandItems", "ArmorItems", "HandDropChances" and "ArmorDropChances" lists, so the saved
        // tags are not interchangeable.
        equipment.forEach((slot, stack) -> items.m_128365_(slot.getName(), stack.save(new CompoundTag())));
        dropChances.forEach((slot, chance) -> chances.putFloat(slot.getName(), chance));
        tag.m_128365_("Equipment", items);
        tag.m_128365_("DropChances", chances);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        CompoundTag items = tag.m_128469_("Equipment");
        CompoundTag chances = tag.m_128469_("DropChances");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (items.contains(slot.getName())) equipment.put(slot, ItemStack.of(items.m_128469_(slot.getName())));
            if (chances.contains(slot.getName())) dropChances.put(slot, chances.getFloat(slot.getName()));
        }
    }
}
