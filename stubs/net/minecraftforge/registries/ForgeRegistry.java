// Stand-in for Forge's ForgeRegistry: an id -> value map, optionally with a default value.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();
    @Nullable
    private final ResourceLocation defaultId;

    public ForgeRegistry(@Nullable ResourceLocation defaultId) {
        this.defaultId = defaultId;
    }

    @Override
    @Nullable
    public V getValue(ResourceLocation id) {
        V value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /**
     * An unregistered value gives null here, unlike Forge's ForgeRegistry, which returns the
     * registry's default id when it has one.
     */
    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        return ids.get(value);
    }

    @Override
    public void register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id);
        byId.put(id, value);
        ids.put(value, id);
    }

    @Override
    public Collection<V> getValues() {
        return byId.values();
    }

    @Override
    public HolderLookup.RegistryLookup<V> m_255303_() { // asLookup
        return id -> Optional.ofNullable(byId.get(id));
    }
}
