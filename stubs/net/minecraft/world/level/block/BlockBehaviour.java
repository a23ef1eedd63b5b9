// Stand-in for Minecraft's BlockBehaviour: a block's properties.
package net.minecraft.world.level.block;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        boolean air;
        boolean collision = true;

        public static Properties m_284310_() { // of
            return new Properties();
        }

        /**
         * air() also turns collision off here, while Minecraft's air() only sets the air flag.
         */
        public Properties air() {
            this.air = true;
            return noCollission();
        }

        public Properties noCollission() {
            this.collision = false;
            return this;
        }
    }
}
