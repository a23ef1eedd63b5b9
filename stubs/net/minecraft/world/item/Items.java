// Stand-in for Minecraft's Items: the vanilla items the host knows, registered at start.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item GOLDEN_APPLE = register("golden_apple", 64);
    public static final Item f_42584_ = register("ender_pearl", 16); // ENDER_PEARL
    public static final Item ARROW = register("arrow", 64);
    public static final Item BOW = register("bow", 1);
    public static final Item STONE_SWORD = register("stone_sword", 1);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item IRON_HELMET = register("iron_helmet", 1);
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", 1);
    public static final Item SHIELD = register("shield", 1);

    private static Item register(String name, int maxStackSize) {
        // Only the stack size is set, while Minecraft also gives the swords, bow, armour and
        // shield a durability, so here they never break or take damage.
        Item item = new Item(new Item.Properties().stacksTo(maxStackSize));
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
