package fensaro;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Phone;

@RunWith(Phone.class)
public class StartTest {
    @Test
    public void splashScreensLeadToTheMainMenu() {
        assertTrue(at(2));
        assertTrue(at(3));
        assertTrue(at(135));
    }
}
