// Part of the Minecraft/Fabric stand-in (stubs/): a display entity's transform (translation, rotations, scale).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
}
