import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Kill rewards: EXP from a kill, level-up, and the level cap 20 (40 with paid unlock settingsBytes[1]). */
public class LevelTest {
    static int[] seen = new int[1];

    @BeforeClass
    public static void game() throws Exception {
        InGame.start();
        InGame.enterMap(7);
    }

    /** A living enemy of map 7, set to the given level so that the level gap does not cut its EXP. */
    static int enemy(int level) {
        int e = InGame.findActor(2, (short) 21);
        if (e < 0) e = InGame.findActor(2, (short) 31);
        assertTrue("map 7 has no living enemy left", e >= 0);
        GameCanvas.gameScene.world.actors[e].unitLevel = (byte) level;
        return e;
    }

    @Test
    public void killGivesExpAndLevelUpRefillsHp() throws Exception {
        final int e = enemy(1);
        InGame.between(new InGame.Step() {
            public void run() {
                GameCanvas.settingsBytes[1] = 0;
                GameState.level[0] = 1;
                GameState.expToNextLevel[0] = 3;
                GameState.hp[0] = 10;
                seen[0] = GameState.maxHp[0];
            }
        });
        int exp = UnitData.computeKillExp(GameCanvas.gameScene.world.actors[e]);
        InGame.playerKills(e);
        assertEquals(2, GameState.level[0]);
        // the rest of the kill's EXP counts toward level 3, which needs 3 * 3^2 = 27
        assertEquals(3 - exp + 27, GameState.expToNextLevel[0]);
        assertTrue(GameState.maxHp[0] > seen[0]);
        assertEquals(GameState.maxHp[0], GameState.hp[0]);
    }

    @Test
    public void levelStopsAt20UnlessTheCapIsRaisedTo40() throws Exception {
        InGame.between(new InGame.Step() {
            public void run() {
                GameCanvas.settingsBytes[1] = 0;
                GameState.level[0] = 20;
                GameState.player.unitLevel = 20;
                GameState.expToNextLevel[0] = 1;
            }
        });
        InGame.playerKills(enemy(20));
        assertEquals(20, GameState.level[0]);
        assertEquals(1, GameState.expToNextLevel[0]);

        InGame.between(new InGame.Step() {
            public void run() {
                GameCanvas.settingsBytes[1] = 1;
                GameState.level[0] = 39;
                GameState.player.unitLevel = 39;
            }
        });
        InGame.playerKills(enemy(39));
        assertEquals(40, GameState.level[0]);
        assertEquals(0, GameState.expToNextLevel[0]);
    }
}
