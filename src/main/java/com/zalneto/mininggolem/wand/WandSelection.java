package com.zalneto.mininggolem.wand;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Helpers for reading/writing the wand's "marked spots" + "kept chests" state,
 * task anchor and ready-hint flag. State lives in the CUSTOM_DATA component.
 */
public final class WandSelection {

    private static final String KEY_MARKERS = "Markers";
    private static final String KEY_CHESTS = "Chests";
    private static final String KEY_READY_HINT_SHOWN = "ReadyHintShown";
    private static final String KEY_TASK_ANCHOR = "TaskAnchor";

    private WandSelection() {}

    /**
     * The task anchor block position stored on the wand. Returns null if none is
     * stored or the stored value is not a 3-int array.
     */
    public static BlockPos getTaskAnchor(ItemStack wand) {
        CompoundTag tag = getTag(wand);
        // A missing key, a value of another type, or an array whose length is not 3 all read as
        // "no anchor".
        if (!tag.contains(KEY_TASK_ANCHOR)) return null;
        var arrOpt = tag.getIntArray(KEY_TASK_ANCHOR);
        if (arrOpt.isEmpty() || arrOpt.get().length != 3) return null;
        int[] arr = arrOpt.get();
        // The order x, y, z matches what setTaskAnchor writes.
        return new BlockPos(arr[0], arr[1], arr[2]);
    }

    /**
     * A null anchor removes the key, so getTaskAnchor then returns null.
     */
    public static void setTaskAnchor(ItemStack wand, BlockPos anchor) {
        mutateTag(wand, tag -> {
            if (anchor == null) {
                tag.remove(KEY_TASK_ANCHOR);
            } else {
                tag.putIntArray(KEY_TASK_ANCHOR, new int[]{anchor.getX(), anchor.getY(), anchor.getZ()});
            }
        });
    }

    public static List<BlockPos> getMarkers(ItemStack wand) {
        return readPositions(getTag(wand), KEY_MARKERS);
    }

    public static List<BlockPos> getChests(ItemStack wand) {
        return readPositions(getTag(wand), KEY_CHESTS);
    }

    /**
     * True iff the wand has any selection state: markers, kept chests, or a task
     * anchor.
     */
    public static boolean hasSelection(ItemStack wand) {
        // Imprint state is not counted here. An imprinted wand with nothing marked returns false.
        return !getMarkers(wand).isEmpty()
                || !getChests(wand).isEmpty()
                || getTaskAnchor(wand) != null;
    }

    /**
     * True iff this wand has at least one imprint. Delegates to
     * {@link WandImprint#isImprinted(ItemStack)}.
     */
    public static boolean isImprinted(ItemStack wand) {
        return WandImprint.isImprinted(wand);
    }

    public static void setMarkers(ItemStack wand, List<BlockPos> markers) {
        mutateTag(wand, tag -> tag.put(KEY_MARKERS, writePositions(markers)));
    }

    public static void setChests(ItemStack wand, List<BlockPos> chests) {
        mutateTag(wand, tag -> tag.put(KEY_CHESTS, writePositions(chests)));
    }

    /**
     * Toggles a position in the marker list: adds it if absent, removes it if present.
     *
     * @return true if the position was added, false if removed
     */
    public static boolean toggleMarker(ItemStack wand, BlockPos pos) {
        // The whole list is written back after the toggle, so the stored order is insertion order
        // with removed entries closed up.
        List<BlockPos> list = new ArrayList<>(getMarkers(wand));
        boolean added = toggleInList(list, pos);
        setMarkers(wand, list);
        return added;
    }

    public static boolean toggleChest(ItemStack wand, BlockPos pos) {
        List<BlockPos> list = new ArrayList<>(getChests(wand));
        boolean added = toggleInList(list, pos);
        setChests(wand, list);
        return added;
    }

    /**
     * Only selection keys are removed. Imprint keys in the same tag stay; WandImprint.clear
     * removes those and then calls this.
     */
    public static void clear(ItemStack wand) {
        mutateTag(wand, tag -> {
            tag.remove(KEY_MARKERS);
            tag.remove(KEY_CHESTS);
            tag.remove(KEY_READY_HINT_SHOWN);
            tag.remove(KEY_TASK_ANCHOR);
        });
    }

    /**
     * True iff the "selection ready" hint has already been flagged as shown for this
     * wand since its last {@link #clear(ItemStack)}.
     */
    public static boolean isReadyHintShown(ItemStack wand) {
        return getTag(wand).getBoolean(KEY_READY_HINT_SHOWN).orElse(false);
    }

    public static void setReadyHintShown(ItemStack wand, boolean shown) {
        mutateTag(wand, tag -> {
            // false removes the key instead of storing false. Reads default to false, so both look
            // the same.
            if (shown) tag.putBoolean(KEY_READY_HINT_SHOWN, true);
            else tag.remove(KEY_READY_HINT_SHOWN);
        });
    }

    // --- Internals -----------------------------------------------------------

    private static CompoundTag getTag(ItemStack wand) {
        CustomData data = wand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // This is a copy. Edits reach the stack only through mutateTag.
        return data.copyTag();
    }

    private static void mutateTag(ItemStack wand, Consumer<CompoundTag> mutation) {
        CompoundTag tag = getTag(wand);
        mutation.accept(tag);
        wand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static List<BlockPos> readPositions(CompoundTag tag, String key) {
        List<BlockPos> result = new ArrayList<>();
        ListTag list = tag.getListOrEmpty(key);
        for (int i = 0; i < list.size(); i++) {
            // Entries that are not int arrays, or do not have exactly 3 values, are dropped. The
            // next set call then rewrites the list without them.
            list.getIntArray(i).ifPresent(arr -> {
                if (arr.length == 3) {
                    result.add(new BlockPos(arr[0], arr[1], arr[2]));
                }
            });
        }
        return result;
    }

    private static ListTag writePositions(List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            // Each position is stored as [x, y, z], the shape readPositions and getTaskAnchor
            // expect.
            list.add(new IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()}));
        }
        return list;
    }

    /**
     * Matching uses BlockPos equality, meaning equal coordinates. Only the first match is removed,
     * and then the method returns false.
     */
    private static boolean toggleInList(List<BlockPos> list, BlockPos pos) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(pos)) {
                list.remove(i);
                return false;
            }
        }
        list.add(pos);
        return true;
    }
}
