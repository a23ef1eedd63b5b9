/*
 * Checks MobConfig.poolForPiece against the default config plus a crypt pool. boss_room_2 takes
 * crypt from the longer boss_room prefix over boss. hall_long falls back to default because its
 * pool "missing" does not exist, and "Boss" does too because case differs.
 */
package net.dorsarex.tdungeons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MobConfigTest {

    @Test
    void pieceGetsThePoolOfItsLongestPrefixElseDefault() {
        MobConfig config = MobConfig.defaults();
        config.pools.add(new MobConfig.Pool("crypt"));
        config.piecePools.put("boss_room", "crypt");
        config.piecePools.put("hall", "missing");

        assertEquals("boss", config.poolForPiece("boss").name);
        assertEquals("crypt", config.poolForPiece("boss_room_2").name);
        assertEquals("default", config.poolForPiece("hall_long").name);
        assertEquals("default", config.poolForPiece("Boss").name);
    }
}
