package com.zalneto.mininggolem.web;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * In-memory token store for the dashboard.
 * <p>
 * Tokens are random 128-bit hex keys, stored in a simple
 * ConcurrentHashMap keyed by token string. They live in server memory
 * only, so a restart drops all active tokens.
 */
public final class TokenStore {

    /**
     * Issued rows keyed by token.
     *
     * @param playerUuid  owner UUID
     * @param jobUuid     the job this token is scoped to
     * @param dimensionKey dimension of the job, or null for player-only tokens
     * @param expiresAtMs wall-clock expiry — epoch ms
     */
    public record TokenEntry(UUID playerUuid, UUID jobUuid, ResourceKey<Level> dimensionKey, long expiresAtMs) {
    }

    private final ConcurrentHashMap<String, TokenEntry> tokens = new ConcurrentHashMap<>();
    /** Reverse index so a re-issue for the same player+job replaces the old token. */
    private final ConcurrentHashMap<String, String> playerJobIndex = new ConcurrentHashMap<>();

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /** Issue a brand-new 128-bit hex token, replacing any existing token for this player+job. */
    public String issue(UUID playerUuid, UUID jobUuid, ResourceKey<Level> dimKey, long expiresAtMs) {
        // Sweeping on each issue drops expired tokens nobody looks up again. lookup removes only
        // the token it touches.
        sweepExpired();

        String pairKey = playerUuid + ":" + jobUuid;
        // Dropping the previous token first keeps one live token per player+job, and the old token
        // stops working at once.
        String old = playerJobIndex.remove(pairKey);
        if (old != null) {
            tokens.remove(old);
        }

        // 16 random bytes give 128 bits, written as 32 hex characters.
        byte[] bytes = new byte[16];
        SECURE_RANDOM.nextBytes(bytes);
        String token = bytesToHex(bytes);
        tokens.put(token, new TokenEntry(playerUuid, jobUuid, dimKey, expiresAtMs));
        playerJobIndex.put(pairKey, token);
        return token;
    }

    /**
     * Look up an entry by token. Returns {@link Optional#empty()} for
     * unknown tokens or expired ones (expired entries are removed on the fly).
     */
    public Optional<TokenEntry> lookup(String token) {
        if (token == null || token.isEmpty()) return Optional.empty();
        TokenEntry entry = tokens.get(token);
        if (entry == null) return Optional.empty();
        // The comparison is strictly greater, so a token still works at exactly expiresAtMs.
        if (System.currentTimeMillis() > entry.expiresAtMs()) {
            // The reverse-index entry stays until the next sweep or re-issue for the pair.
            tokens.remove(token);
            return Optional.empty();
        }
        return Optional.of(entry);
    }

    /** Drop a token explicitly. */
    public void revoke(String token) {
        // The reverse-index entry is left behind. sweepExpired removes it once its token is gone.
        tokens.remove(token);
    }

    /**
     * Issue a player-only token (jobUuid = zero UUID, dim = null) for the
     * Web IDE.
     *
     * @return new token (overwrites any prior player-only token for this player)
     */
    public String issuePlayerOnly(UUID playerUuid, long expiresAtMs) {
        sweepExpired();
        // The zero UUID is the "no-job" sentinel — distinguishable from any
        // real job UUID (which UUID.randomUUID() will never generate).
        String pairKey = playerUuid + ":PLAYER_ONLY";
        // The literal PLAYER_ONLY suffix never equals a UUID string. A job issued with the zero
        // UUID therefore does not replace this token.
        String old = playerJobIndex.remove(pairKey);
        if (old != null) {
            tokens.remove(old);
        }
        byte[] bytes = new byte[16];
        SECURE_RANDOM.nextBytes(bytes);
        String token = bytesToHex(bytes);
        tokens.put(token, new TokenEntry(playerUuid, new UUID(0L, 0L), null, expiresAtMs));
        playerJobIndex.put(pairKey, token);
        return token;
    }

    private void sweepExpired() {
        long now = System.currentTimeMillis();
        // Removing through this iterator is allowed on a ConcurrentHashMap and does not throw on
        // concurrent changes.
        Iterator<Map.Entry<String, TokenEntry>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TokenEntry> e = it.next();
            if (now > e.getValue().expiresAtMs()) it.remove();
        }
        // Clean dangling reverse-index entries.
        playerJobIndex.entrySet().removeIf(en -> !tokens.containsKey(en.getValue()));
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking maps a byte to 0–255, so each byte gives exactly two digits: (byte) -1 → 255 →
        // "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
