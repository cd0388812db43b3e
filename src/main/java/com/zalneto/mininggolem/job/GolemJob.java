/*
 * Holds the state of one mining job. CODEC saves part of it, and every field CODEC leaves out is
 * back at its constructor or initial value after a load. Decoding goes through the constructor and
 * then assigns the saved runtime values; four task values travel in a nested TaskMeta object.
 * setPaused, setStatusText and setLastDeathNote raise dashboardDirty only on a real change, and a
 * reader clears it with clearDashboardDirty after redrawing. refreshToolSlotIndex fills
 * toolSlotIndex, toolSlotReservations claims slots per worker and category, and claimedSlotsView
 * mirrors the claimed slots.
 */
package com.zalneto.mininggolem.job;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zalneto.mininggolem.display.ChestDashboard;
import com.zalneto.mininggolem.mining.ToolCategory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Persistent state for a single mining job. Owned by {@link GolemJobManager} (SavedData).
 * Mutable during ticking — every field that changes at runtime is mutable; callers do NOT need to
 * re-put the job back into the manager after mutation.
 */
public class GolemJob {

    /**
     * The group lists sixteen entries, the most one RecordCodecBuilder group takes, so the four
     * task values share one taskMeta entry. Sets are stored as lists through xmap, so duplicate
     * entries collapse when loaded into a HashSet. A null dashboardEntityUuid is written as an
     * absent key. workerTools, dashboardEntityUuidBack and all transient fields are not encoded.
     */
    public static final Codec<GolemJob> CODEC = RecordCodecBuilder.create(inst -> inst.group(
        UUIDUtil.STRING_CODEC.fieldOf("uuid").forGetter(j -> j.uuid),
        Codec.STRING.fieldOf("ownerName").forGetter(j -> j.ownerName),
        BoundingBox.CODEC.fieldOf("area").forGetter(j -> j.area),
        BlockPos.CODEC.listOf().fieldOf("markerPositions").forGetter(j -> j.markerPositions),
        BlockPos.CODEC.listOf().fieldOf("chestPositions").forGetter(j -> j.chestPositions),
        UUIDUtil.STRING_CODEC.optionalFieldOf("dashboardEntityUuid").forGetter(j -> Optional.ofNullable(j.dashboardEntityUuid)),
        UUIDUtil.STRING_CODEC.listOf().<Set<UUID>>xmap(HashSet<UUID>::new, ArrayList<UUID>::new).fieldOf("workerUuids").forGetter(j -> j.workerUuids),
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.INT).fieldOf("perWorkerProgress").forGetter(j -> j.perWorkerProgress),
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, BlockPos.CODEC).fieldOf("perWorkerCursor").forGetter(j -> j.perWorkerCursor),
        Codec.LONG.fieldOf("deathCooldownUntilTick").forGetter(j -> j.deathCooldownUntilTick),
        UUIDUtil.STRING_CODEC.listOf().<Set<UUID>>xmap(HashSet<UUID>::new, ArrayList<UUID>::new).fieldOf("refundedOnDeath").forGetter(j -> j.refundedOnDeath),
        BlockPos.CODEC.listOf().<Set<BlockPos>>xmap(HashSet<BlockPos>::new, ArrayList<BlockPos>::new).fieldOf("placedTorches").forGetter(j -> j.placedTorches),
        Codec.INT.fieldOf("nextCursorIndex").forGetter(j -> j.nextCursorIndex),
        Codec.LONG.fieldOf("totalBlocksMined").forGetter(j -> j.totalBlocksMined),
        Codec.STRING.fieldOf("statusText").forGetter(j -> j.statusText),
        TaskMeta.CODEC.fieldOf("taskMeta").forGetter(j -> new TaskMeta(j.taskType, j.lastOnlineTick, j.tradeRolls, j.tradeBooksBought))
    ).apply(inst, (uuid, ownerName, area, markers, chests, dashEntity, workers, perWorkerProgress, perWorkerCursor,
                   cooldown, refunded, torches,
                   nextCursor, totalMined, statusText, taskMeta) -> {
        // The constructor copies the decoded marker and chest lists. Every other saved value is
        // assigned afterwards and overrides the constructor default.
        GolemJob job = new GolemJob(uuid, ownerName, area, markers, chests);
        // An absent key turns back into null, the same value a fresh job starts with.
        job.dashboardEntityUuid = dashEntity.orElse(null);
        job.workerUuids = workers;
        // Both maps are copied into HashMaps, so later puts and removes work whatever map type the
        // codec returned.
        job.perWorkerProgress = new HashMap<>(perWorkerProgress);
        job.perWorkerCursor = new HashMap<>(perWorkerCursor);
        job.deathCooldownUntilTick = cooldown;
        job.refundedOnDeath = refunded;
        job.placedTorches = torches;
        job.nextCursorIndex = nextCursor;
        job.totalBlocksMined = totalMined;
        job.statusText = statusText;
        // Each taskMeta sub-field falls back to a default, so an empty taskMeta object yields task
        // type mining with zero tick, rolls and books.
        job.taskType = taskMeta.taskType();
        job.lastOnlineTick = taskMeta.lastOnlineTick();
        job.tradeRolls = taskMeta.tradeRolls();
        job.tradeBooksBought = taskMeta.tradeBooksBought();
        return job;
    }));

    /**
     * Identity and geometry stay fixed for the job's life. The two lists are private copies, but
     * their getters hand out the live lists.
     */
    private final UUID uuid;
    private final String ownerName;
    private final BoundingBox area;
    private final List<BlockPos> markerPositions;
    private final List<BlockPos> chestPositions;

    private UUID dashboardEntityUuid;
    /**
     * dashboardEntityUuidBack is not in CODEC, so it is null again after every load.
     */
    private UUID dashboardEntityUuidBack;
    private Set<UUID> workerUuids;
    private Map<UUID, Integer> perWorkerProgress;
    private Map<UUID, BlockPos> perWorkerCursor;
    /**
     * Not in CODEC, so after a load it is the empty map the constructor creates.
     */
    private Map<UUID, ToolSlots> workerTools;
    private long deathCooldownUntilTick;
    private Set<UUID> refundedOnDeath;
    private Set<BlockPos> placedTorches;
    private int nextCursorIndex;
    private long totalBlocksMined;
    private String statusText;
    /**
     * setTaskType maps null back to this same default.
     */
    private String taskType = "mining";
    private long lastOnlineTick = 0L;
    private int tradeRolls = 0;
    private int tradeBooksBought = 0;

    /**
     * These are outside CODEC, so each reload restarts them at these values.
     */
    private transient boolean wasChunkLoadedLastTick = true;
    private transient boolean complete = false;
    private transient boolean paused = false;

    /**
     * Starts true, so the first check after creation or a load sees the dashboard as needing a
     * redraw.
     */
    private transient boolean dashboardDirty = true;

    public boolean isPaused() { return paused; }
    /**
     * Calling setPaused(true) on a job that is already paused leaves the dirty flag untouched.
     */
    public void setPaused(boolean v) { if (paused != v) dashboardDirty = true; paused = v; }
    public boolean isDashboardDirty() { return dashboardDirty; }
    public void markDashboardDirty() { dashboardDirty = true; }
    public void clearDashboardDirty() { dashboardDirty = false; }

    // ===== Tunnel state (transient) =====
    // Direction the corridor runs along. null until set.
    private transient Direction tunnelDirection = null;
    // +1 = advancing in the +axis direction, -1 = advancing in the -axis direction.
    private transient int tunnelHeading = 1;
    // World-space origin of the tunnel. null until set.
    private transient BlockPos tunnelOrigin = null;
    // Ladder / stair positions already placed for this job.
    private transient Set<BlockPos> placedLadders = new HashSet<>();
    /**
     * Lost on reload like placedLadders. placedTorches is the only placed-block set that CODEC
     * saves.
     */
    private transient Set<BlockPos> placedStairs = new HashSet<>();
    // {workerUuid,ToolCategory} → chest slot claimed as the tool source.
    private transient Map<ToolKey, ChestSlotKey> toolSlotReservations = new HashMap<>();
    // Mirror of toolSlotReservations.values() as a Set<ChestSlotKey>.
    private transient Set<ChestSlotKey> claimedSlotsView = new HashSet<>();
    // Tool-category → ordered list of usable ChestSlotKeys found by scanning the linked chests.
    private transient Map<ToolCategory, List<ChestSlotKey>> toolSlotIndex = new EnumMap<>(ToolCategory.class);
    // Per-job worker positional index (0 for the first worker, 1 for the second, …).
    private transient Map<UUID, Integer> workerIndexes = new HashMap<>();
    private transient Set<UUID> nametagSourcedWorkers = new HashSet<>();
    private transient Map<UUID, Integer> workerBlockLanes = new HashMap<>();
    // Lecterns whose trade supply has been exhausted.
    private transient Set<BlockPos> exhaustedLecterns = new HashSet<>();
    // Death-note text shown on the dashboard after a worker death. Null when there is none;
    // deathNoteExpiryTick holds the tick at which it expires.
    private transient String lastDeathNote = null;
    private transient long deathNoteExpiryTick = 0L;

    public boolean isComplete() { return complete; }
    public void setComplete(boolean v) { this.complete = v; }

    /**
     * Every field is optional with a default, so a partial taskMeta object still decodes.
     */
    public record TaskMeta(String taskType, long lastOnlineTick, int tradeRolls, int tradeBooksBought) {
        public static final Codec<TaskMeta> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.optionalFieldOf("taskType", "mining").forGetter(TaskMeta::taskType),
                Codec.LONG.optionalFieldOf("lastOnlineTick", 0L).forGetter(TaskMeta::lastOnlineTick),
                Codec.INT.optionalFieldOf("tradeRolls", 0).forGetter(TaskMeta::tradeRolls),
                Codec.INT.optionalFieldOf("tradeBooksBought", 0).forGetter(TaskMeta::tradeBooksBought)
        ).apply(inst, TaskMeta::new));
    }

    public record ToolSlots(ItemStack pickaxe, ItemStack shovel, ItemStack axe) {
        /**
         * Uses ItemStack.EMPTY rather than null, so callers can test each slot with isEmpty().
         */
        public static ToolSlots empty() {
            return new ToolSlots(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
        }
    }

    /**
     * The two lists are copied, so later edits to the caller's lists do not reach the job. Because
     * statusText starts as "", calling setStatusText("") on a new job queues nothing.
     */
    public GolemJob(
        UUID uuid,
        String ownerName,
        BoundingBox area,
        List<BlockPos> markerPositions,
        List<BlockPos> chestPositions
    ) {
        this.uuid = uuid;
        this.ownerName = ownerName;
        this.area = area;
        this.markerPositions = new ArrayList<>(markerPositions);
        this.chestPositions = new ArrayList<>(chestPositions);

        this.dashboardEntityUuid = null;
        this.dashboardEntityUuidBack = null;
        this.workerUuids = new HashSet<>();
        this.perWorkerProgress = new HashMap<>();
        this.perWorkerCursor = new HashMap<>();
        this.workerTools = new HashMap<>();
        this.deathCooldownUntilTick = 0L;
        this.refundedOnDeath = new HashSet<>();
        this.placedTorches = new HashSet<>();
        this.nextCursorIndex = 0;
        this.totalBlocksMined = 0;
        this.statusText = "";
    }

    /**
     * Getters return the stored objects, not copies, so edits made through them change the job
     * directly.
     */
    public UUID getUuid() { return uuid; }
    public String getOwnerName() { return ownerName; }
    public BoundingBox getArea() { return area; }
    public List<BlockPos> getMarkerPositions() { return markerPositions; }
    public List<BlockPos> getChestPositions() { return chestPositions; }

    public UUID getDashboardEntityUuid() { return dashboardEntityUuid; }
    public UUID getDashboardEntityUuidBack() { return dashboardEntityUuidBack; }
    public Set<UUID> getWorkerUuids() { return workerUuids; }
    public Map<UUID, Integer> getPerWorkerProgress() { return perWorkerProgress; }
    public Map<UUID, BlockPos> getPerWorkerCursor() { return perWorkerCursor; }
    public Map<UUID, ToolSlots> getWorkerTools() { return workerTools; }
    public long getDeathCooldownUntilTick() { return deathCooldownUntilTick; }
    public Set<UUID> getRefundedOnDeath() { return refundedOnDeath; }
    public Set<BlockPos> getPlacedTorches() { return placedTorches; }
    public int getNextCursorIndex() { return nextCursorIndex; }
    public long getTotalBlocksMined() { return totalBlocksMined; }
    public String getStatusText() { return statusText; }
    public String getTaskType() { return taskType; }

    public void setDashboardEntityUuid(UUID v) { this.dashboardEntityUuid = v; }
    public void setDashboardEntityUuidBack(UUID v) { this.dashboardEntityUuidBack = v; }
    /**
     * These setters store the given collection as is, so the job and the caller share it
     * afterwards.
     */
    public void setWorkerUuids(Set<UUID> v) { this.workerUuids = v; }
    public void setPerWorkerProgress(Map<UUID, Integer> v) { this.perWorkerProgress = v; }
    public void setPerWorkerCursor(Map<UUID, BlockPos> v) { this.perWorkerCursor = v; }
    public void setWorkerTools(Map<UUID, ToolSlots> v) { this.workerTools = v; }
    public void setDeathCooldownUntilTick(long v) { this.deathCooldownUntilTick = v; }
    public void setRefundedOnDeath(Set<UUID> v) { this.refundedOnDeath = v; }
    public void setPlacedTorches(Set<BlockPos> v) { this.placedTorches = v; }
    public void setNextCursorIndex(int v) { this.nextCursorIndex = v; }
    public void setTotalBlocksMined(long v) { this.totalBlocksMined = v; }
    /**
     * Equal text, including two nulls, returns with no side effects. A change raises
     * dashboardDirty and queues the UUID for StatusTransitionRegistry.drainAll. For example, going
     * from Mining to Paused does both, while setting Mining twice does neither.
     */
    public void setStatusText(String v) {
        if (Objects.equals(this.statusText, v)) return;
        this.statusText = v;
        markDashboardDirty();
        StatusTransitionRegistry.mark(this.uuid);
    }
    public void setTaskType(String v) { this.taskType = v == null ? "mining" : v; }
    public long getLastOnlineTick() { return lastOnlineTick; }
    public void setLastOnlineTick(long v) { this.lastOnlineTick = v; }
    public boolean isWasChunkLoadedLastTick() { return wasChunkLoadedLastTick; }
    public void setWasChunkLoadedLastTick(boolean v) { this.wasChunkLoadedLastTick = v; }

    public int getTradeRolls() { return tradeRolls; }
    public void setTradeRolls(int v) { this.tradeRolls = v; }
    public void incTradeRolls() { this.tradeRolls++; }
    public int getTradeBooksBought() { return tradeBooksBought; }
    public void setTradeBooksBought(int v) { this.tradeBooksBought = v; }
    public void incTradeBooksBought() { this.tradeBooksBought++; }

    public Direction getTunnelDirection() { return tunnelDirection; }
    public void setTunnelDirection(Direction v) { this.tunnelDirection = v; }
    public int getTunnelHeading() { return tunnelHeading; }
    public void setTunnelHeading(int v) { this.tunnelHeading = v; }
    public BlockPos getTunnelOrigin() { return tunnelOrigin; }
    public void setTunnelOrigin(BlockPos v) { this.tunnelOrigin = v; }
    public Set<BlockPos> getPlacedStairs() { return placedStairs; }
    public Set<BlockPos> getExhaustedLecterns() { return exhaustedLecterns; }

    /** @return claimed-source reservations for tool chest sourcing. Mirror is
     * {@link #getClaimedSlotsView()}. */
    public Map<ToolKey, ChestSlotKey> getToolSlotReservations() { return toolSlotReservations; }
    /**
     * Returns the live mirror. After a direct edit to the reservation map, call
     * rebuildClaimedSlotsView to bring the mirror back in line.
     */
    public Set<ChestSlotKey> getClaimedSlotsView() { return claimedSlotsView; }

    /** Recompute {@link #claimedSlotsView} from {@link #toolSlotReservations}. */
    public void rebuildClaimedSlotsView() {
        // Clears and refills rather than comparing, so it is correct after any number of direct
        // puts. Two reservations on the same slot appear once in the view.
        claimedSlotsView.clear();
        claimedSlotsView.addAll(toolSlotReservations.values());
    }

    /** Remove a specific (worker, category) reservation. */
    public void releaseToolReservation(UUID workerUuid, ToolCategory cat) {
        // ToolKey is a record, so a freshly built key equals the stored one when worker and
        // category match. The view changes only if a reservation existed.
        ChestSlotKey removed = toolSlotReservations.remove(new ToolKey(workerUuid, cat));
        if (removed != null) claimedSlotsView.remove(removed);
    }

    /** Remove ALL reservations held by this worker. */
    public void releaseAllToolReservationsFor(UUID workerUuid) {
        // Categories the worker never reserved remove nothing.
        for (ToolCategory cat : ToolCategory.values()) {
            releaseToolReservation(workerUuid, cat);
        }
    }

    public void clearAllToolReservations() {
        toolSlotReservations.clear();
        claimedSlotsView.clear();
    }

    /** Index: tool-category → list of usable chest slots. */
    public Map<ToolCategory, List<ChestSlotKey>> getToolSlotIndex() { return toolSlotIndex; }

    /** Build the tool-slot index by scanning all linked chests. Idempotent — re-running
     * rebuilds it from scratch. */
    public void refreshToolSlotIndex(
            List<Container> linkedChests,
            Function<ItemStack, ToolCategory> categoriser,
            Predicate<ItemStack> usableTest) {
        // Cleared first, so slots that no longer hold a usable tool drop out; reservations are
        // left untouched. Keys are the chest's position ci in linkedChests and the slot si. For
        // example, a usable categorised stack in slot 3 of the second chest adds ChestSlotKey(1,
        // 3).
        toolSlotIndex.clear();
        for (int ci = 0; ci < linkedChests.size(); ci++) {
            Container chest = linkedChests.get(ci);
            // A null chest still counts toward ci, so later chests keep their positions.
            if (chest == null) continue;
            for (int si = 0; si < chest.getContainerSize(); si++) {
                ItemStack stack = chest.getItem(si);
                if (stack.isEmpty()) continue;
                ToolCategory cat = categoriser.apply(stack);
                // Stacks mapped to null are never tested for usability.
                if (cat == null) continue;
                if (!usableTest.test(stack)) continue;
                // Lists are created on first use, so a category with no usable stack has no entry
                // and get returns null for it. Each list runs in chest order, then slot order.
                toolSlotIndex.computeIfAbsent(cat, c -> new ArrayList<>()).add(new ChestSlotKey(ci, si));
            }
        }
    }

    // ── Per-job worker positional index ──────────────────────────────────────

    /** @return map of worker UUID → resolved positional index (0 = first). */
    public Map<UUID, Integer> getWorkerIndexes() { return workerIndexes; }

    /** @return workers whose index was sourced from a nametag. */
    public Set<UUID> getNametagSourcedWorkers() { return nametagSourcedWorkers; }

    public Map<UUID, Integer> getWorkerBlockLanes() { return workerBlockLanes; }

    public Set<BlockPos> getPlacedLadders() { return placedLadders; }

    /** Returns the death-note text or null if no active note. */
    public String getLastDeathNote() { return lastDeathNote; }

    /** Mark dashboard dirty when the death note changes. */
    public void setLastDeathNote(String note) {
        // Comparing before assigning means only real changes raise the flag, including clearing
        // the note to null.
        if (!Objects.equals(lastDeathNote, note)) markDashboardDirty();
        this.lastDeathNote = note;
    }

    public long getDeathNoteExpiryTick() { return deathNoteExpiryTick; }
    public void setDeathNoteExpiryTick(long tick) { this.deathNoteExpiryTick = tick; }

    public ChestDashboard.HeaderType getHeaderType() {
        // BoundingBox spans count blocks inclusively, so a box from x=0 to x=4 passes an X span of
        // 5.
        return ChestDashboard.HeaderType.fromArea(area.getXSpan(), area.getYSpan(), area.getZSpan());
    }

}
