import static org.junit.Assert.*;

import org.junit.Test;

// Issue 2: the MIDlet starts in the host, loads the level and draws the map and the player.
public class StartTest {

    @Test
    public void startPutsThePlayerOnItsSpawnPointAndPaintsTheMap() throws Exception {
        Game.start();
        int p = GameContext.getPlayerEntity();
        assertEquals(1, GameContext.getEntityKind(p));
        assertEquals(GameContext.map.getSpawnpointX(0), Game.tile(Game.x(p)) << 10);
        assertEquals(GameContext.map.getSpawnpointY(0), Game.tile(Game.y(p)) << 10);
        assertEquals(GameContext.CONVERSATION, GameContext.box); // the mission opens with the farmer's words
        GameContext.box = GameContext.NONE;
        int[] px = Game.paint();
        int grass = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0x3c9a3c) grass++;
        }
        assertTrue(grass > px.length / 2);
        assertEquals(0x2050d0, px[100 * 176 + 88] & 0xFFFFFF); // the player's shirt, mid-screen
    }
}
