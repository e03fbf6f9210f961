/*
 * Drives the main menu with key presses under the Phone runner and checks where each choice leads,
 * from the scene's fields, the text ids in the shared buffer and the screen's pixels. Each test
 * starts from a fresh main menu with selection 0, and the key sequences below count rows from
 * there.
 */
package fensaro;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/** Jobs 2, 3, 4, 5 and 7: the main menu, the sound toggle, help, high scores and the mode choice. */
@RunWith(Phone.class)
public class MenuTest {
    @Before
    public void mainMenu() {
        restartMenus();
    }

    /**
     * The scene's selection field is read as an Integer, and that value is the menu row, counted
     * from 0.
     */
    private static int selection() {
        return (Integer) get(scene(), "selection");
    }

    /** The y of main menu row i, where its bar is drawn. */
    private static int rowY(int i) {
        // Row i's data starts at dataOffset + 16 + 16 * i, and its y is the short 2 bytes in: row
        // 5's y is read at dataOffset + 98.
        return GraphicsUtil.readShort(GameScreen.getBuffer(0), (Integer) get(scene(), "dataOffset") + (2 + 2 * i) * 8 + 2);
    }

    @Test
    public void mainMenuBarMovesWithWraparound() {
        assertEquals(0, selection());
        // UP from row 0 wraps to the last of six rows, 5. Two DOWNs then pass row 0 and stop at
        // row 1.
        key(UP);
        assertEquals(5, selection());
        int[] px = screen();
        // The screen array is read as rows 176 pixels wide, so this index is column 1, six pixels
        // below row 5's y. The mask drops the alpha byte.
        assertEquals("the selected row's bar is black", 0, px[176 * (rowY(5) + 6) + 1] & 0xFFFFFF);
        assertEquals(11621120, px[176 * (rowY(0) + 6) + 1] & 0xFFFFFF);
        // 0xF8FCF8 keeps only the 5, 6 and 5 high bits of red, green and blue. The colour
        // therefore matches even after a 16-bit display has rounded it.
        assertEquals("the soft key box", 16647425 & 0xF8FCF8, px[176 * (204 - 15) + 5] & 0xF8FCF8);
        key(DOWN, DOWN);
        assertEquals(1, selection());
    }

    @Test
    public void soundToggleFlipsLabelMusicAndSetting() {
        // Three DOWNs reach row 3, and FIRE turns sound on.
        key(DOWN, DOWN, DOWN, FIRE);
        assertTrue(GameCore.soundOn);
        assertTrue(GameCore.savedSoundOn);
        // Buffer byte 4744 holds the label's text id: 47 while sound is on, 46 once it is off.
        assertTrue(waitFor(1000, () -> GameScreen.getBuffer(0)[4744] == 47));
        assertEquals("sound on", text(47));
        assertTrue("menu music plays", waitFor(10000, () -> get(GameCore.class, "bgmPlayer") != null));
        key(FIRE);
        assertFalse(GameCore.savedSoundOn);
        assertTrue(waitFor(1000, () -> GameScreen.getBuffer(0)[4744] == 46 && get(GameCore.class, "bgmPlayer") == null));
    }

    @Test
    public void helpPagesScrollAndGoBack() {
        // Two UPs from row 0 wrap round to row 4.
        key(UP, UP, FIRE);
        assertTrue(at(138));
        key(DOWN, FIRE);
        assertTrue(at(12));
        // DOWN is pressed and released on the game thread 400 ms apart, so it counts as held and
        // the page scrolls.
        onGameThread(() -> call(MXUnleashed.game, "keyPressed", DOWN));
        sleep(400);
        onGameThread(() -> call(MXUnleashed.game, "keyReleased", DOWN));
        assertTrue("the page scrolls", (Integer) get(scene(), "scrollY") > 0);
        key(SOFT_LEFT);
        assertTrue(at(138));
        key(UP, FIRE);
        assertTrue(at(13));
        // 42 is the star key code in MIDP. Each press goes back one level: from page 13 to the
        // list at 138, then to 135.
        key(42);
        assertTrue(at(138));
        key(42);
        assertTrue(at(135));
    }

    @Test
    public void highScoreTablesSwitchAndGoBack() {
        key(DOWN, DOWN, FIRE);
        assertTrue(at(26));
        // The tables show their starting entries before any season has been played.
        assertEquals("04000", text(88));
        assertEquals("ace", text(98));
        key(FIRE);
        assertTrue(at(27));
        assertEquals("01200", text(83));
        key(FIRE);
        assertTrue(at(26));
        key(SOFT_LEFT);
        assertTrue(at(135));
    }

    @Test
    public void modeChoiceSetsTheLevelRange() {
        // FIRE at each of 147, 148 and 149 takes the first choice, which sets level 15.
        key(FIRE);
        assertTrue(at(147));
        key(FIRE);
        assertTrue(at(148));
        key(FIRE);
        assertTrue(at(149));
        assertEquals("mode B starts at level 15", 15, GameCore.level);
        assertEquals("ocotillo wells", text(71));
        key(SOFT_LEFT);
        assertTrue(at(148));
        key(SOFT_LEFT);
        assertTrue(at(147));
        // DOWN picks the other mode, which starts at level 0. UP then wraps round to level 2, the
        // last of three open tracks.
        key(DOWN, FIRE, FIRE);
        assertTrue(at(149));
        assertEquals(0, GameCore.level);
        key(UP);
        assertEquals("three tracks before any progress", 2, GameCore.level);
        assertEquals("memphis tn", text(71));
        key(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
        assertTrue(at(135));
    }
}
