// Part of the Minecraft/Fabric stand-in (stubs/): a particle to send (client-only effect; sending is a no-op).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
