/*
 * Rides races end to end under the Phone runner: from the menus into a race, through the
 * countdown, checkpoints and laps, crashes, the track edge, boosts and pausing. Tests change rider
 * fields inside onGameThread and then wait, with time limits, for the values the race produces.
 * Each test starts from a fresh main menu, and most enter a race through toRace.
 */
package fensaro;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/** Jobs 8, 12, 14 and 15: a single race from the menus, the race itself, boosts and pausing. */
@RunWith(Phone.class)
public class RaceTest {
    private final Vertex player() {
        return GameCore.triangle[0];
    }

    /**
     * The scene's race clock, which the pause test compares before and after a pause.
     */
    private static int raceTime() {
        return (Integer) get(scene(), "raceTime");
    }

    @Before
    public void mainMenu() {
        restartMenus();
    }

    @Test
    public void singleRaceFromTheMenusToResultsAndBack() {
        key(FIRE);
        assertTrue(at(147));
        key(DOWN, FIRE);
        assertTrue(at(148));
        key(DOWN, FIRE);
        assertTrue(at(149));
        key(FIRE);
        assertTrue(waitFor(5000, () -> scene() instanceof Callback));
        // riderId 1 is the rider picked by the DOWN presses above, now running as triangle[0].
        assertEquals("the chosen rider is the player", 1, player().riderId);
        assertTrue(waitFor(6000, () -> raceState() == 194));
        beforeFinish();
        // Results come as state 6, and FIRE there returns to the main menu.
        assertTrue(waitFor(10000, () -> state() == 6));
        key(FIRE);
        assertTrue(at(135));
    }

    @Test
    public void countdownThenAllRidersRideTheCheckpoints() {
        toRace(false);
        // 65 is the countdown and 194 the riding that follows.
        assertTrue(waitFor(1000, () -> raceState() == 65));
        assertEquals("no riding in the countdown", 0, player().speed);
        // Frame 0 is heading 0, +x, the first of the 16 steps.
        assertEquals("the arrow points right to the first checkpoint", (Object) 0, get(get(scene(), "arrowSprite"), "frame"));
        assertTrue(waitFor(4500, () -> raceState() == 194));
        int clock = raceTime();
        // snapToCell adds 2 to the index for each checkpoint. Index 8 therefore means the first
        // checkpoint, at index 6, has been passed.
        assertTrue(waitFor(8000, () -> player().getIndex() == 8));
        assertTrue(raceTime() > clock);
        assertTrue(waitFor(8000, () -> GameCore.triangle[1].getIndex() > 6 && GameCore.triangle[2].getIndex() > 6));
        // iIdx is the place, counted from 0 for the leader, so three distinct places 0, 1 and 2
        // add up to 3.
        assertTrue("a rider ahead ranks first", GameCore.triangle[0].iIdx + GameCore.triangle[1].iIdx + GameCore.triangle[2].iIdx == 3);
    }

    @Test
    public void lastCheckpointOfTheThirdLapEndsTheRaceWithPlacePoints() {
        toRace(false);
        assertTrue(waitFor(5000, () -> raceState() == 194));
        // passed 30 makes the player's progress, passed * 4096 minus its distance to the next
        // point, at least 30 * 4096 - 4095. That beats both other riders, so the player ranks
        // first.
        onGameThread(() -> set(player(), "passed", 30));
        beforeFinish();
        assertTrue(waitFor(3000, () -> player().laps == 3));
        assertTrue(waitFor(5000, () -> state() == 6));
        int[] points = {GameCore.triangle[0].score, GameCore.triangle[1].score, GameCore.triangle[2].score};
        // The places pay 100, 50 and 25, and the winner takes 100.
        assertEquals("the player won", 100, points[0]);
        Arrays.sort(points);
        assertArrayEquals(new int[] {25, 50, 100}, points);
    }

    @Test
    public void aDrivenRiderAimingShortOfTheLastCornerStillPassesIt() {
        toRace(false);
        assertTrue(waitFor(5000, () -> raceState() == 194));
        final Vertex rider = GameCore.triangle[1];
        // Riding up to the last corner (208, 208) with the lane offset that puts its aim furthest
        // behind the corner's diagonal line, where a rider could circle for minutes.
        onGameThread(() -> {
            set(rider, "index", GameCore.points.length - 2);
            rider.lastCell = GameCore.checkpoints[6];
            rider.offsetX = -12;
            rider.offsetY = 0;
            // setPosition takes the sprite's top-left, so subtracting half its size puts the
            // ground point at (202, 226), 6 left of and 18 below the corner. setAngle(4) points
            // the rider up and copies sprite.y into targetY, so getY is 226.
            rider.sprite.setPosition(202 - rider.sprite.width / 2, 226 - rider.sprite.height / 2);
            rider.setAngle(4);
            // At speed 25 the rider covers 125 pixels a second. Index 6 means the last checkpoint
            // was counted and the lap wrapped round.
            rider.setSpeed(25);
        });
        assertTrue("passes the corner", waitFor(3000, () -> rider.getIndex() == 6));
    }

