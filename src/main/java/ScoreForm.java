/*
 * Runs one online score exchange through a ScoreSession. The constructor resets the status fields,
 * sets network timeouts, builds the session with this form as its listener, and starts a thread
 * that polls NetConnection every 500 ms. When the session reports connection status 0, mode 1 asks
 * for a top-ten list and mode 0 submits the player's total best score. Replies come back through
 * the on callbacks, which store codes in the static status fields (-1 until set, 203 for failure)
 * and fill table for other code to read. close shuts the network down and stops the poll thread by
 * setting thread to null.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class ScoreForm extends Form implements Runnable {
    public ScoreSession session;
    private final MIDlet midlet;
    private long score = 0L;
    private byte[] scoreData = {1, 2, 3};
    public static String[] info = {"info1", "info2"};
    /**
     * volatile so the poll loop sees the null that close writes from another thread.
     */
    public volatile Thread thread = new Thread(this);
    public int pendingAction;
    public static int mode;
    public static int connectionStatus = -1;
    public static int listStatus = -1;
    /**
     * Ten rows, each holding a rank, a name and a score.
     */
    public static String[][] table = new String[10][3];
    public static int submitStatus = -1;
    public static int otherStatus = -1;

    public ScoreForm(int newMode) {
        super("Shadow Demo");
        midlet = Amped.instance;
        connectionStatus = -1;
        submitStatus = -1;
        listStatus = -1;
        otherStatus = -1;
        mode = newMode;
        NetConnection.connectTimeout = 15000;
        NetConnection.pollTimeout = 5000;
        session = new ScoreSession(midlet, "cns2://a=APP_ID;b=None-UK;", "APP_SECRET", this);
        if (session == null) {
            throw new IllegalStateException("no neutron session created - check setup");
        }
        // The poll thread starts before the locale is set.
        thread.start();
        setupSession();
    }

    private void setupSession() {
        session.setLocale("de-");
    }

    public final void process() {
        if (connectionStatus == 0) {
            session.process();
        }
    }

    public final void close() {
        NetConnection.shutdown(true);
        session = null;
        thread = null;
        System.gc();
    }

    /**
     * The name falls back to "Inverse" when the player name is null or empty. pendingAction 2
     * tells onSubmitResult to report any nonzero result as 203.
     */
    private void submitScore() {
        pendingAction = 2;
        info[0] = "Inverse";
        if (GameScreen.playerName != null && !GameScreen.playerName.equals("")) {
            info[0] = GameScreen.playerName;
        }
        score = GameScreen.totalBestScore();
        info[1] = "info_2";
        session.serviceUrl = "hts://amped_3-scores_arc";
        session.submitScore(score, scoreData, (byte) 3, info, "{cs0}$${cs1}");
    }

    private void requestScores(String name) {
        session.serviceUrl = "hts://amped_3-scores_arc";
        // With no name this asks for ranks 1 to 10; with a name it asks for 10 entries around that
        // name, starting at offset -2.
        if (name == null) {
            session.requestScores(1, 10, "{i}$${p,2}.{cs0} ({s})", "o", null);
            return;
        }
        session.requestScoresAround(name, -2, 10, "{i}$${p,2}.{cs0} ({s})", "o", null);
    }

    public final void onConnectionStatus(int status) {
        switch (status) {
            case 0:
                if (mode == 1) {
                    requestScores(null);
                    break;
                }
                if (mode == 0) {
                    submitScore();
                }
                break;
            case 202:
                if (session.neverConnected) {
                    append("\nYou never had a successful connection - check phone settings.");
                }
                break;
            default:
                break;
        }
        // The status is stored after the switch, so code run in the switch still sees the old
        // value.
        connectionStatus = status;
    }

    // Fills the table from entries formatted as "{i}$${p,2}.{cs0} ({s})"
    public final void onScoresReceived(int status, String[] entries) {
        listStatus = status;
        // Codes 0, 68 and 114 all count as a list reply, and each row is reset to its rank with
        // dashes first.
        switch (status) {
            case 0:
            case 68:
            case 114:
                for (int i = 0; i < table.length; i++) {
                    table[i][0] = new StringBuffer().append(i + 1).append(".").toString();
                    table[i][1] = "-";
                    table[i][2] = "-";
                }
                if (entries != null) {
                    for (int i = 0; i < table.length; i++) {
                        // Entries come in pairs and the second of each pair is parsed. The first
                        // three characters, a two-digit position and a dot, are skipped. For
                        // "01.Ann (1200)" the paren is at index 7, giving name "Ann" and score
                        // "1200". At most 10 pairs are used, and rows without an entry keep their
                        // dashes.
                        if (i < entries.length / 2) {
                            int paren;
                            for (paren = 0; paren < entries[i * 2 + 1].length() && entries[i * 2 + 1].charAt(paren) != '('; paren++) {}
                            table[i][1] = entries[i * 2 + 1].substring(3, paren - 1);
                            table[i][2] = entries[i * 2 + 1].substring(paren + 1, entries[i * 2 + 1].length() - 1);
                        }
                    }
                }
                return;
            case 101:
                return;
            default:
                return;
        }
    }

    public final void onSubmitResult(int status) {
        submitStatus = status;
        // With pendingAction 1 the raw status is kept as it is.
        if (pendingAction == 1) {
            return;
        }
        if (pendingAction == 2) {
            pendingAction = 0;
            if (status != 0) {
                submitStatus = 203;
                return;
            }
        }
    }

    public final void onOtherResult(int status) {
        otherStatus = status;
    }

    public final void onLog(String message) {
        // A log line about an HTTP response code or an IOException marks the connection, submit
        // and list as failed.
        if (message.startsWith(">> HTTP-ResponseCode") || message.startsWith("<> IOException")) {
            connectionStatus = 203;
            submitStatus = 203;
            listStatus = 203;
        }
    }

    public final void run() {
        try {
            // Polling is skipped while the game is paused. The loop ends once close sets thread to
            // null.
            while (thread != null) {
                if (!GameLoop.paused) {
                    NetConnection.poll();
                    Thread.sleep(500L);
                }
            }
            return;
        } catch (Exception e) {
            // Any error marks all three statuses as failed and shuts the connection down.
            connectionStatus = 203;
            submitStatus = 203;
            listStatus = 203;
            close();
            return;
        }
    }
}
