// Part of the Minecraft/Fabric stand-in (stubs/): sound categories the mod uses.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, NEUTRAL
}
