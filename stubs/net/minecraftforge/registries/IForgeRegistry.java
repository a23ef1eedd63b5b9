// Stand-in for Forge's IForgeRegistry: values by id.
package net.minecraftforge.registries;

import java.util.Collection;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface IForgeRegistry<V> {
    /** Unknown ids give the registry's default value, or null when it has none. */
    @Nullable
    V getValue(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    @Nullable
    ResourceLocation getKey(V value);

    void register(ResourceLocation id, V value);

    Collection<V> getValues();
}
