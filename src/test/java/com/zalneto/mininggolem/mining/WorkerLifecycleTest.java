/*
 * Runs whole mining jobs for many ticks on a TestServer and checks what survives a worker's death,
 * a server restart and time with the player far away. startJob builds the stone box and stocked
 * chest and starts the job through the wand; the helpers below read workers, text displays,
 * dropped items and chest counts straight from the level. Restart cases open a second TestServer
 * on the same run directory, so it loads what the first one saved.
 */
package com.zalneto.mininggolem.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A running mining job over time: worker death, restart and offline catch-up. */
class WorkerLifecycleTest {

    /**
     * The chest every job here links; it lies outside the box, which starts at x 2 and z 2.
     */
    private static final BlockPos CHEST = new BlockPos(0, -60, 0);

    /** Alex marks a stone box from (2,-62,2) to (size,-60,size) and starts it on the chest, stocked first. */
    private static String startJob(TestServer t, int size, String... stock) {
        // Size 6 gives a 5×3×5 box and size 10 a 9×3×9 one; each stock entry is held and put into
        // the chest before the wand is taken up.
        List<String> lines = new ArrayList<>(List.of("player join Alex 0 -59 -3",
                "fill 2 -62 2 " + size + " -60 " + size + " stone", "setblock 0 -60 0 chest"));
        for (String s : stock) lines.addAll(List.of("player Alex hold " + s, "player Alex put 0 -60 0"));
        lines.addAll(List.of("player Alex hold mininggolem:golem_wand", "player Alex use 2 -62 2",
                "player Alex use " + size + " -60 " + size, "player Alex use 0 -60 0", "player Alex use 2 -62 2 sneak"));
        String out = t.run(lines.toArray(String[]::new));
        assertTrue(out.contains("Job started: Mining"), out);
        return out;
    }

    @Test
    void aDeadWorkerCostsCopperAndAPumpkinAndComesBackAfterTheCooldown(@TempDir Path runDir) throws Exception {
        Files.createDirectories(runDir.resolve("config"));
        // The cooldown is in the file before the server starts, so no reload is needed for it.
        Files.writeString(runDir.resolve("config/mininggolem.json"), "{\"webIdeBindPort\": 0, \"deathRespawnCooldownTicks\": 300}");
        try (TestServer t = new TestServer(runDir)) {
            startJob(t, 6, "copper_block 3", "carved_pumpkin 3", "iron_pickaxe", "iron_pickaxe");
            t.ticks(60);
            List<CopperGolem> workers = golems(t);
            assertEquals(2, workers.size());
            String out = t.run("kill " + workers.get(0).getUUID());
            assertTrue(out.contains("[chat Alex] A Mining Golem fell..."), out);
            Container chest = chest(t);
            // Three of each were stocked and two remain, so the death took one copper block and
            // one carved pumpkin from the chest.
            assertEquals(2, count(chest, CopperLicense.block(WeatheringCopper.WeatherState.UNAFFECTED)));
            assertEquals(2, count(chest, Items.CARVED_PUMPKIN));

            t.ticks(1);
            List<String> texts = texts(t);
            assertTrue(texts.contains("☠ Eliminated"), texts.toString());
            assertTrue(texts.stream().anyMatch(s -> s.startsWith("1 golem lost — eliminated at (")), texts.toString());
            // Two pairs are left for two workers, but the respawn waits out the configured 300-tick cooldown.
            t.ticks(260);
            assertEquals(1, golems(t).size());
            t.ticks(60);
            assertEquals(2, golems(t).size());
            // The ☠ tag and the death note stay 600 ticks.
            t.ticks(300);
            texts = texts(t);
            assertFalse(texts.contains("☠ Eliminated"), texts.toString());
            assertFalse(texts.stream().anyMatch(s -> s.startsWith("1 golem lost")), texts.toString());
        }
    }

