import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A fight on field map 7: the player's strike (fire key, attack box 50 on the wildcat's body box 51)
 * puts the wildcat (sprite 21) on its reload time, so it blinks, a second hit within that time takes
 * no hp, and one strike does not fell it.
 */
public class FightTest {
    @Test
    public void aStruckWildcatBlinksAndRecoversBeforeItCanBeHitAgain() throws Exception {
        final GameScreen g = InGame.start();
        InGame.enterMap(7);
        assertTrue(Emulator.waitFor(() -> g.mode == 41 && g.nextState == 41 && GameCanvas.animTimer == 0, 15000));
        final int c = InGame.findActor(2, 21);
        final Sprite2 cat = g.world.actors[c];
        final Sprite2 p = g.world.actors[g.world.activeIndex];
        final int hp = cat.savedFrame;
        // The wildcat stands just in front of the player, who faces it.
        InGame.between(() -> {
            p.direction = 1;
            cat.posX = cat.prevX = p.posX + 20;
            cat.posY = cat.prevY = p.posY;
        });
        Emulator.press(-5);
        assertTrue("the strike did not land", Emulator.waitFor(() -> cat.savedFrame < hp, 3000));
        final int[] after = new int[2];
        InGame.between(() -> {
            after[0] = cat.flashFlag;
            after[1] = cat.savedFrame;
            g.resolveAttack(g.world.activeIndex, c);
        });
        assertTrue("no blink after the hit", after[0] > 0);
        assertEquals("hit again within its reload time", after[1], cat.savedFrame);
        assertTrue(Emulator.waitFor(() -> p.state != 7, 3000));
        assertTrue("one strike felled the wildcat: " + hp + " -> " + cat.savedFrame, cat.savedFrame > 0);
    }
}
