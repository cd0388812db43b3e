/*
 * Turns a job reference into one string, world key then separator then UUID, and parses it back;
 * parsing splits at the first separator.
 */
package com.zalneto.mininggolem.wand;

import java.util.UUID;

/**
 * NBT-serializable reference to a {@code GolemJob}.
 *
 * <p>Format: {@code "<worldKey>|<uuid>"}, e.g.
 * {@code "minecraft:overworld|3f4a1b2c-..."}.
 */
public record JobRef(String worldKey, UUID jobUuid) {

    private static final char SEPARATOR = '|';

    public String toNbtString() {
        return worldKey + SEPARATOR + jobUuid;
    }

    public static JobRef fromNbtString(String s) {
        int idx = s.indexOf(SEPARATOR);
        // A missing separator (-1) or an empty world key (0) fails idx < 1, and "w|" fails because
        // nothing follows.
        if (idx < 1 || idx == s.length() - 1) {
            throw new IllegalArgumentException("Malformed JobRef string: " + s);
        }
        String worldKey = s.substring(0, idx);
        // A malformed UUID part also throws IllegalArgumentException.
        UUID uuid = UUID.fromString(s.substring(idx + 1));
        return new JobRef(worldKey, uuid);
    }
}