    @Test
    void aRenamedWorkersNameTagGoesBackToTheChestOrDropsWhenItIsFull(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            startJob(t, 6, "copper_block 2", "carved_pumpkin 2", "iron_pickaxe", "iron_pickaxe");
            t.ticks(60);
            // Alex renames both workers with name tags.
            List<CopperGolem> workers = golems(t);
            for (CopperGolem w : workers) w.setCustomName(Component.literal("Digger"));
            Container chest = chest(t);
            List<String> fill = new ArrayList<>();
            // One dirt stack is put in per chest slot, so no room is left for a name tag.
            for (int i = 0; i < chest.getContainerSize(); i++) fill.addAll(List.of("player Alex hold dirt 64", "player Alex put 0 -60 0"));
            t.run(fill.toArray(String[]::new));
            t.run("kill " + workers.get(0).getUUID());
            // With no room, the tag is dropped into the world instead.
            assertEquals(0, count(chest, Items.NAME_TAG));
            assertEquals(1, droppedNameTags(t));

            // Alex takes a stack of dirt out; the next tag fits and is not dropped as well.
            for (int i = 0; i < chest.getContainerSize(); i++) {
                // Only the first dirt slot found is emptied, leaving exactly one free slot.
                if (chest.getItem(i).is(Items.DIRT)) { chest.setItem(i, ItemStack.EMPTY); break; }
            }
            t.run("kill " + workers.get(1).getUUID());
            assertEquals(1, count(chest, Items.NAME_TAG));
            // The tag dropped earlier still lies there, so the dropped count stays 1 while the new
            // tag is in the chest.
            assertEquals(1, droppedNameTags(t));
        }
    }

    @Test
    void aWorkerNamedByTheModLeavesNoNameTagAndItsDeathTagIsGoneAfterARestart(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            startJob(t, 6, "copper_block 3", "carved_pumpkin 3", "iron_pickaxe", "iron_pickaxe");
            t.ticks(60);
            t.run("kill " + golems(t).get(0).getUUID());
            // One tick lets the death text appear before the server closes.
            t.ticks(1);
            assertTrue(texts(t).contains("☠ Eliminated"), texts(t).toString());
        }
        try (TestServer t = new TestServer(runDir)) {
            t.run("player join Alex 0 -59 -3");
            t.ticks(1);
            assertFalse(texts(t).contains("☠ Eliminated"), texts(t).toString());
            CopperGolem worker = golems(t).get(0);
            // The worker carries the mod's own "Miner" name, not a name tag, so its death puts no
            // tag in the chest and drops none.
            assertEquals("Miner", worker.getCustomName().getString().substring(0, 5));
            t.run("kill " + worker.getUUID());
            assertEquals(0, count(chest(t), Items.NAME_TAG));
            assertEquals(0, droppedNameTags(t));
        }
    }

    @Test
    void afterAStopAndStartTheJobIsStillThereAndMiningGoesOn(@TempDir Path runDir) throws Exception {
        UUID jobUuid;
        long mined;
        int cursorIndex;
        int cobble;
        try (TestServer t = new TestServer(runDir)) {
            startJob(t, 10, "copper_block 2", "carved_pumpkin 2", "iron_pickaxe", "iron_pickaxe");
            t.ticks(300);
            GolemJob job = onlyJob(t);
            jobUuid = job.getUuid();
            mined = job.getTotalBlocksMined();
            cursorIndex = job.getNextCursorIndex();
            cobble = count(chest(t), Items.COBBLESTONE);
            assertTrue(mined > 0 && cobble > 0, "mined " + mined + ", cobblestone " + cobble);
        }
        try (TestServer t = new TestServer(runDir)) {
            // No one has joined yet, so the listing shows what was loaded from disk: same UUID,
            // 9×3×9 box, two workers and the saved mined total.
            String out = t.run("mininggolem debug list-jobs");
            assertTrue(out.contains(jobUuid + " | box 9×3×9 | workers=2 | mined=" + mined), out);
            GolemJob job = onlyJob(t);
            assertEquals(List.of(CHEST), job.getChestPositions());
            assertEquals(cursorIndex, job.getNextCursorIndex());
            // The chest is unchanged too, so nothing was mined between the save and this point.
            assertEquals(cobble, count(chest(t), Items.COBBLESTONE));

            t.run("player join Alex 0 -59 -3");
            t.ticks(300);
            assertEquals(2, golems(t).size());
            // The job read before Alex joined is the object the running job updates, so its total
            // grows past the saved count.
            assertTrue(job.getTotalBlocksMined() > mined, "mined " + job.getTotalBlocksMined());
            assertTrue(count(chest(t), Items.COBBLESTONE) > cobble);
        }
    }

    /** The queue is rebuilt from the saved index (at a start, or after a catch-up); a block still held is not skipped. */
    @Test
    void aBlockAWorkerHeldWhenTheJobWasSavedIsMinedNotSkipped(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            startJob(t, 6, "copper_block 1", "carved_pumpkin 1", "iron_pickaxe");
            GolemJob job = onlyJob(t);
            // Saved state: 9 blocks of the walk are done, the first ten but (5,-60,3), which a worker still held.
            job.setNextCursorIndex(9);
            // The random UUID belongs to no live worker, so this position is known only from the
            // saved map entry.
            job.getPerWorkerCursor().put(UUID.randomUUID(), new BlockPos(5, -60, 3));
            t.ticks(200);
            assertTrue(t.level().getBlockState(new BlockPos(5, -60, 3)).isAir());
            // (4,-60,3) is done under index 9 and left as stone, while the held (5,-60,3) is dug
            // even though it lies in that part of the walk.
            assertTrue(t.level().getBlockState(new BlockPos(4, -60, 3)).is(Blocks.STONE));
        }
    }

    @Test
    void awayTheJobCatchesUpOnlyWithARateAboveZero(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The diamond axe is stocked so that simulated time away shows as wear on it.
            startJob(t, 10, "copper_block 2", "carved_pumpkin 2", "iron_pickaxe", "iron_pickaxe", "diamond_axe");
            t.ticks(100);
            GolemJob job = onlyJob(t);
            long mined = job.getTotalBlocksMined();
            int cobble = count(chest(t), Items.COBBLESTONE);

            // Both rates are 0 by default: time away is not simulated.
            t.run("player Alex tp 1000 -59 1000");
            t.ticks(600);
            t.run("player Alex tp 0 -59 -3");
            t.ticks(1);
            assertEquals(mined, job.getTotalBlocksMined());
            // 0 means the axe is present and unworn; axeDamage gives -1 when it is missing.
            assertEquals(0, axeDamage(t));

            // Only awayLoadedRate is raised, and the reload command rereads the file without a
            // restart.
            Files.writeString(runDir.resolve("config/mininggolem.json"), "{\"webIdeBindPort\": 0, \"awayLoadedRate\": 1.0}");
            assertTrue(t.run("mininggolem reload").contains("Config reloaded."));
            t.run("player Alex tp 1000 -59 1000");
            t.ticks(1200);
            t.run("player Alex tp 0 -59 -3");
            t.ticks(1);
            // 1200 ticks at rate 1 pay for 100 positions of the walk, walls included; the axe pays the time.
            long caughtUp = job.getTotalBlocksMined() - mined;
            assertTrue(caughtUp >= 40, "caught up " + caughtUp);
            // Each simulated stone block adds exactly one cobblestone, so the chest rises by the
            // same amount as the mined total.
            assertEquals(cobble + caughtUp, count(chest(t), Items.COBBLESTONE));
            assertTrue(axeDamage(t) > 0);
            // The workers go on after the simulated blocks instead of walking the dug-out part again.
            t.ticks(300);
            assertTrue(job.getTotalBlocksMined() > mined + caughtUp, "mined " + job.getTotalBlocksMined());
        }
    }

    private static GolemJob onlyJob(TestServer t) {
        List<GolemJob> jobs = new ArrayList<>(GolemJobManager.forLevel(t.level()).all());
        // Fails unless the level holds exactly one job.
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    private static Container chest(TestServer t) {
        Container chest = (Container) t.level().getBlockEntity(CHEST);
        assertNotNull(chest);
        return chest;
    }

    private static List<CopperGolem> golems(TestServer t) {
        List<CopperGolem> out = new ArrayList<>();
        for (Entity e : t.level().getAllEntities()) if (e instanceof CopperGolem g) out.add(g);
        return out;
    }

    private static List<String> texts(TestServer t) {
        List<String> out = new ArrayList<>();
        for (Entity e : t.level().getAllEntities()) if (e instanceof Display.TextDisplay d) out.add(d.getText().getString());
        return out;
    }

    private static int droppedNameTags(TestServer t) {
        int n = 0;
        // Counts item entities, not items, so a dropped stack of several tags counts once.
        for (Entity e : t.level().getAllEntities()) if (e instanceof ItemEntity i && i.getItem().is(Items.NAME_TAG)) n++;
        return n;
    }

    private static int axeDamage(TestServer t) {
        Container chest = chest(t);
        for (int i = 0; i < chest.getContainerSize(); i++) {
            // Returns the damage of the first diamond axe found; -1 keeps a missing axe apart from
            // an unworn one at 0.
            if (chest.getItem(i).is(Items.DIAMOND_AXE)) return chest.getItem(i).getDamageValue();
        }
        return -1;
    }

    private static int count(Container c, Item item) {
        int n = 0;
        // Sums the stack sizes of the item over every slot.
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }
}
