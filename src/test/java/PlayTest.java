import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game played through the merged GameScreen: keys from the menu into map 1, the opening
 * dialogue (mode 45) finished with fire, free play (mode 41) reached, and the player walks while
 * a direction key is held.
 */
public class PlayTest {
    @Test
    public void newGameReachesPlayAndThePlayerWalks() throws Exception {
        InGame.start();
        assertTrue("map 1 did not open with its dialogue", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.gameScene.mode == 45; }
        }, 10000));
        for (int i = 0; i < 20 && GameCanvas.gameScene.mode == 45; i++) Emulator.press(-5);
        assertTrue("the dialogue did not end in free play", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.gameScene.mode == 41 && GameCanvas.animTimer == 0; }
        }, 5000));
        final Sprite2 player = GameState.player;
        final int startX = player.posX;
        Emulator.canvas().keyPressed(-4);
        boolean moved = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return player.posX >= startX + 16; }
        }, 5000);
        Emulator.canvas().keyReleased(-4);
        assertTrue("holding right did not move the player", moved);
    }
}
