// Stand-in for Minecraft's HolderLookup: a registry's lookup view.
package net.minecraft.core;

public interface HolderLookup {
    interface RegistryLookup<T> extends HolderGetter<T> {}
}
