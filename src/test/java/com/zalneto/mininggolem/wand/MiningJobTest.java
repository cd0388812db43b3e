/*
 * Runs an end-to-end quarry job on a TestServer. A player fills a stone box, stocks a chest with
 * worker materials and pickaxes, marks the box and the chest with the wand and starts the job. The
 * test then ticks the world and checks the spawned workers, the dug blocks and what ends up in the
 * chest. The count helper sums an item across the chest's slots.
 */
package com.zalneto.mininggolem.wand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiningJobTest {

    /** A 5×3×5 stone box marked with the wand is quarried by two workers into the linked chest. */
    @Test
    void aBoxMarkedWithTheWandIsMinedIntoTheChest(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The chest receives three copper blocks, three carved pumpkins and two iron pickaxes.
            // The wand then marks corners (0,-60,0) and (4,-58,4), links the chest, and a sneaking
            // use starts the job. That box spans 5 x 3 x 5 = 75 blocks.
            String out = t.run("player join Alex 2 -55 8",
                    "fill 0 -60 0 4 -58 4 stone",
                    "setblock 2 -60 7 chest",
                    "player Alex hold minecraft:copper_block 3", "player Alex put 2 -60 7",
                    "player Alex hold minecraft:carved_pumpkin 3", "player Alex put 2 -60 7",
                    "player Alex hold minecraft:iron_pickaxe", "player Alex put 2 -60 7",
                    "player Alex hold minecraft:iron_pickaxe", "player Alex put 2 -60 7",
                    "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 -60 0", "player Alex use 4 -58 4", "player Alex use 2 -60 7",
                    "player Alex use 2 -60 7 sneak");
            assertTrue(out.contains("Marker 2 placed · 2 total · Box 5×3×5"), out);
            assertTrue(out.contains("Ready to start!"), out);
            assertTrue(out.contains("Job started: Mining (5×3×5) · 75 blocks · 1 chest(s)"), out);
            Container chest = (Container) t.level().getBlockEntity(new BlockPos(2, -60, 7));

            t.ticks(100);
            // Three copper + pumpkin pairs, but maxWorkersPerJob (2) caps the workforce; the pairs stay.
            out = t.run("entities", "player Alex useair", "data get block 2 -60 7");
            // Splitting on the entity id counts its occurrences: n matches give n+1 pieces, and
            // the -1 limit keeps a trailing empty piece so a match at the very end still counts.
            assertEquals(2, out.split("minecraft:copper_golem", -1).length - 1, out);
            assertTrue(out.contains("Wand: 1 job(s)") && out.contains("[Overworld] TUNNEL — Workers 2/2"), out);
            assertTrue(out.contains("minecraft:copper_block x3"), out);
            // The second worker spawns over the first and puts no floor block in its cell.
            assertTrue(t.level().getBlockState(new BlockPos(0, -59, 0)).isAir());

            // After 1000 more ticks the job must have finished and removed its golems and text
            // displays.
            out = t.ticks(1000) + t.run("mininggolem debug list-jobs", "entities");
            assertTrue(out.contains("No active jobs in this world."), out);
            assertFalse(out.contains("minecraft:copper_golem") || out.contains("minecraft:text_display"), out);
            // Interior dug out, walls and the marker corner left standing.
            assertTrue(t.level().getBlockState(new BlockPos(2, -59, 2)).isAir());
            assertTrue(t.level().getBlockState(new BlockPos(3, -60, 3)).isAir());
            assertTrue(t.level().getBlockState(new BlockPos(4, -59, 2)).is(Blocks.STONE));
            assertTrue(t.level().getBlockState(new BlockPos(0, -60, 0)).is(Blocks.STONE));
            // The summed damage over every pickaxe stack must reach the cobblestone count, so
            // deposited blocks are tied to tool wear.
            int cobble = count(chest, Items.COBBLESTONE);
            int wear = 0;
            for (int i = 0; i < chest.getContainerSize(); i++) {
                ItemStack s = chest.getItem(i);
                if (s.is(Items.IRON_PICKAXE)) wear += s.getDamageValue();
            }
            assertTrue(cobble >= 20, "cobblestone in chest: " + cobble);
            assertTrue(wear >= cobble, "pickaxe wear " + wear + " < blocks deposited " + cobble);
            assertEquals(1, count(chest, Items.WRITTEN_BOOK));
        }
    }

    /**
     * Adds the stack counts of every matching slot, so an item split over several stacks is
     * counted in full.
     */
    private static int count(Container c, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }
}
