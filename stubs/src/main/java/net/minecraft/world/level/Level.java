// Part of the Minecraft/Fabric stand-in (stubs/): a world — sparse blocks (air by default), block entities, entities, time, light.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

/**
 * The world is modelled entirely in memory: blocks live in per-chunk maps with air as the default.
 * Every setBlock keeps per-chunk indexes of randomly ticking blocks, light emitters and opaque
 * columns, which the light and sky queries read. Unlike the game, nothing is generated and fluids
 * never flow. A change next to a liquid only schedules a later cobblestone check, which a subclass
 * must run through runFluidChecks as it advances game time.
 */
public abstract class Level {
    /**
     * Every dimension shares this build range, whereas the game's nether and end run from 0 to
     * 255.
     */
    public static final int MIN_Y = -64, MAX_Y = 319;
    /** Ticks lava takes to flow one block; a cobblestone generator cell refills after this. */
    static final int LAVA_FLOW_DELAY = 30;

    private final ResourceKey<Level> dimension;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    /** Cells to check for a cobblestone generator, by the game time they are due. */
    protected final java.util.TreeMap<Long, Set<Long>> fluidChecks = new java.util.TreeMap<>();
    protected final RandomSource random = RandomSource.create();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime, dayTime;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return false; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public int getMinY() { return MIN_Y; }
    public int getMaxY() { return MAX_Y; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public DamageSources damageSources() { return damageSources; }

    public abstract List<? extends Player> players();

    /** Whether the chunk is loaded (within 8 chunks of an online player). */
    public abstract boolean isChunkLoaded(int chunkX, int chunkZ);

    public boolean hasChunkAt(BlockPos pos) { return isChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4); }

    // ---- positions and chunks

    /** x, z in 26 bits, y in 12 bits. */
    public static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static long pack(BlockPos pos) { return pack(pos.getX(), pos.getY(), pos.getZ()); }

    public static BlockPos unpack(long p) { return new BlockPos((int) (p >> 38), (int) (p << 52 >> 52), (int) (p << 26 >> 38)); }

    protected static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    /** The chunk object (created on first use; loaded or not). */
    public LevelChunk chunk(int cx, int cz) { return chunks.computeIfAbsent(chunkKey(cx, cz), k -> new LevelChunk(cx, cz)); }

