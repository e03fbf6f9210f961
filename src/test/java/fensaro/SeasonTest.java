/*
 * Plays seasons of the race series: naming the rider, winning races for money and points, entering
 * the high-score table at the last event, buying upgrades and resetting. toSeasonMenu writes a
 * season's progress into GameScreen2's statics, saves it and walks to the season menu, 150.
 * winARace rides one race from there, with the player set to lead, through to its results.
 */
package fensaro;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/** Jobs 9, 10 and 11: a season of the race series, the upgrade shop and the season reset. */
@RunWith(Phone.class)
public class SeasonTest {
    @Before
    public void mainMenu() {
        restartMenus();
    }

    private static int season(String name) {
        // Goes through Number because levelA is a byte while the other fields are ints.
        return ((Number) get(GameScreen2.class, name)).intValue();
    }

    /** Saves the given season progress as the game would, then opens the season menu of the race series. */
    private static void toSeasonMenu(int level, int money, int points) {
        set(GameScreen2.class, "unlockedA", true);
        set(GameScreen2.class, "levelA", (byte) level);
        set(GameScreen2.class, "moneyNormal", money);
        ((int[]) get(GameScreen2.class, "statsA"))[0] = points;
        // The name "ab" is written at the buffer position that the short at 4325 holds.
        GraphicsUtil.writeString("ab", GameScreen.getBuffer(0), GraphicsUtil.readShort(GameScreen.getBuffer(0), 4325));
        call(scene(), "saveRecords");
        key(DOWN, FIRE);
        assertTrue(at(147));
        key(DOWN, FIRE);
        assertTrue(at(150));
    }

    /** From the season menu, a race won by the player, to its results. */
    private static void winARace() {
        key(FIRE);
        assertTrue(waitFor(5000, () -> scene() instanceof Callback));
        assertTrue(waitFor(5000, () -> raceState() == 194));
        // As in the race tests, passed 30 ranks the player first.
        onGameThread(() -> set(GameCore.triangle[0], "passed", 30));
        beforeFinish();
        assertTrue(waitFor(8000, () -> state() == 6));
    }

    @Test
    public void seasonStartsWithANameAndEachRacePaysMoneyAndPoints() {
        key(DOWN, FIRE);
        assertTrue(at(147));
        key(DOWN, FIRE);
        assertTrue(at(156));
        // FIRE before any letter is entered is refused, so the state stays at 156.
        key(UP, FIRE);
        assertEquals("an empty name is refused", 156, state());
        // These presses enter "ab" and confirm it, as text(103) shows.
        key(DOWN, FIRE, DOWN, FIRE, UP, UP, FIRE);
        assertEquals("ab", text(103));
        assertTrue(at(148));
        key(FIRE);
        assertTrue(at(150));
        assertEquals("los angeles ca", text(71));
        winARace();
        // Winning the first event pays 500 money and 100 points.
        assertEquals(500, season("moneyNormal"));
        assertEquals(100, ((int[]) get(GameScreen2.class, "statsA"))[0]);
        key(FIRE);
        assertTrue(at(8));
        key(FIRE);
        assertTrue(at(150));
        assertEquals("the next event", "san diego ca", text(71));
    }

    @Test
    public void lastEventEndsTheSeasonAndPlacesTheHighScore() {
        // Level 14 is the last event. The saved 1000 points plus the win's 100 give 01100.
        toSeasonMenu(14, 0, 1000);
        winARace();
        // The new entry takes the second row. Each name below it moves one row down, and the last
        // one drops out.
        assertEquals("01100", text(84));
        assertEquals("ab", text(94));
        assertEquals("the names below move down a row", "max", text(95));
        assertEquals("lou", text(97));
        assertEquals("00400", text(87));
        key(FIRE);
        assertTrue(at(8));
        key(FIRE);
        assertTrue(at(31));
        // pendingSelection counts from 0, so 1 is second place.
        assertEquals("placed second", 1, get(scene(), "pendingSelection"));
        key(FIRE);
        assertTrue(at(150));
        assertEquals("season over", text(71));
        // A second season placing third moves only the last two names down.
        restartMenus();
        set(GameScreen2.class, "maxedA", false);
        // 900 plus 100 makes 1000, which places third. Only the last two rows move down.
        toSeasonMenu(14, 0, 900);
        winARace();
        assertEquals("01000", text(85));
        assertEquals("ab", text(95));
        assertEquals("max", text(96));
        assertEquals("kim", text(97));
    }

    @Test
    public void shopSellsOnlyWhatTheMoneyPaysBelowLevel3() {
        toSeasonMenu(0, 500, 0);
        // 500 money pays for the first item at 300, leaving 200, and the bar fills to 40. The next
        // item costs 700.
        key(DOWN, FIRE);
        assertTrue(at(29));
        key(FIRE);
        assertEquals(1, GameScreen2.upgradesA[0]);
        assertEquals(200, season("moneyNormal"));
        assertTrue("the bar grows", waitFor(2000, () -> season("barFill") == 40));
        key(FIRE);
        assertEquals("700 is more than the money", 1, GameScreen2.upgradesA[0]);
        // At 3 this upgrade is full, so even with 1000 money it does not sell and no money is
        // taken.
        GameScreen2.upgradesA[2] = 3;
        set(GameScreen2.class, "moneyNormal", 1000);
        key(UP, FIRE);
        assertEquals(3, GameScreen2.upgradesA[2]);
        assertEquals(1000, season("moneyNormal"));
    }

    @Test
    public void resetAsksAndClearsTheProgress() {
        toSeasonMenu(5, 800, 300);
        // Row 2 asks to reset, at 25. DOWN, FIRE answers no and keeps level 5.
        key(DOWN, DOWN, FIRE);
        assertTrue(at(25));
        key(DOWN, FIRE);
        assertTrue(at(150));
        assertEquals(5, season("levelA"));
        key(DOWN, DOWN, FIRE);
        assertTrue(at(25));
        key(FIRE);
        // Yes clears the progress and asks for a new name again, at 156.
        assertTrue(at(156));
        assertEquals(0, season("levelA"));
        assertEquals(0, season("moneyNormal"));
        assertEquals(0, ((int[]) get(GameScreen2.class, "statsA"))[0]);
    }
}
