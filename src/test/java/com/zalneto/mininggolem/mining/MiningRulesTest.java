/*
 * Checks the mining rules one at a time on a TestServer world: the wand's start checks, how
 * ChestRouter spreads drops over hoppers and chests, how ToolRouter hands tools to workers, how
 * SkipPredicate classifies a cell, and the torch and sealing helpers. Only the first case goes
 * through the wand and server ticks; the others build a GolemJob over BOX with a hand-made
 * container list and call the static helpers directly, with no worker running.
 */
package com.zalneto.mininggolem.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.sealing.SealHandler;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiningRulesTest {

    /**
     * Corners are inclusive, so BOX spans 7×5×7 = 245 cells with its centre at (3,-58,3); the
     * first case's start and overlap messages rest on these numbers.
     */
    private static final BoundingBox BOX = new BoundingBox(0, -60, 0, 6, -56, 6);

    /** The checks a shift-right-click runs before a job starts, and the status of a job without a pickaxe. */
    @Test
    void startChecksAndTheNoToolStatus(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The first batch walks the refusals: a sneak-use with one marker, then with two
            // markers and no chest, two clears (the second finds nothing), and a box from
            // (10,-60,0) to (11,-58,1) refused as too small even after the double chest is linked.
            String out = t.run("player join Alex 3 -55 10", "fill 0 -60 0 6 -56 6 stone",
                    "setblock 10 -60 0 stone", "setblock 11 -58 1 stone", "setblock 8 -55 8 stone",
                    "setblock 3 -60 9 chest[type=left,facing=north]", "setblock 4 -60 9 chest[type=right,facing=north]",
                    "setblock 3 -60 12 chest",
                    "player Alex hold minecraft:copper_block", "player Alex put 3 -60 9",
                    "player Alex hold minecraft:carved_pumpkin", "player Alex put 3 -60 9",
                    "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 -60 0", "player Alex use 0 -60 0 sneak",
                    "player Alex use 6 -56 6", "player Alex use 6 -56 6 sneak",
                    "player Alex useair sneak", "player Alex useair sneak",
                    "player Alex use 10 -60 0", "player Alex use 11 -58 1", "player Alex use 3 -60 9",
                    "player Alex use 3 -60 9 sneak", "player Alex useair sneak");
            assertTrue(out.contains("Job not started — need ≥2 markers"), out);
            assertTrue(out.contains("Job not started — need ≥1 linked chest"), out);
            assertTrue(out.contains("Selection cleared") && out.contains("Nothing to clear"), out);
            assertTrue(out.contains("Double chest linked — shift-RC the chest to start (2 positions total)"), out);
            assertTrue(out.contains("Job not started — box too small"), out);
            assertFalse(out.contains("Job started"), out);

            // The other half of the linked double chest starts the job; a second box over it is refused.
            out = t.run("player Alex use 0 -60 0", "player Alex use 6 -56 6", "player Alex use 3 -60 9",
                    "player Alex use 4 -60 9 sneak",
                    "player Alex hold mininggolem:golem_wand",
                    "player Alex use 2 -57 2", "player Alex use 8 -55 8", "player Alex use 3 -60 12",
                    "player Alex use 3 -60 12 sneak");
            assertTrue(out.contains("Job started: Mining (7×5×7) · 245 blocks · 2 chest(s)"), out);
            assertTrue(out.contains("Job not started — overlaps existing job centred at (3,-58,3)"), out);

            // A few ticks let the job spawn its worker; with no pickaxe stocked it reports one
            // worker and the idle status.
            t.ticks(5);
            out = t.run("mininggolem debug list-jobs");
            assertTrue(out.contains("Active jobs (1)") && out.contains("workers=1")
                    && out.contains("status=\"Worker idle — no tools in chest\""), out);
        }
    }

    /** Drops go to linked hoppers first and only there; chests top up matching stacks before empty slots. */
    @Test
    void depositGoesToHoppersFirstThenFillsChests(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run("player join Alex 0 -55 0", "setblock 0 -60 0 chest",
                    "setblock 3 -60 0 chest[type=left,facing=north]", "setblock 4 -60 0 chest[type=right,facing=north]",
                    "setblock 6 -60 0 hopper");
            ServerLevel level = t.level();
            GolemJob job = new GolemJob(UUID.randomUUID(), "Alex", BOX, List.of(), List.of(
                    new BlockPos(0, -60, 0), new BlockPos(3, -60, 0), new BlockPos(4, -60, 0), new BlockPos(6, -60, 0)));
            List<Container> all = ChestRouter.resolveChests(level, job);
            List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
            // The double chest is one 54-slot container; the hopper is also a store.
            assertEquals(List.of(27, 54, 5), all.stream().map(Container::getContainerSize).toList());
            assertEquals(1, hoppers.size());
            Container single = all.get(0), dbl = all.get(1), hopper = hoppers.get(0);
            List<ItemStack> drops = List.of(new ItemStack(Items.COBBLESTONE, 10));

            assertEquals(ChestRouter.DepositResult.DEPOSITED, ChestRouter.checkDepositWithHopperPriority(drops, hoppers, all));
            ChestRouter.depositWithHopperPriority(drops, hoppers, all);
            // The hopper is also in all, so 10 in hoppers and 10 in all means all ten went to the
            // hopper and none to a chest.
            assertEquals(10, ChestRouter.countItem(hoppers, Items.COBBLESTONE));
            assertEquals(10, ChestRouter.countItem(all, Items.COBBLESTONE));
            for (int i = 0; i < 5; i++) hopper.setItem(i, new ItemStack(Items.DIRT, 64));
            // With every hopper slot full the check reports HOPPERS_FULL even though the chests
            // are empty.
            assertEquals(ChestRouter.DepositResult.HOPPERS_FULL, ChestRouter.checkDepositWithHopperPriority(drops, hoppers, all));

            List<Container> chests = List.of(single, dbl);
            dbl.setItem(30, new ItemStack(Items.COBBLESTONE, 60));
            // Slot 30 holds 60, so 4 of the 10 top it up to 64 and the other 6 go to the single
            // chest's first empty slot, although that chest comes first in the list.
            ChestRouter.depositWithHopperPriority(drops, List.of(), chests);
            assertEquals(64, dbl.getItem(30).getCount());
            assertEquals(6, single.getItem(0).getCount());
            // Filling every empty slot with dirt leaves cobblestone room only in cobblestone
            // stacks: 64 − 6 = 58 in the single chest, none in the double.
            for (Container c : chests) {
                for (int i = 0; i < c.getContainerSize(); i++) {
                    if (c.getItem(i).isEmpty()) c.setItem(i, new ItemStack(Items.DIRT, 64));
                }
            }
            // Only the 58 free in the cobblestone stack in the single chest are left.
            assertEquals(ChestRouter.DepositResult.CHESTS_FULL,
                    ChestRouter.checkDepositWithHopperPriority(List.of(new ItemStack(Items.COBBLESTONE, 59)), List.of(), chests));
            assertEquals(ChestRouter.DepositResult.DEPOSITED,
                    ChestRouter.checkDepositWithHopperPriority(List.of(new ItemStack(Items.COBBLESTONE, 58)), List.of(), chests));
        }
    }

    /** Each worker reserves the best free usable tool of the block's category; skips leave walls, markers and stairs. */
    @Test
    void toolChoiceAndWhatIsSkipped(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run("player join Alex 3 -55 10", "fill 0 -60 0 6 -56 6 stone", "setblock 3 -57 3 dirt",
                    "setblock 2 -57 2 air", "setblock 3 -60 9 chest");
            ServerLevel level = t.level();
            Container chest = (Container) level.getBlockEntity(new BlockPos(3, -60, 9));
            ItemStack broken = new ItemStack(Items.DIAMOND_PICKAXE);
            // Damage equal to the max durability leaves no use, so this diamond pickaxe must be
            // passed over despite its tier.
            broken.setDamageValue(broken.getMaxDamage());
            chest.setItem(0, new ItemStack(Items.WOODEN_PICKAXE));
            chest.setItem(1, new ItemStack(Items.IRON_PICKAXE));
            chest.setItem(2, broken);
            chest.setItem(3, new ItemStack(Items.IRON_SHOVEL));
            chest.setItem(4, new ItemStack(Items.STICK));
            GolemJob job = new GolemJob(UUID.randomUUID(), "Alex", BOX,
                    List.of(new BlockPos(0, -60, 0), new BlockPos(6, -56, 6)), List.of(new BlockPos(3, -60, 9)));
            List<Container> chests = ChestRouter.resolveChests(level, job);
            // The slot index is built from the chest before any request; it is refreshed again
            // below once slots 5 and 6 are filled.
            job.refreshToolSlotIndex(chests, ToolRouter::categoryOf, s -> true);
            UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();

            // a takes the iron pickaxe, b gets the wooden one because a holds the iron, and c gets
            // nothing because the broken diamond and the stick do not qualify.
            assertSame(chest.getItem(1), ToolRouter.ensureToolFor(level, job, a, ToolCategory.PICKAXE, chests));
            assertSame(chest.getItem(0), ToolRouter.ensureToolFor(level, job, b, ToolCategory.PICKAXE, chests));
            assertTrue(ToolRouter.ensureToolFor(level, job, c, ToolCategory.PICKAXE, chests).isEmpty());
            // A second category for the same worker adds to its reservations instead of replacing
            // the pickaxe.
            assertSame(chest.getItem(3), ToolRouter.ensureToolFor(level, job, a, ToolCategory.SHOVEL, chests));
            assertEquals(EnumSet.of(ToolCategory.PICKAXE, ToolCategory.SHOVEL), ToolRouter.availableCategories(job, a));
            // With the game's default speed of 1.0, a tier's speed is in its rules: a worn diamond
            // pickaxe still beats a fresh stone one.
            ItemStack stone = new ItemStack(Items.STONE_PICKAXE), diamond = new ItemStack(Items.DIAMOND_PICKAXE);
            for (ItemStack s : List.of(stone, diamond)) s.set(DataComponents.TOOL, new Tool(s.get(DataComponents.TOOL).rules(), 1f, 1));
            // About 1500 of the diamond pickaxe's 1561 durability is used, yet c is given it over
            // the fresh stone pickaxe.
            diamond.setDamageValue(1500);
            chest.setItem(5, stone);
            chest.setItem(6, diamond);
            job.refreshToolSlotIndex(chests, ToolRouter::categoryOf, s -> true);
            assertSame(diamond, ToolRouter.ensureToolFor(level, job, c, ToolCategory.PICKAXE, chests));
            assertEquals(ToolCategory.PICKAXE, ToolRouter.categoryFor(Blocks.STONE.defaultBlockState()));
            assertEquals(ToolCategory.SHOVEL, ToolRouter.categoryFor(Blocks.DIRT.defaultBlockState()));
            assertEquals(ToolCategory.AXE, ToolRouter.categoryFor(Blocks.OAK_LOG.defaultBlockState()));
            assertFalse(BreakMechanics.canHarvest(new ItemStack(Items.WOODEN_PICKAXE), Blocks.DIAMOND_ORE.defaultBlockState()));
            assertTrue(BreakMechanics.canHarvest(new ItemStack(Items.IRON_PICKAXE), Blocks.DIAMOND_ORE.defaultBlockState()));

            Set<ToolCategory> none = EnumSet.noneOf(ToolCategory.class), pick = EnumSet.of(ToolCategory.PICKAXE);
            // Stone is skipped when no category is available, while dirt, which drops without a
            // tool, is still mined.
            assertEquals(SkipPredicate.SkipResult.TOOL_REQUIRED_BUT_MISSING, SkipPredicate.check(level, new BlockPos(3, -58, 3), job, none));
            assertEquals(SkipPredicate.SkipResult.NO_SKIP, SkipPredicate.check(level, new BlockPos(3, -58, 3), job, pick));
            assertEquals(SkipPredicate.SkipResult.NO_SKIP, SkipPredicate.check(level, new BlockPos(3, -57, 3), job, none));
            assertEquals(SkipPredicate.SkipResult.AIR, SkipPredicate.check(level, new BlockPos(2, -57, 2), job, pick));
            // x 6 is BOX's east face, so (6,-58,3) is a wall cell left standing.
            assertEquals(SkipPredicate.SkipResult.BOUNDARY, SkipPredicate.check(level, new BlockPos(6, -58, 3), job, pick));
            assertEquals(SkipPredicate.SkipResult.MARKER, SkipPredicate.check(level, new BlockPos(0, -60, 0), job, pick));
            // The world at (1,-56,1) still holds stone from the fill, so this result comes from
            // where the cell lies in BOX, not from a ladder there.
            assertEquals(SkipPredicate.SkipResult.MOD_PLACED_LADDER, SkipPredicate.check(level, new BlockPos(1, -56, 1), job, pick));
            // The spiral stair at (2,-57,1) is climbed westward from the one at (3,-58,1), so it faces west.
            assertEquals(Direction.WEST, StaircaseBuilder.stairFacingForY(BOX, -57));
        }
    }

    /** A dark cell gets a wall torch from the chest; water next to a dug cell is sealed with a chest block. */
    @Test
    void darkCellsAreLitAndExposedWaterIsSealed(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The fill wraps BOX in stone; (4,-58,3) is the only air next to the cursor, which is
            // where the torch must go.
            t.run("player join Alex 3 -55 10", "fill -1 -60 -1 7 -54 7 stone",
                    "setblock 4 -58 3 air", "setblock 2 -55 2 water", "setblock 3 -60 9 chest");
            ServerLevel level = t.level();
            GolemJob job = new GolemJob(UUID.randomUUID(), "Alex", BOX, List.of(), List.of(new BlockPos(3, -60, 9)));
            List<Container> chests = ChestRouter.resolveChests(level, job);
            chests.get(0).setItem(0, new ItemStack(Items.TORCH, 2));

            BlockPos cursor = new BlockPos(3, -58, 3), torch = new BlockPos(4, -58, 3);
            assertTrue(TorchPlanner.lightAt(level, cursor) < 8);
            // One of the two torches leaves the chest, the wall torch hangs on (5,-58,3), and the
            // job records its position.
            assertTrue(TorchPlanner.tryPlaceTorch(level, cursor, job, chests));
            assertTrue(level.getBlockState(torch).is(Blocks.WALL_TORCH));
            assertTrue(job.getPlacedTorches().contains(torch));
            assertEquals(1, ChestRouter.countItem(chests, Items.TORCH));
            assertEquals(SkipPredicate.SkipResult.MOD_PLACED_TORCH, SkipPredicate.check(level, torch, job, Set.of()));
            // Digging the wall block the torch hangs on takes the torch back into the chest.
            TorchPlanner.reclaimSupportedTorches(level, torch.east(), job, chests);
            assertTrue(level.getBlockState(torch).isAir() && job.getPlacedTorches().isEmpty());
            assertEquals(2, ChestRouter.countItem(chests, Items.TORCH));

            BlockPos dug = new BlockPos(2, -56, 2), water = new BlockPos(2, -55, 2);
            // The chest holds only torches, so there is nothing to seal with; one dirt is enough
            // for the one water cell above.
            assertFalse(SealHandler.canSealNeighbors(level, dug, job, chests));
            chests.get(0).setItem(1, new ItemStack(Items.DIRT, 1));
            assertTrue(SealHandler.canSealNeighbors(level, dug, job, chests));
            // The cell is dug first; its only liquid neighbour is the water at (2,-55,2), which
            // takes the single dirt.
            level.setBlock(dug, Blocks.AIR.defaultBlockState(), 3);
            SealHandler.sealExposedNeighbors(level, dug, job, chests);
            assertTrue(level.getBlockState(water).is(Blocks.DIRT));
            assertEquals(0, ChestRouter.countItem(chests, Items.DIRT));
        }
    }
}
