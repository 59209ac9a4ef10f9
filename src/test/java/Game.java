import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host (once a test JVM), pauses its frame
// thread and steps frames through GameContext.frame(), as the thread does. Each repaint is
// serviced before the next: MicroEmulator 2.0.4's EventDispatcher.put can throw a
// NullPointerException when a repaint comes in just as its dispatcher takes the pending one.
final class Game {
    static final int DONE = 2; // the text row a test script ends with (op 3) when its waits pass
    static GameContext canvas;

    /**
     * Launches the MIDlet only on the first call. Every test in the JVM then shares this canvas
     * and all GameContext statics, so each test must reset what it relies on.
     */
    static GameContext start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--appclassloader", "system", "TagMIDlet"});
            // Polls up to 200 times at 50 ms, about 10 s at most. If the canvas never shows,
            // canvas stays null and later calls fail.
            for (int i = 0; i < 200 && (TagMIDlet.canvas == null || !TagMIDlet.canvas.isShown()); i++) Thread.sleep(50);
            canvas = TagMIDlet.canvas;
            Thread.sleep(GameContext.FRAME_MS);
            canvas.hideNotify();
            // Gives the frame thread time to see the pause before tests step frames by hand.
            Thread.sleep(3 * GameContext.FRAME_MS);
        }
        return canvas;
    }

    // a fresh game state running these ops
    static void script(int[]... parts) throws Exception {
        start();
        // Clears every entity slot, so nothing spawned by an earlier test survives into this
        // script.
        for (int e = 0; e < GameContext.MAX_ENTITIES; e++) canvas.removeEntity(e);
        GameContext.box = GameContext.NONE;
        GameContext.stateFlags = 0;
        GameContext.restriction = 0;
        GameContext.held = 0;
        GameContext.runner.start(1);
        // Joins the parts in order into one op array. For example, player() (8 ints) plus hold()
        // (5 ints) gives 13 ops.
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] ops = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, ops, n, p.length);
            n += p.length;
        }
        DcomScriptRunner.setScript(ops);
    }

    static int[] ops(int... v) {
        return v;
    }

    // op 2, sub-command 2: spawn kind at spawn point pos into script slot
    static int[] spawn(int pos, int slot, int kind, int sprite, int extra, int flags) {
        return ops(2, 2, pos, slot, kind, sprite, extra, flags);
    }

    static int[] player() {
        return spawn(0, 0, 1, 0, 10, 8);
    }

    // a wait that never completes, then op 8: the script holds there
    static int[] hold() {
        return ops(1, 22, -1, 0, 8);
    }

    // op 8, then end with row DONE
    static int[] thenDone() {
        return ops(8, 3, DONE);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) step();
    }

    private static void step() {
        canvas.frame();
        canvas.serviceRepaints();
    }

    /**
     * Services the repaint before returning, so a following key or frame cannot race the
     * dispatcher.
     */
    static void down(int key) {
        canvas.keyPressed(key);
        canvas.serviceRepaints();
    }

    static void press(int key) {
        down(key);
        canvas.keyReleased(key);
    }

    // the end box's row after up to n frames, or -1 while the mission goes on
    static int outcome(int n) {
        // Stops as soon as the end box appears, so no frames run after the mission ends.
        for (int i = 0; i < n && GameContext.box != GameContext.END; i++) step();
        return GameContext.box == GameContext.END ? GameContext.boxRow : -1;
    }

    static int of(int kind) {
        return GameContext.findEntityOfKind(kind);
    }

    static int x(int e) {
        return GameContext.getEntityX(e);
    }

    static int y(int e) {
        return GameContext.getEntityY(e);
    }

    static int tile(int v) {
        return TileMap.pixelToTile(v);
    }

    /**
     * Paints straight into a 176×220 off-screen image. Pixels are row-major: (x, y) is at y * 176
     * + x.
     */
    static int[] paint() {
        Image img = Image.createImage(176, 220);
        canvas.paint(img.getGraphics());
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        return px;
    }
}
