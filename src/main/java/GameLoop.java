/*
 * Runs the game's main thread as a fixed-step loop. Each pass applies any pause or resume request,
 * switches state if one is pending, and updates GameScreen for states below 100 or RaceView
 * otherwise. It then repaints the canvas, waits for that paint to finish, and paces itself to
 * frameMillis. Other threads only set flags (pauseRequested, resumeRequested, and targetState
 * through setState), and run acts on them at the next pass, so every state change happens on the
 * loop thread. The constructor builds GameCanvas, which startOrResume then shows. Setting quit
 * ends the loop and exits the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameLoop implements Runnable {
    public static int state;
    public static int targetState;
    public static int prevState;
    public static int stateTicks;
    public static int stateFrames;
    public static boolean forceStateChange;
    /**
     * Starts as true so draw does nothing until the first enterState has finished.
     */
    public static boolean changingState = true;
    public static int loopCount;
    public static int speed;
    public static long now;
    public static long lastTick;
    public static int fps = 30;
    /**
     * Integer division, so 30 fps gives 33 ms.
     */
    public static int frameMillis = 1000 / fps;
    public static Display display;
    public static boolean pauseOnStall = false;
    public static boolean paused;
    public static int pauseFrame;
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    public static boolean started;
    public static boolean quit = false;
    public static String[] strings = new String[Config.count];
    public static String[] langFiles = {"/lng"};
    public static boolean hasMoreGames = false;
    public static boolean hasScores = false;
    public static String moreGamesUrl;
    public static String scoresUrl;

    public GameLoop() {
        System.gc();
        paused = false;
        pauseRequested = false;
        loopCount = 0;
        started = false;
        System.gc();
        moreGamesUrl = Amped.instance.getAppProperty("URL-GetMoreGames");
        // hasMoreGames is set for any value except "false", while hasScores below needs the value
        // to be exactly "true".
        if (moreGamesUrl != null && !moreGamesUrl.equals("false")) {
            hasMoreGames = true;
        }
        scoresUrl = Amped.instance.getAppProperty("URL-Scores");
        if (scoresUrl != null && scoresUrl.equals("true")) {
            hasScores = true;
        }
        new GameCanvas();
    }

    // First call sets up the display, later calls resume the game
    public static void startOrResume() {
        System.gc();
        if (!started) {
            started = true;
            display = Display.getDisplay(Amped.instance);
            GameCanvas.numColors = display.numColors();
            System.getProperty("microedition.platform");
            // Needs the canvas that the GameLoop constructor created.
            display.setCurrent(GameCanvas.instance);
            System.gc();
            return;
        }
        resume();
    }

    private static void exitApp() {
        try {
            Manager.stop();
            Amped.instance.destroyApp(true);
            Amped.instance.notifyDestroyed();
            Amped.loop = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * newFps must not be 0, because the division would throw ArithmeticException.
     */
    public static void setFps(int newFps) {
        fps = newFps;
        frameMillis = 1000 / fps;
    }

    public static void openUrl(String url) {
        try {
            Amped.instance.platformRequest(url);
        } catch (Exception e) {}
        // quit is set even if the request fails, so the loop ends after any URL is opened.
        quit = true;
    }

    public final void run() {
        System.gc();
        init();
        setState(0);
        while (!quit) {
            if (pauseRequested) {
                paused = true;
                pauseRequested = false;
                pauseFrame = 1;
                // In states 0, 27 and 30 pauseFrame stays 0, so paint shows no pause band. These
                // are also the only states where resume() requests a resume by itself.
                if (state == 0 || state == 27 || state == 30) {
                    pauseFrame = 0;
                }
            }
            if (resumeRequested) {
                paused = false;
                resumeRequested = false;
                pauseFrame = 0;
                // Music is restarted only for states 3 to 98.
                if (state > 2 && state < 99) {
                    Manager.play((byte) 0, true, 0);
                }
            }
            if (!paused) {
                try {
                    update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loopCount++;
            }
            GameCanvas.instance.repaint();
            // serviceRepaints waits until paint has run, so the timing below includes drawing.
            GameCanvas.instance.serviceRepaints();
            now = System.currentTimeMillis();
            if (now - lastTick > 1500L && pauseOnStall) {
                speed = 1;
                pause();
            }
            // Number of fixed steps that have elapsed, limited to 4
            speed = (int) ((now - lastTick) / frameMillis);
            // With lastTick 1000, now 1100 and frameMillis 33, speed is 3 and lastTick becomes
            // 1099, keeping the spare 1 ms. When far behind, the cap of 4 advances lastTick by
            // only 132 ms, so the lag carries into later frames.
            if (speed > 4) {
                speed = 4;
            }
            // Less than one frame has passed, so the loop yields until a full frame is up and
            // counts it as one step.
            if (speed <= 0) {
                speed = 1;
                while (System.currentTimeMillis() - lastTick < frameMillis) {
                    Thread.yield();
                }
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {}
            // lastTick moves by whole steps rather than jumping to now, so part-frame time is not
            // lost.
            lastTick += speed * frameMillis;
        }
        exitApp();
        Amped.loop = null;
    }

    private static void init() {
        Draw.init();
        speed = 1;
        // lastTick is seeded here so the first speed measurement starts from init.
        lastTick = System.currentTimeMillis();
        setFps(30);
        Manager.init();
        RaceView.trackType = 2;
        RaceView.trackIndex = 0;
    }

    /**
     * Can be called from the event thread; the loop picks up the flag on its next pass.
     */
    public static void pause() {
        pauseRequested = true;
        GameCanvas.clearKeys();
        Manager.stop();
    }

    public static void resume() {
        GameCanvas.clearKeys();
        if (state == 0 || state == 27 || state == 30) {
            resumeRequested = true;
        }
    }

    /**
     * forceStateChange makes update enter the state again even when it is the current one, so
     * setState(state) restarts it.
     */
    public static void setState(int newState) {
        targetState = newState;
        forceStateChange = true;
    }

    // States below 100 belong to the front end (GameScreen), the rest to the race (RaceView)
    private static void enterState(int newState) {
        try {
            System.gc();
            // Stops paint, which runs on another thread, from drawing while GameScreen or RaceView
            // is rebuilding.
            changingState = true;
            prevState = state;
            targetState = newState;
            state = newState;
            stateFrames = 0;
            stateTicks = 0;
            forceStateChange = false;
            System.gc();
            if (state < 100) {
                GameScreen.enterScreen(newState);
            } else {
                RaceView.initState();
            }
        } catch (Exception e) {}
        System.currentTimeMillis();
        changingState = false;
        // Keys held during the switch are dropped so they do not act in the new state.
        GameCanvas.clearKeys();
    }

    private static void update() {
        if (forceStateChange || state != targetState) {
            enterState(targetState);
            // Resets the clock so the time spent building the state is not counted as elapsed
            // steps.
            lastTick = System.currentTimeMillis();
        }
        try {
            if (state < 100) {
                GameScreen.update();
            } else {
                RaceView.update();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Manager.update();
        // GameScreen.playTicks and stateTicks count fixed steps, so they grow by up to 4 per
        // update. stateFrames counts updates.
        GameScreen.playTicks += speed;
        stateTicks += speed;
        stateFrames++;
    }

    public static void draw(Graphics graphics) {
        if (Config.loading) {
            return;
        }
        if (changingState) {
            return;
        }
        if (state < 100) {
            GameScreen.paint(graphics);
            return;
        }
        RaceView.paint(graphics);
    }

    public static void handleKey(int key) {
        if (paused) {
            // keyPressed has just set the bit, and bit 6 is the -7 soft key. The bit is only read
            // here, not consumed. Any other key does nothing while paused.
            if (!resumeRequested && GameCanvas.takeKey((byte) 6, false)) {
                resumeRequested = true;
                return;
            }
        } else if (state != 0 && state != 99) {
            if (state < 100) {
                GameScreen.handleInput();
                return;
            }
            RaceView.handleKey(key);
        }
    }
}
