import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The strings and the saved progress. /lng holds one UTF-8 string per line, line i being text id
 * i, and is read into GameLoop.strings. The progress is kept as four records of one record store:
 * 0 career, 1 profile and statistics, 2 options, 3 race placings.
 */
public final class Config {
    public static final int count = 390;
    // True while the strings are being read, so GameLoop.draw skips painting.
    public static boolean loading;
    private static final String storeName = "Amped";

    // g is not used; it may still be null here.
    public static void init(Graphics g) {
        loadStrings();
    }

    /**
     * Reloads the strings for a part of the game (0 common, 1 menus, 2 race). There is one
     * language file and it holds every id, so every section loads all of them.
     */
    public static void loadSection(byte section) {
        loadStrings();
    }

    // Fills GameLoop.strings in place; a line missing from the file leaves its id "".
    private static void loadStrings() {
        loading = true;
        String text = "";
        try {
            InputStream stream = Amped.instance.getClass().getResourceAsStream("/lng");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            stream.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {}
        int start = 0;
        for (int id = 0; id < count; id++) {
            if (start > text.length()) {
                GameLoop.strings[id] = "";
                continue;
            }
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            GameLoop.strings[id] = line;
            start = end + 1;
        }
        loading = false;
    }

    // Writes one record, adding the four records first when the store is new.
    public static void save(int record) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (record) {
                case 0:
                    out.writeInt(RaceView.stageIndex);
                    writeInts(out, RaceView.bestScore);
                    out.writeInt(RaceView.bestScores.length);
                    for (int i = 0; i < RaceView.bestScores.length; i++) {
                        writeInts(out, RaceView.bestScores[i]);
                    }
                    out.writeInt(RaceView.missionDone.length);
                    for (int i = 0; i < RaceView.missionDone.length; i++) {
                        writeBooleans(out, RaceView.missionDone[i]);
                    }
                    writeBytes(out, RaceView.unlockedFlags);
                    out.writeInt(RaceView.levelRank);
                    writeInts(out, RaceView.gearLevels);
                    out.writeInt(GameScreen.slotCount);
                    writeBooleans(out, GameScreen.seenPrompts);
                    break;
                case 1:
                    out.writeUTF(GameScreen.playerName);
                    out.writeInt(GameScreen.nameIndex);
                    out.writeInt(GameScreen.nameSlotIndex);
                    out.writeInt(GameScreen.totalAttempts);
                    out.writeInt(GameScreen.totalPoints);
                    out.writeInt(GameScreen.playTicks);
                    out.writeInt(RaceView.freeRideBest.length);
                    for (int i = 0; i < RaceView.freeRideBest.length; i++) {
                        writeInts(out, RaceView.freeRideBest[i]);
                    }
                    break;
                case 2:
                    out.writeInt(GameScreen.selectedTrack);
                    out.writeBoolean(Manager.enabled);
                    out.writeInt(Manager.volume);
                    out.writeBoolean(GameCanvas.vibraOn);
                    break;
                case 3:
                    writeBytes(out, RaceView.starRatings);
                    break;
            }
            out.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            while (store.getNumRecords() < 4) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(record + 1, data, 0, data.length);
        } catch (Exception e) {}
        close(store);
    }

    /**
     * Reads one record back into the fields save wrote it from. Returns true only when the record
     * existed and was read to the end; a record never saved reads as empty and gives false.
     */
    public static boolean load(int record) {
        RecordStore store = null;
        boolean done = false;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record + 1)));
            switch (record) {
                case 0:
                    RaceView.stageIndex = in.readInt();
                    readInts(in, RaceView.bestScore);
                    for (int i = 0, n = in.readInt(); i < n; i++) {
                        readInts(in, RaceView.bestScores[i]);
                    }
                    for (int i = 0, n = in.readInt(); i < n; i++) {
                        readBooleans(in, RaceView.missionDone[i]);
                    }
                    readBytes(in, RaceView.unlockedFlags);
                    RaceView.levelRank = in.readInt();
                    readInts(in, RaceView.gearLevels);
                    GameScreen.slotCount = in.readInt();
                    readBooleans(in, GameScreen.seenPrompts);
                    break;
                case 1:
                    GameScreen.playerName = in.readUTF();
                    GameScreen.nameIndex = in.readInt();
                    GameScreen.nameSlotIndex = in.readInt();
                    GameScreen.totalAttempts = in.readInt();
                    GameScreen.totalPoints = in.readInt();
                    GameScreen.playTicks = in.readInt();
                    for (int i = 0, n = in.readInt(); i < n; i++) {
                        readInts(in, RaceView.freeRideBest[i]);
                    }
                    break;
                case 2:
                    GameScreen.selectedTrack = in.readInt();
                    Manager.enabled = in.readBoolean();
                    Manager.volume = in.readInt();
                    GameCanvas.vibraOn = in.readBoolean();
                    break;
                case 3:
                    readBytes(in, RaceView.starRatings);
                    break;
            }
            done = true;
        } catch (Exception e) {}
        close(store);
        return done;
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    // Each array is written as its length followed by its values.
    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeByte(values[i]);
        }
    }

    private static void writeBooleans(DataOutputStream out, boolean[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    // Values beyond the length of the array in the game are read and dropped.
    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0, n = in.readInt(); i < n; i++) {
            int value = in.readInt();
            if (i < values.length) {
                values[i] = value;
            }
        }
    }

    private static void readBytes(DataInputStream in, byte[] values) throws IOException {
        for (int i = 0, n = in.readInt(); i < n; i++) {
            byte value = in.readByte();
            if (i < values.length) {
                values[i] = value;
            }
        }
    }

    private static void readBooleans(DataInputStream in, boolean[] values) throws IOException {
        for (int i = 0, n = in.readInt(); i < n; i++) {
            boolean value = in.readBoolean();
            if (i < values.length) {
                values[i] = value;
            }
        }
    }
}
