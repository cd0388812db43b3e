package com.zalneto.mininggolem.job;

import com.zalneto.mininggolem.mining.ToolCategory;

import java.util.UUID;

/** Encapsulates a {@code (workerUuid, toolCategory)} key used in the tool
 * reservation map. */
public record ToolKey(UUID workerUuid, ToolCategory category) {}
