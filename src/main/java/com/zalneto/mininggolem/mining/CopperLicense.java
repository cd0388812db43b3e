package com.zalneto.mininggolem.mining;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.WeatheringCopper;

/**
 * Static helpers for the Copper License feature: maps {@link WeatheringCopper.WeatherState}
 * stages to their copper block items and counts/consumes them from chests.
 */
public final class CopperLicense {

    private CopperLicense() {}

    /**
     * This holds every weather stage in enum declaration order.
     */
    public static final List<WeatheringCopper.WeatherState> CHAIN =
            List.of(WeatheringCopper.WeatherState.values());

    public static Item block(WeatheringCopper.WeatherState stage) {
        // This is the non-waxed block for a stage. Counting and consuming here use only these, so
        // waxed blocks are never counted or taken.
        return Items.COPPER_BLOCK.weathering().pick(stage);
    }

    public static Item waxedBlock(WeatheringCopper.WeatherState stage) {
        return Items.COPPER_BLOCK.waxed().pick(stage);
    }

    /** Total weathering-copper blocks in chests, summed across all stages. */
    public static int countWeathering(List<Container> chests) {
        int total = 0;
        for (WeatheringCopper.WeatherState stage : CHAIN) {
            total += ChestRouter.countItem(chests, block(stage));
        }
        return total;
    }

    /**
     * Starting at {@code preferred} and walking down towards UNAFFECTED, finds the first stage
     * with at least one block in the chests, consumes one block of it and returns that stage.
     * Returns null if no copper of those stages is available.
     */
    public static WeatheringCopper.WeatherState consumeNearest(List<Container> chests,
                                                               WeatheringCopper.WeatherState preferred) {
        // Unlike advanceCopperLicense, the search starts at preferred itself and then walks down.
        WeatheringCopper.WeatherState stage = preferred;
        while (true) {
            if (ChestRouter.countItem(chests, block(stage)) > 0) {
                ChestRouter.consumeRaw(chests, block(stage), 1);
                return stage;
            }
            // UNAFFECTED is the last stage tried. Past it, nothing of the wanted stages is
            // present.
            if (stage == WeatheringCopper.WeatherState.UNAFFECTED) return null;
            stage = stage.previous();
        }
    }
}
