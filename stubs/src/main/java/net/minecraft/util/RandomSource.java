// Part of the Minecraft/Fabric stand-in (stubs/): a random number source (level.getRandom()).
package net.minecraft.util;

import java.util.Random;

/**
 * Minecraft's RandomSource also has setSeed, nextLong, nextBoolean and more.
 */
public interface RandomSource {
    static RandomSource create() {
        Random r = new Random();
        return new RandomSource() {
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
        };
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();
}
