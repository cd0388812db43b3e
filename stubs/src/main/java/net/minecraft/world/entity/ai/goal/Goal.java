// Part of the Minecraft/Fabric stand-in (stubs/): one piece of mob AI run by a GoalSelector.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract void tick();
}
