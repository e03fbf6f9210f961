/*
 * Base for drawable objects: a position and a size, a visible flag set true at construction, and
 * the cellMask and depth that SpriteLayer uses to place and order it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int width;
    public int height;
    public boolean visible;
    public int x;
    public int y;

    public int cellMask;
    public int depth;
    public int slot;

    public Sprite(int width, int height) {
        this.width =width;
        this.height = height;
        this.visible = true;
    }

    public void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }
    public abstract void paint(Graphics g);
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

}
