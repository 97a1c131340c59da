/*
 * Starts the game: startApp quits when LTSMS.sendSMS returns false, and otherwise shows a
 * GameCanvas that is created only once. destroyApp runs GameCanvas.cleanup and drops the canvas.
 */
import com.letang.channel.LTSMS;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static GameCanvas screen;
    public static CMIDlet instance;


    public CMIDlet() {
        CMIDlet.instance = this;
    }

    public void startApp() {
        if (!LTSMS.sendSMS(this)) {
            notifyDestroyed();
            return;
        }
        if (CMIDlet.screen == null) {
            CMIDlet.screen = new GameCanvas();
        }
        Display.getDisplay(CMIDlet.instance).setCurrent(CMIDlet.screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.cleanup();
        CMIDlet.screen = null;
    }
}
