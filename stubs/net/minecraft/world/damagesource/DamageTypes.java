// Stand-in for Minecraft's DamageTypes: damage type keys.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    private DamageTypes() {}

    /**
     * Only these three vanilla damage type keys exist in this stub.
     */
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world"); // FELL_OUT_OF_WORLD
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> FALL = key("fall");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", name));
    }
}
