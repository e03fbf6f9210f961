/*
 * Emits up to five spark particles, each placed at the fountain's position when its countdown runs
 * out; update lowers every countdown by the frame time. Kind 1 respawns about every 1.5 seconds
 * and restarts an animation sequence on each respawn, while other kinds have a zero interval.
 * paint draws only particles whose countdown is still positive. reset zeroes every countdown, so
 * the next update respawns all five.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fountain extends Sprite {

    private AnimatedSprite[] particles = new AnimatedSprite[5 * 4];
    private static Random rng = new Random();
    private int[] timers = new int[5 * 4];
    private final int spawnInterval = 250 * 6;
    private static int[] burstTable;
    private static Image[] sparkImages = new Image[3];
    private int kind;
    private int interval;
    private boolean bursting;



    public Fountain(int kind) {
        super(10, 9);
        loadImage(kind);
    }
    /**
     * Image slot 7 is reloaded on each construction and stored in the static per-kind slot, so all
     * fountains of one kind draw with the same image.
     */
    private void loadImage(int kind) {
        GameScreen2.loadImage(7, "/X.png");
        sparkImages[kind] = GameScreen2.images[7];
        this.kind = kind;
        if (this.kind == 1) {
            this.interval = this.spawnInterval;
            this.bursting = true;
        }
    }
    public final void paint(Graphics g) {
        for (int i = 0; i < 5; ++i) {
            if (timers[i] > 0) {
                this.particles[i].paint(g);
            }
        }
    }

    public final void update(int n) {
        for (int i =0; i < 5; ++i) {
            this.timers[i] -= GameScreen.frameDelta;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.timers[i] <= 0) {
                if (this.particles[i] ==  null) {
                    this.particles[i] = new AnimatedSprite(sparkImages[kind], width, height);
                    if (this.bursting) {
                        this.particles[i].setSequence(burstTable, 129);
                    }
                }
                if (this.bursting) {
                    this.particles[i].reset();
                }
                // rng.nextInt() % 200 lies in -199..199. With interval 1500 the next respawn is
                // therefore 1201..1599 ms away, and with interval 0 it is -299..99.
                this.timers[i] = this.interval + rng.nextInt() % 200 - 100;
                // Position is copied only at respawn, so a live particle stays where it started
                // even if the fountain moves.
                this.particles[i].x = x;
                this.particles[i].y = y;
            }
        }
    }
    public void reset() {
        for (int i =0; i < 5;++i) {
            this.timers[i] = 0;
        }
    }
    static{
        Fountain.burstTable = new int[]{375, 0, 750, 1, 1125, 2, 1500, 3};
    }
    
}
