/*
 * Drives the running game through Emulator key presses to test the super mall's purchases. Once
 * per class, startGame boots Main, walks the startup states and starts a new game, reaching free
 * play. Each test then opens a mall entry with openFeature and waits on game fields for the
 * outcome. NAME_ASCENDING makes test a run before test b, and test a ends back in free play so
 * that test b starts from there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Purchases through the running game: the super mall (key 0 in play, ScreenView state 60) with
 * the billing stand-in that never charges.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start("Main");
        at(-3);
        Emulator.press(-4);  // sound off
        Emulator.press(-5);
        at(-5);
        Emulator.press(-5);
        at(-6);
        startFromMenu();
    }

    /** "New game" (the menu's top row), story skipped, then the opening talk until free play. */
    static void startFromMenu() throws Exception {
        // Fire is pressed only after the animation timer reaches 0.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return GameCanvas.animTimer == 0; } }, 5000);
        Emulator.press(-5);
        at(3);
        Emulator.press(-7);
        at(-7);
        playing();
    }

    /**
     * Counts as reached only when currentState and nextState both equal the target, so no
     * transition is pending; the assertion fails after 15 seconds.
     */
    static void at(final int state) throws InterruptedException {
        assertTrue("state " + state, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.currentState == state && GameCanvas.nextState == state; }
        }, 15000));
    }

    /** Talks through popups until the scene rests in free play (mode 41) for a second. */
    static void playing() throws InterruptedException {
        // calm holds when mode 41 was first seen; any other mode resets it, so only one unbroken
        // second of free play returns.
        long calm = 0;
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; ) {
            GameScreen s = GameCanvas.gameScene;
            if (s.mode == 41 && s.nextState == 41) {
                if (calm == 0) calm = System.currentTimeMillis();
                if (System.currentTimeMillis() - calm > 1000) return;
                Thread.sleep(50);
                continue;
            }
            calm = 0;
            // Popup mode 45 is answered with fire (-5) and mode 47 with the right soft key (-7);
            // other modes are just waited out.
            if (s.mode == 45 || s.mode == 47) Emulator.press(s.mode == 45 ? -5 : -7);
            else Thread.sleep(100);
        }
        fail("no free play, mode " + GameCanvas.gameScene.mode);
    }

    /** Key 0 in play opens the mall; moves to feature 5 + row and opens its description. */
    static void openFeature(int row) throws InterruptedException {
        // Code 48 is the digit '0', which KeyMapper turns into game key 0.
        Emulator.press(48);
        assertTrue("mall", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.gameScene.mode == 50 && GameCanvas.gameScene.menuView.currentState == 60; }
        }, 5000));
        // Each -2 maps to key 8 and moves down a row, so row 3 reaches feature 8.
        for (int i = 0; i < row; i++) Emulator.press(-2);
        Emulator.press(-5);
    }

    @Test
    public void aFeatureOfferedForSmsEndsInTheFailureMessageAndGrantsNothing() throws Exception {
        final GameScreen scene = GameCanvas.gameScene;
        // Starting coins must be below item 8's price, so buying falls through to the SMS offer.
        int coins = GameState.maxSlots;
        assertTrue(coins < GameText.shopItemPrices[8]);
        openFeature(3);
        Emulator.press(-6);  // buy: too few coins, so the 30,000-coin SMS offer (popup 79)
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return scene.mode == 47 && scene.selectedIndex == 79; }
        }, 5000));
        Emulator.press(-6);  // accept the SMS offer
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameText.smsResultMessages[0].equals(scene.message); }
        }, 5000));
        // After the failure message, coins, settings bytes, network states and feature 8 are all
        // unchanged.
        assertEquals(-1, GameCanvas.netState);
        assertEquals(-1, GameCanvas.netStatePrev);
        assertEquals(coins, GameState.maxSlots);
        assertArrayEquals(new byte[5], GameCanvas.settingsBytes);
        assertFalse(GameCanvas.dialog.isEnabled(8));
        Emulator.press(-7);
        playing();
    }

    @Test
    public void bAFeatureBoughtWithCoinsIsUnlockedAndPaidFor() throws Exception {
        // 40000 coins covers item 7; openFeature(2) selects feature 7, and the purchase sets
        // settingsBytes[3].
        GameState.maxSlots = 40000;
        openFeature(2);
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.settingsBytes[3] != 0; }
        }, 5000));
        assertTrue(GameCanvas.dialog.isEnabled(7));
        assertEquals(40000 - GameText.shopItemPrices[7], GameState.maxSlots);
        assertEquals(-1, GameCanvas.netState);
        // The expected text puts item 7's name in place of "%k0%".
        assertEquals(Formatter.format(GameText.smsResultMessages[1], new String[] {GameText.shopItemNames[7]}),
                GameCanvas.gameScene.message);
    }
}
