package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** SpriteLayer's cell grid and its depth-ordered drawing. */
@RunWith(Phone.class)
public class SpriteLayerTest {
    private final List<String> painted = new ArrayList<String>();

    private Sprite sprite(final String name, int x, int y, int depth) {
        Sprite s = new Sprite(20, 20) {
            public void paint(Graphics g) {
                painted.add(name);
            }
        };
        s.setPosition(x, y);
        s.depth = depth;
        return s;
    }

    @Test
    public void gridCellsAndPlainListPaintOnceEachInDepthOrder() {
        SpriteLayer layer = new SpriteLayer(10);
        Sprite a = sprite("a", 10, 10, 5), b = sprite("b", 90, 10, 7), c = sprite("c", 150, 150, 1);
        layer.add(a);
        layer.add(b);
        layer.add(c);
        layer.buildIndex(100, 100);
        // Column bits sit in the low 16 bits, and row bits start at bit 16.
        assertEquals("b spans columns 0 and 1 of row 0", 1 | 2 | (1 << 16), b.cellMask);
        // d is added after buildIndex, yet it still paints in depth order among the indexed
        // sprites.
        layer.add(sprite("d", 0, 0, 3));
        layer.setScroll(0, 0);
        layer.render(Image.createImage(176, 204).getGraphics());
        // Ascending depth: c 1, d 3, a 5, b 7. b lies in two cells yet paints once.
        assertEquals(Arrays.asList("c", "d", "a", "b"), painted);
    }

    @Test
    public void equalDepthsInOtherCellsAndTheGridsLastRowAndColumnAllPaint() {
        SpriteLayer layer = new SpriteLayer(10);
        // Both have depth 0, so their order is left open.
        layer.add(sprite("a", 310, 310, 0));
        layer.add(sprite("edge", 376, 376, 0));
        layer.buildIndex(25, 25);
        // The view reaches past the grid's last row and column, where "edge" stands.
        layer.setScroll(300, 300);
        layer.render(Image.createImage(176, 204).getGraphics());
        // Sorted, so only the set painted is compared, not the order.
        Collections.sort(painted);
        assertEquals(Arrays.asList("a", "edge"), painted);
    }
}
