import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Defeat played through the merged GameScreen: from free play (mode 41) the player falls, the
 * defeat box (mode 42) answers the right soft key (give up), and the scene leaves through mode 44
 * to the title screen.
 */
public class PlayTest {
    @Test
    public void aDefeatedPlayerGivesUpAndReturnsToTheTitle() throws Exception {
        InGame.start();
        BillingTest.playing();
        InGame.between(new InGame.Step() {
            public void run() {
                GameScreen g = GameCanvas.gameScene;
                g.applyDamage(g.world.activeIndex, -100000, -1);
            }
        });
        assertTrue("no defeat box", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.gameScene.mode == 42 && GameCanvas.animTimer == 80; }
        }, 10000));
        Emulator.press(-7);
        assertTrue("giving up did not reach the title", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.currentState == -5; }
        }, 15000));
    }
}
