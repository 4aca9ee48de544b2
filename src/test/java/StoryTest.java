import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story scripts of the maps in the running game: map 1's intro cutscene (-4, -19, -22, -19, -5),
 * the second character on map 13 (after its dialogue, unit 49 lets '*' switch) and the ending (-2)
 * that the second character walks into, which rolls and returns to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void newGame() throws Exception {
        InGame.start();
    }

    static GameScreen scene() {
        return GameCanvas.gameScene;
    }

    /** The new game opens in the cutscene, which moves the visitor to point 10 and hands back to play, where the dialogue opens. */
    @Test
    public void a_introCutsceneReturnsToPlay() throws Exception {
        assertTrue(Emulator.waitFor(() -> scene().mode == 46, 15000));
        assertTrue(Emulator.waitFor(() -> scene().mode == 45, 15000));
        assertEquals(41, scene().earlierState);
        assertEquals(1, scene().phaseType);
        MapLoader world = scene().world;
        int visitor = world.actorCount - 1;
        while (world.actors[visitor].kind != 3 || world.actors[visitor].linkId != 2) visitor--;
        assertEquals(136, world.actors[visitor].posX);
        assertEquals(118, world.actors[visitor].posY);
        for (int i = 0; i < 30 && scene().mode == 45; i++) Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> scene().mode == 41, 3000));
    }

    /** On map 13 the dialogue lets the second character join; '*' switches to it through mode 51. */
    @Test
    public void b_starSwitchesToTheSecondCharacter() throws Exception {
        InGame.enterMap(13);
        assertTrue(Emulator.waitFor(() -> scene().mode == 45, 15000));
        for (int i = 0; i < 30 && scene().mode == 45; i++) Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> scene().mode == 41, 3000));
        assertEquals(2, scene().world.partyCount);
        assertEquals(0, scene().world.actors[scene().world.activeIndex].spriteId);
        Emulator.press(42);
        assertTrue(Emulator.waitFor(() -> scene().mode == 51, 3000));
        assertTrue(Emulator.waitFor(() -> scene().mode == 41, 5000));
        assertEquals(1, scene().world.actors[scene().world.activeIndex].spriteId);
    }

    /** The second character walks east into the ending's script (-2): the ending rolls, and the right soft key leaves it for the title. */
    @Test
    public void c_endingRollsAndReturnsToTheTitle() throws Exception {
        Emulator.canvas().keyPressed(-4);
        assertTrue(Emulator.waitFor(() -> scene().mode == 43, 15000));
        Emulator.canvas().keyReleased(-4);
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> GameCanvas.currentState == -5, 15000));
    }
}
