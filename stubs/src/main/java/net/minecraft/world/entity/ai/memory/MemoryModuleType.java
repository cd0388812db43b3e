// Part of the Minecraft/Fabric stand-in (stubs/): a typed key for a mob's brain memory.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public final class MemoryModuleType<U> {
    /** The workstation a villager has claimed. */
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>();

    private MemoryModuleType() {}
}
