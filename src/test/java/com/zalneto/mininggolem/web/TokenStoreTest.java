/*
 * Unit test for TokenStore. Reissuing for the same player and job revokes the earlier token, and a
 * player-only token leaves the job token in place. Expired and unknown tokens look up empty.
 */
package com.zalneto.mininggolem.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class TokenStoreTest {

    @Test
    void reissueReplacesTheOldTokenAndExpiredTokensAreRefused() {
        TokenStore store = new TokenStore();
        UUID player = UUID.randomUUID();
        UUID job = UUID.randomUUID();
        // later is 60,000 ms, one minute ahead, so tokens issued with it stay valid for the whole
        // test.
        long later = System.currentTimeMillis() + 60_000;

        String first = store.issue(player, job, null, later);
        String second = store.issue(player, job, null, later);
        assertNotEquals(first, second);
        assertTrue(store.lookup(first).isEmpty());
        assertEquals(job, store.lookup(second).orElseThrow().jobUuid());

        String playerOnly = store.issuePlayerOnly(player, later);
        assertEquals(new UUID(0L, 0L), store.lookup(playerOnly).orElseThrow().jobUuid());
        assertTrue(store.lookup(second).isPresent(), "a player-only token leaves the job token alone");

        // An expiry one millisecond in the past makes the token unusable as soon as it is issued.
        String expired = store.issue(player, UUID.randomUUID(), null, System.currentTimeMillis() - 1);
        assertTrue(store.lookup(expired).isEmpty());
        assertTrue(store.lookup("not-a-token").isEmpty());
    }
}
