// Stand-in for Minecraft's LivingEntity: health, effects and attributes.
package net.minecraft.world.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.jetbrains.annotations.Nullable;

public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private float health;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getHealth() {
        return health;
    }

    /**
     * Reads only the base value, while Minecraft's LivingEntity uses the attribute's value after
     * its modifiers.
     */
    public float getMaxHealth() {
        return (float) m_21051_(Attributes.f_22276_).getBaseValue();
    }

    public void m_21153_(float health) { // setHealth
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0;
    }

    /** Every living entity has every registered attribute, at its default until set. */
    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) { // getAttribute
        // Minecraft gives null for an attribute that the entity type does not carry; this stub
        // never does.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public Map<MobEffect, MobEffectInstance> getActiveEffectsMap() {
        return effects;
    }

    @Nullable
    public MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
    }

    /** Adds the effect, or upgrades the current one to a higher amplifier or a longer duration. */
    public boolean m_7292_(MobEffectInstance instance) { // addEffect
        // The new instance simply replaces the old one here, while Minecraft merges it into the
        // current instance and keeps a weaker but longer effect hidden beneath it.
        MobEffectInstance old = effects.get(instance.getEffect());
        boolean longer = old != null && !old.isInfiniteDuration()
                && (instance.isInfiniteDuration() || instance.getDuration() > old.getDuration());
        if (old == null || instance.getAmplifier() > old.getAmplifier()
                || instance.getAmplifier() == old.getAmplifier() && longer) {
            effects.put(instance.getEffect(), instance);
            return true;
        }
        return false;
    }

    public boolean m_21195_(MobEffect effect) { // removeEffect
        return effects.remove(effect) != null;
    }

    /** Deals damage unless LivingDamageEvent is cancelled; at no health the entity dies. */
    public boolean hurt(DamageSource source, float amount) {
        if (!m_6084_() || MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(this, source, amount))) return false;
        // Armour, invulnerability after a hit, LivingAttackEvent and LivingHurtEvent are all
        // skipped here; Minecraft applies them before LivingDamageEvent.
        m_21153_(health - amount);
        if (health <= 0) die();
        return true;
    }

    /** Death: LivingDropsEvent decides whether the drops fall; the entity leaves the level. */
    protected void die() {
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this))) dropAllDeathLoot();
        // Removal happens at once and no LivingDeathEvent is posted, unlike Minecraft, which fires
        // that event first and keeps the body for a short death animation.
        m_146870_();
    }

    protected void dropAllDeathLoot() {
        // the stand-in world has no item entities to drop
    }

    @Override
    public void tick() {
        // Only the effects are ticked here; Minecraft's LivingEntity tick also handles movement,
        // air, fire and much more.
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) it.remove();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        ListTag effectList = new ListTag();
        effects.forEach((effect, instance) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("id", String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(effect)));
            e.m_128405_("duration", instance.getDuration());
            e.m_128405_("amplifier", instance.getAmplifier());
            e.putBoolean("ambient", instance.isAmbient());
            e.putBoolean("show_particles", instance.isVisible());
            e.putBoolean("show_icon", instance.showIcon());
            effectList.add(e);
        });
        tag.m_128365_("active_effects", effectList);
        ListTag attributeList = new ListTag();
        // Only base values are saved, while Minecraft also saves each attribute's modifiers.
        attributes.forEach((attribute, instance) -> {
            CompoundTag a = new CompoundTag();
            a.m_128359_("Name", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(attribute)));
            a.m_128347_("Base", instance.getBaseValue());
            attributeList.add(a);
        });
        tag.m_128365_("Attributes", attributeList);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        for (Tag t : tag.m_128437_("Attributes", Tag.TAG_COMPOUND)) {
            CompoundTag a = (CompoundTag) t;
            ResourceLocation id = ResourceLocation.m_135820_(a.m_128461_("Name"));
            Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
            if (attribute != null) m_21051_(attribute).m_22100_(a.getDouble("Base"));
        }
        effects.clear();
        for (Tag t : tag.m_128437_("active_effects", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("id"));
            MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
            if (effect != null) {
                effects.put(effect, new MobEffectInstance(effect, e.m_128451_("duration"), e.m_128451_("amplifier"),
                        e.getBoolean("ambient"), e.getBoolean("show_particles"), e.getBoolean("show_icon")));
            }
        }
        if (tag.contains("Health")) m_21153_(tag.getFloat("Health"));
    }
}
