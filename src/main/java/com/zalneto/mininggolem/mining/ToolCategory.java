package com.zalneto.mininggolem.mining;

/**
 * Tool categories used by {@link SkipPredicate} and tool routing.
 * {@link SkipPredicate#check} takes the set of available categories as a
 * parameter so the caller can compute availability however it likes.
 */
public enum ToolCategory {
    /**
     * PICKAXE is also the fallback for blocks in neither the shovel nor the axe tag.
     */
    PICKAXE,
    SHOVEL,
    AXE
}
