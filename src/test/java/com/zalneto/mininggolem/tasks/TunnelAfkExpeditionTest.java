/*
 * Exercises the tunnel, AFK loop and expedition jobs on a test server, first end to end and then
 * rule by rule: tunnel sealing and the box it treats as dug, AFK column cutting, bone meal and
 * tool needs, expedition health and pickaxe needs, and that a second worker gets no head start.
 * Each test builds terrain with fill and setblock, stocks a chest through the fake player Alex,
 * and starts a job. Jobs are started either with wand clicks (markers, then the chest, then a
 * sneak-click on the chest) or with the debug create-job and set-task commands. The test then
 * ticks the server and reads job counters, status text, chest contents and blocks. The static
 * WORKER_HEALTH map of ExpeditionStrategy is written directly to force the health cases.
 */
package com.zalneto.mininggolem.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunnelAfkExpeditionTest {

    // ---- the jobs, started as a user starts them

    @Test
    void aWandTunnelDigsAlongItsAxisIntoTheChestUpToTheSecondMarkerAndCompletes(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The stone mass spans y -64..-55, so the chest at y -54 sits on its top while both
            // markers at y -60 are buried in stone along X.
            t.run("fill -4 -64 -4 20 -55 6 stone", "setblock 0 -54 3 chest", "player join Alex 0 -54 5");
            // The copper block and carved pumpkin are the worker's materials, the pickaxe its
            // tool, and the torches its light.
            fillChest(t, "0 -54 3", "copper_block 1", "carved_pumpkin 1", "iron_pickaxe 1", "torch 8");
            String out = t.run("give Alex mininggolem:golem_wand", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 -60 0", "player Alex use 4 -60 0", "player Alex use 0 -54 3",
                    "player Alex use 0 -54 3 sneak");
            assertTrue(out.contains("Job started: Tunnel (1 wide × 2 tall, X-axis)"), out);
            GolemJob job = onlyJob(t);

            // 1200 ticks are appended to the debug listing and the entity list so that both can be
            // searched in one string.
            out = t.ticks(1200) + t.run("mininggolem debug list-jobs", "entities");
            // Slices of 1 × 2 from one step past the origin through the second marker's slice; dug
            // cells are not sealed again, so no cobblestone from the chest is needed.
            for (int x = 1; x <= 4; x++) {
                // At x = 4 only the head cell is checked, because the foot cell there is the
                // second marker.
                assertTrue((x == 4 || block(t, x, -60, 0).is(Blocks.AIR)) && block(t, x, -59, 0).is(Blocks.AIR), "x=" + x);
            }
            assertTrue(block(t, 0, -60, 0).is(Blocks.STONE) && block(t, 4, -60, 0).is(Blocks.STONE), "the markers stay");
            assertTrue(block(t, 5, -60, 0).is(Blocks.STONE) && block(t, 5, -59, 0).is(Blocks.STONE), "and no further");
            // Done: the job, its worker and its dashboard are gone, the drops stay in the chest.
            assertTrue(out.contains("No active jobs in this world."), out);
            assertFalse(out.contains("minecraft:copper_golem") || out.contains("minecraft:text_display"), out);
            // Worked count: foot cells x 1..3 give 3 and head cells x 2..4 give 3, which makes 6.
            // The head cell at x 1 was already open, so it adds nothing.
            assertEquals(6, job.getTotalBlocksMined(), "the spawn pocket opened the first head cell");
            assertEquals(6, count(t, 0, -54, 3, Items.COBBLESTONE), "the drops are in the chest");
            // 8 torches went in and 7 remain.
            assertEquals(7, count(t, 0, -54, 3, Items.TORCH), "one torch lit the dark spawn pocket");
        }
    }

    @Test
    void anAfkLoopStartedWithTheWandMinesACobblestoneGeneratorAgainAndAgain(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // Lava at x 4 and water at x 6 flow into 5 -60 5 and form cobblestone there; the 40
            // ticks before the wand clicks let that block appear.
            t.run("fill -5 -64 -5 15 -61 15 stone", "setblock 4 -60 5 lava", "setblock 6 -60 5 water",
                    "setblock 5 -60 8 chest", "player join Alex 5 -60 10");
            fillChest(t, "5 -60 8", "iron_pickaxe 1", "copper_block 1", "carved_pumpkin 1");
            t.ticks(40);
            // One marker on the generator's cobblestone + the chest.
            String out = t.run("give Alex mininggolem:golem_wand", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 5 -60 5", "player Alex use 5 -60 8", "player Alex use 5 -60 8 sneak");
            assertTrue(out.contains("Job started: AFK Loop (1×1×1)"), out);
            UUID job = onlyJob(t).getUuid();

            t.ticks(400);
            int cobble = count(t, 5, -60, 8, Items.COBBLESTONE);
            // The test only requires at least four breaks in 400 ticks, since the generator's
            // refill time sets the exact number.
            assertTrue(cobble >= 4, "cobblestone mined: " + cobble);
            String list = t.run("mininggolem debug list-jobs");
            // The status text must carry the same number that reached the chest, which ties the
            // counter to the actual drops.
            assertTrue(list.contains("status=\"AFK loop — " + cobble + " blocks\""), list);
            assertEquals(cobble, job(t, job).getTotalBlocksMined());
        }
    }

    @Test
    void anExpeditionMinesTheOresOfACaveIntoTheChest(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            cave(t);
            fillChest(t, "0 -54 -3", "iron_pickaxe 1", "copper_block 1", "carved_pumpkin 1");
            // Two corner markers, then the chest position.
            UUID uuid = createJob(t, "0 -60 0 4 -60 4 0 -54 -3", "expedition");

            GolemJob job = job(t, uuid);
            // Polls in steps of 10 ticks for up to 600 ticks, stopping at the first break.
            for (int i = 0; i < 60 && job.getTotalBlocksMined() == 0; i++) t.ticks(10);
            // After one ore the status reports depth out of 32, 1 mined and 3 queued: the cave's
            // other three ores.
            assertTrue(job.getStatusText().matches("Expedition: depth \\d+/32, 1 mined, 3 queued"), job.getStatusText());

            t.ticks(600);
            // Exactly four blocks, so none of the cave's stone was mined along the way.
            assertEquals(4, job.getTotalBlocksMined());
            for (Item drop : List.of(Items.RAW_IRON, Items.COAL, Items.DIAMOND, Items.RAW_COPPER)) {
                assertTrue(count(t, 0, -54, -3, drop) > 0, drop.toString());
            }
            assertTrue(block(t, 9, -60, 2).isAir() && block(t, 6, -58, 3).isAir(), "the ores are gone");
        }
    }

    // ---- the rules the jobs rest on

    @Test
    void tunnelSealingClosesOpeningsBesideTheTunnelOnlyAndWaitsForBlocks(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The lava at 1 -60 1 sits beside the first tunnel cell 0 -60 1 of this +Z tunnel,
            // outside its cross-section.
            t.run("fill -4 -64 -4 20 -55 6 stone", "setblock 1 -60 1 lava", "setblock 0 -54 3 chest",
                    "player join Alex 0 -54 5");
            fillChest(t, "0 -54 3", "copper_block 1", "carved_pumpkin 1", "iron_pickaxe 1", "torch 8");
            t.run("give Alex mininggolem:golem_wand", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 -60 0", "player Alex use 0 -60 6", "player Alex use 0 -54 3",
                    "player Alex use 0 -54 3 sneak");
            // Along +Z this time: the first cell (0,-60,1) has lava beside it, outside the tunnel.
            t.ticks(200);
            GolemJob job = onlyJob(t);
            // The chest holds torches and a pickaxe but no building block, so sealing cannot
            // happen and digging does not start.
            assertEquals("Need building block to seal", job.getStatusText());
            assertEquals(0, job.getTotalBlocksMined());

            // A single cobblestone is enough for the single opening.
            fillChest(t, "0 -54 3", "cobblestone 1");
            t.ticks(200);
            assertTrue(block(t, 1, -60, 1).is(Blocks.COBBLESTONE), "the lava is sealed");
            assertTrue(block(t, 0, -60, 1).isAir() && block(t, 0, -60, 2).isAir(), "and the tunnel goes on");
        }

        // The box that counts as inside: origin slice through the slice being dug, on each axis and heading.
        assertEquals(new BoundingBox(0, 0, 0, 3, 1, 0), dugBox(Direction.EAST, 1, 4));
        assertEquals(new BoundingBox(0, 0, -2, 0, 1, 0), dugBox(Direction.SOUTH, -1, 2));
        assertEquals(new BoundingBox(0, -1, -1, 0, 0, 0), dugBox(Direction.UP, -1, 1));
    }

    @Test
    void afkLoopCutsColumnsAboveTheBaseBonemealsAndWaitsForATool(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The bamboo stands on dirt at 5 -60 5 with a chest at z 8. A plain stone target at x
            // 25 has its own chest, and Alex stands between the two.
            t.run("fill -5 -64 -5 40 -61 15 stone", "setblock 5 -61 5 dirt", "setblock 5 -60 5 bamboo",
                    "setblock 5 -60 8 chest", "setblock 25 -60 5 stone", "setblock 25 -60 8 chest",
                    "player join Alex 15 -60 10");
            // The differing bone meal counts (3 and 2) let each chest's use be checked apart.
            fillChest(t, "5 -60 8", "copper_block 1", "carved_pumpkin 1", "bone_meal 3");
            fillChest(t, "25 -60 8", "copper_block 1", "carved_pumpkin 1", "bone_meal 2");
            // The bamboo is started with the wand (one marker + chest), the stone with the debug commands.
            String out = t.run("give Alex mininggolem:golem_wand", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 5 -60 5", "player Alex use 5 -60 8", "player Alex use 5 -60 8 sneak");
            assertTrue(out.contains("Job started: AFK Loop (1×1×1)"), out);
            UUID column = onlyJob(t).getUuid();
            // Both markers are the same block, so this job also covers one block.
            UUID other = createJob(t, "25 -60 5 25 -60 5 25 -60 8", "afk_loop");
            t.ticks(5);
            // The worker's spawn cleared the column above the base; it grows back.
            t.run("setblock 5 -59 5 bamboo", "setblock 5 -58 5 bamboo");
            // The second chest holds no pickaxe, which stone needs.
            assertEquals("Missing tool for AFK target", job(t, other).getStatusText(), "stone needs a pickaxe");

            // An empty target: bone meal goes to the block above it.
            t.run("setblock 25 -60 5 air", "setblock 25 -59 5 bamboo");
            t.ticks(100);
            assertTrue(block(t, 25, -58, 5).is(Blocks.BAMBOO), "the bamboo above the air target grew");
            assertTrue(count(t, 25, -60, 8, Items.BONE_MEAL) < 2);

            // Only the column above the base is cut, so the bamboo keeps regrowing.
            assertTrue(block(t, 5, -60, 5).is(Blocks.BAMBOO), "the base is kept");
            int cut = count(t, 5, -60, 8, Items.BAMBOO);
            assertTrue(cut >= 3, "bamboo cut: " + cut);
            // Every cut piece reached the chest, since the count matches the job's mined total.
            assertEquals(cut, job(t, column).getTotalBlocksMined());
            assertTrue(count(t, 5, -60, 8, Items.BONE_MEAL) < 3, "the base was bonemealed");
        }
    }

    @Test
    void expeditionNeedsAPickaxeAndHealsWithACopperIngotBelowHalfHealth(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            cave(t);
            // No pickaxe yet, and one copper ingot for healing.
            fillChest(t, "0 -54 -3", "copper_block 1", "carved_pumpkin 1", "copper_ingot 1");
            UUID uuid = createJob(t, "0 -60 0 4 -60 4 0 -54 -3", "expedition");
            t.ticks(20);
            GolemJob job = job(t, uuid);
            // Without a pickaxe the expedition does not mine and reports that it is heading back.
            assertEquals("Returning to base — no pickaxe", job.getStatusText());

            fillChest(t, "0 -54 -3", "iron_pickaxe 1");
            // Fetched after the pickaxe is added and the worker exists, so this UUID keys the
            // health map.
            UUID worker = job.getWorkerUuids().iterator().next();
            // An iron pickaxe in the dark costs 5 - 1 + 3 a block: from 52 it falls below 50, so the ingot is eaten.
            ExpeditionStrategy.WORKER_HEALTH.put(worker, 52);
            tickUntilMined(t, job, 1);
            // The ingot restores full health (100) and leaves the chest.
            assertEquals(100, ExpeditionStrategy.WORKER_HEALTH.get(worker));
            assertEquals(0, count(t, 0, -54, -3, Items.COPPER_INGOT));

            // No ingot left: health keeps falling (the lantern on its head counts as a 1-point helmet).
            ExpeditionStrategy.WORKER_HEALTH.put(worker, 52);
            tickUntilMined(t, job, 2);
            int health = ExpeditionStrategy.WORKER_HEALTH.get(worker);
            // One block costs 7, so 52 falls to 45 at most; the range allows for the count to land
            // anywhere from 45 to 49.
            assertTrue(health >= 45 && health < 50, "health " + health);

            // At zero the worker dies and its entry is dropped.
            ExpeditionStrategy.WORKER_HEALTH.put(worker, 5);
            tickUntilMined(t, job, 3);
            assertFalse(ExpeditionStrategy.WORKER_HEALTH.containsKey(worker));
            // The entity may already be removed or only marked dead, so both cases are accepted.
            assertTrue(t.level().getEntity(worker) == null || !t.level().getEntity(worker).isAlive());
        }
    }

    @Test
    void aSecondTunnelWorkerStartsTheNextBlockFromNothing(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run("fill -4 -64 -4 20 -55 6 stone", "setblock 0 -54 3 chest", "player join Alex 0 -54 5");
            // Two sets of materials and two pickaxes give the job two workers.
            fillChest(t, "0 -54 3", "copper_block 2", "carved_pumpkin 2", "iron_pickaxe 1", "iron_pickaxe 1", "torch 16");
            t.run("give Alex mininggolem:golem_wand", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 0 -60 0", "player Alex use 12 -60 0", "player Alex use 0 -54 3",
                    "player Alex use 0 -54 3 sneak");
            GolemJob job = onlyJob(t);
            // Both workers hit the same block; the one that did not break it gets no head start on the next.
            for (int i = 0; i < 4; i++) assertTrue(ticksToNextBreak(t, job) > 10 || i == 0, "break " + i);
            assertEquals(2, job.getWorkerUuids().size());
        }
    }

    @Test
    void aSecondExpeditionWorkerStartsTheNextOreFromNothing(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            cave(t);
            fillChest(t, "0 -54 -3", "iron_pickaxe 1", "iron_pickaxe 1", "copper_block 2", "carved_pumpkin 2");
            GolemJob job = job(t, createJob(t, "0 -60 0 4 -60 4 0 -54 -3", "expedition"));
            // The first call only waits out the first ore; the second measures the next one.
            ticksToNextBreak(t, job);
            assertTrue(ticksToNextBreak(t, job) > 10);
            assertEquals(2, job.getWorkerUuids().size());
        }
    }

    @Test
    void aSecondAfkWorkerStartsTheRegrownBlockFromNothing(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run("fill -5 -64 -5 15 -61 15 stone", "setblock 4 -60 5 lava", "setblock 6 -60 5 water",
                    "setblock 5 -60 8 chest", "player join Alex 5 -60 10");
            fillChest(t, "5 -60 8", "iron_pickaxe 1", "iron_pickaxe 1", "copper_block 2", "carved_pumpkin 2");
            t.ticks(40);
            t.run("give Alex mininggolem:golem_wand", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 5 -60 5", "player Alex use 5 -60 8", "player Alex use 5 -60 8 sneak");
            GolemJob job = onlyJob(t);
            // Six breaks are checked against regrown cobblestone, with the first again exempt.
            for (int i = 0; i < 6; i++) assertTrue(ticksToNextBreak(t, job) > 10 || i == 0, "break " + i);
            assertEquals(2, job.getWorkerUuids().size());
        }
    }

    // ---- helpers

    /** Ticks one at a time until the job has mined one more block; returns the ticks that took. */
    static int ticksToNextBreak(TestServer t, GolemJob job) {
        // Snapshot of the total; the loop ends when it changes.
        long mined = job.getTotalBlocksMined();
        int n = 0;
        // Capped at 1000 ticks so a stalled job yields 1000 instead of hanging the test.
        while (job.getTotalBlocksMined() == mined && n < 1000) { t.ticks(1); n++; }
        return n;
    }

    /** A stone mass with a 9×2×5 cave at y -60..-59 and four ores on its walls, floor and ceiling. */
    private static void cave(TestServer t) {
        // The air pocket spans x 0..8, y -60..-59, z 0..4. Iron ore sits at x 9 on the east wall,
        // coal at y -61 under the floor, diamond at y -58 over the ceiling, and copper at z -1 on
        // the north wall. The chest is on the surface at y -54.
        t.run("fill -6 -64 -6 14 -55 10 stone", "fill 0 -60 0 8 -59 4 air", "setblock 9 -60 2 iron_ore",
                "setblock 4 -61 2 coal_ore", "setblock 6 -58 3 diamond_ore", "setblock 2 -60 -1 copper_ore",
                "setblock 0 -54 -3 chest", "player join Alex 0 -54 -5");
    }

    /**
     * Each stack is given to Alex, held and put into the chest, so Alex must have joined first.
     */
    private static void fillChest(TestServer t, String chest, String... stacks) {
        for (String stack : stacks) {
            t.run("give Alex " + stack, "player Alex hold " + stack, "player Alex put " + chest);
        }
    }

    private static UUID createJob(TestServer t, String args, String task) {
        String out = t.run("mininggolem debug create-job " + args);
        // Takes the 36-character UUID from the reply and asserts it was found.
        Matcher m = Pattern.compile("Created job ([0-9a-f-]{36})").matcher(out);
        assertTrue(m.find(), out);
        String set = t.run("mininggolem debug set-task " + m.group(1) + " " + task);
        // The set-task reply must echo the task name after the arrow.
        assertTrue(set.contains("→ " + task), set);
        return UUID.fromString(m.group(1));
    }

    private static void tickUntilMined(TestServer t, GolemJob job, long mined) {
        // Polls in steps of 5 ticks for up to 500 ticks, then asserts the exact total, so an
        // overshoot fails as well.
        for (int i = 0; i < 100 && job.getTotalBlocksMined() < mined; i++) t.ticks(5);
        assertEquals(mined, job.getTotalBlocksMined());
    }

    private static GolemJob job(TestServer t, UUID uuid) {
        return GolemJobManager.forLevel(t.level()).get(uuid);
    }

    private static GolemJob onlyJob(TestServer t) {
        // Takes the first job; the callers have started only one.
        return GolemJobManager.forLevel(t.level()).all().iterator().next();
    }

    private static net.minecraft.world.level.block.state.BlockState block(TestServer t, int x, int y, int z) {
        return t.level().getBlockState(new BlockPos(x, y, z));
    }

    private static int count(TestServer t, int x, int y, int z, Item item) {
        // Assumes a container block entity at the position and sums matching stacks across every
        // slot.
        Container c = (Container) t.level().getBlockEntity(new BlockPos(x, y, z));
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }

    private static BoundingBox dugBox(Direction dir, int heading, int cursorIndex) {
        // A bare job with a zero-size box and empty lists, given only the tunnel fields, so
        // TunnelStrategy.dugBox can be checked without a server.
        GolemJob job = new GolemJob(UUID.randomUUID(), "Alex", new BoundingBox(0, 0, 0, 0, 0, 0), List.of(), List.of());
        job.setTunnelOrigin(new BlockPos(0, 0, 0));
        job.setTunnelDirection(dir);
        job.setTunnelHeading(heading);
        job.setNextCursorIndex(cursorIndex);
        return TunnelStrategy.dugBox(job);
    }
}
