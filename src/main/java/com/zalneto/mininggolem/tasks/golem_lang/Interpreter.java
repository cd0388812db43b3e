/*
 * Runs a worker's parsed golem program a few instructions per server tick, keeping all per-worker
 * execution state in static maps keyed by the worker's UUID. Each call to tick first honours
 * pauses, a pending wait deadline and a resting handler, then polls event conditions and pushes a
 * handler frame when one turns true. The step loop prefers the interrupt stack, then the
 * repeat-loop stack, then the main program counter. Steps that span several ticks (Mine, Go, block
 * breaking, Place) keep their progress in cursor maps, which are cleared when a step completes and
 * are saved and restored around handlers. buildHandlerTable must run for the job before tick,
 * since tick looks handlers up by job UUID.
 */
package com.zalneto.mininggolem.tasks.golem_lang;

import com.zalneto.mininggolem.ModTags;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.BreakMechanics;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.mining.SkipPredicate;
import com.zalneto.mininggolem.mining.ToolCategory;
import com.zalneto.mininggolem.mining.ToolRouter;
import com.zalneto.mininggolem.util.WorldTime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public final class Interpreter {
    /**
     * Upper bound on steps per call to tick; a Label, Goto, Repeat push or frame pop also uses one
     * step, and a NEEDS_TICK or BLOCKED result ends the tick sooner.
     */
    public static final int INSTRUCTIONS_PER_TICK = 8;

    /**
     * Tags whose members count as ore for the SEES_ORE event; isOreBlock adds three nether blocks
     * by identity on top of these.
     */
    private static final List<TagKey<Block>> ORE_TAGS = List.of(
        ModTags.COAL_ORES, BlockTags.IRON_ORES, BlockTags.GOLD_ORES,
        ModTags.DIAMOND_ORES, ModTags.REDSTONE_ORES, ModTags.LAPIS_ORES,
        ModTags.EMERALD_ORES, BlockTags.COPPER_ORES
    );

    /**
     * Half-width of the cube around the worker that seesOre scans; radius 4 gives 9 × 9 × 9 = 729
     * block reads when no ore is found.
     */
    private static final int ORE_SCAN_RADIUS = 4;

    /**
     * Index into the main instruction list only; handler and repeat bodies keep their own pc in
     * their frames.
     */
    private static final Map<UUID, Integer>             PC              = new HashMap<>();
    /**
     * Read with NORTH as the default wherever the worker has no entry yet.
     */
    public  static final Map<UUID, Direction>           FACING          = new HashMap<>();
    /**
     * Cells along the current Mine line already handled, broken or skipped; the next target is
     * this many plus one blocks ahead.
     */
    private static final Map<UUID, Integer>             MINE_CURSOR     = new HashMap<>();
    /**
     * Moves already made by the current Go step.
     */
    private static final Map<UUID, Integer>             GO_CURSOR       = new HashMap<>();
    /**
     * Ticks already spent breaking the current Mine target.
     */
    private static final Map<UUID, Integer>             BREAK_PROG      = new HashMap<>();
    /**
     * Set by Place when it could place nothing; tick does nothing for the worker while it is true,
     * until unpauseIfBlocked or cleanup removes it.
     */
    private static final Map<UUID, Boolean>             PAUSED          = new HashMap<>();
    /**
     * Value of each event at the previous poll, so a handler fires only on a false-to-true change
     * rather than on every tick the event holds.
     */
    private static final Map<UUID, Map<EventKind, Boolean>> LAST_EVENT_VAL = new HashMap<>();
    /**
     * Handler frames, top running first; repeat bodies inside a handler are pushed here too.
     */
    private static final Map<UUID, Deque<HandlerFrame>> INTERRUPT_STACK = new HashMap<>();
    /**
     * Event that a handler's Rest is waiting on; while it still evaluates true, tick runs nothing
     * for the worker.
     */
    private static final Map<UUID, EventKind>           REST_EVENT      = new HashMap<>();
    /**
     * Blocks already placed by the current Place step.
     */
    private static final Map<UUID, Integer>             PLACE_CURSOR    = new HashMap<>();
    /**
     * Repeat frames for the main program and loops nested in them; consulted only when the
     * interrupt stack is empty.
     */
    private static final Map<UUID, Deque<LoopFrame>>    LOOP_STACK      = new HashMap<>();
    /**
     * Game time before which tick does nothing for the worker.
     */
    private static final Map<UUID, Long>                WAIT_UNTIL      = new HashMap<>();

    /**
     * Keyed by job, not worker, so every worker on a job shares one table; each event maps to the
     * body of the last When block seen for it.
     */
    private static final Map<UUID, Map<EventKind, List<Instruction>>> JOB_HANDLERS = new HashMap<>();

    /**
     * Cursor over a handler body, or over a repeat body pushed from a handler; the trigger is
     * copied into such repeat frames so a Rest inside them still waits on the handler's event and
     * pollEvents treats the event as pending.
     */
    private static final class HandlerFrame {
        final List<Instruction> body;
        final EventKind trigger;
        int pc = 0;
        /** Mine, Go, break and Place progress of the step this handler preempted; null for a repeat body. */
        Integer[] preempted;
        HandlerFrame(List<Instruction> body, EventKind trigger) { this.body = body; this.trigger = trigger; }
        boolean isExhausted() { return pc >= body.size(); }
        Instruction current() { return body.get(pc); }
        void advance() { pc++; }
    }

    /**
     * One repeat block in progress; remaining counts the passes still to run, the current one
     * included.
     */
    private static final class LoopFrame {
        final List<Instruction> body;
        int remaining;
        int pc = 0;

        LoopFrame(List<Instruction> body, int count) {
            this.body      = body;
            this.remaining = count;
        }

        boolean isBodyExhausted() { return pc >= body.size(); }
        Instruction current() { return body.get(pc); }
        void advanceBody() { pc++; }
        /**
         * Called at the end of each pass: with a count of 3, remaining goes 3 → 2 → 1 → 0, so the
         * frame is popped after the third pass.
         */
        void nextIteration() { remaining--; pc = 0; }
        boolean isDone() { return remaining <= 0; }
    }

    private Interpreter() {}

    /**
     * Drops every per-worker map entry; the job's handler table is left alone, since other workers
     * of the job may still use it.
     */
    public static void cleanup(UUID workerUuid) {
        PC.remove(workerUuid);
        FACING.remove(workerUuid);
        MINE_CURSOR.remove(workerUuid);
        GO_CURSOR.remove(workerUuid);
        BREAK_PROG.remove(workerUuid);
        PLACE_CURSOR.remove(workerUuid);
        PAUSED.remove(workerUuid);
        LAST_EVENT_VAL.remove(workerUuid);
        INTERRUPT_STACK.remove(workerUuid);
        REST_EVENT.remove(workerUuid);
        LOOP_STACK.remove(workerUuid);
        WAIT_UNTIL.remove(workerUuid);
    }

    public static void cleanupJob(UUID jobUuid) {
        JOB_HANDLERS.remove(jobUuid);
    }

    /**
     * Splits top-level When blocks out of the parsed program into the job's table and returns the
     * remaining instructions, which are what tick should be given as the main program. When blocks
     * nested inside a Repeat are not collected and run as no-op steps. A repeated event replaces
     * the earlier body while keeping its first position in iteration order.
     */
    public static List<Instruction> buildHandlerTable(UUID jobUuid, List<Instruction> instructions) {
        Map<EventKind, List<Instruction>> handlers = new LinkedHashMap<>();
        List<Instruction> mainBody = new ArrayList<>();

        for (Instruction instr : instructions) {
            if (instr instanceof Instruction.WhenBlock wb) {
                handlers.put(wb.event(), wb.body());
            } else {
                mainBody.add(instr);
            }
        }

        JOB_HANDLERS.put(jobUuid, handlers);
        return mainBody;
    }

    /**
     * False for a job with no table, as well as for an event without a handler.
     */
    public static boolean hasHandler(UUID jobUuid, EventKind kind) {
        return JOB_HANDLERS.getOrDefault(jobUuid, Map.of()).containsKey(kind);
    }

    /**
     * Returns true when a step advanced or needs another tick, false when nothing ran or a
     * main-program step blocked; a blocked handler or loop step returns whether earlier steps in
     * this tick advanced.
     */
    public static boolean tick(
            List<Instruction> mainInstructions,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level,
            List<Container> chests) {

        // An empty main program runs nothing, and no events are polled either.
        if (mainInstructions.isEmpty()) return false;

        if (PAUSED.getOrDefault(workerUuid, false)) return false;
        if (job.isPaused()) return false;

        // Until the deadline passes nothing runs, not even event polling; once reached, the entry
        // is dropped and the tick goes on.
        Long waitUntil = WAIT_UNTIL.get(workerUuid);
        if (waitUntil != null) {
            if (level.getGameTime() < waitUntil) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting...");
                return false;
            }
            WAIT_UNTIL.remove(workerUuid);
        }

        UUID jobUuid = job.getUuid();
        Map<EventKind, List<Instruction>> handlers = JOB_HANDLERS.getOrDefault(jobUuid, Map.of());

        // The Rest that set this returned BLOCKED and so left its handler's pc on it; when the
        // event turns false, the handler moves past the Rest here and pops if that was its last
        // step.
        EventKind restingFor = REST_EVENT.get(workerUuid);
        if (restingFor != null) {
            boolean stillActive = evaluateEvent(restingFor, worker, workerUuid, job, level, chests);
            if (stillActive) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Zzz...");
                return false;
            } else {
                REST_EVENT.remove(workerUuid);
                Deque<HandlerFrame> stack = INTERRUPT_STACK.get(workerUuid);
                if (stack != null && !stack.isEmpty()) {
                    HandlerFrame top = stack.peek();
                    top.advance();
                    if (top.isExhausted()) popHandler(stack, workerUuid);
                }
            }
        }

        // Polling comes before the step loop, so a handler that fires now starts running in this
        // same tick.
        pollEvents(handlers, worker, workerUuid, job, level, chests);

        boolean madeProgress = false;

        for (int step = 0; step < INSTRUCTIONS_PER_TICK; step++) {
            // A Pause or Wait executed in an earlier step is caught here, which lets those
            // instructions return CONTINUE and still halt execution.
            if (job.isPaused() || WAIT_UNTIL.containsKey(workerUuid)) return madeProgress;
            Deque<HandlerFrame> stack = INTERRUPT_STACK.computeIfAbsent(workerUuid, k -> new ArrayDeque<>());

            if (!stack.isEmpty()) {
                HandlerFrame frame = stack.peek();
                // Popping restores the cursors of the step the handler preempted.
                if (frame.isExhausted()) {
                    popHandler(stack, workerUuid);
                    continue;
                }

                Instruction instr = frame.current();

                if (instr instanceof Instruction.Label) {
                    frame.advance();
                    madeProgress = true;
                    if (frame.isExhausted()) popHandler(stack, workerUuid);
                    continue;
                }

                // Labels are looked up only in this frame's own body, and the table is rebuilt on
                // every Goto; execution resumes at the step after the label.
                if (instr instanceof Instruction.Goto gt) {
                    Map<String, Integer> lbl = Parser.buildLabelTable(frame.body);
                    Integer idx = lbl.get(gt.name());
                    if (idx != null) frame.pc = idx + 1;
                    madeProgress = true;
                    if (frame.isExhausted()) popHandler(stack, workerUuid);
                    continue;
                }

                // A RepeatBlock in a handler pushes one frame of its body per pass, above the
                // handler, which resumes after the block once they are done.
                if (instr instanceof Instruction.RepeatBlock rb) {
                    frame.advance();
                    // Each pass is a separate frame, so a count of 3 pushes three copies that run
                    // one after another; they carry no preempted array, so popping them restores
                    // nothing. A count of 0 or less or an empty body pushes none.
                    for (int i = 0; i < rb.count() && !rb.body().isEmpty(); i++) {
                        stack.push(new HandlerFrame(rb.body(), frame.trigger));
                    }
                    madeProgress = true;
                    continue;
                }

                // Only Rest behaves differently here; every other instruction runs as it would in
                // the main program.
                ExecuteResult result = executeInHandler(instr, frame.trigger, worker, workerUuid, job, level, chests);
                switch (result) {
                    case CONTINUE -> {
                        frame.advance();
                        // Clearing after each completed step makes the next Mine, Go or Place
                        // start from zero instead of inheriting the last one's progress.
                        clearSubCursors(workerUuid);
                        madeProgress = true;
                        if (frame.isExhausted()) popHandler(stack, workerUuid);
                    }
                    // The step is unfinished; its cursor holds the progress and the same
                    // instruction runs again next tick.
                    case NEEDS_TICK -> { return true; }
                    case BLOCKED -> { return madeProgress; }
                }
                continue;
            }

            Deque<LoopFrame> loopStack = LOOP_STACK.computeIfAbsent(workerUuid, k -> new ArrayDeque<>());

            if (!loopStack.isEmpty()) {
                LoopFrame loopFrame = loopStack.peek();

                // Reaching the end of the body counts one pass; after the last pass the frame is
                // popped and the next step runs in the enclosing frame or the main program.
                if (loopFrame.isBodyExhausted()) {
                    loopFrame.nextIteration();
                    if (loopFrame.isDone()) {
                        loopStack.pop();
                    }
                    clearSubCursors(workerUuid);
                    madeProgress = true;
                    continue;
                }

                Instruction loopInstr = loopFrame.current();

                if (loopInstr instanceof Instruction.Label) {
                    loopFrame.advanceBody();
                    madeProgress = true;
                    continue;
                }

                // As in handlers, labels resolve only within this loop body.
                if (loopInstr instanceof Instruction.Goto gt) {
                    Map<String, Integer> lbl = Parser.buildLabelTable(loopFrame.body);
                    Integer idx = lbl.get(gt.name());
                    if (idx != null) loopFrame.pc = idx + 1;
                    madeProgress = true;
                    continue;
                }

                // A nested RepeatBlock pushes its frame above this one, as a top-level one does.
                if (loopInstr instanceof Instruction.RepeatBlock rb) {
                    loopFrame.advanceBody();
                    if (rb.count() > 0 && !rb.body().isEmpty()) loopStack.push(new LoopFrame(rb.body(), rb.count()));
                    madeProgress = true;
                    continue;
                }

                // Loop body steps go through execute with no trigger, so a Rest here never sleeps.
                ExecuteResult loopResult = execute(loopInstr, worker, workerUuid, job, level, chests);
                switch (loopResult) {
                    case CONTINUE -> {
                        loopFrame.advanceBody();
                        clearSubCursors(workerUuid);
                        madeProgress = true;
                    }
                    case NEEDS_TICK -> { return true; }
                    case BLOCKED -> { return madeProgress; }
                }
                continue;
            }

            int pc = PC.getOrDefault(workerUuid, 0);
            // Running past the end wraps to the first instruction, so the main program repeats
            // indefinitely.
            if (pc >= mainInstructions.size()) {
                pc = 0;
                loopStack.clear();
            }

            Instruction instr = mainInstructions.get(pc);

            // A top-level RepeatBlock pushes a frame. PC moves past it first, so the main
            // program resumes after the block once the frame pops. A count of 0 or less, or an
            // empty body, skips it.
            if (instr instanceof Instruction.RepeatBlock rb) {
                if (rb.count() > 0 && !rb.body().isEmpty()) {
                    loopStack.push(new LoopFrame(rb.body(), rb.count()));
                }
                PC.put(workerUuid, ++pc);
                madeProgress = true;
                continue;
            }

            if (instr instanceof Instruction.Label) {
                PC.put(workerUuid, ++pc);
                madeProgress = true;
                continue;
            }

            // An unknown label skips over the Goto; a known one resumes at the instruction after
            // the label.
            if (instr instanceof Instruction.Goto gt) {
                Map<String, Integer> lbl = Parser.buildLabelTable(mainInstructions);
                Integer idx = lbl.get(gt.name());
                if (idx != null) {
                    pc = idx + 1;
                } else {
                    pc++;
                }
                clearSubCursors(workerUuid);
                PC.put(workerUuid, pc);
                madeProgress = true;
                continue;
            }

            ExecuteResult result = execute(instr, worker, workerUuid, job, level, chests);
            switch (result) {
                case CONTINUE -> {
                    pc++;
                    clearSubCursors(workerUuid);
                    PC.put(workerUuid, pc);
                    madeProgress = true;
                }
                // PC stays on the unfinished step so the next tick resumes it.
                case NEEDS_TICK -> {
                    madeProgress = true;
                    PC.put(workerUuid, pc);
                    return true;
                }
                // Returns false even when earlier steps in this tick advanced.
                case BLOCKED -> {
                    PC.put(workerUuid, pc);
                    return false;
                }
            }
        }

        return madeProgress;
    }

    /**
     * Evaluates every handled event once per tick, in handler-table order, and pushes a handler
     * frame on a false-to-true change. An event whose handler is already on the stack, repeat
     * copies included, does not push again, yet its value is still recorded as true, so it fires
     * again only after it turns false and then true.
     */
    private static void pollEvents(
            Map<EventKind, List<Instruction>> handlers,
            Entity worker, UUID workerUuid,
            GolemJob job, ServerLevel level, List<Container> chests) {
        // With no handlers nothing is evaluated, so job with no When blocks never pays for scans
        // like seesOre.
        if (handlers.isEmpty()) return;

        Map<EventKind, Boolean> lastValues = LAST_EVENT_VAL.computeIfAbsent(workerUuid, k -> new EnumMap<>(EventKind.class));
        Deque<HandlerFrame> stack = INTERRUPT_STACK.computeIfAbsent(workerUuid, k -> new ArrayDeque<>());

        for (Map.Entry<EventKind, List<Instruction>> entry : handlers.entrySet()) {
            EventKind kind = entry.getKey();
            List<Instruction> body = entry.getValue();

            boolean current = evaluateEvent(kind, worker, workerUuid, job, level, chests);
            boolean last    = lastValues.getOrDefault(kind, false);

            if (current && !last) {
                boolean alreadyPending = stack.stream().anyMatch(f -> f.trigger == kind);
                if (!alreadyPending) {
                    // The handler's steps start from zero; the step it preempted goes on where it
                    // was once the handler pops.
                    HandlerFrame frame = new HandlerFrame(body, kind);
                    // The array order must match the cursor list in popHandler: Mine, Go, break
                    // progress, Place. Removing the entries here lets the handler's own steps
                    // start fresh.
                    frame.preempted = new Integer[] { MINE_CURSOR.remove(workerUuid), GO_CURSOR.remove(workerUuid),
                            BREAK_PROG.remove(workerUuid), PLACE_CURSOR.remove(workerUuid) };
                    stack.push(frame);
                }
            }
            lastValues.put(kind, current);
        }
    }

    /**
     * The switch covers every EventKind, so adding a kind requires a case here.
     */
    private static boolean evaluateEvent(
            EventKind kind, Entity worker, UUID workerUuid, GolemJob job, ServerLevel level, List<Container> chests) {
        return switch (kind) {
            case SEES_ORE        -> seesOre(worker, level);
            case INVENTORY_FULL  -> isInventoryFull(chests);
            case TOOL_BROKEN     -> isToolBroken(level, job, workerUuid, chests);
            case NIGHT           -> isNight(level);
            case DARK            -> isDark(level, worker);
        };
    }

    /**
     * Returns on the first ore found; without ore it reads all 729 blocks of the cube.
     */
    private static boolean seesOre(Entity worker, ServerLevel level) {
        BlockPos origin = worker.blockPosition();
        int r = ORE_SCAN_RADIUS;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (isOreBlock(state)) return true;
                }
            }
        }
        return false;
    }

    private static boolean isOreBlock(BlockState state) {
        for (TagKey<Block> tag : ORE_TAGS) {
            // The predicate accepts any state, so this is a plain membership test in the tag.
            if (state.is(tag, s -> true)) return true;
        }
        Block b = state.getBlock();
        return b == Blocks.ANCIENT_DEBRIS
            || b == Blocks.NETHER_GOLD_ORE
            || b == Blocks.NETHER_QUARTZ_ORE;
    }

    /**
     * Counts occupied slots, not how full each stack is. Full means at least 16 occupied slots and
     * at least 80 percent by integer division: a 27-slot chest with 22 occupied gives 2200 / 27 =
     * 81, full; with 21 occupied, 2100 / 27 = 77, not full. No chests, or chests with no slots, is
     * never full.
     */
    private static boolean isInventoryFull(List<Container> chests) {
        if (chests.isEmpty()) return false;
        int filledSlots = 0;
        int totalSlots  = 0;
        for (var chest : chests) {
            int size = chest.getContainerSize();
            totalSlots += size;
            for (int i = 0; i < size; i++) {
                if (!chest.getItem(i).isEmpty()) filledSlots++;
            }
        }
        if (totalSlots == 0) return false;
        return filledSlots >= 16 && (filledSlots * 100 / totalSlots) >= 80;
    }

    /**
     * True only when ToolRouter yields an empty stack for every tool category; no chests at all
     * counts as not broken.
     */
    private static boolean isToolBroken(ServerLevel level, GolemJob job, UUID workerUuid, List<Container> chests) {
        if (chests.isEmpty()) return false;
        for (ToolCategory cat : ToolCategory.values()) {
            ItemStack tool = ToolRouter.ensureToolFor(level, job, workerUuid, cat, chests);
            if (!tool.isEmpty()) return false;
        }
        return true;
    }

    private static boolean isNight(ServerLevel level) {
        return WorldTime.isNight(level);
    }

    private static boolean isDark(ServerLevel level, Entity worker) {
        // Light level 7 or lower at the worker's block counts as dark.
        return TorchPlanner.lightAt(level, worker.blockPosition()) < 8;
    }

    /**
     * CONTINUE moves to the next instruction; NEEDS_TICK keeps the instruction and ends the tick
     * as progress; BLOCKED keeps the instruction and stops without counting as progress.
     */
    private enum ExecuteResult {
        CONTINUE,
        NEEDS_TICK,
        BLOCKED
    }

    /**
     * Rest here has no trigger and so just moves on; When, Repeat, Label and Goto return CONTINUE
     * for the cases the step loop does not intercept first, such as a When block nested inside a
     * Repeat.
     */
    private static ExecuteResult execute(
            Instruction instr,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level,
            List<Container> chests) {

        return switch (instr) {
            case Instruction.Mine  mine  -> executeMine (mine,  worker, workerUuid, job, level, chests);
            case Instruction.Go    go    -> executeGo   (go,    worker, workerUuid, job, level);
            case Instruction.Turn  turn  -> executeTurn (turn,  workerUuid, worker);
            case Instruction.Deposit dep -> executeDeposit(dep, worker, workerUuid, job, level, chests);
            case Instruction.Place  place -> executePlace (place, worker, workerUuid, job, level, chests);

            case Instruction.Rest  rest  -> executeRest (null, workerUuid, job);
            case Instruction.Pause ignored  -> executePause(job);
            case Instruction.Resume ignored -> executeResume(job);

            case Instruction.WhenBlock  ignored -> ExecuteResult.CONTINUE;
            case Instruction.RepeatBlock ignored -> ExecuteResult.CONTINUE;

            case Instruction.Light lightInstr -> executeLight(lightInstr, worker, workerUuid, job, level, chests);

            case Instruction.Label ignored -> ExecuteResult.CONTINUE;
            case Instruction.Goto ignored  -> ExecuteResult.CONTINUE;
            case Instruction.Wait wait      -> executeWait(wait, workerUuid, level);
            case Instruction.Say say        -> executeSay(say, workerUuid, job);
        };
    }

    /**
     * Passes the handler's trigger to Rest so it sleeps on that event; all else goes through
     * execute.
     */
    private static ExecuteResult executeInHandler(
            Instruction instr,
            EventKind trigger,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level,
            List<Container> chests) {
        if (instr instanceof Instruction.Rest) {
            return executeRest(trigger, workerUuid, job);
        }
        return execute(instr, worker, workerUuid, job, level, chests);
    }

    /**
     * Handles one target per call, done + 1 blocks ahead of the worker's current block, by
     * skipping it, adding one tick of break progress, or breaking it. For Mine 3 the cursor goes 0
     * → 1 → 2 → 3 across breaks, returning NEEDS_TICK after the first two and CONTINUE after the
     * third.
     */
    private static ExecuteResult executeMine(
            Instruction.Mine mine,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level,
            List<Container> chests) {
        Direction facing = FACING.getOrDefault(workerUuid, Direction.NORTH);
        Direction absDir = resolveAbsolute(mine.direction(), facing);

        int done = MINE_CURSOR.getOrDefault(workerUuid, 0);
        if (done >= mine.count()) return ExecuteResult.CONTINUE;

        BlockPos origin = worker.blockPosition();
        BlockPos target = origin.relative(absDir, done + 1);

        // All tool categories are allowed; a skipped cell counts as handled, and the NEEDS_TICK
        // result means at most one cell is skipped per tick.
        SkipPredicate.SkipResult skip = SkipPredicate.check(level, target, job, Set.of(ToolCategory.values()));
        if (skip != SkipPredicate.SkipResult.NO_SKIP) {
            MINE_CURSOR.put(workerUuid, done + 1);
            if (done + 1 >= mine.count()) return ExecuteResult.CONTINUE;
            return ExecuteResult.NEEDS_TICK;
        }

        BlockState state = level.getBlockState(target);
        ToolCategory needed = ToolRouter.categoryFor(state);
        ItemStack tool = ToolRouter.ensureToolFor(level, job, workerUuid, needed, chests);

        // Mining without a tool is allowed only for blocks that drop without the correct one;
        // otherwise the step blocks and is retried on later ticks.
        if (tool.isEmpty() && state.requiresCorrectToolForDrops()) {
            job.setStatusText("Need " + needed.name().toLowerCase() + " to mine");
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Need a tool!");
            return ExecuteResult.BLOCKED;
        }

        float hardness = state.getDestroySpeed(level, target);
        // A bare hand mines at speed 0.5.
        float toolSpeed = tool.isEmpty() ? 0.5f : BreakMechanics.getMiningSpeed(tool, state);
        boolean canHarvest = tool.isEmpty() ? !state.requiresCorrectToolForDrops()
                                            : BreakMechanics.canHarvest(tool, state);
        float speedMul = (float) Config.baseSpeedMultiplier();
        // The break time is divided by the configured multiplier and rounded up, with a floor of
        // 1: a base time of 30 ticks with multiplier 1.5 gives 20.
        int breakTicks = Math.max(1, (int) Math.ceil(
                BreakMechanics.ticksToBreak(hardness, toolSpeed, canHarvest) / speedMul));

        // One unit of progress per call, which is at most one per tick because an unfinished break
        // returns NEEDS_TICK.
        int progress = BREAK_PROG.getOrDefault(workerUuid, 0) + 1;
        BREAK_PROG.put(workerUuid, progress);

        // Crack stage scales from 0 to 9: with 20 break ticks, progress 10 gives 9 × 10 / 20 =
        // 4.5, drawn as stage 4.
        int stage = Math.min(9, (int)(9.0 * progress / breakTicks));
        level.destroyBlockProgress(worker.getId(), target, stage);

        // Swings on progress 1, 4, 7 and so on, every third tick.
        if (worker instanceof LivingEntity swinger && progress % 3 == 1) {
            level.broadcastEntityEvent(swinger, (byte) 4);
        }

        if (progress < breakTicks) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Mining...");
            return ExecuteResult.NEEDS_TICK;
        }

        // Stage -1 removes the crack overlay.
        level.destroyBlockProgress(worker.getId(), target, -1);
        BREAK_PROG.remove(workerUuid);

        List<ItemStack> drops = BreakMechanics.getDrops(level, target, state,
                tool.isEmpty() ? ItemStack.EMPTY : tool, worker);
        // Drops must fit before the block is destroyed; rolling progress back by one makes the
        // next call reach breakTicks again and repeat this check.
        if (!chests.isEmpty() && !ChestRouter.canFit(drops, chests)) {
            job.setStatusText("\u23F8 Program — chests full, empty to resume");
            BREAK_PROG.put(workerUuid, progress - 1);
            return ExecuteResult.BLOCKED;
        }

        // Destroyed without dropping, since the drops were computed above and are routed by hand.
        level.destroyBlock(target, false, null);

        if (!chests.isEmpty()) {
            ChestRouter.deposit(drops, chests);
        } else {
            // With no chests, drops are spawned in the world at the broken block.
            for (ItemStack d : drops) if (!d.isEmpty()) Block.popResource(level, target, d);
        }

        if (!tool.isEmpty() && worker instanceof LivingEntity living) {
            BreakMechanics.damageTool(tool, living, level);
        }

        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, target, Block.getId(state));
        level.gameEvent(worker, GameEvent.BLOCK_DESTROY, target);

        job.setTotalBlocksMined(job.getTotalBlocksMined() + 1);

        MiningTicker.LAST_THOUGHT.put(workerUuid, "Block broken!");
        // Written for MiningTicker; nothing in this class reads it.
        MiningTicker.NEXT_BREAK_TICK.put(workerUuid,
                level.getGameTime() + Config.minBreakCooldownTicks());

        MINE_CURSOR.put(workerUuid, done + 1);
        if (done + 1 >= mine.count()) return ExecuteResult.CONTINUE;
        return ExecuteResult.NEEDS_TICK;
    }

    private static ExecuteResult executeGo(
            Instruction.Go go,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level) {
        // Moves one block per call into the next free cell along the resolved direction, and ends
        // early where a solid block is in the way.
        int done = GO_CURSOR.getOrDefault(workerUuid, 0);
        if (done >= go.count()) return ExecuteResult.CONTINUE;

        Direction absDir = resolveAbsolute(go.direction(), FACING.getOrDefault(workerUuid, Direction.NORTH));
        BlockPos next = worker.blockPosition().relative(absDir);
        if (level.getBlockState(next).isSolid()) return ExecuteResult.CONTINUE;
        // Teleports to the centre of the next block at its floor height, with no pathfinding.
        worker.setPos(next.getX() + 0.5, next.getY(), next.getZ() + 0.5);
        GO_CURSOR.put(workerUuid, done + 1);
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Moving...");
        // Go 3 thus takes three ticks when nothing solid is in the way.
        return done + 1 >= go.count() ? ExecuteResult.CONTINUE : ExecuteResult.NEEDS_TICK;
    }

    /**
     * Changes only the stored facing used to resolve later directions; the entity's own rotation
     * is not touched here.
     */
    private static ExecuteResult executeTurn(
            Instruction.Turn turn,
            UUID workerUuid,
            Entity worker) {
        Direction current = FACING.getOrDefault(workerUuid, Direction.NORTH);
        Direction next = turn.dir().apply(current);
        FACING.put(workerUuid, next);
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Turned " + turn.dir().name().toLowerCase());
        return ExecuteResult.CONTINUE;
    }

    /**
     * Moves no items itself, as Mine already routes drops into chests as it breaks them; with
     * chests present it only shows particles above the worker.
     */
    private static ExecuteResult executeDeposit(
            Instruction.Deposit dep,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level,
            List<Container> chests) {

        if (!chests.isEmpty()) {
            BlockPos wp = worker.blockPosition();
            level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                wp.getX() + 0.5, wp.getY() + 1.0, wp.getZ() + 0.5,
                5, 0.3, 0.3, 0.3, 0.0
            );
        }

        MiningTicker.LAST_THOUGHT.put(workerUuid, "Deposited");
        return ExecuteResult.CONTINUE;
    }

    /**
     * Places as many blocks as it can in one call, at distances placed + 1 outward from the
     * worker, one consumed item per block. It stops at the first occupied cell that cannot be
     * replaced or when the item runs out. For Place 3 with two items in the chests, two blocks are
     * placed and the step continues.
     */
    private static ExecuteResult executePlace(
            Instruction.Place place,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level,
            List<Container> chests) {

        Direction facing = FACING.getOrDefault(workerUuid, Direction.NORTH);
        Direction absDir = resolveAbsolute(place.direction(), facing);
        Item item = place.item();
        // Uses the last dot-separated part of the description id as the name shown to the player.
        String itemName = item.getDescriptionId().replaceFirst(".*\\.", "");
        int totalCount = place.count();

        int placed = PLACE_CURSOR.getOrDefault(workerUuid, 0);

        while (placed < totalCount) {
            BlockPos target = worker.blockPosition().relative(absDir, placed + 1);
            BlockState existing = level.getBlockState(target);

            if (!existing.isAir() && !existing.canBeReplaced()) {
                break;
            }

            // Without chests no item can be consumed, so this counts as the item missing.
            if (!chests.isEmpty() && ChestRouter.consume(chests, item, 1)) {
                BlockState placeState = Block.byItem(item).defaultBlockState();
                level.setBlockAndUpdate(target, placeState);
                placed++;
                PLACE_CURSOR.put(workerUuid, placed);
            } else {
                if (placed == 0) {
                    job.setStatusText("Need " + itemName + " in chest");
                    // Sets the worker's PAUSED flag rather than pausing the job, so tick stays
                    // idle for this worker until unpauseIfBlocked clears it.
                    PAUSED.put(workerUuid, true);
                    MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for " + itemName);
                    return ExecuteResult.BLOCKED;
                }
                break;
            }
        }

        MiningTicker.LAST_THOUGHT.put(workerUuid, "Placed " + placed + "x " + itemName);
        return ExecuteResult.CONTINUE;
    }

    /**
     * Always moves on; a missing torch is only reported through the thought and status text.
     */
    private static ExecuteResult executeLight(
            Instruction.Light light,
            Entity worker,
            UUID workerUuid,
            GolemJob job,
            ServerLevel level,
            List<Container> chests) {

        BlockPos pos = worker.blockPosition();
        boolean placed = TorchPlanner.tryPlaceTorch(level, pos, job, chests);

        if (placed) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Placed torch at " + pos.toShortString());
        } else {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No torch in chest");
            job.setStatusText("No torch in chest");
        }

        return ExecuteResult.CONTINUE;
    }

    private static ExecuteResult executeWait(
            Instruction.Wait wait,
            UUID workerUuid,
            ServerLevel level) {

        // Wait moves past itself, and the step loop stops as soon as a deadline is set, so the
        // following instructions run once it has passed.
        long deadline = level.getGameTime() + wait.ticks();
        // Waiting 20 ticks at game time 1000 sets 1020, and tick returns early while the time is
        // below that.
        WAIT_UNTIL.put(workerUuid, deadline);
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting " + wait.ticks() + " ticks...");
        return ExecuteResult.CONTINUE;
    }

    private static ExecuteResult executeSay(
            Instruction.Say say,
            UUID workerUuid,
            GolemJob job) {

        String msg = say.message();
        job.setStatusText(msg);
        MiningTicker.LAST_THOUGHT.put(workerUuid, msg);
        return ExecuteResult.CONTINUE;
    }

    /**
     * Outside a handler, Rest is a no-op step. Inside one, it records the trigger and returns
     * BLOCKED, keeping the handler's pc on the Rest until tick sees the event turn false and
     * advances past it.
     */
    private static ExecuteResult executeRest(EventKind trigger, UUID workerUuid, GolemJob job) {
        if (trigger == null) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Zzz...");
            return ExecuteResult.CONTINUE;
        }
        REST_EVENT.put(workerUuid, trigger);
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Zzz...");
        return ExecuteResult.BLOCKED;
    }

    /**
     * Moves past itself, so the program goes on after the player resumes the job; the step loop
     * stops as soon as the job is paused.
     */
    private static ExecuteResult executePause(GolemJob job) {
        job.setPaused(true);
        return ExecuteResult.CONTINUE;
    }

    private static ExecuteResult executeResume(GolemJob job) {
        job.setPaused(false);
        return ExecuteResult.CONTINUE;
    }

    // Maps a program-relative horizontal direction onto the world using the worker's facing.
    private static Direction resolveAbsolute(Direction parsed, Direction facing) {
        if (parsed == Direction.UP || parsed == Direction.DOWN) return parsed;
        // The parsed SOUTH acts as forward: it resolves to NORTH when facing NORTH, EAST when
        // facing EAST, WEST when facing WEST, and stays SOUTH when facing SOUTH. UP and DOWN pass
        // through unchanged.
        return switch (facing) {
            case NORTH -> parsed.getOpposite();
            case EAST  -> parsed.getCounterClockWise();
            case WEST  -> parsed.getClockWise();
            default    -> parsed;
        };
    }

    /**
     * Also clears the Place-set PAUSED flag along with the step cursors.
     */
    private static void clearSubCursors(UUID workerUuid) {
        MINE_CURSOR.remove(workerUuid);
        GO_CURSOR.remove(workerUuid);
        BREAK_PROG.remove(workerUuid);
        PLACE_CURSOR.remove(workerUuid);
        PAUSED.remove(workerUuid);
    }

    /** Pops the top handler frame and gives the step it preempted its progress back. */
    private static void popHandler(Deque<HandlerFrame> stack, UUID workerUuid) {
        Integer[] saved = stack.pop().preempted;
        // Repeat frames carry no saved array; a null entry in a saved array means that cursor was
        // unset before the handler, so it is removed rather than left holding the handler's
        // progress.
        if (saved == null) return;
        List<Map<UUID, Integer>> cursors = List.of(MINE_CURSOR, GO_CURSOR, BREAK_PROG, PLACE_CURSOR);
        for (int i = 0; i < saved.length; i++) {
            if (saved[i] == null) cursors.get(i).remove(workerUuid);
            else cursors.get(i).put(workerUuid, saved[i]);
        }
    }

    /**
     * Clears only the flag Place sets when its item is missing; the job's own pause flag is
     * separate.
     */
    public static void unpauseIfBlocked(UUID workerUuid) {
        PAUSED.remove(workerUuid);
    }
}
