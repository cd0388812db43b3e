// Part of the Minecraft/Fabric stand-in (stubs/): a mob's memories (e.g. a villager's JOB_SITE).
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /**
     * Reading a memory type the brain never registered gives empty in this stub, while Minecraft's
     * Brain throws.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type); else memories.put(type, value);
    }

    public void eraseMemory(MemoryModuleType<?> type) { memories.remove(type); }
}
