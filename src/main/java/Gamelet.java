/*
 * Runs the game as a MIDlet: first start shows a GameCanvas and runs it on its own thread; destroy
 * calls GameCanvas.quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows GameCanvas and starts its frame thread once. */
public final class Gamelet extends MIDlet {
    public static Gamelet instance;
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again on resume, so this check stops a second canvas and thread.
        if (canvas != null) return;
        instance = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.quit();
    }
}
