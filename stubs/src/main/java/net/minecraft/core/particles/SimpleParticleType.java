// Part of the Minecraft/Fabric stand-in (stubs/): a particle without options.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
