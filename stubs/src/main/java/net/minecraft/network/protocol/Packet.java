// Part of the Minecraft/Fabric stand-in (stubs/): a packet sent to a client.
package net.minecraft.network.protocol;

public interface Packet {
}
