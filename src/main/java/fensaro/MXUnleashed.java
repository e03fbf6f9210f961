/*
 * The first startApp builds the static GameScreen, queues a GameScreen2 as its first scene, shows
 * it and starts its frame loop with callSerially. Later startApp calls and all pauseApp calls only
 * resume or pause it through updateState.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.GraphicsUtil;

public final class MXUnleashed extends MIDlet {
    
    public static GameScreen game;
    
    public MXUnleashed() {
        // Registered before startApp because GameScreen gets the MIDlet back from GraphicsUtil to
        // queue frames and to exit.
        GraphicsUtil.setMidlet(this);
    }
    
    protected void destroyApp(boolean unconditional) {
    }
    
    protected void pauseApp() {
        game.updateState(true, true);
    }
    
    protected void startApp() {
        if (game == null) {
            game = new GameScreen();
            game.setScene(new GameScreen2(true));
            Display.getDisplay(this).setCurrent(game);
            Display.getDisplay(this).callSerially(game);
        } else {
            game.updateState(false, true);
        }
    }
}
