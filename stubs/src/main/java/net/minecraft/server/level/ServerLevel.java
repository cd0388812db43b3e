// Part of the Minecraft/Fabric stand-in (stubs/): the server's world: ticking (time, random ticks, fluids, hoppers, entities), players, chunk loading, saving.
package net.minecraft.server.level;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    /** Chunks within this many chunks (square) of an online player are loaded. */
    public static final int LOAD_RADIUS = 8;
    /** Random ticks per 16×16×16 section per game tick. */
    static final int RANDOM_TICK_SPEED = 3;
    private static final String WORLD_FILE = "level.json";

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) dataStorage = new DimensionDataStorage(this);
        return dataStorage;
    }

    public long getOverworldClockTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }

    // ---- players and chunk loading

    @Override public List<ServerPlayer> players() { return players; }
    public void addPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }

    @Override public boolean isChunkLoaded(int chunkX, int chunkZ) {
        for (ServerPlayer p : players) {
            if (p.isRemoved()) continue;
            BlockPos at = p.blockPosition();
            // A fixed square of chunks around each player who is not removed counts as loaded,
            // whereas the game loads chunks through chunk tickets and the server's view distance.
            if (Math.abs((at.getX() >> 4) - chunkX) <= LOAD_RADIUS && Math.abs((at.getZ() >> 4) - chunkZ) <= LOAD_RADIUS) return true;
        }
        return false;
    }

    private Set<Long> loadedChunkKeys() {
        Set<Long> keys = new LinkedHashSet<>();
        for (ServerPlayer p : players) {
            if (p.isRemoved()) continue;
            BlockPos at = p.blockPosition();
            for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++)
                for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) keys.add(chunkKey((at.getX() >> 4) + dx, (at.getZ() >> 4) + dz));
        }
        return keys;
    }

    // ---- entities

    /** The entity with this UUID if it is in the world and its chunk is loaded (players included), else null. */
    public Entity getEntity(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid) && !p.isRemoved()) return p;
        Entity e = entities.get(uuid);
        return e == null || e.isRemoved() || !hasChunkAt(e.blockPosition()) ? null : e;
    }

    /** Every entity in the level, loaded or not (the console's entities command). */
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    // ---- particles: client-side, no-ops

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Nothing is sent and 0 is returned, whereas the game's method sends the particles to
        // nearby players and returns how many received them.
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer receiver, T particle, boolean force, boolean important,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        // Nothing is sent and false is returned, whereas the game sends the particles to this
        // receiver when it is in range.
        return false;
    }

    // ---- the tick

    /** One game tick: time, due cobblestone-generator checks, random ticks, block entities and entities in loaded chunks. */
    public void tick() {
        gameTime++;
        dayTime++;
        runFluidChecks();
        Set<Long> loaded = loadedChunkKeys();
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (long key : loaded) {
            LevelChunk c = chunks.get(key);
            if (c == null) continue;
            randomTicks(c);
            blockEntities.addAll(c.getBlockEntities().values());
        }
        for (BlockEntity be : blockEntities) if (getBlockEntity(be.getBlockPos()) == be) be.serverTick();
        for (Entity e : new ArrayList<>(entities.values())) {
            BlockPos at = e.blockPosition();
            if (!e.isRemoved() && loaded.contains(chunkKey(at.getX() >> 4, at.getZ() >> 4))) e.tick();
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    /** Like the game: a few random cells per 16-block section each tick; the randomly ticking blocks hit there tick. */
    private void randomTicks(LevelChunk c) {
        List<Long> hits = new ArrayList<>();
        for (Map.Entry<Integer, Set<Long>> section : c.ticking.entrySet()) {
            // The count of picks per section is fixed at three here, whereas the game reads it
            // from the randomTickSpeed game rule.
            for (int i = 0; i < RANDOM_TICK_SPEED; i++) {
                long p = pack(c.x * 16 + random.nextInt(16), section.getKey() * 16 + random.nextInt(16), c.z * 16 + random.nextInt(16));
                if (section.getValue().contains(p)) hits.add(p);
            }
        }
        for (long p : hits) {
            BlockPos pos = unpack(p);
            BlockState state = getBlockState(pos);
            if (state.getBlock().isRandomlyTicking(state)) state.getBlock().randomTick(state, this, pos, random);
        }
    }

    // ---- saving: <dir>/level.json

    /** Writes time, blocks ("x y z state"), container contents and entities (not players) to {@code dir/level.json}. */
    public void saveWorld(Path dir) {
        // The whole level goes into one JSON file, with block states as plain text, whereas the
        // game writes chunks as NBT into region files.
        JsonObject root = new JsonObject();
        root.addProperty("gameTime", gameTime);
        root.addProperty("dayTime", dayTime);
        JsonArray blocks = new JsonArray();
        JsonArray blockEntities = new JsonArray();
        for (LevelChunk c : chunks.values()) {
            for (Map.Entry<Long, BlockState> e : c.blocks.entrySet()) {
                BlockPos p = unpack(e.getKey());
                blocks.add(p.getX() + " " + p.getY() + " " + p.getZ() + " " + e.getValue());
            }
            for (BlockEntity be : c.getBlockEntities().values()) {
                JsonObject json = be.save();
                BlockPos p = be.getBlockPos();
                json.addProperty("pos", p.getX() + " " + p.getY() + " " + p.getZ());
                blockEntities.add(json);
            }
        }
        root.add("blocks", blocks);
        root.add("blockEntities", blockEntities);
        JsonArray list = new JsonArray();
        for (Entity e : entities.values()) if (!e.isRemoved()) list.add(e.saveToJson());
        root.add("entities", list);
        try {
            Files.createDirectories(dir);
            try (Writer w = Files.newBufferedWriter(dir.resolve(WORLD_FILE), StandardCharsets.UTF_8)) {
                new Gson().toJson(root, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads what {@link #saveWorld} wrote; a folder without the file leaves the level empty. */
    public void loadWorld(Path dir) {
        Path file = dir.resolve(WORLD_FILE);
        if (!Files.isRegularFile(file)) return;
        JsonObject root;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        chunks.clear();
        entities.clear();
        fluidChecks.clear();
        gameTime = root.get("gameTime").getAsLong();
        dayTime = root.get("dayTime").getAsLong();
        List<BlockPos> liquids = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("blocks")) {
            String[] w = e.getAsString().split(" ", 4);
            BlockPos pos = new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            BlockState state = BlockState.parse(w[3]);
            setBlock(pos, state, 0);
            if (state.getBlock() instanceof LiquidBlock) liquids.add(pos);
        }
        for (BlockPos pos : liquids) scheduleFluidChecks(pos);
        for (JsonElement e : root.getAsJsonArray("blockEntities")) {
            JsonObject json = e.getAsJsonObject();
            String[] w = json.get("pos").getAsString().split(" ");
            BlockEntity be = getBlockEntity(new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2])));
            if (be != null) be.load(json);
        }
        for (JsonElement e : root.getAsJsonArray("entities")) {
            Entity entity = EntityType.loadFromJson(this, e.getAsJsonObject());
            if (entity != null) addFreshEntity(entity);
        }
    }

    @Override public String toString() { return "ServerLevel[" + dimension().identifier() + "]"; }
}
