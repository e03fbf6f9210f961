package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The race scene's side tests and the track and text loaders it reads. */
@RunWith(Phone.class)
public class CallbackTest {
    @Test
    public void classifyPointJoinsTheSidesOfBothEndsAlongTheChain() {
        // Two vertical edges, x = 0 (left of it: 4, right: go on) and x = 10 (left: 2, right: 8).
        int[] edges = {0, 0, 0, 10, 4, 128, 10, 0, 10, 10, 2, 8};
        // (-5, 5) is left of x = 0, so both ends give 4 and the walk stops at the first edge.
        assertEquals(4, Callback.classifyPoint(new int[] {-5, 5, -5, 5}, edges));
        assertEquals(2, Callback.classifyPoint(new int[] {5, 5, 5, 5}, edges));
        // Each end is classified on its own and the results are ORed: x 5 gives 2 and x 15 gives
        // 8, so 10.
        assertEquals(10, Callback.classifyPoint(new int[] {5, 5, 15, 5}, edges));
        assertEquals("the walk goes on while either end says 128", 4 | 2 | 8, Callback.classifyPoint(new int[] {-5, 5, 15, 5}, edges));
    }

    @Test
    public void loadersReadTheTextsAndTheTrack() {
        toMainMenu();
        assertEquals("single race", text(2));
        toRace(false);
        assertEquals(40 * 32, GameCore.game.width);
        assertEquals(1, GameCore.game.getTile(6, 6));
        assertEquals(2, GameCore.game.getTile(0, 0));
        assertEquals("a ramp", Vertex.RAMP_TILE, GameCore.game.getTile(31, 19));
        // Two ints per point: (3 + 8) * 2 = 22.
        assertEquals("3 start points and 8 checkpoints", 22, GameCore.points.length);
        // Indexes 0 to 5 hold the three start points, so 6 and 7 are the first checkpoint's x and
        // y.
        assertEquals(640, GameCore.points[6]);
        assertEquals(208, GameCore.points[7]);
        assertEquals(8, GameCore.checkpoints.length);
        assertEquals("the four obstacles", 4, GameCore.obstacleCount);
        assertEquals(800, GameCore.obstacles[0].x);
        assertEquals(140, GameCore.obstacles[0].y);
    }
}
