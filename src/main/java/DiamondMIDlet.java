/*
 * Runs the game's application lifecycle: the first start builds the game canvas, and the static
 * quit() ends the app through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DiamondMIDlet extends MIDlet {
    private static DiamondMIDlet instance;
    private DiamondGameCanvas gameCanvas;

    public DiamondMIDlet() {
        instance = this;
    }

    public final void startApp() {
        System.gc();
        // startApp also runs when the app resumes from pause, so this check keeps the existing
        // canvas.
        if (gameCanvas == null)
            gameCanvas = new DiamondGameCanvas(Display.getDisplay(this), this);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static final void quit() {
        instance.notifyDestroyed();
        // Once this is cleared, a second quit() call would throw NullPointerException.
        instance = null;
    }
}
