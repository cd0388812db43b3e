package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.tasks.golem_lang.EventKind;
import com.zalneto.mininggolem.tasks.golem_lang.Instruction;
import com.zalneto.mininggolem.tasks.golem_lang.Interpreter;
import com.zalneto.mininggolem.tasks.golem_lang.ParseError;
import com.zalneto.mininggolem.tasks.golem_lang.Parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;

/**
 * A {@link TaskStrategy} whose behavior is defined by a player-authored
 * program book stored in one of the job's linked containers.
 *
 * <h3>How it works</h3>
 * <p>Each tick, the strategy finds the job's program book, parses it (cached),
 * builds handler tables, and executes the top-level instructions via
 * the {@link Interpreter}.
 *
 * <h3>Error handling</h3>
 * <ul>
 *   <li>No book found → "[Program] ERROR: No book found in chest"</li>
 *   <li>Parse error → the parser's dashboard message, shown persistently until the cache is invalidated</li>
 * </ul>
 */
public final class ProgrammableStrategy implements TaskStrategy {

    public static final String ID = "programmable";

    // Parse cache keyed by job UUID (not worker UUID, since all workers in a
    // job share the same book). Cleared via invalidateCache or on job completion.
    private static final Map<UUID, List<Instruction>> PROGRAMS = new HashMap<>();
    // Cached parse errors: if the book fails to parse, store the error message
    // so we don't re-parse every tick.
    private static final Map<UUID, String> PARSE_ERRORS = new HashMap<>();

    @Override public String taskTypeId() { return ID; }

    @Override public String displayLabel(GolemJob job) { return "Program"; }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job,
                        ServerLevel level, List<Container> chests, CursorQueue queue) {
        // Skip the whole tick while the worker's chunk is unloaded. The cadence entry below is
        // left untouched until the chunk is back.
        if (!level.hasChunkAt(worker.blockPosition())) return;

        // Honor break cadence.
        Long readyAt = MiningTicker.NEXT_BREAK_TICK.get(workerUuid);
        // A stored break tick blocks work until game time reaches it. After that the entry is
        // removed, so it gates only once.
        if (readyAt != null) {
            if (level.getGameTime() < readyAt) return;
            MiningTicker.NEXT_BREAK_TICK.remove(workerUuid);
        }

        // Checked after the cadence, so a paused job still clears an expired cadence entry.
        if (job.isPaused()) {
            job.setStatusText("⏸ PAUSED — shift-right-click the linked chest to resume");
            return;
        }

        UUID jobUuid = job.getUuid();

        // ── Early-out: persistent parse error stays on dashboard ────
        if (PARSE_ERRORS.containsKey(jobUuid)) {
            job.setStatusText(PARSE_ERRORS.get(jobUuid));
            return;
        }

        // ── Locate and parse the program book ──────────────────────
        if (!PROGRAMS.containsKey(jobUuid)) {
            String bookText = Parser.findProgramBook(chests);
            // A missing or empty book is not cached, so the chests are searched and parsed again
            // every tick until a usable book appears.
            if (bookText == null) {
                job.setStatusText("[Program] ERROR: No book found in chest");
                return;
            }
            try {
                List<Instruction> parsed = Parser.parse(bookText);
                if (parsed.isEmpty()) {
                    job.setStatusText("[Program] ERROR: book is empty");
                    return;
                }
                // Build handler tables and get main body.
                List<Instruction> mainBody = Interpreter.buildHandlerTable(jobUuid, parsed);
                PROGRAMS.put(jobUuid, mainBody);
            } catch (ParseError e) {
                String errMsg = e.dashboardMessage();
                PARSE_ERRORS.put(jobUuid, errMsg);
                job.setStatusText(errMsg);
                return;
            }
        }

        // ── Execute the top-level body ─────────────────────────────
        List<Instruction> instructions = PROGRAMS.get(jobUuid);
        if (instructions == null || instructions.isEmpty()) {
            job.setStatusText("[Program] ERROR: Empty program");
            return;
        }

        // Light gate.
        int lightHere = TorchPlanner.lightAt(level, worker.blockPosition());
        // Light 7 or lower halts the program, unless it has a "when dark" handler to run; 8 and
        // up runs.
        if (lightHere < 8 && !Interpreter.hasHandler(jobUuid, EventKind.DARK)) {
            job.setStatusText("Too dark — light up the program area (light " + lightHere + "/15, need ≥ 8)");
            return;
        }

        // A worker blocked on a missing item retries once a second, once the chest may hold it.
        if (level.getGameTime() % 20 == 0) Interpreter.unpauseIfBlocked(workerUuid);
        Interpreter.tick(instructions, worker, workerUuid, job, level, chests);
    }

    /** Clear cached program state for the job and its workers. */
    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        // Removes the program, the error and the job-level interpreter state, then the state of
        // each worker listed on the job.
        UUID jobUuid = job.getUuid();
        PROGRAMS.remove(jobUuid);
        PARSE_ERRORS.remove(jobUuid);
        Interpreter.cleanupJob(jobUuid);
        // Clean up per-worker execution state.
        for (UUID workerUuid : job.getWorkerUuids()) {
            Interpreter.cleanup(workerUuid);
        }
    }

    /**
     * Invalidate the cached program and parse error for a job so the book
     * is read again on the next tick.
     */
    public static void invalidateCache(UUID jobUuid) {
        // Only job-level state is dropped. Per-worker interpreter state survives a cache
        // invalidation.
        PROGRAMS.remove(jobUuid);
        PARSE_ERRORS.remove(jobUuid);
        Interpreter.cleanupJob(jobUuid);
    }
}
