import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Fights on field map 7. The player's strike (fire key, attack box 50 on the wildcat's body box 51)
 * puts the wildcat (sprite 21) on its reload time, so it blinks, a second hit within that time takes
 * no hp, and one strike does not fell it. A bomb on a quick key is thrown (sprite 117 from the bullet
 * pool), flies its arc, bursts into its element's shot on the wildcat and frees its pool slot. A
 * dagger as the weapon fires its shot (sprite 119) on the fire key, which hurts the wildcat in line.
 */
public class FightTest {
    @Test
    public void aStruckWildcatBlinksAndRecoversBeforeItCanBeHitAgain() throws Exception {
        final GameScreen g = InGame.start();
        InGame.enterMap(7);
        assertTrue(Emulator.waitFor(() -> g.mode == 41 && g.nextState == 41 && GameCanvas.animTimer == 0, 15000));
        final int c = InGame.findActor(2, 21);
        final Sprite2 cat = g.world.actors[c];
        final Sprite2 p = g.world.actors[g.world.activeIndex];
        final int hp = cat.hp;
        // The wildcat stands just in front of the player, who faces it, and never dodges.
        InGame.between(() -> {
            p.direction = 1;
            cat.dodgeChance = -100;
            cat.posX = cat.prevX = p.posX + 20;
            cat.posY = cat.prevY = p.posY;
        });
        Emulator.press(-5);
        assertTrue("the strike did not land", Emulator.waitFor(() -> cat.hp < hp, 3000));
        final int[] after = new int[2];
        InGame.between(() -> {
            after[0] = cat.flashTimer;
            after[1] = cat.hp;
            g.resolveAttack(g.world.activeIndex, c);
        });
        assertTrue("no blink after the hit", after[0] > 0);
        assertEquals("hit again within its reload time", after[1], cat.hp);
        assertTrue(Emulator.waitFor(() -> p.state != 7, 3000));
        assertTrue("one strike felled the wildcat: " + hp + " -> " + cat.hp, cat.hp > 0);
    }

    @Test
    public void aThrownBombFliesToTheWildcatBurstsAndFreesItsSlot() throws Exception {
        final SlotEntry bomb = new SlotEntry((short) 9, (byte) -10, (byte) -20, (byte) 0, 1);
        // An earth bomb on quick key 1.
        final Sprite2 cat = stunnedWildcatAhead(bomb, 2);
        Emulator.press(49);
        assertEquals("the bomb was not taken from the bag", -1, UiDraw.binarySearchEntry(GameState.entries, bomb));
        assertTrue("the bomb's earth status did not reach the wildcat", Emulator.waitFor(() -> cat.statusTimers[0] > 0, 3000));
        final MapLoader world = GameCanvas.gameScene.world;
        for (int i = world.actorCount; i < world.actorCount + 20; i++) {
            assertFalse("the bomb still holds pool slot " + i, world.actors[i].spriteId == 117 && world.actors[i].state > 0);
        }
    }

    @Test
    public void aDaggerShotHurtsTheWildcatInLine() throws Exception {
        final Sprite2 cat = stunnedWildcatAhead(new SlotEntry((short) 15, (byte) 5, (byte) 15, (byte) 0, 1), 0);
        final int hp = cat.hp;
        Emulator.press(-5);
        assertTrue("the dagger's shot did not hurt the wildcat", Emulator.waitFor(() -> cat.hp < hp, 3000));
    }

    /**
     * Starts a game on map 7 with the item in the bag, linked as slotLinks[link], and a wildcat,
     * stunned so that it stays put and never dodging, 40 px in front of the player, who faces it.
     */
    private static Sprite2 stunnedWildcatAhead(final SlotEntry item, final int link) throws Exception {
        final GameScreen g = InGame.start();
        InGame.enterMap(7);
        assertTrue(Emulator.waitFor(() -> g.mode == 41 && g.nextState == 41 && GameCanvas.animTimer == 0, 15000));
        final Sprite2 cat = g.world.actors[InGame.findActor(2, 21)];
        final Sprite2 p = g.world.actors[g.world.activeIndex];
        InGame.between(() -> {
            GameState.addEntry(item);
            GameState.slotLinks[link] = (short) UiDraw.binarySearchEntry(GameState.entries, item);
            p.direction = 1;
            cat.posX = cat.prevX = p.posX + 40;
            cat.posY = cat.prevY = p.posY;
            cat.statusTimers[2] = 3000;
            cat.dodgeChance = -100;
        });
        return cat;
    }
}
