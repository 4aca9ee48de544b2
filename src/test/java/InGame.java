import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * Starts a new game in the emulator the way a player does (fire through the logo, sound prompt,
 * title and menu, right soft key past the story) and runs test steps on the thread that runs the
 * game's frames (MicroEmulator's event thread calls GameCanvas.paint, which updates the game, and
 * runs callSerially steps between frames), so a step never races the game loop.
 */
final class InGame {
    interface Step { void run() throws Exception; }

    static GameScreen start() throws Exception {
        Emulator.start("Main");
        long end = System.currentTimeMillis() + 30000;
        while (!Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == -7 && GameCanvas.gameScene.mode > 40 && GameState.player != null;
            }
        }, 300) && System.currentTimeMillis() < end) {
            if (GameCanvas.currentState == 3) Emulator.press(-7);
            else if (GameCanvas.currentState != -7) Emulator.press(-5);
        }
        assertTrue("the new game did not reach the map", GameState.player != null && GameCanvas.gameScene.mode > 40);
        return GameCanvas.gameScene;
    }

    /** Sends the player to a map the way a map script does (stage, arrival marker 0, then mode 40) and waits until it is loaded. */
    static void enterMap(final int map) throws Exception {
        between(new Step() {
            public void run() {
                GameScreen.stage = (byte) map;
                GameScreen.entranceId = 0;
                GameCanvas.gameScene.nextState = 40;
            }
        });
        waitForMap(map);
    }

    /** Waits until the level load has finished on this map. */
    static void waitForMap(final int map) throws InterruptedException {
        assertTrue("map " + map + " did not load", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameScreen.currentStage == map && GameCanvas.gameScene.mode > 40; }
        }, 15000));
    }

    /** The first living actor of the map with this kind and sprite, or -1. */
    static int findActor(int kind, int spriteId) {
        MapLoader world = GameCanvas.gameScene.world;
        for (int i = 0; i < world.actorCount; i++) {
            if (world.actors[i].kind == kind && world.actors[i].spriteId == spriteId && world.actors[i].hp > 0) return i;
        }
        return -1;
    }

    /**
     * The player hits the actor (left at 1 HP) with GameScreen.resolveAttack until it falls, which
     * runs the game's death and kill-reward path. Only the hit roll is retried.
     */
    static void playerKills(final int target) throws Exception {
        between(new Step() {
            public void run() {
                GameScreen g = GameCanvas.gameScene;
                g.world.actors[target].hp = 1;
                for (int i = 0; i < 100 && g.world.actors[target].hp > 0; i++) {
                    g.world.actors[target].flashTimer = 0;
                    g.resolveAttack(g.world.activeIndex, target);
                }
                assertTrue("the enemy did not fall", g.world.actors[target].hp <= 0);
            }
        });
    }

    /** Runs the step between two frames of the game and rethrows what it threw. */
    static void between(final Step step) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Emulator.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                done.countDown();
            }
        });
        assertTrue("the game thread did not run the step", done.await(10, TimeUnit.SECONDS));
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw (Error) thrown[0];
    }
}
