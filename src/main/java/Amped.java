import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds the loop, shows the canvas and starts the loop thread;
 * later calls resume the game.
 */
public final class Amped extends MIDlet {
    public static Amped instance;
    public static GameLoop loop;

    public void startApp() {
        if (instance == null) {
            instance = this;
            loop = new GameLoop();
            GameLoop.startOrResume();
            new Thread(loop).start();
            return;
        }
        GameLoop.startOrResume();
    }

    public void pauseApp() {
        GameLoop.pause();
    }

    /**
     * Does not call notifyDestroyed: GameLoop.exitApp calls this and then notifyDestroyed itself.
     */
    public void destroyApp(boolean unconditional) {
        Manager.stop();
        GameLoop.quit = true;
    }
}
