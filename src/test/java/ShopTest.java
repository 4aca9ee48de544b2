import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop of the NPC menu (choices 75 buy / 76 sell) in the running game: ScreenView's purchase
 * and sell lists priced by UnitData.computeCostValue, paid from GameState.maxSlots into
 * GameState.entries.
 */
public class ShopTest {
    static SlotEntry item;
    static int price;

    @BeforeClass
    public static void game() throws Exception {
        InGame.start();
        InGame.enterMap(29);
    }

    static int owned(SlotEntry e) {
        int i = GameState.entries == null ? -1 : UiDraw.binarySearchEntry(GameState.entries, e);
        return i < 0 ? 0 : GameState.entries[i].count;
    }

    static void waitForPanel(final int panel) throws InterruptedException {
        assertTrue("panel " + panel + " did not open", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                GameScreen g = GameCanvas.gameScene;
                return g.mode == 50 && g.menuView.currentState == panel && GameCanvas.animTimer == 0;
            }
        }, 5000));
    }

    @Test
    public void buyingAndSellingMoveMoneyAndStock() throws Exception {
        InGame.between(new InGame.Step() {
            public void run() {
                // the potion seller of the capital, as talking to NPC 10 picks it
                GameScreen.shopIndex = UnitData.getShopIndex(GameScreen.stage, 10);
                GameCanvas.gameScene.handleAction(75);
            }
        });
        waitForPanel(5);
        InGame.between(new InGame.Step() {
            public void run() {
                item = UnitData.stockTables[GameScreen.shopIndex][GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index];
                price = UnitData.computeCostValue(item);
                GameState.maxSlots = 2 * price + price / 2;
            }
        });
        assertTrue(price > 0);
        assertEquals(0, owned(item));
        Emulator.press(-5); // quantity popup
        Emulator.press(-1); // +10, held to what the money covers
        Emulator.press(-5); // buy
        assertEquals(price / 2, GameState.maxSlots);
        assertEquals(2, owned(item));

        Emulator.press(-5); // money short of one more: nothing is bought
        assertEquals(price / 2, GameState.maxSlots);
        assertEquals(2, owned(item));

        InGame.between(new InGame.Step() {
            public void run() {
                GameCanvas.gameScene.handleAction(76);
            }
        });
        waitForPanel(12);
        for (int i = 0; i < GameCanvas.recordList.rowCount && SlotEntry.compare(GameState.entries[GameCanvas.recordList.rows[GameCanvas.recordList.cursor].index], item) != 0; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5); // quantity popup
        Emulator.press(-4); // 2
        Emulator.press(-5); // sell at half price
        assertEquals(price / 2 + 2 * (price / 2), GameState.maxSlots);
        assertEquals(0, owned(item));
    }
}
