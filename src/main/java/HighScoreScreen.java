/*
 * Shows the score server's best scores in a form. refresh clears the form, shows a loading line
 * and starts run on a new thread; run fetches the whole answer over HTTP, then either shows one
 * failure line or rebuilds the form with a ranked row per well-formed line. The form's contents
 * are changed from that thread, and any command puts the game canvas back.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The Global Scorecard: the best scores held by the score server at the MIDlet attribute
 * Score-URL, one row each (rank, name, score, country). Back shows the game again.
 */
final class HighScoreScreen extends Form implements CommandListener, Runnable {
    GameMIDlet midlet;
    Command backCommand;

    HighScoreScreen(GameMIDlet midlet) {
        super("Global Scorecard");
        this.midlet = midlet;
        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Fetches the scorecard in a thread of its own, so the keys stay live meanwhile.
     */
    final void refresh() {
        deleteAll();
        append("Loading...");
        new Thread(this).start();
    }

    /**
     * The server answers one entry a line, score;country;name, best first.
     */
    public void run() {
        String text;
        try {
            // Failing to open, a status other than 200 and a read error all end in the catch
            // below, which shows one line instead of the list.
            HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("Score-URL"));
            try {
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception("score server answered " + connection.getResponseCode());
                }
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int b;
                // The bytes are gathered until read returns -1 and decoded as UTF-8 only once, so
                // a character spread over several bytes stays whole.
                while ((b = in.read()) > -1) {
                    buffer.write(b);
                }
                in.close();
                text = new String(buffer.toByteArray(), "UTF-8");
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            deleteAll();
            append("The Global Scorecard is not available.");
            return;
        }
        deleteAll();
        int rank = 0;
        int start = 0;
        while (start < text.length()) {
            // A last line with no newline runs to the end of the text; start then passes the
            // length and the loop stops.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            int first = line.indexOf(';');
            int second = line.indexOf(';', first + 1);
            // A line needs a first ';' after at least one character and a second ';' after it.
            // Example "120;DE;Ann;B": first 3, second 6, giving the row "1. Ann;B  120  DE".
            // Skipped lines take no rank.
            if (first > 0 && second > first) {
                append(++rank + ". " + line.substring(second + 1) + "  " + line.substring(0, first) + "  "
                        + line.substring(first + 1, second) + "\n");
            }
        }
        // Also reached when the body is empty.
        if (rank == 0) {
            append("No scores yet.");
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only Back is added, so the command is not checked.
        midlet.display.setCurrent(midlet.canvas);
    }
}
