// Part of the Minecraft/Fabric stand-in (stubs/): a sound (client-only effect; playing is a no-op).
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
