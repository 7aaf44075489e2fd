import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound ids 0 to 9 (6 unused), played from /sndN.mid through MMAPI on one channel: play stops
 * whatever is playing first. 0 and 8 are the looped menu and map music, the rest are one-shot
 * effects. A player is in players[id] while its sound is loaded or playing.
 */
public final class Manager {
    public static Player[] players = new Player[10];
    /**
     * Off until the player answers the sound question, so play does nothing before that.
     */
    public static boolean enabled = false;
    // 0 off, 1 to 3 quiet to loud
    public static int volume = 3;
    private static final String[] files = {"/snd0.mid", "/snd1.mid", "/snd2.mid", "/snd3.mid", "/snd4.mid",
            "/snd5.mid", null, "/snd7.mid", "/snd8.mid", "/snd9.mid"};
    private static boolean[] looped = new boolean[10];

    public static void init() {
        players = new Player[10];
    }

    // The third argument is 0 at every call and is not used.
    public static synchronized void play(byte id, boolean loop, int unused) {
        if (!enabled || files[id] == null) {
            return;
        }
        stop();
        try {
            InputStream stream = Amped.instance.getClass().getResourceAsStream(files[id]);
            Player player = javax.microedition.media.Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            if (loop) {
                player.setLoopCount(-1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume <= 0 ? 100 : Math.min(100, volume * 34));
            }
            player.start();
            players[id] = player;
            looped[id] = loop;
        } catch (Throwable t) {
            players[id] = null;
        }
    }

    // Closes, which also stops, and forgets every player.
    public static synchronized void stop() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].close();
                } catch (Throwable t) {}
                players[i] = null;
            }
        }
    }

    // Closes and forgets one-shot players that have finished.
    public static synchronized void update() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && !looped[i] && players[i].getState() != Player.STARTED) {
                try {
                    players[i].close();
                } catch (Throwable t) {}
                players[i] = null;
            }
        }
    }
}
