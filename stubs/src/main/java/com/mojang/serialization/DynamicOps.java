// Part of the Minecraft/Fabric stand-in (stubs/): DataFixerUpper data format marker (only JSON exists here).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
