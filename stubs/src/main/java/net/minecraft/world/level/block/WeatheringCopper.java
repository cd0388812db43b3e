// Part of the Minecraft/Fabric stand-in (stubs/): the oxidation stages of copper.
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    enum WeatherState {
        UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED;

        /** The next stage; OXIDIZED stays OXIDIZED. */
        public WeatherState next() { return values()[Math.min(ordinal() + 1, 3)]; }

        /** The stage before; UNAFFECTED stays UNAFFECTED. */
        public WeatherState previous() { return values()[Math.max(ordinal() - 1, 0)]; }
    }
}
