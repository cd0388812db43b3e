package com.zalneto.mininggolem.wand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WandDataTest {

    @Test
    void selectionTogglesAndClears() {
        ItemStack wand = new ItemStack(Items.STICK);
        BlockPos a = new BlockPos(1, 2, 3);
        BlockPos b = new BlockPos(-4, 5, 6);
        assertFalse(WandSelection.hasSelection(wand));

        assertTrue(WandSelection.toggleMarker(wand, a));
        assertTrue(WandSelection.toggleMarker(wand, b));
        assertFalse(WandSelection.toggleMarker(wand, a));
        assertEquals(List.of(b), WandSelection.getMarkers(wand));
        assertTrue(WandSelection.toggleChest(wand, a));
        WandSelection.setTaskAnchor(wand, b);
        WandSelection.setReadyHintShown(wand, true);
        assertEquals(b, WandSelection.getTaskAnchor(wand));
        assertTrue(WandSelection.isReadyHintShown(wand));

        WandSelection.clear(wand);
        assertFalse(WandSelection.hasSelection(wand));
        assertNull(WandSelection.getTaskAnchor(wand));
        assertFalse(WandSelection.isReadyHintShown(wand));
    }

    @Test
    void imprintKeepsJobRefsUntilTheLastIsRemoved() {
        ItemStack wand = new ItemStack(Items.STICK);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        WandSelection.toggleMarker(wand, new BlockPos(0, 0, 0));

        WandImprint.imprint(wand, first, "minecraft:overworld", "Alex");
        WandImprint.imprint(wand, second, "minecraft:overworld", "Steve");
        assertEquals(List.of(new JobRef("minecraft:overworld", first), new JobRef("minecraft:overworld", second)),
                WandImprint.getJobRefs(wand));
        assertEquals("Steve", WandImprint.getOwnerName(wand).orElseThrow());

        WandImprint.removeJob(wand, first);
        assertEquals(List.of(new JobRef("minecraft:overworld", second)), WandImprint.getJobRefs(wand));
        assertTrue(WandSelection.hasSelection(wand));

        WandImprint.removeJob(wand, second);
        assertFalse(WandImprint.isImprinted(wand));
        assertTrue(WandImprint.getOwnerName(wand).isEmpty());
        assertFalse(WandSelection.hasSelection(wand), "removing the last job clears the selection too");
    }
}
