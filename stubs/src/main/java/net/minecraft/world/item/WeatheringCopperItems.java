// Part of the Minecraft/Fabric stand-in (stubs/): the copper block items of every weather stage, plain and waxed.
package net.minecraft.world.item;

import net.minecraft.world.level.block.WeatheringCopper;

public record WeatheringCopperItems(Stages weathering, Stages waxed) {

    /** One item per stage, in WeatherState order (unaffected, exposed, weathered, oxidized). */
    public record Stages(Item unaffected, Item exposed, Item weathered, Item oxidized) {
        public Item pick(WeatheringCopper.WeatherState stage) {
            return switch (stage.ordinal()) {
                case 0 -> unaffected;
                case 1 -> exposed;
                case 2 -> weathered;
                default -> oxidized;
            };
        }
    }
}
