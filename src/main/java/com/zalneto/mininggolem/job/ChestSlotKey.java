package com.zalneto.mininggolem.job;

/**
 * Identifies one slot in one linked chest: {@code chestIndex} picks the chest, {@code slotIndex}
 * the slot within it.
 */
public record ChestSlotKey(int chestIndex, int slotIndex) {
}
