// Stand-in for Minecraft's GameRules: named rules registered once, with per-server values.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        TYPES.forEach((key, type) -> rules.put(key, type.factory.get()));
    }

    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) { // register
        if (KEYS.containsKey(name)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        Key<T> key = new Key<>(name, category);
        KEYS.put(name, key);
        TYPES.put(key, type);
        return key;
    }

    public static Map<String, Key<?>> keys() {
        return KEYS;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public int m_46215_(Key<IntegerValue> key) { // getInt
        return getRule(key).get();
    }

    public boolean m_46207_(Key<BooleanValue> key) { // getBoolean
        return getRule(key).get();
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public Category getCategory() {
            return category;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        /**
         * Holds only a factory; Minecraft's rule types also carry a command argument type and a
         * callback that runs when a value changes.
         */
        Type(Supplier<T> factory) {
            this.factory = factory;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        /** Returns false when the text is not a valid value. */
        public abstract boolean deserialize(String text);
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> m_46312_(int defaultValue) { // create
            return new Type<>(() -> new IntegerValue(defaultValue));
        }

        public int get() {
            return value;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        public boolean deserialize(String text) {
            // Text that fails to parse is refused and the old value kept, while Minecraft stores 0
            // instead.
            try {
                value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> m_46250_(boolean defaultValue) { // create
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean get() {
            return value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        public boolean deserialize(String text) {
            // Minecraft's BooleanValue accepts any text, reads all but "true" as false and reports
            // nothing; here any other text is refused.
            if (!text.equals("true") && !text.equals("false")) return false;
            value = Boolean.parseBoolean(text);
            return true;
        }
    }
}
