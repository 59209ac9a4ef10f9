/*
 * Runs the game as a MIDlet: the first startApp builds and shows one shared canvas, later starts
 * show it again, pauses hide it, and destroyApp cleans it up and drops it so the next start builds
 * a new one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TagMIDlet extends MIDlet {
    /**
     * Public and static; null before the first start and after destroyApp.
     */
    public static GameContext canvas = null;
    
    public void startApp() {
        if (canvas == null) {
            canvas = new GameContext(this);
            if (canvas != null) {
                canvas.init();
                Display.getDisplay(this).setCurrent(canvas);
            }
        } else {
            // MicroEmulator answers setCurrent of the shown canvas with a late hideNotify
            if (!canvas.isShown()) Display.getDisplay(this).setCurrent(canvas);
            canvas.showNotify();
        }
    }
    
    protected void pauseApp() {
        if (canvas != null) canvas.hideNotify();
        notifyPaused();
    }
    
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameContext.cleanup();
            canvas = null;
        }
    }
    
    public final void exitApp() {
        destroyApp(false);
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
