import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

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
        InGame.start();
    }

    static GameScreen scene() {
        return GameCanvas.gameScene;
    }

    static Sprite2 player() {
        return scene().world.actors[scene().world.activeIndex];
    }

    /** Holds a direction key until the player stops moving; returns the resting position. */
    static int[] walk(int keyCode) throws InterruptedException {
        hold(keyCode, () -> false);
        return new int[] {player().posX, player().posY};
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
        int[] box = new int[4];
        InGame.between(() -> System.arraycopy(p.getHitBox(51), 0, box, 0, 4));
        assertEquals(0, box[0] & 15);
        assertEquals(1, world.tileAt(box[0] - 1, y));
        assertEquals(0, world.tileAt(box[0], y));
    }

    /** Held right across the map, the player walks into the door, whose script loads map 2 and names the marker beside its west door. */
    @Test
    public void c_walkingIntoTheDoorLoadsTheNextMap() throws Exception {
        Emulator.canvas().keyPressed(-4);
        assertTrue("the door did not load map 2", Emulator.waitFor(() -> GameScreen.stage == 2, 15000));
        Emulator.canvas().keyReleased(-4);
        assertTrue(Emulator.waitFor(() -> scene().mode == 41 && scene().nextState == 41, 15000));
        assertEquals(2, GameScreen.stage);
        assertSame(GameState.player, player());
        assertEquals(56, player().posX);
        assertEquals(176, player().posY);
    }

    /** Back through map 2's west door, the player arrives beside map 1's east door, and the intro it has seen (unit 3) does not play again. */
    @Test
    public void ca_goingBackArrivesBesideTheDoorAndSkipsTheSeenIntro() throws Exception {
        Emulator.canvas().keyPressed(-3);
        assertTrue("the door did not load map 1", Emulator.waitFor(() -> GameScreen.stage == 1, 15000));
        Emulator.canvas().keyReleased(-3);
        InGame.waitForMap(1);
        assertFalse("the intro played again", Emulator.waitFor(() -> scene().mode == 46 || scene().mode == 45, 4000));
        assertEquals(41, scene().mode);
        assertEquals(264, player().posX);
        assertEquals(176, player().posY);
    }

    /**
     * Every actor of the loaded map has an animation; the player's attack sequence plays its frames
     * in order and, at its last frame, Sprite2 returns to standing (state 2, sequence 1 + facing).
     */
    @Test
    public void d_attackSequencePlaysThroughAndEndsInStanding() throws Exception {
        MapLoader world = scene().world;
        for (int i = 0; i < world.actorCount; i++) {
            if (world.actors[i].kind != 10) {
                assertTrue("sprite " + world.actors[i].spriteId, world.actors[i].animId >= 0 && world.actors[i].frameCount > 0);
            }
        }
        Sprite2 s = new Sprite2((short) 0);
        s.attach(world.animator);
        s.direction = 1;
        s.state = 7;
        s.setAnimSeq(13 + s.direction);
        s.hasPlayed = true;
        int frames = s.frameCount;
        assertTrue(frames > 1);
        int last = 0;
        for (int t = 0; t < 100 && s.state == 7; t++) {
            assertTrue(s.frame == last || s.frame == last + 1);
            last = s.frame;
            s.update();
        }
        // The sequence ends on reaching its last frame.
        assertEquals(frames - 2, last);
        assertEquals(2, s.state);
        assertEquals(1 + s.direction, s.animSeq);
        assertFalse(s.hasPlayed);
        assertEquals(0, s.frame);
    }

    /**
     * On the field map (stage 7, loaded the way a door's command -3 does) the player walks up to an
     * enemy and strikes: the attack box (type 50) meets the enemy's body box (type 51) and its hp falls.
     */
    @Test
    public void e_playerStrikeLandsOnAnEnemy() throws Exception {
        InGame.enterMap(7);
        assertTrue(Emulator.waitFor(() -> scene().mode == 41 && scene().nextState == 41 && GameCanvas.animTimer == 0, 15000));
        MapLoader world = scene().world;
        int target = -1;
        for (int i = 0; i < world.actorCount; i++) {
            if (world.actors[i].spriteId == 21 && (target == -1 || dist(world.actors[i]) < dist(world.actors[target]))) {
                target = i;
            }
        }
        Sprite2 enemy = world.actors[target];
        int hp = enemy.hp;
        for (long end = System.currentTimeMillis() + 20000; enemy.hp >= hp && System.currentTimeMillis() < end; ) {
            Sprite2 p = player();
            int dx = enemy.posX - p.posX;
            int dy = enemy.posY - p.posY;
            if (Math.abs(dy) > 12) {
                tap(dy < 0 ? -1 : -2);
            } else if (Math.abs(dx) > 30 || Math.abs(dx) < 10) {
                tap(dx < 0 ? (Math.abs(dx) > 30 ? -3 : -4) : (Math.abs(dx) > 30 ? -4 : -3));
            } else {
                if (p.direction != (dx < 0 ? 3 : 1)) tap(dx < 0 ? -3 : -4);
                tap(-5);
            }
        }
        // assignTarget records the target once the attack box has met its body box and the hit resolved.
        assertEquals("player " + player().posX + "," + player().posY + " enemy " + enemy.posX + "," + enemy.posY + " hp " + enemy.hp + "/" + hp, target, player().savedRef);
        assertTrue(enemy.hp < hp);
    }

    /** In town 29 the player walks onto the item lying on the ground; its contact script (-23) puts it in the inventory. */
    @Test
    public void f_walkingOntoAnItemPicksItUp() throws Exception {
        InGame.enterMap(29);
        assertTrue(Emulator.waitFor(() -> scene().mode == 41 && scene().nextState == 41 && GameCanvas.animTimer == 0, 15000));
        MapLoader world = scene().world;
        int item = 0;
        while (world.actors[item].spriteId != 98) item++;
        Sprite2 ground = world.actors[item];
        int count = GameState.entryCount;
        hold(-1, () -> player().posY <= ground.posY);
        hold(-3, () -> GameState.entryCount > count);
        assertEquals(count + 1, GameState.entryCount);
        boolean found = false;
        for (int i = 0; i < GameState.entryCount; i++) {
            found |= GameState.entries[i].id == 23;
        }
        assertTrue(found);
    }

    /**
     * The buffered ground layer shows what a plain draw gives: after its buffer is enabled again at
     * the same view, and scrolled a tile past the layer's left and top edges.
     */
    @Test
    public void g_theBufferedLayerDrawsLikeAPlainDraw() throws Exception {
        InGame.enterMap(29);
        assertTrue(Emulator.waitFor(() -> scene().mode == 41 && scene().nextState == 41 && GameCanvas.animTimer == 0, 15000));
        InGame.between(() -> {
            MapLoader world = scene().world;
            int x = world.camera.x, y = world.camera.y;
            // the buffer enabled again, as each map load does, at the view it was drawn at
            world.setLayerVisible(0, true);
            assertSameDraw(world, x, y, x, y);
            world.paintLayer(Image.createImage(176, 208).getGraphics(), 0, 0, 0);
            assertSameDraw(world, 0, 0, -world.tileWidth, 0);
            assertSameDraw(world, 0, 0, 0, -world.tileHeight);
        });
    }

    /** Draws layer 0 buffered at (fromX, fromY) and then (x, y), and plainly at (x, y); the two pictures match. */
    static void assertSameDraw(MapLoader world, int fromX, int fromY, int x, int y) {
        Image buffered = Image.createImage(176, 208), plain = Image.createImage(176, 208);
        world.paintLayer(buffered.getGraphics(), 0, fromX, fromY);
        world.paintLayer(buffered.getGraphics(), 0, x, y);
        world.setLayerVisible(0, false);
        world.paintLayer(plain.getGraphics(), 0, x, y);
        world.setLayerVisible(0, true);
        int[] a = new int[176 * 208], b = new int[176 * 208];
        buffered.getRGB(a, 0, 176, 0, 0, 176, 208);
        plain.getRGB(b, 0, 176, 0, 0, 176, 208);
        assertArrayEquals("drawn at " + x + "," + y, b, a);
    }

    /** A dialogue file whose last line ends in CR LF gives that line without them. */
    @Test
    public void h_theLastDialogueLineLosesItsLineBreak() {
        assertArrayEquals(new String[] {"ab", "cd"}, scene().world.readTextLines("crlf"));
    }

    /** An event whose only follow-up is a branch (-6) that starts nothing ends with nothing running. */
    @Test
    public void i_anEventWhoseBranchStartsNothingEndsQuietly() throws Exception {
        InGame.between(() -> {
            EventQueue.reset();
            Cell done = new Cell();
            done.type = -8;
            done.id = 5;
            Cell branch = new Cell();
            branch.type = -6;
            branch.parent = 5;
            EventQueue.addItem(done);
            EventQueue.addItem(branch);
            EventQueue.activate(0);
            assertNull(EventQueue.advanceTo(0));
        });
    }

    /** Holds a direction key until the condition holds or the player stops. */
    static void hold(int keyCode, Emulator.Condition until) throws InterruptedException {
        Emulator.canvas().keyPressed(keyCode);
        int[] last = {-1, -1};
        for (int still = 0; still < 6 && !until.holds(); Thread.sleep(100)) {
            int[] now = {player().posX, player().posY};
            still = now[0] == last[0] && now[1] == last[1] ? still + 1 : 0;
            last = now;
        }
        Emulator.canvas().keyReleased(keyCode);
        Thread.sleep(200);
    }

    static int dist(Sprite2 a) {
        return Math.abs(a.posX - player().posX) + Math.abs(a.posY - player().posY);
    }

    static void tap(int keyCode) throws InterruptedException {
        Emulator.canvas().keyPressed(keyCode);
        Thread.sleep(80);
        Emulator.canvas().keyReleased(keyCode);
        Thread.sleep(80);
    }
}
