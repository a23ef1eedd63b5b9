// Stand-in for Minecraft's Blocks: the vanilla blocks the host knows, registered at start.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    private Blocks() {}

    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().air())); // AIR
    public static final Block CAVE_AIR = register("cave_air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    public static final Block VOID_AIR = register("void_air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.m_284310_().noCollission()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50222_ = register("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_())); // STONE_BRICKS
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * BEACON and TORCH are plain Blocks here; Minecraft makes them a BeaconBlock, which has a
     * block entity, and a TorchBlock.
     */
    public static final Block BEACON = register("beacon", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.m_284310_().noCollission()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_()));

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
