import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form between a finished level and the main menu: the score and a field for the player's
 * name. OK puts both into the local top five and, when the score is submitted, sends them with
 * midlet.country to the score server, whose address is the MIDlet attribute Score-URL. Then the
 * main menu comes back.
 */
final class MainMenuScreen extends Form implements CommandListener, Runnable {
    GameMIDlet midlet;
    TextField nameField;
    Command okCommand;
    boolean submit;
    int score;
    String name;

    MainMenuScreen(GameMIDlet midlet) {
        super("Your Score");
        this.midlet = midlet;
        okCommand = new Command("OK", Command.OK, 1);
        addCommand(okCommand);
        setCommandListener(this);
    }

    final void setup(boolean submit, int score) {
        this.submit = submit;
        this.score = score;
        deleteAll();
        append("Score: " + score);
        nameField = new TextField("Name", "", 10, TextField.ANY);
        append(nameField);
    }

    /**
     * OK: the main menu returns as the pause menu's Main Menu brings it back, and the sending, if
     * any, runs in a thread of its own so the keys stay live.
     */
    public void commandAction(Command command, Displayable displayable) {
        name = nameField.getString();
        midlet.addScore(name, score);
        midlet.canvas.screenState = 1;
        midlet.canvas.applySoundSetting();
        midlet.display.setCurrent(midlet.canvas);
        if (submit) {
            new Thread(this).start();
        }
    }

    /**
     * Posts one line, score;country;name, to the score server. The name goes last, so it may hold
     * the separator.
     */
    public void run() {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("Score-URL"));
            try {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream out = connection.openOutputStream();
                out.write((score + ";" + midlet.country + ";" + name).getBytes("UTF-8"));
                out.close();
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception("score server answered " + connection.getResponseCode());
                }
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            Alert alert = new Alert("Global Scorecard", "The score server could not be reached. Your score was not sent.",
                    null, AlertType.ERROR);
            alert.setTimeout(3000);
            midlet.display.setCurrent(alert, midlet.canvas);
        }
    }
}
