/*
 * Full-screen canvas that runs the game loop and owns the current scene. The first callSerially
 * from startApp runs run(), which swaps in any pending scene, stores the elapsed time in the
 * static frameDelta, dispatches queued input, updates the scene and requests a repaint. paint
 * renders the scene, and its finally block queues run() again, so the loop goes on only while
 * paint is being called. The state bits record why the game is paused, and they gate both scene
 * updates and scene switches.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameScreen
extends Canvas
implements Runnable {
    
    /**
     * Bit masks over state. While the lock bit is set, run() does not swap in the pending scene.
     */
    private final int lockFlag = 16;
    private final int pausedByFocus = 64;
    private final int inactiveFlag = 2;
    private final int loadingFlag = 21;
    private final int stoppedFlag = 4;
    private final int activeFlag = 1;
    private final int menuFlag = 19;
    private final int pausedByHide = 32;
    private KeyInput input;
    public static long lastTime;
    public static byte[] buffer;
    public static int frameDelta;
    private Scene scene;
    private Scene pendingScene;
    private int state = 0;
    
    public GameScreen() {
        GraphicsUtil.game = this;
        this.setFullScreenMode(true);
        this.init();
    }
    
    /**
     * The first pause replaces the whole state with inactiveFlag, telling the scene once, and then
     * adds the reason bit for focus or hide. Resuming clears only its own reason bit; the game
     * becomes active and the scene is told only when neither reason is left. For example, after
     * both pauseApp and setActive(true), a startApp alone leaves the game inactive.
     */
    public void updateState(boolean inactive, boolean focus) {
        if (inactive) {
            if ((this.state & this.inactiveFlag) == 0) {
                this.state = this.inactiveFlag;
                if (this.scene != null) {
                    this.scene.onFocus(true);
                }
            }
            this.state |= focus ? this.pausedByFocus : this.pausedByHide;
        } else if ((this.state & this.inactiveFlag) != 0) {
            this.state &= ~(focus ? this.pausedByFocus : this.pausedByHide);
            if ((this.state & (this.pausedByFocus | this.pausedByHide)) == 0) {
                this.state = this.activeFlag;
                if (this.scene != null) {
                    this.scene.onFocus(false);
                }
            }
        }
    }
    
    /**
     * The size argument is ignored: callers get whatever allocBuffer last made, or null before any
     * call.
     */
    public static byte[] getBuffer(int n) {
        return buffer;
    }
    
    protected void hideNotify() {
        if (this.scene != null) {
            this.scene.hide();
        }
    }

    private void init() {
        this.input = new KeyInput();
        this.state = this.activeFlag;
        SpriteLayer.viewWidth = 176;
        SpriteLayer.viewHeight = 204;
        GraphicsUtil.resetClip(this);
    }
    
    public static void allocBuffer(int n) {
        buffer = new byte[n];
        System.gc();
    }
    
    protected void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key, so
            // such keys are passed on with action 0.
            gameAction = this.getGameAction(keyCode);
        }
        catch (IllegalArgumentException iae) {}
        this.input.pressKey(keyCode, gameAction);
    }
    
    protected void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (IllegalArgumentException iae) {}
        this.input.releaseKey(keyCode, gameAction);
    }
    
    protected synchronized void paint(Graphics g) {
        try {
            // The fill covers 20 pixels beyond the right and bottom edges of the view; the clip is
            // then narrowed to the 176x204 view that the scene draws into.
            g.setClip(0, 0, SpriteLayer.viewWidth + 20, SpriteLayer.viewHeight + 20);
            g.setColor(5592405);
            g.fillRect(0, 0, SpriteLayer.viewWidth + 20, SpriteLayer.viewHeight + 20);
            g.setClip(0, 0, SpriteLayer.viewWidth, SpriteLayer.viewHeight);
            GraphicsUtil.intersectClip(g, 0, 0, SpriteLayer.viewWidth, SpriteLayer.viewHeight);
            if (this.scene == null) {
                Display.getDisplay(GraphicsUtil.getMidlet()).callSerially(this);
                return;
            }
            this.scene.render(g);
            return;
        }
        finally {
            Display.getDisplay(GraphicsUtil.getMidlet()).callSerially(this);
        }
    }
    
    public void setActive(boolean active) {
        // The argument is passed as the inactive flag, so true pauses with the hide reason and
        // false clears that reason.
        this.updateState(active, false);
    }
    
    public void run() {
        // A switch waits until pendingScene differs and the lock bit is clear. The old scene exits
        // and is dropped before gc, so its memory can be reclaimed before the new scene enters and
        // becomes the key listener. setScene must come before the first run, because scene is
        // dereferenced below.
        if (this.scene != this.pendingScene && (this.state & this.lockFlag) == 0) {
            if (this.scene != null) {
                this.scene.exit();
                this.scene = null;
            }
            System.gc();
            this.scene = this.pendingScene;
            this.scene.enter();
            this.input.setListener(this.scene);
        }
        long previousTime = GameScreen.lastTime;
        GameScreen.lastTime = System.currentTimeMillis();
        // lastTime starts at 0, so the first delta is the clock value itself cast to int. The max
        // keeps a negative result, from that cast or from the clock stepping back, at zero.
        GameScreen.frameDelta = Math.max((int)(GameScreen.lastTime - previousTime), 0);
        this.input.dispatch();
        boolean ok = true;
        // Only a state exactly equal to activeFlag updates the scene. Any pause or lock bit
        // freezes it, while input dispatch and repaint go on.
        if (this.state == this.activeFlag) {
            ok = this.scene.update();
        }
        // A false return from update ends the application.
        if (!ok) {
            this.state = this.stoppedFlag;
            GraphicsUtil.getMidlet().notifyDestroyed();
        }
        this.repaint();
    }
    
    public void setScene(Scene scene) {
        this.pendingScene = scene;
    }
    
    protected void showNotify() {
        if (this.scene != null) {
            this.scene.show();
        }
    }
}
