package fensaro;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/** Job 13: a timed event of mode B. */
@RunWith(Phone.class)
public class TimedTest {
    /**
     * Reads the private field by reflection. Its start value must lie between 110000 and 120000.
     */
    private static int raceTime() {
        return (Integer) get(scene(), "raceTime");
    }

    @Test
    public void clockCountsDownPointsComeWithRidingAndTheEndRanksAgainst1000And800() {
        toMainMenu();
        toRace(true);
        final Vertex player = GameCore.triangle[0];
        assertTrue(waitFor(5000, () -> raceState() == 194));
        assertTrue(raceTime() > 110000 && raceTime() <= 120000);
        assertTrue("points while riding", waitFor(3000, () -> player.score > 0));
        onGameThread(() -> set(player, "passed", 30));
        beforeFinish();
        assertTrue(waitFor(3000, () -> player.laps == 3));
        assertTrue("a banner after the lap", (Long) get(scene(), "bannerEndTime") > GameScreen.lastTime);
        assertEquals("laps do not end a timed event", 194, raceState());
        // Pushing the start time back 112000 leaves under 10000 of a clock that started at 120000
        // or less, with no real waiting.
        onGameThread(() -> GameCore.lastTime -= 112000);
        assertTrue("the clock flashes under 10 s", waitFor(1000, () -> (Integer) get(scene(), "clockFlashCount") > 0));
        // One change on the game thread, so no frame can end the event between the score of 900
        // and the clock running out.
        onGameThread(() -> {
            player.score = 900;
            GameCore.lastTime -= 10000;
        });
        assertTrue(waitFor(5000, () -> state() == 6));
        assertSame("second, between 1000 and 800", player, GameCore.pending[1]);
        assertEquals(1000, GameCore.pending[0].score);
    }
}
