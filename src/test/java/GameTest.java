/*
 * Drives the running MIDlet through the Game helper. Each test resets a script that spawns the
 * player and then holds, steps frames by hand, and checks the player's position, the camera,
 * painted pixels, or whether the frame thread stops and starts. Keys come from KeyConfig's
 * getters, so the codes the game maps are the ones sent.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The player walks on keys, '#' shows the origin label, the frames pause and resume.
public class GameTest {

    @Test
    public void keysMoveThePlayerAndTheCameraUntilARockStopsIt() throws Exception {
        Game.script(Game.player(), Game.hold());
        Game.frames(1);
        int p = GameContext.getPlayerEntity();
        int x = Game.x(p), y = Game.y(p);
        Game.down(KeyConfig.getKey6()); // right on screen: +x, -y
        Game.frames(2);
        Game.canvas.keyReleased(KeyConfig.getKey6());
        // Two frames with key 6 held add 2 * 128 = 256 to x and take 256 from y.
        assertEquals(x + 2 * 128, Game.x(p));
        assertEquals(y - 2 * 128, Game.y(p));
        // 88 and 110 are half of the 176 by 220 screen, so the camera keeps the player at
        // mid-screen.
        assertEquals(88, GameContext.map.viewX(Game.x(p), Game.y(p)));
        assertEquals(110, GameContext.map.viewY(Game.x(p), Game.y(p), 0));
        // up on screen from there runs into the rock on tile (1, 1), long before the map's edge
        Game.down(KeyConfig.getKeyU());
        // Forty frames are far more than the walk to the rock needs; the stop lands on x = 2304
        // and y = 1792.
        Game.frames(40);
        Game.canvas.keyReleased(KeyConfig.getKeyU());
        assertEquals(2 * 1024 + 256, Game.x(p));
        assertEquals(1024 + 768, Game.y(p));
    }

    @Test
    public void poundShowsAndHidesTheOriginLabel() throws Exception {
        Game.script(Game.player(), Game.hold());
        Game.frames(1);
        Game.press(KeyConfig.getKeyP());
        assertTrue(GameContext.showOrigin);
        assertTrue(whiteInLabelRow(Game.paint()));
        Game.press(KeyConfig.getKeyP());
        assertFalse(whiteInLabelRow(Game.paint()));
    }

    /**
     * Looks for a pure white pixel, ignoring alpha, in screen rows 20 to 33 (indices 20 * 176 up
     * to 34 * 176), the band the label is drawn in.
     */
    private static boolean whiteInLabelRow(int[] px) {
        for (int i = 20 * 176; i < 34 * 176; i++) {
            if ((px[i] & 0xFFFFFF) == 0xFFFFFF) return true;
        }
        return false;
    }

    @Test
    public void pauseAppStopsTheFramesAndStartAppResumesThem() throws Exception {
        Game.script(Game.player(), Game.hold());
        Game.frames(1);
        int p = GameContext.getPlayerEntity();
        int x = Game.x(p);
        TagMIDlet midlet = (TagMIDlet) MIDletBridge.getCurrentMIDlet();
        Game.down(KeyConfig.getKeyD());
        // startApp restarts the frame thread that Game.start paused, so frames now run on their
        // own timer instead of through Game.frames.
        midlet.startApp();
        Thread.sleep(10 * GameContext.FRAME_MS);
        midlet.pauseApp();
        Thread.sleep(2 * GameContext.FRAME_MS);
        int stopped = Game.x(p);
        assertTrue(stopped > x);
        // Five more frame periods with no change in x show that no frame ran after pauseApp.
        Thread.sleep(5 * GameContext.FRAME_MS);
        assertEquals(stopped, Game.x(p));
        // Releasing the key matters because every test shares the one canvas.
        Game.canvas.keyReleased(KeyConfig.getKeyD());
    }
}
