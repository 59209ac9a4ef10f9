/*
 * Starts or reuses the headless MIDlet, then checks that the player stands on spawn point 0 and
 * that the opening conversation is up. It then paints the screen and checks colours: the grass
 * share, the player's pixel, and that two ways of drawing a mirrored sprite give the same image. A
 * second test calls KeyConfig's file reading directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The MIDlet starts in the host, loads the level and draws the map and the player.
public class StartTest {

    @Test
    public void startPutsThePlayerOnItsSpawnPointAndPaintsTheMap() throws Exception {
        Game.start();
        int p = GameContext.getPlayerEntity();
        assertEquals(1, GameContext.getEntityKind(p));
        // tile(x) << 10 turns the player's tile back into the spawn point's units, so the player
        // must stand within its spawn tile.
        assertEquals(GameContext.map.getSpawnpointX(0), Game.tile(Game.x(p)) << 10);
        assertEquals(GameContext.map.getSpawnpointY(0), Game.tile(Game.y(p)) << 10);
        assertEquals(GameContext.CONVERSATION, GameContext.box); // the mission opens with the farmer's words
        // Closing the box keeps it from covering the pixels checked below.
        GameContext.box = GameContext.NONE;
        int[] px = Game.paint();
        int grass = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0x3c9a3c) grass++;
        }
        // More than half of the 176 * 220 = 38720 pixels, so over 19360, must be the grass colour.
        assertTrue(grass > px.length / 2);
        assertEquals(0x2050d0, px[100 * 176 + 88] & 0xFFFFFF); // the player's shirt, mid-screen
        int[][] horse = new int[2][176 * 220]; // mirrored (flip 2) by drawSprites and by drawSprite
        for (int i = 0; i < 2; i++) {
            Image img = Image.createImage(176, 220);
            if (i == 0) {
                // The list form takes seven ints per sprite and a count of 1. It uses the same
                // sprite 2, position (-60, -100) and flip 2 as the single call, and the two images
                // are compared pixel by pixel.
                SpriteRenderer.drawSprites(img.getGraphics(), GameContext.charsImg, GameContext.charsDef, new int[]{2, -60, -100, 2, 0, 0, 0}, 1);
            } else {
                SpriteRenderer.drawSprite(img.getGraphics(), GameContext.charsImg, GameContext.charsDef, 2, -60, -100, 2);
            }
            img.getRGB(horse[i], 0, 176, 0, 0, 176, 220);
        }
        assertArrayEquals(horse[0], horse[1]);
    }

    @Test
    public void keysAreReadPastABlankLineAndAMissingOrEmptyTextFileHoldsNoRows() throws Exception {
        KeyConfig config = new KeyConfig();
        // The key file has a blank line before its key rows; key 1 must still be read as 49.
        config.loadKeys("/blank-line-keys.txt");
        assertEquals(49, KeyConfig.getKey1());
        String[] rows = new String[1];
        // readLines returns false for a missing resource and true for an empty one, which leaves
        // rows[0] null.
        assertFalse(config.readLines("/missing.dat", rows));
        assertTrue(config.readLines("/empty.dat", rows));
        assertNull(rows[0]);
    }
}