    @Test
    public void obstaclesStopAndTheEdgeTurnsTheBike() {
        toRace(false);
        assertTrue(waitFor(5000, () -> raceState() == 194));
        // With heading 0 the bike rides along +x into the obstacle. endTurn's crash sets speed to
        // 0 and sets moveFlags bit 2 for 400 ms.
        place(player(), 760, 158, 0);
        assertTrue("stunned by the crash", waitFor(1500, () -> (player().moveFlags & 2) != 0));
        sleep(1500);
        // After 1.5 s the stun is long over, yet the bike is still held left of 800 and only a few
        // speed steps up.
        assertTrue("stopped at the obstacle", player().getX() < 800 && player().speed < 3);
        // A bike riding straight up is not stopped and can end up inside the obstacle's box.
        place(player(), 817, 154, 0);
        assertTrue("the crash puts it back on the side it came from", waitFor(1000, () -> player().getX() < 800));
        // Holding LEFT turns the bike counter-clockwise from 0 to 4, one step per turnDelay * 25
        // ms. The result of this wait is not checked.
        onGameThread(() -> call(MXUnleashed.game, "keyPressed", LEFT));
        waitFor(3000, () -> player().getFacing() == 4);
        onGameThread(() -> call(MXUnleashed.game, "keyReleased", LEFT));
        assertTrue("steered away, it rides on", waitFor(3000, () -> player().getY() < 120));
        place(player(), 1310, 640, 1);
        // The edge turns a bike on heading 1 to 4, straight up, and keeps it left of x 1344.
        assertTrue("turned by the edge", waitFor(3000, () -> player().getFacing() == 4));
        assertTrue(player().getX() < 1344);
    }

    @Test
    public void fireSpendsOneUnitOfTheStock() {
        // Two boosts are put in the saved stock before the race, so setup receives 2.
        GameScreen2.upgradesA[2] = 2;
        toRace(false);
        assertTrue(waitFor(8000, () -> raceState() == 194 && player().speed == 26));
        key(FIRE);
        assertEquals(1, player().boosts);
        assertTrue("the saved stock follows", waitFor(500, () -> GameScreen2.upgradesA[2] == 1));
        // useBoost adds boostSpeed at once. For 1500 ms stepMotion then aims at topSpeed +
        // boostSpeed.
        assertTrue("a burst of speed", player().speed > 26);
        assertTrue("the lost icon blinks, then goes", waitFor(2000, () -> (Integer) get(scene(), "shownIcons") == 1));
    }

    @Test
    public void pauseStopsTheClockAndQuitLeavesToTheMainMenu() {
        toRace(false);
        assertTrue(waitFor(5000, () -> raceState() == 194));
        // SOFT_RIGHT pauses, taking 194 to 197, and a second press resumes.
        key(SOFT_RIGHT);
        assertEquals(197, raceState());
        int paused = raceTime();
        sleep(1000);
        key(SOFT_RIGHT);
        assertTrue(waitFor(1000, () -> raceState() == 194));
        sleep(100);
        // The 1000 ms paused plus about 100 ms riding must add less than 500 to the clock, so the
        // paused second did not count.
        assertTrue("the pause is not counted", raceTime() - paused < 500);
        // The platform's pauseApp pauses the race as well, and startApp resumes it.
        onGameThread(() -> call(GraphicsUtil.getMidlet(), "pauseApp"));
        assertTrue(waitFor(1000, () -> raceState() == 197));
        onGameThread(() -> call(GraphicsUtil.getMidlet(), "startApp"));
        assertTrue(waitFor(1000, () -> raceState() == 194));
        // The first SOFT_LEFT asks to quit, as menuState 2, and the second confirms.
        key(SOFT_LEFT);
        assertEquals("quit?", 2, get(scene(), "menuState"));
        key(SOFT_LEFT);
        assertTrue(at(135));
        // hideNotify on the menus brings up the resume prompt at 30, and FIRE returns to the main
        // menu.
        onGameThread(() -> call(MXUnleashed.game, "hideNotify"));
        assertTrue("menus show the resume prompt", at(30));
        key(FIRE);
        assertTrue(at(135));
    }
}
