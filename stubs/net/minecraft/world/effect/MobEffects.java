// Stand-in for Minecraft's MobEffects: the vanilla effects the host knows, registered at start.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class MobEffects {
    private MobEffects() {}

    /**
     * Only ten vanilla effects exist here, each just a beneficial flag, without Minecraft's
     * category, colour or attribute modifiers.
     */
    public static final MobEffect MOVEMENT_SPEED = register("speed", true);
    public static final MobEffect MOVEMENT_SLOWDOWN = register("slowness", false);
    public static final MobEffect DAMAGE_BOOST = register("strength", true);
    public static final MobEffect WEAKNESS = register("weakness", false);
    public static final MobEffect REGENERATION = register("regeneration", true);
    public static final MobEffect DAMAGE_RESISTANCE = register("resistance", true);
    public static final MobEffect FIRE_RESISTANCE = register("fire_resistance", true);
    public static final MobEffect INVISIBILITY = register("invisibility", true);
    public static final MobEffect NIGHT_VISION = register("night_vision", true);
    public static final MobEffect POISON = register("poison", false);

    private static MobEffect register(String name, boolean beneficial) {
        MobEffect effect = new MobEffect(beneficial);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", name), effect);
        return effect;
    }
}
