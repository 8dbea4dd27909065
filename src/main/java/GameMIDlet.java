import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that the host starts. It creates the one GameCanvas and holds what the screens share:
 * the display, the local top five (kept in a RecordStore across restarts) and the country picked
 * for the score server.
 */
public class GameMIDlet extends MIDlet {

    static final String STORE_NAME = "topfive";
    Display display;
    GameCanvas canvas;
    /**
     * The local top five, highest score first.
     */
    String[] names = new String[5];
    int[] scores = new int[5];
    String country;

    public GameMIDlet() {
        for (int idx = 0; idx < names.length; ++idx) {
            names[idx] = "---";
        }
    }

    /**
     * The first call reads the top five and builds the canvas; a later one (resume) shows the same
     * canvas again.
     */
    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            loadScores();
            canvas = new GameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Puts the entry into the top five, below any equal score, and saves the list. A score below
     * all five stays out.
     */
    final void addScore(String name, int score) {
        for (int idx = 0; idx < scores.length; ++idx) {
            if (score > scores[idx]) {
                for (int move = scores.length - 1; move > idx; --move) {
                    names[move] = names[move - 1];
                    scores[move] = scores[move - 1];
                }
                names[idx] = name;
                scores[idx] = score;
                saveScores();
                return;
            }
        }
    }

    /**
     * The store holds one record: the five names and scores in order. An empty or unreadable
     * store leaves the list as it is.
     */
    final void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    for (int idx = 0; idx < names.length; ++idx) {
                        names[idx] = in.readUTF();
                        scores[idx] = in.readInt();
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void saveScores() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (int idx = 0; idx < names.length; ++idx) {
                out.writeUTF(names[idx]);
                out.writeInt(scores[idx]);
            }
            byte[] data = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
