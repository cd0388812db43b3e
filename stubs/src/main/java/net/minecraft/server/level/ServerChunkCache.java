// Part of the Minecraft/Fabric stand-in (stubs/): a level's chunks; only those within 8 chunks of an online player are loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The chunk, or null when it is not loaded and {@code load} is false. */
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        if (!load && !level.isChunkLoaded(chunkX, chunkZ)) return null;
        return level.chunk(chunkX, chunkZ);
    }
}
