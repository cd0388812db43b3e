// Part of the Minecraft/Fabric stand-in (stubs/): ids of client-side level events (no-ops here).
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {}
}
