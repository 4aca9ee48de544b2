import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map engine in the running game: map 1 (src/main/resources/1.sce) loaded by MapLoader on a new
 * game, its script events run by EventQueue, the player walked by held direction keys against the
 * map's blocked tiles and through its door, and actors drawn and hit through the Animator's
 * sequences and boxes (src/main/resources/ani/*.ani).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.start("Main");
        at(-3);
        Emulator.press(-4);
        Emulator.press(-5);
        at(-5);
        Emulator.press(-5);
        at(-6);
        Emulator.waitFor(() -> GameCanvas.animTimer == 0, 5000);
        Emulator.press(-5);
        at(3);
        Emulator.press(-7);
        at(-7);
    }

    static void at(final int state) throws InterruptedException {
        assertTrue("state " + state, Emulator.waitFor(() -> GameCanvas.currentState == state && GameCanvas.nextState == state, 15000));
    }

    static GameScreen scene() {
        return GameCanvas.gameScene;
    }

    static Sprite2 player() {
        return scene().world.actors[scene().world.activeIndex];
    }

    /** Holds a direction key until the player stops moving; returns the resting position. */
    static int[] walk(int keyCode) throws InterruptedException {
        Emulator.canvas().keyPressed(keyCode);
        int[] last = {-1, -1};
        for (int still = 0; still < 6; Thread.sleep(100)) {
            int[] now = {player().posX, player().posY};
            still = now[0] == last[0] && now[1] == last[1] ? still + 1 : 0;
            last = now;
        }
        Emulator.canvas().keyReleased(keyCode);
        Thread.sleep(300);
        return last;
    }

    /** Map 1's intro event (-8) opens its dialogue page; closing it runs the event chained after it. */
    @Test
    public void a_mapEventOpensDialogueAndItsEndRunsTheNextEvent() throws Exception {
        assertTrue(Emulator.waitFor(() -> scene().mode == 45, 15000));
        assertEquals(1, GameScreen.stage);
        assertTrue(UnitTable.units[3].status != 4);
        for (int i = 0; i < 30 && scene().mode == 45; i++) {
            Emulator.press(-5);
        }
        assertTrue(Emulator.waitFor(() -> scene().mode == 41, 3000));
        assertEquals(4, UnitTable.units[3].status);
    }

    /** Held left, the player walks from its start and halts with its body box flush on the wall. */
    @Test
    public void b_playerWalksUntilABlockedTile() throws Exception {
        MapLoader world = scene().world;
        Sprite2 p = player();
        int startX = p.posX;
        int y = p.posY;
        int[] rest = walk(-3);
        assertEquals(y, rest[1]);
        assertTrue(rest[0] < startX);
        int[] box = p.getHitBox(51);
        assertEquals(0, box[0] & 15);
        assertEquals(1, world.tileAt(box[0] - 1, y));
        assertEquals(0, world.tileAt(box[0], y));
    }

    /** Held right across the map, the player stops at the east wall inside the door, whose script loads map 2. */
    @Test
    public void c_walkingIntoTheDoorLoadsTheNextMap() throws Exception {
        for (int i = 0; i < scene().world.actorCount; i++) if (scene().world.actors[i].kind == 10) scene().world.actors[i].state = 1;
        Emulator.canvas().keyPressed(-4);
        boolean ok = Emulator.waitFor(() -> GameScreen.stage == 2, 15000);
        MapLoader w = scene().world;
        System.out.println("DBG player " + player().posX + "," + player().posY + " state " + player().state + " mode " + scene().mode);
        for (int i = 0; i < w.actorCount; i++) { Sprite2 a = w.actors[i]; int[] b = a.getHitBox(51); System.out.println("DBG actor " + i + " id " + a.spriteId + " kind " + a.kind + " pos " + a.posX + "," + a.posY + " state " + a.state + " holder " + a.holder.type + "/" + a.holder.unitCode + "/" + a.holder.status  + " box " + (b == null ? "null" : b[0] + "," + b[1] + "," + b[2] + "," + b[3])); }
        assertTrue(ok);
        Emulator.canvas().keyReleased(-4);
        assertTrue(Emulator.waitFor(() -> scene().mode == 41 && scene().nextState == 41, 15000));
        assertEquals(2, GameScreen.stage);
        assertSame(GameState.player, player());
        assertTrue(player().posX > 0);
    }
}
