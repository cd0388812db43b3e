package com.zalneto.mininggolem.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Woodcutting, Farming, Fishing and Lava Farm started with the wand, on a grass plain at y 0. */
class GatheringJobsTest {

    /** A log clicked as the one marker, a tree beside it: the tree is chopped into the chest and replanted. */
    @Test
    void woodcuttingChopsTheTreeIntoTheChestAndReplants(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            String out = t.run(plain("fill 5 1 5 5 2 5 oak_log", "setblock 5 3 5 oak_leaves", "setblock 0 1 0 oak_log",
                    "setblock 2 1 0 chest", "player Alex hold mininggolem:golem_wand", "player Alex use 0 1 0",
                    "player Alex use 2 1 0", "player Alex use 2 1 0 sneak"));
            assertTrue(out.contains("Job started: Wood-cutting · anchor (0,1,0) · 16-block radius"), out);
            t.run(put(2, 1, 0, "copper_block", "carved_pumpkin", "oak_sapling"));
            t.ticks(20);
            assertEquals("Need axe", status(t));

            t.run(put(2, 1, 0, "iron_axe"));
            t.ticks(420);
            Container chest = container(t, 2, 1, 0);
            assertEquals(2, count(chest, Items.OAK_LOG));
            assertTrue(block(t, 5, 1, 5, Blocks.OAK_SAPLING));
            // The marker log is never chopped, and the worker did not stay stuck on it.
            assertTrue(block(t, 0, 1, 0, Blocks.OAK_LOG));
            assertEquals("Idle - no trees in range", status(t));
        }
    }

    /**
     * The lowest log of an oak clicked as the marker, two workers spawned in it; a trunk 15 blocks
     * away on the scan box's staircase cell (y 3), its leaf on the box's wall: both trees go to the chest.
     */
    @Test
    void woodcuttingCutsTheMarkedTreeAndTreesAtTheEdgeOfItsRange(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run(plain("fill -1 4 -1 1 4 1 oak_leaves", "fill 0 1 0 0 4 0 oak_log", "fill -1 1 -15 -1 4 -15 oak_log",
                    "setblock -1 4 -16 oak_leaves", "setblock 2 1 0 chest", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 1 0", "player Alex use 2 1 0", "player Alex use 2 1 0 sneak"));
            t.run(put(2, 1, 0, "iron_axe", "iron_axe", "copper_block 2", "carved_pumpkin 2"));
            // Both workers chop the same log; the one that did not break it gets no head start on the next.
            GolemJob job = GolemJobManager.forLevel(t.level()).all().iterator().next();
            TunnelAfkExpeditionTest.ticksToNextBreak(t, job);
            assertTrue(TunnelAfkExpeditionTest.ticksToNextBreak(t, job) > 10);
            t.ticks(1000);
            assertEquals(7, count(container(t, 2, 1, 0), Items.OAK_LOG));
            for (int y = 2; y <= 4; y++) assertTrue(t.level().getBlockState(new BlockPos(0, y, 0)).isAir());
            for (int y = 1; y <= 4; y++) assertTrue(t.level().getBlockState(new BlockPos(-1, y, -15)).isAir());
            assertTrue(t.level().getBlockState(new BlockPos(-1, 4, -16)).isAir());
            assertEquals("Idle - no trees in range", status(t));
        }
    }

    /** A composter anchor over wheat and a pumpkin stem: ripe crops and fruit go to the chest, crops are replanted, bone meal is used. */
    @Test
    void farmingHarvestsReplantsAndBonemeals(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            String out = t.run(plain("fill -2 0 2 0 0 2 farmland", "setblock -2 1 2 wheat[age=7]",
                    "setblock -1 1 2 wheat[age=0]", "setblock 0 1 2 pumpkin_stem[age=7]", "setblock 0 1 3 pumpkin",
                    "setblock 0 1 0 composter", "setblock 2 1 0 chest", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 1 0", "player Alex use 2 1 0", "player Alex use 2 1 0 sneak"));
            assertTrue(out.contains("Job started: Farming · anchor (0,1,0)"), out);
            t.run(put(2, 1, 0, "wheat_seeds", "bone_meal 2", "copper_block", "carved_pumpkin"));
            t.ticks(100);
            Container chest = container(t, 2, 1, 0);
            assertTrue(count(chest, Items.WHEAT) >= 1);
            assertEquals(1, count(chest, Items.PUMPKIN));
            assertEquals(0, count(chest, Items.BONE_MEAL));
            assertTrue(block(t, -2, 1, 2, Blocks.WHEAT));
            assertTrue(block(t, 0, 1, 2, Blocks.PUMPKIN_STEM));
            assertTrue(t.level().getBlockState(new BlockPos(0, 1, 3)).isAir());
            assertTrue(status(t).startsWith("Farming… "), status(t));
        }
    }

    /** A barrel by a pond with a rod: catches land in the barrel, the rod wears, the status counts them. */
    @Test
    void fishingCatchesIntoTheBarrelAndWearsTheRod(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            String out = t.run(plain("fill 2 0 2 3 0 3 water", "setblock 0 1 0 barrel", "setblock -9 1 -9 barrel",
                    "player Alex hold mininggolem:golem_wand", "player Alex use -9 1 -9", "player Alex use -9 1 -9 sneak",
                    "player Alex use -9 1 -9"));
            assertTrue(out.contains("Job not started — need water within 8 blocks of the barrel"), out);
            // The nearest water is at (+7, 0, +7): within the cube of 8 around the barrel, not the sphere the worker fishes in.
            out = t.run("setblock -5 0 -5 barrel", "player Alex use -5 0 -5", "player Alex use -5 0 -5 sneak",
                    "player Alex use -5 0 -5", "player Alex use 0 1 0", "player Alex use 0 1 0 sneak");
            assertTrue(out.contains("Job not started — need water within 8 blocks of the barrel"), out);
            assertTrue(out.contains("Job started: Fishing · anchor (0,1,0) · 1 barrel(s)"), out);
            t.run(put(0, 1, 0, "fishing_rod", "copper_block", "carved_pumpkin"));
            t.ticks(5);
            Thread.sleep(1000); // the catch rate is shown once a second has passed since the first cast
            t.ticks(1500);
            Container barrel = container(t, 0, 1, 0);
            int fish = count(barrel, Items.COD) + count(barrel, Items.SALMON) + count(barrel, Items.PUFFERFISH)
                    + count(barrel, Items.TROPICAL_FISH);
            int wear = 0;
            for (int i = 0; i < barrel.getContainerSize(); i++) {
                if (barrel.getItem(i).is(Items.FISHING_ROD)) wear = barrel.getItem(i).getDamageValue();
            }
            assertTrue(fish >= 1, "fish in barrel: " + fish);
            assertTrue(wear >= 3, "rod wear: " + wear);
            assertTrue(status(t).matches("Fishing… " + "\\d+ caught \\(\\d+\\.\\d/min\\)"), status(t));
        }
    }

    /** Cauldron markers, one full of lava, one under pointed dripstone: the lava goes to the chest in a bucket. */
    @Test
    void lavaFarmEmptiesFullCauldronsIntoBuckets(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // No lava over the dripstone here, so the second cauldron stays empty during the test.
            String out = t.run(plain("setblock 0 1 0 lava_cauldron", "setblock 1 1 0 cauldron", "setblock 1 3 0 pointed_dripstone",
                    "setblock 1 4 0 stone", "setblock 0 1 -2 chest", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 1 0", "player Alex use 1 1 0", "player Alex use 0 1 -2", "player Alex use 0 1 -2 sneak"));
            assertTrue(out.contains("Job started: Lava Farm · 2 cauldron(s) · 1 chest(s)"), out);
            t.run(put(0, 1, -2, "copper_block", "carved_pumpkin"));
            t.ticks(20);
            assertEquals("No empty bucket in chest", status(t));
            assertTrue(block(t, 0, 1, 0, Blocks.LAVA_CAULDRON));

            t.run(put(0, 1, -2, "bucket 2"));
            t.ticks(40);
            Container chest = container(t, 0, 1, -2);
            assertEquals(1, count(chest, Items.LAVA_BUCKET));
            assertEquals(1, count(chest, Items.BUCKET));
            assertTrue(block(t, 0, 1, 0, Blocks.CAULDRON));
            assertEquals("Waiting for cauldron to fill", status(t));
            // The worker spawned over the first cauldron without clearing the farm around it.
            assertTrue(block(t, 1, 3, 0, Blocks.POINTED_DRIPSTONE));
        }
    }

    /**
     * Woodcutting rules: a block is worked on until it breaks, logs before leaves (iron axe: a log
     * takes 30 ticks, a leaf 18); the sapling of the felled log's kind is planted before any other.
     */
    @Test
    void woodcuttingFellsLogByLogAndReplantsTheMatchingSapling(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run(plain("fill 5 1 5 5 2 5 oak_log", "fill 4 3 4 6 3 6 oak_leaves", "setblock 0 1 0 stone",
                    "setblock 2 1 0 chest", "player Alex hold mininggolem:golem_wand", "player Alex use 0 1 0",
                    "player Alex use 2 1 0", "player Alex use 2 1 0 sneak"));
            t.run(put(2, 1, 0, "birch_sapling", "oak_sapling", "iron_axe", "copper_block", "carved_pumpkin"));
            t.ticks(45);
            assertTrue(t.level().getBlockState(new BlockPos(5, 1, 5)).isAir());
            assertTrue(block(t, 5, 2, 5, Blocks.OAK_LOG));
            for (int x = 4; x <= 6; x++) for (int z = 4; z <= 6; z++) assertTrue(block(t, x, 3, z, Blocks.OAK_LEAVES));

            t.ticks(400);
            assertTrue(block(t, 5, 1, 5, Blocks.OAK_SAPLING));
            assertEquals(1, count(container(t, 2, 1, 0), Items.BIRCH_SAPLING));
        }
    }

    /**
     * Farming rules: a composter with no farmland near says so; a crop whose drops do not fit in
     * the chest is left standing.
     */
    @Test
    void farmingNeedsFarmlandAndRoomForTheDrops(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run(plain("setblock -6 1 -6 composter", "setblock -6 1 -4 chest", "player Alex hold mininggolem:golem_wand",
                    "player Alex use -6 1 -6", "player Alex use -6 1 -4", "player Alex use -6 1 -4 sneak"));
            t.run(put(-6, 1, -4, "copper_block", "carved_pumpkin"));
            t.ticks(10);
            assertEquals("Farming — no farmland reachable from composter", status(t));

            t.run("setblock 4 0 6 farmland", "setblock 4 1 6 wheat[age=7]", "setblock 4 1 4 composter",
                    "setblock 6 1 4 chest", "player Alex use 4 1 4", "player Alex use 6 1 4", "player Alex use 6 1 4 sneak");
            String[] filler = new String[24]; // with the handbook, copper and pumpkin the 27 slots are full
            java.util.Arrays.fill(filler, "stone 64");
            t.run(put(6, 1, 4, filler));
            t.run(put(6, 1, 4, "copper_block", "carved_pumpkin"));
            t.ticks(10);
            assertTrue(block(t, 4, 1, 6, Blocks.WHEAT));
            assertEquals(0, count(container(t, 6, 1, 4), Items.WHEAT));
            assertTrue(GolemJobManager.forLevel(t.level()).all().stream()
                    .anyMatch(j -> "⏸ Farming — chests full, empty to resume".equals(j.getStatusText())));
        }
    }

    // ---- helpers

    /** Alex on a 17×17 grass plain at y 0 (daylight), then the given lines. */
    private static String[] plain(String... lines) {
        String[] all = new String[lines.length + 2];
        all[0] = "player join Alex 0 1 -3";
        all[1] = "fill -8 0 -8 8 0 8 grass_block";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return all;
    }

    /** Console lines that put each "id [count]" into the container at x y z; Alex holds the wand again after. */
    private static String[] put(int x, int y, int z, String... stacks) {
        String[] lines = new String[stacks.length * 2 + 1];
        for (int i = 0; i < stacks.length; i++) {
            lines[2 * i] = "player Alex hold minecraft:" + stacks[i];
            lines[2 * i + 1] = "player Alex put " + x + " " + y + " " + z;
        }
        lines[lines.length - 1] = "player Alex hold mininggolem:golem_wand";
        return lines;
    }

    private static String status(TestServer t) {
        GolemJob job = GolemJobManager.forLevel(t.level()).all().iterator().next();
        return job.getStatusText();
    }

    private static boolean block(TestServer t, int x, int y, int z, Block block) {
        return t.level().getBlockState(new BlockPos(x, y, z)).is(block);
    }

    private static Container container(TestServer t, int x, int y, int z) {
        return (Container) t.level().getBlockEntity(new BlockPos(x, y, z));
    }

    private static int count(Container c, Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }
}
