// Stand-in for Minecraft's Item: an item kind.
package net.minecraft.world.item;

public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public int getMaxStackSize() {
        return properties.maxStackSize;
    }

    public static class Properties {
        int maxStackSize = 64;

        /**
         * Minecraft throws here if durability was already set; this stub takes any size.
         */
        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
