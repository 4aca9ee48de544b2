/*
 * Hands in three quests inside one running game on map 7 and checks the rewards, then checks how
 * quest items are described. All state changes run inside InGame.between steps, while the kills
 * run outside them. The tests share this game and its static tables, so each forces a quest's
 * prerequisite by setting an earlier unit's status to STATE_MAXED before acceptQuest.
 * GameState.maxSlots is the money count and expToNextLevel[0] falls by the EXP paid.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quests (UnitTable units 50..73): accepted with GameScreen.acceptQuest, done when
 * UnitTable.meetsRequirements holds, handed in with GameScreen.completeQuest, which pays the money
 * in `moneyReward`, the EXP in `expReward` and the reward items.
 */
public class QuestTest {
    /**
     * Values taken inside a step before a hand-in; static so the anonymous Steps can write them
     * and the asserts after between can compare.
     */
    static int[] before = new int[2];

    @BeforeClass
    public static void game() throws Exception {
        InGame.start();
        InGame.enterMap(7);
    }

    @Test
    public void killQuestCompletesOnTheTenthKillAndPaysMoneyAndExp() throws Exception {
        InGame.between(new InGame.Step() {
            public void run() {
                // Marking unit 3 done makes quest 50 available; accepting sets its status to
                // STATE_OWNED and appends it last to acceptedUnits.
                UnitTable.units[3].status = UnitTable.STATE_MAXED;
                assertTrue(UnitTable.isAvailable(50));
                GameCanvas.gameScene.acceptQuest(50);
                assertEquals(UnitTable.STATE_OWNED, UnitTable.units[50].status);
                assertEquals(50, GameState.acceptedUnits[GameState.acceptedUnitCount - 1]);
                // Kill count preset to 8: the first kill makes 9 and leaves the quest undone, the
                // second makes 10 and meets it.
                UnitTable.unitFlags[0] = 8;
            }
        });
        InGame.playerKills(InGame.findActor(2, (short) 21));
        assertFalse(UnitTable.meetsRequirements(50));
        InGame.playerKills(InGame.findActor(2, (short) 21));
        assertTrue(UnitTable.meetsRequirements(50));

        InGame.between(new InGame.Step() {
            public void run() {
                // With 500 to go, the 16 EXP paid leaves 484; the money rises by 100.
                GameState.expToNextLevel[0] = 500;
                before[0] = GameState.maxSlots;
                GameCanvas.gameScene.completeQuest(50, 0);
            }
        });
        assertEquals(before[0] + 100, GameState.maxSlots);
        assertEquals(500 - 16, GameState.expToNextLevel[0]);
        // A handed-in quest is STATE_MAXED and no longer in acceptedUnits.
        assertEquals(UnitTable.STATE_MAXED, UnitTable.units[50].status);
        for (int i = 0; i < GameState.acceptedUnitCount; i++) assertTrue(GameState.acceptedUnits[i] != 50);
    }

    @Test
    public void itemQuestNeedsTheItemAndTakesItOnHandIn() throws Exception {
        // Quest 53 needs this item, id 20; the requirement holds only once addEntry puts it in the
        // bag.
        final SlotEntry necklace = new SlotEntry((short) 20, (byte) -10, (byte) -20, (byte) -10, 1);
        InGame.between(new InGame.Step() {
            public void run() {
                UnitTable.units[7].status = UnitTable.STATE_MAXED;
                GameCanvas.gameScene.acceptQuest(53);
                assertFalse(UnitTable.meetsRequirements(53));
                GameState.addEntry(necklace);
                assertTrue(UnitTable.meetsRequirements(53));
                before[0] = GameState.maxSlots;
                // With 1000 to go, the 200 EXP paid leaves 800, and the money again rises by 100.
                before[1] = GameState.expToNextLevel[0] = 1000;
                GameCanvas.gameScene.completeQuest(53, 0);
            }
        });
        // The hand-in took the necklace: either the bag is now empty (entries null) or the search
        // no longer finds it.
        assertTrue(GameState.entries == null || UiDraw.binarySearchEntry(GameState.entries, necklace) < 0);
        assertEquals(before[0] + 100, GameState.maxSlots);
        assertEquals(before[1] - 200, GameState.expToNextLevel[0]);
    }

    @Test
    public void rewardItemsAreGiven() throws Exception {
        InGame.between(new InGame.Step() {
            public void run() {
                // quest 61 has no needs: it is ready (status 3) once quest 60 is done
                UnitTable.units[60].status = UnitTable.STATE_MAXED;
                assertTrue(UnitTable.meetsRequirements(61));
                GameCanvas.gameScene.acceptQuest(61);
                GameCanvas.gameScene.completeQuest(61, 0);
                // quest 52 lets the player pick one of two rewards: the second is the dagger
                UnitTable.units[51].status = UnitTable.STATE_MAXED;
                GameCanvas.gameScene.acceptQuest(52);
                GameCanvas.gameScene.completeQuest(52, 1);
            }
        });
        // The search matches more than the id: id 14 with 2, 9, 3 is found, the dagger as id 15
        // with 5, 15, 1 is found, and id 14 with the dagger's values is not.
        assertTrue(UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 14, (byte) 2, (byte) 9, (byte) 3, 1)) >= 0);
        assertTrue(UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 15, (byte) 5, (byte) 15, (byte) 1, 1)) >= 0);
        assertTrue(UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 14, (byte) 5, (byte) 15, (byte) 1, 1)) < 0);
    }

    @Test
    public void questItemsAreDescribedAsThemselves() {
        // ids 18..24 have no case of their own in describeEffect and take their text from the table
        assertTrue(UnitData.describeEffect(new SlotEntry((short) 18, (byte) -10, (byte) -20, (byte) -10, 1)).indexOf("火把") >= 0);
        assertTrue(UnitData.describeEffect(new SlotEntry((short) 20, (byte) -10, (byte) -20, (byte) -10, 1)).indexOf("项链") >= 0);
        // Id 21 gives exactly its table name, with nothing added.
        assertEquals(GameText.itemNames[21], UnitData.describeEffect(new SlotEntry((short) 21, (byte) -10, (byte) -20, (byte) -10, 1)));
        assertTrue(UnitData.describeEffect(new SlotEntry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1)).indexOf("无限") >= 0);
    }
}
