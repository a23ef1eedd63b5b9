// Stand-in for Forge's PlayerInteractEvent: a player uses something; RightClickItem is using a held item.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerInteractEvent extends LivingEvent {
    private final ItemStack stack;

    public PlayerInteractEvent(Player player, ItemStack stack) {
        super(player);
        this.stack = stack;
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    /**
     * Gives the stack passed in; Forge reads it from the player's hand.
     */
    public ItemStack getItemStack() {
        return stack;
    }

    public Level getLevel() {
        return getEntity().m_9236_();
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, ItemStack stack) {
            super(player, stack);
        }
    }
}
