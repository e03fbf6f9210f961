package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** KeyInput's key mapping and its per-frame queue (no phone needed). */
public class KeyInputTest {
    /**
     * Each callback is recorded as text, so one dispatch's whole order can be compared.
     */
    private final List<String> events = new ArrayList<String>();
    private final KeyInput input = new KeyInput();

    public KeyInputTest() {
        input.setListener(new Scene() {
            public void onKey(int dx, int dy) {
                events.add("move " + dx + " " + dy);
            }

            public void onButton(int key, boolean down) {
                events.add("button " + key + " " + down);
            }

            public void enter() {}
            public void exit() {}
            public void render(Graphics g) {}
            public void renderParticle(Graphics g, AnimatedSprite s) {}
            public boolean update() {
                return true;
            }
            public void hide() {}
            public void onFocus(boolean focus) {}
            public void show() {}
        });
    }

    @Test
    public void digitsSoftKeysAndFireMapToTheGameKeys() {
        // The press of 2 moves up (0, -1). Its release sends a zero move.
        input.pressKey(Canvas.KEY_NUM2, 0);
        input.releaseKey(Canvas.KEY_NUM2, 0);
        input.pressKey(-3, Canvas.LEFT);
        // 99 maps to no key and adds no event, which is why the list holds nine entries for ten
        // calls.
        input.pressKey(99, 0);
        input.pressKey(21, 0);
        input.pressKey(22, 0);
        input.pressKey(Canvas.KEY_STAR, 0);
        input.pressKey(Canvas.KEY_POUND, 0);
        input.pressKey(-5, Canvas.FIRE);
        // A release with no press before it still sends a button event with down false.
        input.releaseKey(Canvas.KEY_NUM5, 0);
        // Nothing reaches the listener before dispatch. Events come out in the order they were
        // queued.
        input.dispatch();
        assertEquals(Arrays.asList("move 0 -1", "move 0 0", "move -1 0", "button 4194304 true", "button 2097152 true",
            "button 16384 true", "button 32768 true", "button 65536 true", "button 512 false"), events);
    }

    @Test
    public void aFrameTakesThirtyEventsAndDropsTheRest() {
        // 31 presses: the 31st is dropped, not kept for the next frame, so the second dispatch
        // adds nothing.
        for (int i = 0; i < 31; i++) {
            input.pressKey(Canvas.KEY_POUND, 0);
        }
        input.dispatch();
        assertEquals(30, events.size());
        input.dispatch();
        assertEquals(30, events.size());
    }
}
