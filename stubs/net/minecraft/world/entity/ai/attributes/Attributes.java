// Stand-in for Minecraft's Attributes: the vanilla attributes the host knows, registered at start.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Attributes {
    private Attributes() {}

    /**
     * No minimum or maximum is kept, unlike Minecraft's RangedAttribute, so nothing clamps the
     * values set on these.
     */
    public static final Attribute f_22276_ = register("generic.max_health", 20.0); // MAX_HEALTH
    public static final Attribute MOVEMENT_SPEED = register("generic.movement_speed", 0.7);
    public static final Attribute ATTACK_DAMAGE = register("generic.attack_damage", 2.0);
    public static final Attribute ARMOR = register("generic.armor", 0.0);
    public static final Attribute FOLLOW_RANGE = register("generic.follow_range", 32.0);
    public static final Attribute KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", 0.0);

    private static Attribute register(String name, double defaultValue) {
        Attribute attribute = new Attribute(defaultValue);
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("minecraft", name), attribute);
        return attribute;
    }
}
