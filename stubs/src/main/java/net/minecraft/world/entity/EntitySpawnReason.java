// Part of the Minecraft/Fabric stand-in (stubs/): why an entity is being created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    MOB_SUMMONED
}
