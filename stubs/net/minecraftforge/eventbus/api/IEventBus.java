// Stand-in for Forge's IEventBus: registers handlers and posts events to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, an instance its non-static ones. */
    void register(Object target);

    /** The event type is resolved from the consumer's type argument. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    /** Returns true if the event was cancelled. */
    boolean post(Event event);
}
