package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** GameCore's rider order and sprite depths. */
@RunWith(Phone.class)
public class GameCoreTest {
    @Test
    public void swapTriangleOrdersTheRidersAndGoesBack() {
        toMainMenu();
        Vertex a = GameCore.triangle[0], b = GameCore.triangle[1], c = GameCore.triangle[2];
        // The result depends only on the slots given, not on the current order. (1, 2, 0) gives b,
        // c, a twice, and (0, 1, 2) brings back a, b, c.
        GameCore.swapTriangle(1, 2, 0);
        assertArrayEquals(new Vertex[] {b, c, a}, GameCore.triangle);
        GameCore.swapTriangle(1, 2, 0);
        assertArrayEquals("the same slots again change nothing", new Vertex[] {b, c, a}, GameCore.triangle);
        GameCore.swapTriangle(0, 1, 2);
        assertArrayEquals(new Vertex[] {a, b, c}, GameCore.triangle);
    }

    @Test
    public void depthsSortByRowBeforeColumnAndRidersByTheirGroundRow() {
        AnimatedSprite left = new AnimatedSprite((Scene) null, 8, 8), right = new AnimatedSprite((Scene) null, 8, 8);
        left.setPosition(0, 11);
        right.setPosition(100, 10);
        GameCore.placeSprite(left, left.x, 0);
        GameCore.placeSprite(right, right.x, 0);
        assertTrue("one row lower is deeper, whatever the column", left.depth > right.depth);
        GameCore.placeSprite(right, right.x, 1);
        assertTrue("on the same row the column decides", right.depth > left.depth);

        toMainMenu();
        Vertex rider = GameCore.triangle[0];
        rider.targetY = 50;
        rider.sprite.y = 34;
        rider.airborne = false;
        GameCore.layoutObject(rider);
        // The depth comes from targetY, not from the raised sprite.y of 34: (50 + 96) << 16.
        assertEquals("a rising sprite keeps its ground row", (50 + 96) << 16, rider.sprite.depth);
        rider.airborne = true;
        // Airborne, the offset is 128 instead of 96, so the rider sorts over grounded ones on the
        // same row.
        GameCore.layoutObject(rider);
        assertEquals((50 + 128) << 16, rider.sprite.depth);
    }
}
