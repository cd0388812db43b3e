/*
 * Keeps every job of one server level in a SavedData object, keyed by UUID in insertion order, and
 * saves it as a map from UUID to GolemJob.CODEC. chestToJobs is an in-memory reverse index from
 * chest position to the UUIDs of jobs using that chest. It is never saved; it is rebuilt from each
 * job's chest positions on load. add and remove update both maps and call setDirty. linkChest and
 * unlinkChest touch only the index, so their links last only until the next reload.
 */
package com.zalneto.mininggolem.job;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class GolemJobManager extends SavedData {

    /**
     * Decoding refills jobs and re-indexes each job's chests. Encoding hands back a read-only view
     * of the live map.
     */
    private static final Codec<GolemJobManager> CODEC =
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, GolemJob.CODEC).xmap(
            map -> {
                GolemJobManager mgr = new GolemJobManager();
                mgr.jobs.putAll(map);
                for (GolemJob job : map.values()) {
                    mgr.indexChestsForJob(job);
                }
                return mgr;
            },
            mgr -> Collections.unmodifiableMap(mgr.jobs)
        );

    public static final SavedDataType<GolemJobManager> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("mininggolem", "jobs"),
        GolemJobManager::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<UUID, GolemJob> jobs = new LinkedHashMap<>();
    private final transient Map<BlockPos, Set<UUID>> chestToJobs = new HashMap<>();

    public static GolemJobManager forLevel(ServerLevel level) {
        // Returns the stored manager for this level, decoding it on first access or creating an
        // empty one through TYPE's factory.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public GolemJob get(UUID uuid) {
        return jobs.get(uuid);
    }

    public Collection<GolemJob> all() {
        return Collections.unmodifiableCollection(jobs.values());
    }

    public void add(GolemJob job) {
        jobs.put(job.getUuid(), job);
        indexChestsForJob(job);
        setDirty();
    }

    public void remove(UUID uuid) {
        GolemJob removed = jobs.remove(uuid);
        if (removed != null) {
            deindexChestsForJob(removed);
            setDirty();
        }
    }

    public Set<UUID> jobsLinkedToChest(BlockPos chestPos) {
        Set<UUID> set = chestToJobs.get(chestPos);
        // An unknown chest yields an empty set instead of null. Otherwise the result is a
        // read-only view that follows later links.
        return set == null ? Set.of() : Collections.unmodifiableSet(set);
    }

    public void linkChest(UUID jobUuid, BlockPos chestPos) {
        chestToJobs.computeIfAbsent(chestPos, p -> new HashSet<>()).add(jobUuid);
    }

    public void unlinkChest(UUID jobUuid, BlockPos chestPos) {
        Set<UUID> set = chestToJobs.get(chestPos);
        if (set == null) return;
        set.remove(jobUuid);
        // Empty sets are dropped, so chestToJobs never keeps a position with no jobs.
        if (set.isEmpty()) chestToJobs.remove(chestPos);
    }

    private void indexChestsForJob(GolemJob job) {
        for (BlockPos chestPos : job.getChestPositions()) {
            chestToJobs.computeIfAbsent(chestPos, p -> new HashSet<>()).add(job.getUuid());
        }
    }

    private void deindexChestsForJob(GolemJob job) {
        for (BlockPos chestPos : job.getChestPositions()) {
            unlinkChest(job.getUuid(), chestPos);
        }
    }
}
