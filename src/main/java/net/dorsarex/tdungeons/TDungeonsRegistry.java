/*
 * Declares the mod's deferred registers under the tdungeons namespace and one entity_holder entry
 * in each: a block, its block item and its block entity type. The item and block entity suppliers
 * call ENTITY_HOLDER.get(), which works because Forge fills the block registry before items and
 * block entity types.
 */
package net.dorsarex.tdungeons;

import net.dorsarex.tdungeons.block.EntityHolderBlock;
import net.dorsarex.tdungeons.block.EntityHolderBlockEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TDungeonsRegistry {

    private TDungeonsRegistry() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "tdungeons");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "tdungeons");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "tdungeons");

    public static final RegistryObject<Block> ENTITY_HOLDER = BLOCKS.register(
            "entity_holder", EntityHolderBlock::new);

    public static final RegistryObject<Item> ENTITY_HOLDER_ITEM = ITEMS.register(
            "entity_holder", () -> new BlockItem(ENTITY_HOLDER.get(), new Item.Properties()));

    /**
     * The type is valid only for the entity_holder block and is built with a null data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<EntityHolderBlockEntity>> ENTITY_HOLDER_BE =
            BLOCK_ENTITIES.register("entity_holder", () -> BlockEntityType.Builder.m_155273_(
                    EntityHolderBlockEntity::new, ENTITY_HOLDER.get()).m_58966_(null));

    /**
     * Must run during mod construction, as the tdungeons constructor does, so the three registers
     * hook the registry events before they fire.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }
}
