// Part of the Minecraft/Fabric stand-in (stubs/): a coloured dust particle.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
