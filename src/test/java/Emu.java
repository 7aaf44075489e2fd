import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;

/**
 * Runs the MIDlet in MicroEmulator's headless device inside this JVM (one game per JVM: surefire
 * forks a JVM per test class) and drives it through GameCanvas's key handlers. Waits poll with
 * timeouts.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    interface Cond {
        boolean holds() throws Exception;
    }

    private static boolean started;

    /** Starts the MIDlet; skipSplash cuts the three two-second splash pictures short. */
    static synchronized void start(boolean skipSplash) {
        if (started) {
            return;
        }
        started = true;
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "352", "416", "Amped"}));
        t.setDaemon(true);
        t.start();
        waitUntil("the splash", 20000, () -> GameCanvas.instance != null && GameLoop.state == 0
                && !GameLoop.changingState);
        if (skipSplash) {
            poke(GameScreen.class, "splashIndex", Integer.valueOf(99));
        }
    }

    /**
     * Runs the program's start again as the next launch would (GameScreen.enterScreen(0) reloads
     * the missions and the four saved records), without the splash pictures, and waits for the
     * screen after it.
     */
    static void restart(int firstScreen) {
        poke(GameScreen.class, "splashIndex", Integer.valueOf(0));
        GameLoop.setState(0);
        waitUntil("the start", 5000, () -> GameLoop.state == 0 && GameLoop.targetState == 0
                && !GameLoop.changingState);
        poke(GameScreen.class, "splashIndex", Integer.valueOf(99));
        waitFor(firstScreen, 10000);
    }

    /**
     * Brings the game to the main menu: from the start through language choice and sound question
     * (sound left off), or straight there when it is already running. Menus then run at 60 updates
     * a second, so they slide in sooner; a run sets its own 15.
     */
    static void mainMenu() {
        if (!started) {
            start(true);
            GameLoop.setFps(60);
            waitFor(1, 20000);
            pressUntil(FIRE, 2);
            pressUntil(FIRE, 3);
        } else {
            GameLoop.setFps(60);
            if (GameLoop.paused) { // left so by a test that failed
                GameLoop.resumeRequested = true;
                waitUntil("the resume", 3000, () -> !GameLoop.paused);
            }
            if (GameLoop.state != 3) {
                go(3);
            }
        }
    }

    /** From the main menu into a fresh career run on the first track (state 102). */
    static void careerRun() {
        careerMap();
        mapToRun();
    }

    /** From the main menu to the career's mountain map, through name entry and intro the first time. */
    static void careerMap() {
        mainMenu();
        GameScreen.justEntered = false;
        pressUntil(FIRE, 4);
        pressUntil(FIRE, "career", () -> GameLoop.state == 5 || GameLoop.state == 14);
        if (GameLoop.state == 14) {
            waitFor(14, 5000);
            pressUntil(DOWN, "Done", () -> field(GameScreen.class, "menuCursor") == 2);
            pressUntil(FIRE, 20);
            pressUntil(FIRE, 5);
        }
        waitFor(5, 5000);
    }

    /** From the mountain map into a run on its first track. */
    static void mapToRun() {
        pressUntil(FIRE, "map", () -> field(GameScreen.class, "stageState") == 1);
        pressUntil(FIRE, "run details", () -> field(GameScreen.class, "stageState") == 2);
        pressUntil(FIRE, "start question", () -> field(GameScreen.class, "stageState") == 3);
        loadAndRide();
    }

    /** From the loading screen 117 into the run (101 countdown or 102). */
    static void loadAndRide() {
        pressUntil(FIRE, 117);
        waitUntil("images", 10000, () -> Draw.progressIndex == Draw.progressTotal);
        pressUntil(FIRE, "run", () -> GameLoop.state == 101 || GameLoop.state == 102);
    }

    static void waitUntil(String what, long millis, Cond c) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!c.holds()) {
                if (System.currentTimeMillis() > end) {
                    Assert.fail("timed out waiting for " + what + " (state " + GameLoop.state + ")");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the state; a menu state also until it takes keys (GameScreen.handleInput's gate). */
    static void waitFor(int state, long millis) {
        waitUntil("state " + state, millis, () -> GameLoop.state == state && GameLoop.targetState == state
                && !GameLoop.changingState && (state >= 100 || takesKeys()));
    }

    private static boolean takesKeys() {
        return field(GameScreen.class, "screenTicks") > field(GameScreen.class, "segmentCount")
                && !((Boolean) peek(GameScreen.class, "isMoving")).booleanValue();
    }

    /** Goes to a state the way the program's own setState does. */
    static void go(int state) {
        GameLoop.setState(state);
        waitUntil("the state change", 5000, () -> !GameLoop.forceStateChange);
        waitFor(state, 5000);
    }

    static void hold(int code, long millis) {
        GameCanvas.instance.keyPressed(code);
        sleep(millis);
        GameCanvas.instance.keyReleased(code);
    }

    static void key(int code) {
        hold(code, 120);
        sleep(60);
    }

    /**
     * Presses the key, again every 400 ms (screens ignore keys while they slide in), until c holds;
     * fails as soon as the key leads to another screen (loading states 99 and 100 aside).
     */
    static void pressUntil(int code, String what, Cond c) {
        long end = System.currentTimeMillis() + 10000;
        int from = GameLoop.state;
        try {
            while (!c.holds()) {
                int now = GameLoop.state;
                Assert.assertTrue("key " + code + " led to state " + now + ", not to " + what,
                        now == from || now == 99 || now == 100);
                Assert.assertTrue("no " + what + " after key " + code + " (state " + now + ")",
                        System.currentTimeMillis() < end);
                key(code);
                for (int i = 0; i < 11 && !c.holds(); i++) {
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pressUntil(int code, int state) {
        pressUntil(code, "state " + state, () -> GameLoop.state == state);
        waitFor(state, 5000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private static field of the game. */
    static Object peek(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int field(Class<?> c, String name) {
        return ((Integer) peek(c, name)).intValue();
    }

    static void poke(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private static method of the game. */
    static Object call(Class<?> c, String name, Class<?>[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
