// Stand-in for Minecraft's Registry: values by id, with a lookup view.
package net.minecraft.core;

public interface Registry<T> {
    HolderLookup.RegistryLookup<T> m_255303_(); // asLookup
}
