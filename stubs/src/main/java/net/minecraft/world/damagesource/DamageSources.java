// Part of the Minecraft/Fabric stand-in (stubs/): factory of the damage sources a level hands out.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld", null, null); }

    /** Used by the console's kill command. */
    public DamageSource genericKill() { return new DamageSource("genericKill", null, null); }
}
