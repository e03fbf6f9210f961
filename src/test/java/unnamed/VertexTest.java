package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rider: headings, jumps and the boost stock. */
@RunWith(Phone.class)
public class VertexTest {
    private Vertex player;

    @Before
    public void race() {
        // Every test starts from new menus and a new race series, whatever the previous test left.
        restartMenus();
        toRace(false);
        assertTrue(waitFor(5000, () -> raceState() == 194));
        player = GameCore.triangle[0];
    }

    @Test
    public void headingsRunCounterClockwiseFromPlusX() {
        assertEquals(0, Vertex.angleOf(10, 0));
        assertEquals(4, Vertex.angleOf(0, -10));
        // A y of 1 against an x of -10 is too small to move the heading off 8.
        assertEquals(8, Vertex.angleOf(-10, 1));
        assertEquals(12, Vertex.angleOf(0, 10));
        // 16 headings per turn: 4 is a quarter turn, so 2 is the diagonal.
        assertEquals(2, Vertex.angleOf(10, -10));
    }

    @Test
    public void aRampJumpScoresThePressesMadeInTheAir() {
        // Heading 12 is +y, down the screen (angleOf(0, 10) == 12).
        place(player, 1072, 560, 12);
        onGameThread(() -> player.setSpeed(26));
        int before = player.score;
        assertTrue("takes off from the ramp", waitFor(2000, () -> player.airborne));
        assertTrue("the sprite rises over its ground row", waitFor(300, () -> player.sprite.y < player.targetY));
        key(LEFT, UP, RIGHT);
        assertTrue(waitFor(2000, () -> !player.airborne));
        // Three presses in the air, 25 points each.
        assertEquals(before + 3 * 25, player.score);
        assertEquals(2, Vertex.level);
    }

    @Test
    public void fireWithoutStockGivesNoBoost() {
        assertEquals(0, player.boosts);
        assertTrue(waitFor(5000, () -> player.speed == 26));
        key(FIRE);
        assertEquals(26, player.speed);
        assertEquals(0, GameScreen2.upgradesA[2]);
    }
}
