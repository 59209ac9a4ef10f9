import static org.junit.Assert.*;

import org.junit.Test;

// Soft right quits through TagMIDlet.exitApp, which ends the frame thread and releases the map.
public class QuitTest {

    @Test
    public void softRightQuits() throws Exception {
        Game.start();
        Game.press(KeyConfig.getSoftRight());
        // Game.canvas still holds the quit canvas, so Game.start() will not relaunch the MIDlet
        // afterwards in this JVM.
        assertNull(TagMIDlet.canvas);
        assertFalse(GameContext.running);
        try {
            GameContext.map.getTileValue(0, 0, 0);
            fail("the map's tiles are still held");
        } catch (NullPointerException released) {
        }
    }
}
