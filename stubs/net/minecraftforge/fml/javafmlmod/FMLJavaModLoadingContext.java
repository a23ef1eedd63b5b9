// Stand-in for Forge's FMLJavaModLoadingContext: handed to the @Mod constructor.
package net.minecraftforge.fml.javafmlmod;

import java.util.function.Supplier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus;

    /**
     * Forge builds this context from the mod's container, while here the host passes the mod bus
     * in directly.
     */
    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public <T extends Record & IExtensionPoint<T>> void registerExtensionPoint(Class<? extends IExtensionPoint<T>> point, Supplier<T> extension) {
        ModLoadingContext.get().registerExtensionPoint(point, extension);
    }
}
