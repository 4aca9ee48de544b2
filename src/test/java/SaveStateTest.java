import static org.junit.Assert.*;

import org.junit.Test;

/**
 * GameScreen.saveState writes the game to a record of GameCanvas.saveFile; loading it the way the
 * record screen does (GameState.reset, scene reset, loadState, then the level load with
 * loadSaved) gives back every saved field.
 */
public class SaveStateTest {
    static Object[] saved;

    /** Everything saveState writes, in a comparable form. */
    static Object[] snapshot() {
        byte[] status = new byte[74];
        for (int i = 0; i < 74; i++) status[i] = UnitTable.units[i].status;
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < GameState.entryCount; i++) {
            SlotEntry e = GameState.entries[i];
            items.append(e.id).append(',').append(e.level).append(',').append(e.rank).append(',').append(e.priority).append(',').append(e.count).append(',').append(e.kind).append(';');
        }
        int[] quests = new int[GameState.acceptedUnitCount];
        System.arraycopy(GameState.acceptedUnits, 0, quests, 0, quests.length);
        return new Object[] {"stage", Integer.valueOf(GameScreen.currentStage), "town", Integer.valueOf(GameScreen.returnStage),
            "money", Integer.valueOf(GameState.maxSlots), "status", toList(status), "flags", toList(UnitTable.unitFlags.clone()),
            "items", items.toString(), "links", toList(GameState.slotLinks.clone()), "hp", Integer.valueOf(GameState.hp[0]),
            "exp", Integer.valueOf(GameState.expToNextLevel[0]), "level", Integer.valueOf(GameState.level[0]),
            "alignment", Integer.valueOf(GameState.alignment[0]), "quests", toList(quests)};
    }

    static String toList(Object array) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) b.append(java.lang.reflect.Array.get(array, i)).append(' ');
        return b.toString();
    }

    @Test
    public void aSavedGameLoadsBackFieldForField() throws Exception {
        InGame.start();
        InGame.enterMap(29); // the last town visited: the return scroll's target
        InGame.enterMap(7);
        InGame.between(new InGame.Step() {
            public void run() {
                GameScreen g = GameCanvas.gameScene;
                GameState.maxSlots = 123456;
                GameState.addEntry(new SlotEntry((short) 0, (byte) -10, (byte) -20, (byte) 1, 7));
                GameState.addEntry(new SlotEntry((short) 15, (byte) 1, (byte) 6, (byte) 3, 1));
                GameState.slotLinks[2] = (short) UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 0, (byte) -10, (byte) -20, (byte) 1, 1));
                GameState.level[0] = 6;
                GameState.expToNextLevel[0] = 33;
                GameState.hp[0] = 40;
                GameState.alignment[0] = -87;
                UnitTable.units[3].status = UnitTable.STATE_MAXED;
                UnitTable.units[7].status = UnitTable.STATE_MAXED;
                g.acceptQuest(50);
                g.acceptQuest(53);
                UnitTable.unitFlags[0] = 6;
                UnitTable.unitFlags[79] = 1;
                saved = snapshot();
                GameScreen.saveState(5);

                // another game is running when the slot is loaded
                GameState.maxSlots = 0;
                GameScreen.returnStage = 2;
                // the record screen's load (GameCanvas: load row, then startGame)
                GameState.reset();
                GameCanvas.sceneActive = false;
                g.game.loadSaved = true;
                g.resetState();
                GameScreen.loadState(5);
                GameCanvas.sceneActive = true;
            }
        });
        // the saved map is loaded again, and the loaded state survives the level start
        InGame.waitForMap(7);
        InGame.between(new InGame.Step() {
            public void run() {
                assertArrayEquals(saved, snapshot());
            }
        });
    }
}
