import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/*
 * Stand-in for the session class of the online score service SDK that ScoreForm was written
 * against, written for this project on MIDP 2.0 from how ScoreForm uses it. It is a plain score
 * table in this process, not a server: submitted scores are kept in memory (best score per name,
 * best first) until the program ends, and NetConnection.poll() answers through ScoreForm's
 * callbacks from what was submitted. List answers are built in the one entry format ScoreForm
 * asks for and parses: pairs of {id, "NN.NAME (SCORE)"}.
 */
public class ScoreSession {

    // submitted scores, best first: names[i] scored scores[i]
    private static Vector names = new Vector();
    private static Vector scores = new Vector();

    public String serviceUrl;
    // true until the first poll has reported the connection
    public boolean neverConnected = true;
    final ScoreForm listener;

    // the request waiting for the next poll: 0 none, 1 submit, 2 list
    private int pending;
    private String submitName;
    private long submitScore;
    private int listFirst;
    private int listCount;

    public ScoreSession(MIDlet midlet, String url, String secret, ScoreForm listener) {
        serviceUrl = url;
        this.listener = listener;
        NetConnection.current = this;
    }

    public void setLocale(String locale) {
        // the entries hold no localised text
    }

    public void process() {
        // requests are answered by NetConnection.poll on ScoreForm's polling thread
    }

    public synchronized void submitScore(long score, byte[] data, byte count, String[] info, String format) {
        submitName = info[0];
        submitScore = score;
        pending = 1;
    }

    public synchronized void requestScores(int first, int count, String format, String order, String extra) {
        listFirst = first;
        listCount = count;
        pending = 2;
    }

    public synchronized void requestScoresAround(String name, int offset, int count, String format, String order,
            String extra) {
        int rank = names.indexOf(name) + 1;
        listFirst = rank + offset < 1 ? 1 : rank + offset;
        listCount = count;
        pending = 2;
    }

    synchronized void answer() {
        int request = pending;
        pending = 0;
        if (request == 1) {
            keep(submitName, submitScore);
            listener.onSubmitResult(0);
        } else if (request == 2) {
            listener.onScoresReceived(0, entries(listFirst, listCount));
        }
    }

    // A name keeps only its best score; ties rank in the order they were submitted.
    private static void keep(String name, long score) {
        synchronized (names) {
            int i = names.indexOf(name);
            if (i >= 0) {
                if (((Long) scores.elementAt(i)).longValue() >= score) {
                    return;
                }
                names.removeElementAt(i);
                scores.removeElementAt(i);
            }
            for (i = 0; i < scores.size() && ((Long) scores.elementAt(i)).longValue() >= score; i++) {}
            names.insertElementAt(name, i);
            scores.insertElementAt(new Long(score), i);
        }
    }

    // ranks first .. first + count - 1 (1-based) as {id, "NN.NAME (SCORE)"} pairs
    private static String[] entries(int first, int count) {
        synchronized (names) {
            int n = names.size() - (first - 1);
            if (n > count) {
                n = count;
            }
            if (n < 0) {
                n = 0;
            }
            String[] entries = new String[n * 2];
            for (int i = 0; i < n; i++) {
                int rank = first + i;
                entries[i * 2] = String.valueOf(rank);
                entries[i * 2 + 1] = new StringBuffer().append(rank < 10 ? "0" : "").append(rank).append(".")
                        .append((String) names.elementAt(rank - 1)).append(" (")
                        .append(((Long) scores.elementAt(rank - 1)).longValue()).append(")").toString();
            }
            return entries;
        }
    }
}
