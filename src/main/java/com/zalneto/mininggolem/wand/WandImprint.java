package com.zalneto.mininggolem.wand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Helpers for reading/writing the wand's imprint state, stored as a list of
 * {@link JobRef}s ({@code worldKey + jobUuid}) plus a UI-cache owner name.
 * One wand can carry refs from multiple worlds.
 */
public final class WandImprint {

    private static final String KEY_JOB_REFS = "JobRefs";
    private static final String KEY_OWNER_NAME = "OwnerName";
    private static final String LEGACY_KEY_JOB_UUID = "ImprintJobUuid";
    private static final String LEGACY_KEY_WORLD_KEY = "ImprintWorldKey";

    private WandImprint() {}

    /** Read every imprinted job ref on this wand (immutable view). Empty
     *  when unimprinted. Migrates legacy single-imprint wands on read. */
    public static List<JobRef> getJobRefs(ItemStack wand) {
        // Migration runs first so a wand in the old single-imprint format returns its one ref
        // here. This means reading can also rewrite the stack's data.
        migrateLegacyIfPresent(wand);
        CompoundTag tag = getTag(wand);
        ListTag list = tag.getListOrEmpty(KEY_JOB_REFS);
        // The shared empty list is immutable. Callers that edit the result (imprint, removeJob)
        // copy it first.
        if (list.isEmpty()) return Collections.emptyList();
        List<JobRef> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // Entries that are not strings give an empty Optional and are skipped, as are empty
            // strings. The result can therefore be shorter than the stored list.
            list.getString(i).ifPresent(s -> {
                if (s.isEmpty()) return;
                try {
                    result.add(JobRef.fromNbtString(s));
                } catch (IllegalArgumentException ignore) {
                    // Tolerate corrupt entries rather than crash.
                }
            });
        }
        return Collections.unmodifiableList(result);
    }

    /** Overwrite the full list of refs. */
    public static void setJobRefs(ItemStack wand, List<JobRef> refs) {
        mutateTag(wand, tag -> {
            ListTag list = new ListTag();
            // List order is kept and duplicates are not filtered, so the stored list mirrors the
            // argument exactly.
            for (JobRef ref : refs) list.add(StringTag.valueOf(ref.toNbtString()));
            tag.put(KEY_JOB_REFS, list);
            // Drop legacy keys in case the wand still carries them.
            tag.remove(LEGACY_KEY_JOB_UUID);
            tag.remove(LEGACY_KEY_WORLD_KEY);
        });
    }

    /** True iff at least one job ref is imprinted. */
    public static boolean isImprinted(ItemStack wand) {
        return !getJobRefs(wand).isEmpty();
    }

    /** Append a single imprinted job ref and store the UI-cache owner
     *  name, overwriting any previous one. */
    public static void imprint(ItemStack wand, UUID jobUuid, String worldKey, String ownerName) {
        // Copy because getJobRefs returns an unmodifiable list. There is no duplicate check:
        // imprinting the same job twice stores two refs, and removeJob drops both.
        List<JobRef> current = new ArrayList<>(getJobRefs(wand));
        current.add(new JobRef(worldKey, jobUuid));
        setJobRefs(wand, current);
        // This second mutateTag re-reads the component written by setJobRefs, so the new refs
        // survive alongside the owner name.
        mutateTag(wand, tag -> tag.putString(KEY_OWNER_NAME, ownerName));
    }

    /** Remove every ref for a specific jobUUID on this wand, leaving the
     *  other refs in place. When no refs remain, the whole imprint and
     *  wand selection state is cleared. */
    public static void removeJob(ItemStack wand, UUID jobUuid) {
        List<JobRef> updated = new ArrayList<>(getJobRefs(wand));
        // Match by jobUuid only, regardless of world key.
        updated.removeIf(ref -> ref.jobUuid().equals(jobUuid));
        if (updated.isEmpty()) {
            // Going through clear when the last ref goes also removes the owner name and the
            // wand's selection, not just the empty list.
            clear(wand);
        } else {
            setJobRefs(wand, updated);
        }
    }

    /** Read the UI-cache owner name (set by the latest imprint). Empty
     *  when no owner name is stored. */
    public static Optional<String> getOwnerName(ItemStack wand) {
        CompoundTag tag = getTag(wand);
        // An owner name stored as an empty string comes back present, not empty.
        return tag.getString(KEY_OWNER_NAME);
    }

    /** Wipe all imprint state from the wand (job refs + owner name +
     *  legacy keys) and clear its selection. */
    public static void clear(ItemStack wand) {
        mutateTag(wand, tag -> {
            tag.remove(KEY_JOB_REFS);
            tag.remove(KEY_OWNER_NAME);
            tag.remove(LEGACY_KEY_JOB_UUID);
            tag.remove(LEGACY_KEY_WORLD_KEY);
        });
        WandSelection.clear(wand);
    }

    /** One-shot migration: if the wand still carries the legacy
     *  {@code ImprintJobUuid} + {@code ImprintWorldKey} keys and no
     *  {@code JobRefs} list, convert that single ref into a one-entry
     *  {@code JobRefs} list and drop the legacy keys. Repeated calls are
     *  safe no-ops. */
    private static void migrateLegacyIfPresent(ItemStack wand) {
        CompoundTag tag = getTag(wand);
        Optional<String> legacyUuidOpt = tag.getString(LEGACY_KEY_JOB_UUID);
        Optional<String> legacyWorldOpt = tag.getString(LEGACY_KEY_WORLD_KEY);
        boolean hasLegacy = legacyUuidOpt.isPresent() && legacyWorldOpt.isPresent();
        boolean hasNewList = !tag.getListOrEmpty(KEY_JOB_REFS).isEmpty();
        // Migrate only when both legacy keys exist and the new list is empty. If the list already
        // has entries, it wins and the legacy keys stay until the next setJobRefs or clear.
        if (!hasLegacy || hasNewList) return;
        String uuidStr = legacyUuidOpt.get();
        String worldKey = legacyWorldOpt.get();
        // Empty legacy values leave the tag untouched, so the check is repeated on every read.
        if (uuidStr.isEmpty() || worldKey.isEmpty()) return;
        try {
            UUID uuid = UUID.fromString(uuidStr);
            JobRef migrated = new JobRef(worldKey, uuid);
            mutateTag(wand, t -> {
                ListTag list = new ListTag();
                list.add(StringTag.valueOf(migrated.toNbtString()));
                t.put(KEY_JOB_REFS, list);
                t.remove(LEGACY_KEY_JOB_UUID);
                t.remove(LEGACY_KEY_WORLD_KEY);
            });
        } catch (IllegalArgumentException ignore) {
            // Bad legacy UUID — leave the tag as-is rather than fail.
        }
    }

    private static CompoundTag getTag(ItemStack wand) {
        CustomData data = wand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // This is a copy. Edits reach the stack only when mutateTag sets the component again.
        return data.copyTag();
    }

    private static void mutateTag(ItemStack wand, Consumer<CompoundTag> mutation) {
        CompoundTag tag = getTag(wand);
        mutation.accept(tag);
        // The whole tag is written back, so keys that WandSelection keeps in the same CUSTOM_DATA
        // carry through unchanged.
        wand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
