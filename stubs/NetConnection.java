/*
 * Stand-in for the connection class of the online score service SDK that ScoreForm was written
 * against, written for this project on MIDP 2.0 from how ScoreForm uses it. There is no server:
 * the one open ScoreSession lives in this process, and poll() answers it from here (see
 * ScoreSession). The timeouts are kept but nothing here waits on a network.
 */
public class NetConnection {

    public static int connectTimeout;
    public static int pollTimeout;
    // the open session; set by the ScoreSession constructor, cleared by shutdown
    static ScoreSession current;

    private NetConnection() {
    }

    public static void shutdown(boolean closeAll) {
        current = null;
    }

    /**
     * The first poll of a session reports the connection (status 0); each later poll answers the
     * request the session holds, if any.
     */
    public static void poll() {
        ScoreSession session = current;
        if (session == null) {
            return;
        }
        if (session.neverConnected) {
            session.neverConnected = false;
            session.listener.onConnectionStatus(0);
            return;
        }
        session.answer();
    }
}
