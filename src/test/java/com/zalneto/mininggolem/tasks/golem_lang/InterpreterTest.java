/*
 * Tests the golem_lang interpreter by running parsed programs on copper golems. One TestServer is
 * shared by all tests through BeforeAll and AfterAll, and the tests work at different x positions.
 * Run wires a job, chest and golem together by hand and steps Interpreter.tick directly,
 * refreshing the chest list and tool slots before each step. programJob instead starts a real
 * Program job with the wand, so the server's own ticking runs it. Interpreter state such as FACING
 * and the blocked-pause flag is static and keyed by worker UUID.
 */
package com.zalneto.mininggolem.tasks.golem_lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.ToolRouter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs programs on a golem standing at x, -60, 0 on a stone floor with a chest at x+3, -60, 3. */
class InterpreterTest {

    /**
     * JUnit fills this static temp directory before BeforeAll runs, and the one server uses it for
     * the whole class.
     */
    @TempDir static Path runDir;
    private static TestServer t;

    @BeforeAll
    static void start() throws Exception {
        t = new TestServer(runDir);
        // One stone floor from x -8 to 70 serves every Run; the player stands at 30 -60 10.
        t.run("player join Alex 30 -60 10", "fill -8 -61 -8 70 -61 8 stone");
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /** A job, its chest and its worker at one spot; tick() runs one interpreter step of the program. */
    private static final class Run {
        final BlockPos at;
        final Entity worker;
        /**
         * A fresh random id, separate from the entity's own UUID; Interpreter keys its per-worker
         * state, such as FACING, by it.
         */
        final UUID workerId = UUID.randomUUID();
        final GolemJob job;
        final Container chest;
        /**
         * The handler table built from the parsed program, stepped by tick().
         */
        List<Instruction> main;

        Run(int x, String program) throws ParseError {
            at = new BlockPos(x, -60, 0);
            // The golem is summoned at (x, -60, 0) and its chest placed 3 blocks east and 3 south.
            t.run("setblock " + (x + 3) + " -60 3 chest", "summon minecraft:copper_golem " + x + " -60 0");
            // The worker is matched by exact block position, so get(0) fails if the golem is not
            // on that block.
            worker = t.level().getEntities(EntityTypes.COPPER_GOLEM, e -> e.blockPosition().equals(at)).get(0);
            // The job has no marked blocks and one chest, with a box 16 blocks either side in x
            // and z and y from -64 to -56.
            job = new GolemJob(UUID.randomUUID(), "Alex", new BoundingBox(x - 16, -64, -16, x + 16, -56, 16),
                    List.of(), List.of(new BlockPos(x + 3, -60, 3)));
            chest = (Container) t.level().getBlockEntity(new BlockPos(x + 3, -60, 3));
            // Parse errors surface as ParseError from this constructor.
            main = Interpreter.buildHandlerTable(job.getUuid(), Parser.parse(program));
        }

        boolean tick() {
            // Chests are resolved and tool slots re-indexed on every step, so items a test puts
            // into the chest between steps are seen at once.
            List<Container> chests = ChestRouter.resolveChests(t.level(), job);
            job.refreshToolSlotIndex(chests, ToolRouter::categoryOf, s -> true);
            // Returns whatever Interpreter.tick reports; the place test checks that it returns
            // false when the item is missing.
            return Interpreter.tick(main, worker, workerId, job, t.level(), chests);
        }

        /** Sets the status to "-", runs one step and returns the status it left. */
        String said() {
            // "-" marks a step that set no status, so a return of "-" means nothing spoke.
            job.setStatusText("-");
            tick();
            return job.getStatusText();
        }

        Direction facing() {
            // A worker with no recorded facing counts as facing north.
            return Interpreter.FACING.getOrDefault(workerId, Direction.NORTH);
        }
    }

    /** Starts a Program job the way a player does: lectern at x, -60, 0, its chest at x+2, -60, 0. */
    private static GolemJob programJob(int x, String book, String... items) {
        // The chest sits 2 blocks east of the lectern; the signed Program book is put into it
        // first, then the worker's copper block and pumpkin, then any extra items.
        String chest = (x + 2) + " -60 0";
        t.run("setblock " + x + " -60 0 lectern", "setblock " + chest + " chest", "player Alex sign Program " + book,
                "player Alex put " + chest);
        for (String item : List.of("copper_block", "carved_pumpkin")) {
            t.run("player Alex hold " + item, "player Alex put " + chest);
        }
        for (String item : items) t.run("player Alex hold " + item, "player Alex put " + chest);
        // Marks the lectern, then a chest use and a sneak-use on the chest start the job.
        t.run("player Alex hold mininggolem:golem_wand", "player Alex use " + x + " -60 0", "player Alex use " + chest,
                "player Alex use " + chest + " sneak");
        // The job is found by its chest position; orElseThrow fails the test if no job was started
        // there.
        return GolemJobManager.forLevel(t.level()).all().stream()
                .filter(j -> j.getChestPositions().contains(new BlockPos(x + 2, -60, 0))).findFirst().orElseThrow();
    }

    @Test
    void handlersFireOnTheRisingEdgeOfTheirEventAndRestWaitsForItToEnd() throws ParseError {
        Run r = new Run(0, String.join("\n",
                "when sees_ore", "say ore", "end",
                "when inventory_full", "say full", "end",
                "when tool_broken", "say broken", "end",
                "when night", "say night", "rest", "say dawn", "end",
                "when dark", "say dark", "end",
                "label idle", "goto idle"));
        // The chest starts empty, so tool_broken is already true on the first step and its handler
        // fires.
        assertEquals("broken", r.said(), "no tool in the chest");
        r.chest.setItem(0, new ItemStack(Items.STONE_PICKAXE));
        // With a pickaxe present the event is false, so nothing speaks; removing it makes it rise
        // again.
        assertEquals("-", r.said());
        r.chest.setItem(0, ItemStack.EMPTY);
        assertEquals("broken", r.said(), "fires again once it was false");

        t.run("setblock 0 -60 -5 iron_ore");
        // Ore at 5 blocks north is not seen, but at 4 blocks it is.
        assertEquals("-", r.said(), "ore 5 blocks away is out of sight");
        t.run("setblock 0 -60 -4 iron_ore");
        assertEquals("ore", r.said());
        assertEquals("-", r.said(), "still true: no second fire");
        t.run("fill 0 -60 -5 0 -60 -4 air");

        for (int slot = 0; slot < 21; slot++) r.chest.setItem(slot, new ItemStack(Items.DIRT));
        // 21 of 27 slots is about 78%, under the 80% mark; the 22nd slot makes it about 81% and
        // fires inventory_full.
        assertEquals("-", r.said(), "21 of 27 slots is under 80%");
        r.chest.setItem(21, new ItemStack(Items.DIRT));
        assertEquals("full", r.said());
        for (int slot = 0; slot < 22; slot++) r.chest.setItem(slot, ItemStack.EMPTY);

        // Time 13000 is night: the handler says "night", then rest holds it until the time is set
        // back to day at 1000.
        t.run("time set 13000");
        assertEquals("night", r.said());
        assertEquals("-", r.said(), "rest holds the handler while it is night");
        t.run("time set 1000");
        assertEquals("dawn", r.said());

        // A 3×3 stone roof two blocks above the golem's block makes it dark.
        t.run("fill -1 -58 -1 1 -58 1 stone");
        assertEquals("dark", r.said());
    }

    @Test
    void aHandlerMinesItsOwnBlocksAndTheMineItPreemptedGoesOn() throws ParseError {
        // Dirt is north at -1 and stone at -2, with dirt above and south; with only a shovel in
        // the chest, mine forward 2 clears the dirt and then stops at the stone.
        t.run("setblock 70 -60 -1 dirt", "setblock 70 -60 -2 stone", "setblock 70 -59 0 dirt", "setblock 70 -60 1 dirt");
        Run r = new Run(70, "when sees_ore\nmine up 1\nmine back 1\nend\nmine forward 2\nlabel halt\ngoto halt");
        r.chest.setItem(0, new ItemStack(Items.STONE_SHOVEL));
        for (int i = 0; i < 40; i++) r.tick();
        assertTrue(t.level().getBlockState(r.at.north()).isAir(), "the main mine is held at the stone");
        // Ore 3 blocks east and 3 north comes into sight, and the handler digs the dirt above and
        // behind, which the shovel can do.
        t.run("setblock 73 -60 -3 iron_ore");
        for (int i = 0; i < 40; i++) r.tick();
        assertTrue(t.level().getBlockState(r.at.above()).isAir() && t.level().getBlockState(r.at.south()).isAir());
        // A pickaxe lets the held main mine break the stone at -2.
        r.chest.setItem(1, new ItemStack(Items.STONE_PICKAXE));
        for (int i = 0; i < 40; i++) r.tick();
        assertTrue(t.level().getBlockState(r.at.relative(Direction.NORTH, 2)).isAir(), "then the main mine goes on");
    }

    @Test
    void gotoJumpsPastItsLabelAndRepeatRunsItsBodyCountTimes() throws ParseError {
        // goto skip jumps over the first turn around, and in each of the 3 repeats goto r skips
        // the second one, so only the right turns run: north to east, south, then west.
        Run r = new Run(20, String.join("\n",
                "goto skip", "turn around", "label skip",
                "repeat 3", "goto r", "turn around", "label r", "turn right", "end",
                "place cobblestone right 1",
                "label halt", "goto halt"));
        // 4 cobblestone in slot 0; placing one leaves 3.
        r.chest.setItem(0, new ItemStack(Items.COBBLESTONE, 4));
        // 4 ticks are enough to run through the jumps, the repeat and the place.
        for (int i = 0; i < 4; i++) r.tick();
        assertEquals(Direction.WEST, r.facing(), "north turned right three times");
        assertTrue(t.level().getBlockState(r.at.north()).is(Blocks.COBBLESTONE), "right of west is north");
        assertEquals(3, r.chest.getItem(0).getCount());
    }

    @Test
    void pauseWaitAndAPlaceWithoutItsItemHoldTheProgram() throws ParseError {
        // Reaching pause sets the job's paused flag and the step stops there, speaking nothing
        // while the flag is set.
        Run pause = new Run(40, "pause\nsay after\nlabel halt\ngoto halt");
        assertEquals("-", pause.said(), "the step stops at pause");
        assertTrue(pause.job.isPaused());
        assertEquals("-", pause.said());
        pause.job.setPaused(false);
        assertEquals("after", pause.said(), "resumed past the pause");
        assertFalse(pause.job.isPaused());

        // Waits count server ticks: 19 ticks after "say a" is too early, and 20 lets "say b" run
        // before the second wait starts.
        Run wait = new Run(50, "say a\nwait 20\nsay b\nwait 20");
        assertEquals("a", wait.said(), "say b waits");
        t.ticks(19);
        assertEquals("-", wait.said(), "19 ticks later");
        t.ticks(1);
        assertEquals("b", wait.said(), "20 ticks later");
        assertEquals("-", wait.said(), "the next wait began");

        Run place = new Run(60, "place dirt forward 1\nsay placed\nlabel halt\ngoto halt");
        // Without dirt the step returns false and writes a need message to the status.
        assertFalse(place.tick());
        assertEquals("Need dirt in chest", place.job.getStatusText());
        place.chest.setItem(0, new ItemStack(Items.DIRT));
        // Adding the dirt is not enough; the worker stays blocked until unpauseIfBlocked is called
        // with its id.
        assertEquals("-", place.said(), "blocked until unpaused");
        Interpreter.unpauseIfBlocked(place.workerId);
        assertEquals("placed", place.said());
        assertTrue(t.level().getBlockState(place.at.north()).is(Blocks.DIRT));
    }

    @Test
    void goWalksBlockByBlockUntilAWallAndTheNextLinesActFromThere() throws ParseError {
        // Stone is placed at z -4 and -6, north of the golem.
        t.run("setblock 10 -60 -4 stone", "setblock 10 -60 -6 stone");
        Run r = new Run(10, "go forward 3\nmine forward 1\ngo forward 5\nsay stopped\nlabel halt\ngoto halt");
        r.chest.setItem(0, new ItemStack(Items.IRON_PICKAXE));
        // The first tick moves the golem just one block, to z -1.
        r.tick();
        assertEquals(r.at.north(), r.worker.blockPosition(), "one block a tick");
        for (int i = 0; i < 40; i++) r.tick();
        // After go forward 3 the golem stands at z -3, so mine forward 1 clears the stone at -4;
        // then go forward 5 walks to -4 and -5 and stops before the stone at -6.
        assertTrue(t.level().getBlockState(r.at.relative(Direction.NORTH, 4)).isAir(), "mined 4 ahead of the start");
        assertEquals(r.at.relative(Direction.NORTH, 5), r.worker.blockPosition(), "stopped before the wall");
        assertEquals("stopped", r.job.getStatusText());
    }

    @Test
    void aRepeatInsideALoopOrAHandlerRunsItsBodyInPlace() throws ParseError {
        // Nine right turns are two full rotations plus one, which leaves north facing east.
        Run loop = new Run(30, "repeat 3\nrepeat 3\nturn right\nend\nend\nlabel halt\ngoto halt");
        for (int i = 0; i < 4; i++) loop.tick();
        assertEquals(Direction.EAST, loop.facing(), "north turned right nine times");

        // The chest is empty, so tool_broken fires at once, and the nested repeat runs its three
        // right turns, from north to west, inside that same handler run.
        Run handler = new Run(65, "when tool_broken\nrepeat 3\nturn right\nend\nsay turned\nend\nlabel halt\ngoto halt");
        assertEquals("turned", handler.said());
        assertEquals(Direction.WEST, handler.facing(), "turned three times before the say");
    }

    @Test
    void underARoofAWhenDarkHandlerRunsAndAProgramWithoutOneStops() {
        // A stone roof at y -57 spans both lectern spots, x 90 and 110, and the chests beside
        // them.
        t.run("fill 87 -57 -3 113 -57 3 stone");
        // The book text uses escaped \n between lines, and cobblestone goes into the chest for the
        // place.
        GolemJob dark = programJob(90, "when dark\\nsay dark!\\nplace cobblestone forward 1\\nend\\nlabel idle\\ngoto idle",
                "cobblestone");
        GolemJob plain = programJob(110, "say hi\\nlabel idle\\ngoto idle");
        // 20 server ticks let both jobs run under the roof on their own.
        t.ticks(20);
        assertEquals("dark!", dark.getStatusText());
        // The place put cobblestone one block north of the dark program's golem, at (90, -59, -1).
        assertTrue(t.level().getBlockState(new BlockPos(90, -59, -1)).is(Blocks.COBBLESTONE));
        // The program with no dark handler stops, and its status begins with "Too dark".
        assertTrue(plain.getStatusText().startsWith("Too dark"), plain.getStatusText());
    }
}