    private LevelChunk existingChunk(BlockPos pos) { return chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4)); }

    private boolean outsideHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() > MAX_Y; }

    // ---- blocks

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = existingChunk(pos);
        if (c == null) return Blocks.AIR.defaultBlockState();
        BlockState s = c.blocks.get(pack(pos));
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk c = existingChunk(pos);
        return c == null ? null : c.getBlockEntities().get(pos.immutable());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /** Places the state; flag bit 1 lets the six neighbours react (torches pop off, stems let go of fruit). */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (outsideHeight(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        LevelChunk c = chunk(at.getX() >> 4, at.getZ() >> 4);
        long key = pack(at);
        if (state.isAir()) c.blocks.remove(key); else c.blocks.put(key, state);
        // Unlike the game, no onPlace hook runs for the new block. The old block entity is dropped
        // and a fresh one is made.
        if (old.getBlock() != state.getBlock()) {
            c.getBlockEntities().remove(at);
            BlockEntity be = state.getBlock().newBlockEntity(at, state);
            if (be != null) {
                be.setLevel(this);
                c.getBlockEntities().put(at, be);
            }
        }
        index(c, at, key, state);
        scheduleFluidChecks(at);
        if ((flags & 1) != 0) {
            for (Direction d : Direction.values()) neighbourChanged(at.relative(d));
        }
        return true;
    }

    private void neighbourChanged(BlockPos pos) {
        BlockState s = getBlockState(pos);
        if (s.isAir()) return;
        if (!s.getBlock().canSurvive(s, this, pos)) {
            destroyBlock(pos, true);
            return;
        }
        BlockState updated = s.getBlock().updateShape(s, this, pos);
        if (updated != s) setBlock(pos, updated, Block.UPDATE_ALL);
    }

    /** Keeps the random-tick, light and opaque-column indexes of the chunk in step with the block at {@code pos}. */
    private void index(LevelChunk c, BlockPos pos, long key, BlockState state) {
        int section = pos.getY() >> 4;
        if (state.getBlock().isRandomlyTicking(state)) c.ticking.computeIfAbsent(section, k -> new HashSet<>()).add(key);
        else {
            Set<Long> s = c.ticking.get(section);
            if (s != null && s.remove(key) && s.isEmpty()) c.ticking.remove(section);
        }
        if (state.getLightEmission() > 0) c.lights.put(key, state.getLightEmission()); else c.lights.remove(key);
        int column = (pos.getX() & 15) | (pos.getZ() & 15) << 4;
        if (state.canOcclude()) c.opaque.computeIfAbsent(column, k -> new TreeSet<>()).add(pos.getY());
        else {
            TreeSet<Integer> ys = c.opaque.get(column);
            if (ys != null && ys.remove(pos.getY()) && ys.isEmpty()) c.opaque.remove(column);
        }
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    /** Removes the block (leaving water where it was waterlogged); a container spills its items; drops the block's loot if asked. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity be = getBlockEntity(pos);
        if (dropBlock && this instanceof ServerLevel server) {
            for (ItemStack drop : Block.getDrops(state, server, pos, be, breaker, ItemStack.EMPTY)) Block.popResource(this, pos, drop);
        }
        if (be instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack s = container.getItem(i);
                if (!s.isEmpty()) Block.popResource(this, pos, s.copy());
                container.setItem(i, ItemStack.EMPTY);
            }
        }
        boolean water = state.getFluidState().is(Fluids.WATER) && !(state.getBlock() instanceof LiquidBlock);
        return setBlock(pos, water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    // ---- cobblestone generator: lava meeting water

    /** After a change next to a liquid, the air cells around it are checked once lava could have flowed in. */
    protected void scheduleFluidChecks(BlockPos pos) {
        // Lava and water are never simulated as flowing: an air cell that sees both becomes
        // cobblestone after the delay. The game's obsidian and stone outcomes never occur.
        boolean nearLiquid = getBlockState(pos).getBlock() instanceof LiquidBlock;
        for (Direction d : Direction.values()) nearLiquid |= getBlockState(pos.relative(d)).getBlock() instanceof LiquidBlock;
        if (!nearLiquid) return;
        Set<Long> due = fluidChecks.computeIfAbsent(gameTime + LAVA_FLOW_DELAY, k -> new java.util.LinkedHashSet<>());
        due.add(pack(pos));
        for (Direction d : Direction.values()) due.add(pack(pos.relative(d)));
    }

    /** An air cell with lava beside or above it and water on any side turns into cobblestone. */
    protected void runFluidChecks() {
        while (!fluidChecks.isEmpty() && fluidChecks.firstKey() <= gameTime) {
            for (long p : fluidChecks.pollFirstEntry().getValue()) {
                BlockPos pos = unpack(p);
                if (!getBlockState(pos).isAir()) continue;
                if (!hasChunkAt(pos)) {
                    fluidChecks.computeIfAbsent(gameTime + LAVA_FLOW_DELAY, k -> new java.util.LinkedHashSet<>()).add(p);
                    continue;
                }
                boolean lava = false, water = false;
                for (Direction d : Direction.values()) {
                    FluidState f = getFluidState(pos.relative(d));
                    if (d != Direction.DOWN && (f.is(Fluids.LAVA) || f.is(Fluids.FLOWING_LAVA))) lava = true;
                    if (f.is(Fluids.WATER) || f.is(Fluids.FLOWING_WATER)) water = true;
                }
                if (lava && water) setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    // ---- light

    /** Sky darkening: 0 by day, 11 at night, changing evenly at dusk (12000–13000) and dawn (23000–24000). */
    public int getSkyDarken() {
        // Darkness rises linearly with the day time alone, while the game follows the sun's angle
        // and also darkens for rain and thunder.
        long t = Math.floorMod(dayTime, 24000L);
        if (t < 12000) return 0;
        if (t < 13000) return (int) ((t - 12000) * 11 / 1000);
        if (t < 23000) return 11;
        return (int) ((24000 - t) * 11 / 1000);
    }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    /** No opaque block at or above {@code pos} in its column. */
    public boolean canSeeSky(BlockPos pos) {
        LevelChunk c = existingChunk(pos);
        if (c == null) return true;
        TreeSet<Integer> ys = c.opaque.get((pos.getX() & 15) | (pos.getZ() & 15) << 4);
        return ys == null || ys.ceiling(pos.getY()) == null;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) { return lightEngine.getRawBrightness(pos, getSkyDarken()); }

    /**
     * Light from light-emitting blocks: the emitter's level minus the number of steps through
     * non-opaque cells to {@code pos}; 0 inside an opaque block.
     */
    public int getBlockLight(BlockPos pos) {
        if (getBlockState(pos).canOcclude()) return getBlockState(pos).getLightEmission();
        // Block light is worked out on each call by a search outward from pos, instead of being
        // read from stored light as in the game. Only emitters in the 3 by 3 chunks around pos
        // count.
        int upper = 0, maxEmission = 0;
        for (int cx = (pos.getX() >> 4) - 1; cx <= (pos.getX() >> 4) + 1; cx++) {
            for (int cz = (pos.getZ() >> 4) - 1; cz <= (pos.getZ() >> 4) + 1; cz++) {
                LevelChunk c = chunks.get(chunkKey(cx, cz));
                if (c == null) continue;
                for (Map.Entry<Long, Integer> e : c.lights.entrySet()) {
                    BlockPos s = unpack(e.getKey());
                    int dist = Math.abs(s.getX() - pos.getX()) + Math.abs(s.getY() - pos.getY()) + Math.abs(s.getZ() - pos.getZ());
                    if (e.getValue() - dist > upper) {
                        upper = e.getValue() - dist;
                        maxEmission = Math.max(maxEmission, e.getValue());
                    }
                }
            }
        }
        if (upper <= 0) return 0;
        int best = 0;
        Map<Long, Integer> depth = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        depth.put(pack(pos), 0);
        queue.add(pos.immutable());
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int d = depth.get(pack(p));
            int emission = getBlockState(p).getLightEmission();
            if (emission - d > best) best = emission - d;
            if (best >= upper || maxEmission - d - 1 <= best) {
                if (best >= upper) break;
                continue;
            }
            for (Direction dir : Direction.values()) {
                BlockPos n = p.relative(dir);
                long k = pack(n);
                if (depth.containsKey(k) || outsideHeight(n)) continue;
                BlockState ns = getBlockState(n);
                if (ns.canOcclude() && ns.getLightEmission() == 0) continue;
                depth.put(k, d + 1);
                queue.add(n);
            }
        }
        return best;
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        // This always succeeds and replaces any entity with the same UUID, whereas the game
        // refuses a duplicate.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Entities that are alive-in-world: not removed and in a loaded chunk (players always). */
    protected List<Entity> visibleEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved() && hasChunkAt(e.blockPosition())) out.add(e);
        for (Player p : players()) if (!p.isRemoved()) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : visibleEntities()) {
            if (!type.isInstance(e) || !intersects(box, e.getBoundingBox())) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : visibleEntities()) if (e.getType() == type && filter.test((T) e)) out.add((T) e);
        return out;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    /** The nearest living player within {@code maxDistance} (any distance when negative), or null. */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeOnly) {
        Player best = null;
        double bestSq = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        // The creativeOnly flag is ignored and spectators are not skipped. The game always
        // excludes spectators, and creative players too when the flag is set.
        for (Player p : players()) {
            if (!p.isAlive()) continue;
            double dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
            double sq = dx * dx + dy * dy + dz * dz;
            if (sq < bestSq || (maxDistance < 0 && best == null)) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    // ---- client-side effects: no-ops

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {}

    public void levelEvent(int type, BlockPos pos, int data) {}

    /**
     * Game events are dropped, so nothing that listens for vibrations reacts, unlike the game.
     */
    public void gameEvent(Entity source, GameEvent event, BlockPos pos) {}

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    public void broadcastEntityEvent(Entity entity, byte event) {}
}
