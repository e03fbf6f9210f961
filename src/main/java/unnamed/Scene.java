/*
 * Callbacks that GameScreen drives: enter and exit around a scene switch, update and render each
 * frame, and show, hide and focus changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    void enter();
    void exit();
    void render(Graphics g);
    void renderParticle(Graphics g, AnimatedSprite s);
    boolean update();
    void onButton(int key, boolean down);
    void onKey(int keyCode, int actionCode);
    void hide();
    void onFocus(boolean focus);
    void show();
}
