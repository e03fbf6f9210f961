package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

import fensaro.MXUnleashed;

/**
 * Test runner and helpers: starts the MIDlet in MicroEmulator's headless mode (record stores kept
 * in files under a fresh home folder) and runs the test class inside the MIDlet's own class
 * loader, so a test sees the running game's classes and static state. Each test class runs in its
 * own JVM (see pom.xml); keys go to the game's Canvas as a phone's key events would.
 */
public class Phone extends BlockJUnit4ClassRunner {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    public Phone(Class<?> test) throws InitializationError {
        super(inPhone(test));
    }

    private static Class<?> inPhone(Class<?> test) throws InitializationError {
        try {
            // A new home folder per JVM, so the file record stores of each test class start empty.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
            File dir = new File(test.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Loaded through Bridge, the test's references to game classes resolve to the running
            // MIDlet's copies.
            return new Bridge(start().getClass().getClassLoader(), dir).loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Defines the test classes itself, takes JUnit and the emulator from the test's own loader and
     * everything else (the game, the MIDP API) from the MIDlet's loader.
     */
    private static class Bridge extends ClassLoader {
        private final File dir;

        Bridge(ClassLoader midlet, File dir) {
            super(midlet);
            this.dir = dir;
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Held per name, so two threads cannot define the same class twice. A second
            // defineClass of one name would throw.
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) {
                    return c;
                }
                // These must be the runner's own copies. Otherwise JUnit's annotations and the
                // emulator's MIDletBridge would be separate classes with separate state.
                if (name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("junit.") || name.startsWith("org.microemu.")) {
                    return Phone.class.getClassLoader().loadClass(name);
                }
                // Child first: any class file in the test folder, Phone included, is defined here.
                // The rest goes to the MIDlet's loader.
                File f = new File(this.dir, name.replace('.', '/') + ".class");
                if (!f.exists()) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] b = Files.readAllBytes(f.toPath());
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    /** Starts the MIDlet afresh in a new class loader, on the same record store files. */
    public static MIDlet start() throws Exception {
        // Kept so only a new MIDlet instance counts as started.
        MIDlet before = org.microemu.MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--quiet", "fensaro.MXUnleashed"});
        // 100 polls of 50 ms, about 5 s.
        for (int i = 0; i < 100; i++) {
            MIDlet now = org.microemu.MIDletBridge.getCurrentMIDlet();
            // The MIDlet comes from its own class loader, so it is matched by name rather than by
            // class.
            if (now != null && now != before && now.getClass().getName().equals("fensaro.MXUnleashed")) {
                return now;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    public static Scene scene() {
        return (Scene) get(MXUnleashed.game, "scene");
    }

    /** The menu state of the current GameScreen2 scene, or -1 in a race. */
    public static int state() {
        Scene s = scene();
        // A null scene also gives -1.
        return s instanceof GameScreen2 ? (Integer) get(s, "state") : -1;
    }

    public static Object get(Object owner, String name) {
        try {
            // A Class means a static field, read with a null owner. Only fields declared in that
            // exact class are found, not inherited ones.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key on the host's event thread, as the phone does, then lets the game take it. */
    public static void key(int... codes) {
        for (final int code : codes) {
            // The press goes through onGameThread so it lands between frames. The 60 ms pauses let
            // a frame see the press before the release.
            onGameThread(() -> call(MXUnleashed.game, "keyPressed", code));
            sleep(60);
            onGameThread(() -> call(MXUnleashed.game, "keyReleased", code));
            sleep(60);
        }
    }

    /** Calls a method of the game that takes one int or none, whatever its access. */
    public static Object call(Object owner, String name, int... arg) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // It walks up the superclasses, since the key handlers may be declared in Canvas. The
            // first method matching in name and parameter count wins.
            while (c != null) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == arg.length) {
                        m.setAccessible(true);
                        return arg.length == 0 ? m.invoke(owner instanceof Class ? null : owner) : m.invoke(owner instanceof Class ? null : owner, arg[0]);
                    }
                }
                c = c.getSuperclass();
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Check {
        boolean ok();
    }

    /** Waits up to the given time for the check to hold; says whether it did. */
    public static boolean waitFor(long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            sleep(20);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return check.ok();
    }

    /** Waits for the menu state. */
    public static boolean at(final int state) {
        return waitFor(10000, () -> state() == state);
    }

    /** Opens the menus afresh, as the MIDlet does at its start, and goes to the main menu. */
    public static void restartMenus() {
        final GameScreen2 menus = new GameScreen2(true);
        MXUnleashed.game.setScene(menus);
        waitFor(5000, () -> scene() == menus);
        toMainMenu();
    }

    /** Skips the splash screens to the main menu. */
    public static void toMainMenu() {
        for (int splash = 2; splash <= 3; splash++) {
            final int shown = splash;
            // FIRE is pressed only while that splash shows. If the main menu (135) comes first, no
            // key reaches it.
            if (waitFor(10000, () -> state() == shown || state() == 135) && state() == shown) {
                key(FIRE);
            }
        }
        at(135);
    }

    /** Draws the current scene as the Canvas would and returns its pixels, 176 by 204. */
    public static int[] screen() {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 204);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        // Holds the game's lock while drawing, so code synchronized on the game cannot run
        // mid-draw.
        synchronized (MXUnleashed.game) {
            scene().render(g);
        }
        int[] rgb = new int[176 * 204];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 204);
        return rgb;
    }

    /** Runs the change on the game's own thread, between two frames, and waits for it. */
    public static void onGameThread(final Runnable change) {
        // Holds TRUE or what the change threw; null means it has not run yet.
        final Object[] done = new Object[1];
        javax.microedition.lcdui.Display.getDisplay(GraphicsUtil.getMidlet()).callSerially(() -> {
            try {
                change.run();
                done[0] = Boolean.TRUE;
            } catch (Throwable t) {
                done[0] = t;
            }
        });
        // The 5 s limit makes a stalled game thread fail the test instead of hanging it.
        if (!waitFor(5000, () -> done[0] != null)) {
            throw new IllegalStateException("the game thread did not run the change");
        }
        // Rethrown on the test thread, so a failed assert inside the change fails the test.
        if (done[0] instanceof Error) {
            throw (Error) done[0];
        } else if (done[0] instanceof RuntimeException) {
            throw (RuntimeException) done[0];
        }
    }

    /** From the main menu: a single race in the timed mode or the race series, first rider and track. */
    public static Callback toRace(boolean timed) {
        key(FIRE);
        at(147);
        // Timed takes the first entry of 147. The series moves down one entry before FIRE.
        key(timed ? FIRE : DOWN);
        if (!timed) {
            key(FIRE);
        }
        at(148);
        key(FIRE);
        at(149);
        key(FIRE);
        waitFor(5000, () -> scene() instanceof Callback);
        return (Callback) scene();
    }

    /** The race scene's state: 65 countdown, 194 racing, 195 finishing, 4 results, 197 paused. */
    public static int raceState() {
        return (Integer) get(scene(), "state");
    }

    /** Puts a rider's ground point at x, y with the heading. */
    public static void place(final Vertex v, final int x, final int y, final int heading) {
        onGameThread(() -> {
            // setPosition takes the top-left corner, so half the size is taken off to centre the
            // sprite on x, y.
            v.sprite.setPosition(x - v.sprite.width / 2, y - v.sprite.height / 2);
            v.setAngle(heading);
        });
    }

    /** Puts the player on its last lap just below the last checkpoint, riding up to it. */
    public static void beforeFinish() {
        final Vertex p = GameCore.triangle[0];
        onGameThread(() -> {
            p.laps = 2;
            set(p, "index", GameCore.points.length - 2);
        });
        // Heading 4 points up (angleOf(0, -10) == 4).
        place(p, 208, 300, 4);
    }

    /** The text with the id, as the shared buffer holds it. */
    public static String text(int id) {
        byte[] buf = GameScreen.getBuffer(0);
        // The id's offset is read from two-byte entries from 4119 on. The text runs to a zero
        // byte, one char per byte.
        int off = GraphicsUtil.readShort(buf, 4119 + 2 * id);
        StringBuilder s = new StringBuilder();
        while (buf[off] != 0) {
            s.append((char) buf[off++]);
        }
        return s.toString();
    }
}
