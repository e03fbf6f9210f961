package fensaro;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Phone;

/** Job 1: the two timed splash screens, a key skipping one, then the main menu. */
@RunWith(Phone.class)
public class StartTest {
    @Test
    public void splashScreensLeadToTheMainMenu() {
        assertTrue(at(2));
        // The time is taken once the first splash shows, so the 2 s bound measures only how fast
        // the key skips it.
        long shown = System.currentTimeMillis();
        key(FIRE);
        assertTrue(at(3));
        assertTrue("a key skips the first splash", System.currentTimeMillis() - shown < 2000);
        sleep(1500);
        assertTrue("the second one waits for its time", state() == 3);
        assertTrue(at(135));
    }
}
