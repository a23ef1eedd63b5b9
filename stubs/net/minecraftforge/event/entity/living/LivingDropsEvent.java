// Stand-in for Forge's LivingDropsEvent: a dying entity's drops; cancelling drops nothing.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingDropsEvent extends LivingEvent {
    public LivingDropsEvent(LivingEntity entity) {
        super(entity);
    }
}
