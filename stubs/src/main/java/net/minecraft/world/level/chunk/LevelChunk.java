// Part of the Minecraft/Fabric stand-in (stubs/): one 16×16 column of the sparse world: its non-air blocks, block entities and indexes.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    public final int x, z;
    /** Non-air blocks by packed position (Level.pack). */
    public final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Randomly ticking blocks by 16-high section index. */
    public final Map<Integer, Set<Long>> ticking = new HashMap<>();
    /** Light-emitting blocks: packed position → light level. */
    public final Map<Long, Integer> lights = new HashMap<>();
    /** Per column (x & 15 | (z & 15) << 4): the Y of every opaque block. */
    public final Map<Integer, TreeSet<Integer>> opaque = new HashMap<>();

    public LevelChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
