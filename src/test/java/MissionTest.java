/*
 * Builds small op scripts from the Game helpers, steps frames and presses keys. Each test then
 * checks which box the script opens and its row, along with entity state and the shared
 * GameContext fields. Game.script clears entities, flags and the box before each run. The later
 * tests instead load the shipped script from /level.dcm and play it to its end or to a failure.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

// The script's waits (op 1, read each frame by process()), op 8, the condition (op 9),
// the mini-game (op 10) and the ways a mission ends.
public class MissionTest {
    static final int FARMER = 5, WOLF = 7, GHOST = 6;
    static final int FAIL = 1, COMPLETE = 0; // text rows of the end box

    static int[] farmer() {
        return Game.spawn(2, 1, FARMER, 3, 1, 0); // at (3,5), 1 health
    }

    /**
     * The wait's timer and flags are its third and fourth values. -1 is passed where no time limit
     * is wanted.
     */
    static int[] reachFarmer(int timer, int flags) {
        return Game.ops(1, 16, timer, flags, 0, 1, 0); // the player reaches the farmer
    }

    /**
     * Takes tile numbers; (3, 4) puts an entity one tile from the farmer's spawn at (3, 5).
     */
    static void place(int e, int x, int y) {
        GameContext.placeEntity(e, x, y, 0);
    }

    @Test
    public void goToAskingForARideAndShowingTheHint() throws Exception {
        Game.script(Game.player(), Game.ops(1, 1, -1, 0, 0, 1, 1, 1), Game.thenDone());
        Game.frames(1);
        place(GameContext.getPlayerEntity(), 12, 11);
        assertEquals(-1, Game.outcome(3)); // there, but on foot
        assertEquals(1, GameContext.hintObject);
        // Being on the tile is not enough; with bit 1024 also set in stateFlags the wait finishes,
        // and op 8 ends with row DONE.
        GameContext.stateFlags |= 1024;
        assertEquals(Game.DONE, Game.outcome(3));
    }

    @Test
    public void aRaceIsLostWhenAnotherGetsThereFirst() throws Exception {
        Game.script(Game.player(), Game.spawn(3, 1, WOLF, 4, 0, 0), Game.ops(1, 18, -1, 0, 0, 1, 0, 0), Game.thenDone());
        // No frames are stepped first: the wolf finishes the race within three frames, and the
        // wait fails.
        assertEquals(FAIL, Game.outcome(3));
    }

    @Test
    public void anEscortWalksOnlyWhileThePlayerIsNear() throws Exception {
        // The player spawns at point 3 here, away from the farmer, so the escort starts with the
        // two apart.
        Game.script(Game.spawn(3, 0, 1, 0, 10, 8), farmer(), Game.ops(1, 2, -1, 0, 1, 2, 0), Game.thenDone());
        Game.frames(10);
        int farmer = Game.of(FARMER), p = GameContext.getPlayerEntity();
        // 5 * 1024 + 512 = 5632: the farmer has not moved from its spawn row while the player is
        // away.
        assertEquals(5 * 1024 + 512, Game.y(farmer));
        assertEquals(2, GameContext.markers[0]);
        int result = -1;
        for (int i = 0; i < 30 && result == -1; i++) {
            // Each pass puts the player on the farmer's current tile and then runs up to ten
            // frames. There are at most 30 passes, so 300 frames in all.
            place(p, Game.tile(Game.x(farmer)), Game.tile(Game.y(farmer)));
            result = Game.outcome(10);
        }
        assertEquals(Game.DONE, result);
    }

    @Test
    public void defeatOneRevivesOnFlagAndDefeatARangeCountsTheDead() throws Exception {
        // The second wait packs four byte values, 2, 2, 3 and 2 from low to high, into one int,
        // 33751554.
        Game.script(Game.player(), Game.spawn(1, 1, WOLF, 4, 1, 0), Game.spawn(2, 2, WOLF, 4, 1, 0), Game.spawn(3, 3, WOLF, 4, 1, 0),
                Game.ops(1, 4, -1, 0, 1, 1), Game.ops(1, 4, -1, 0, 0, 2 | (2 << 8) | (3 << 16) | (2 << 24)), Game.thenDone());
        Game.frames(1);
        int p = GameContext.getPlayerEntity();
        int first = Game.of(WOLF);
        // Moves the first wolf to tile (3, 4), so the fire press below reaches it.
        place(first, 3, 4);
        Game.press(KeyConfig.getKeyCentre());
        Game.frames(2);
        assertTrue(GameContext.isEntityAlive(first)); // defeated, then kept alive by flag 1
        // Relies on the three wolves taking consecutive entity indices after the first.
        GameContext.hit(p, first + 1);
        assertEquals(-1, Game.outcome(3)); // one of the two in the range is dead
        GameContext.hit(p, first + 2);
        assertEquals(Game.DONE, Game.outcome(3));
    }

    @Test
    public void reachAndTalkWaits() throws Exception {
        Game.script(Game.player(), farmer(), reachFarmer(-1, 0), Game.ops(8, 2, 20, 4, 1, 16, -1, 0, 0, 1, 1), Game.thenDone());
        assertEquals(-1, Game.outcome(3)); // 2 tiles off
        place(GameContext.getPlayerEntity(), 3, 4);
        assertEquals(-1, Game.outcome(3)); // reached; now talking
        assertEquals(GameContext.CONVERSATION, GameContext.box);
        // The wait stays open while the conversation box is up, until fire closes it.
        assertFalse(GameContext.isWaitFinished());
        Game.press(KeyConfig.getKeyCentre());
        assertEquals(Game.DONE, Game.outcome(3));
    }

    @Test
    public void inRangeSendsTheEntityToThePlayer() throws Exception {
        // Up to 400 frames give the ghost time to come within range 2 of the player.
        Game.script(Game.player(), Game.spawn(3, 1, GHOST, 4, 0, 0), Game.ops(1, 19, -1, 0, 1, 2), Game.thenDone());
        assertEquals(Game.DONE, Game.outcome(400));
        assertTrue(GameContext.isEntityWithinRange(Game.of(GHOST), 2));
    }

    @Test
    public void proximityFailsWhenTheTwoPartBeforeTheOtherWaitsAreMet() throws Exception {
        Game.script(Game.player(), farmer(), Game.ops(1, 20, -1, 0, 0, 1, 0, 2, 0), reachFarmer(-1, 0), Game.thenDone());
        assertEquals(-1, Game.outcome(3)); // within 2
        // Tile (8, 7) is well beyond 2 tiles from the farmer. The proximity wait fails before the
        // reach wait behind it is met.
        place(GameContext.getPlayerEntity(), 8, 7);
        assertEquals(FAIL, Game.outcome(3));
    }

    @Test
    public void walkingIntoTheZoneSendsTheFarmerItsOrder() throws Exception {
        // The last value packs 1 and 1 as two bytes, 1 | (1 << 8) = 257. The values 18 and 2 come
        // back below as the farmer's order and its argument.
        Game.script(Game.player(), farmer(), Game.ops(1, 21, -1, 0, 0, 4, 18, 2, 1 | (1 << 8)), reachFarmer(-1, 0),
                Game.thenDone());
        Game.frames(3);
        int farmer = Game.of(FARMER);
        // entities is one flat array with STRIDE ints per entity; ORDER is an offset within that
        // entity's block.
        assertEquals(0, GameContext.entities[farmer * GameContext.STRIDE + GameContext.ORDER]);
        place(GameContext.getPlayerEntity(), 6, 10);
        Game.frames(1);
        assertEquals(18, GameContext.entities[farmer * GameContext.STRIDE + GameContext.ORDER]);
        assertEquals(2, GameContext.entities[farmer * GameContext.STRIDE + GameContext.ORDER_A]);
    }

    @Test
    public void aTimerFailsOrCompletesItsWaitAsItsFlagsSay() throws Exception {
        Game.script(Game.player(), farmer(), reachFarmer(20, 4 | 256), Game.thenDone());
        Game.frames(5);
        // The timer of 20 has dropped to 15 after five frames, one per frame.
        assertEquals(15, GameContext.timerFrames);
        // The remaining frames run out within 20, and with flags 4 | 256 running out fails the
        // mission.
        assertEquals(FAIL, Game.outcome(20));
        Game.script(Game.player(), farmer(), Game.ops(1, 4, 20, 8, 1, 0), Game.thenDone()); // the farmer lives on
        // With flags 8 the timer's end completes the wait instead. It is still open after 18
        // frames and ends with DONE within 4 more.
        assertEquals(-1, Game.outcome(18));
        assertEquals(Game.DONE, Game.outcome(4));
    }

    @Test
    public void aConditionGoesOnWhenItsFlagIsSetAndElseSkipsToTheEnd() throws Exception {
        // op 9 tests the value that sub-command 24 set. With 1 the script runs on into op 3 and
        // row DONE; with 0 it skips to op 13, which ends with COMPLETE.
        Game.script(Game.ops(2, 24, 1, 9, 1, 3, Game.DONE, 13));
        assertEquals(Game.DONE, Game.outcome(2));
        Game.script(Game.ops(2, 24, 0, 9, 1, 3, Game.DONE, 13));
        assertEquals(COMPLETE, Game.outcome(2));
    }

    @Test
    public void theMiniGameIsWonWithFireAndLostWithSoftLeft() throws Exception {
        // Laid out like the condition above: a win runs on into op 3 and row DONE, and a loss
        // skips to op 13 and COMPLETE.
        int[] miniGame = Game.ops(10, 3, 1, 9, 2, 3, Game.DONE, 13);
        Game.script(Game.player(), farmer(), miniGame);
        Game.frames(2);
        assertEquals(GameContext.MINIGAME, GameContext.box);
        assertEquals(-1, Game.of(FARMER)); // clear flag 1: all but the player are gone
        assertTrue(GameContext.isEntityAlive(GameContext.getPlayerEntity()));
        Game.press(KeyConfig.getKeyCentre());
        assertEquals(Game.DONE, Game.outcome(2));
        Game.script(Game.player(), miniGame);
        Game.frames(2);
        Game.press(KeyConfig.getSoftLeft());
        assertEquals(COMPLETE, Game.outcome(2));
    }

    @Test
    public void opFourGoesOnToTheNextOp() throws Exception {
        Game.script(Game.ops(4, 3, Game.DONE));
        // The runner's loop runs on its own daemon thread, joined with a five-second limit, so a
        // loop stuck on op 4 fails the test instead of hanging it.
        Thread run = new Thread(GameContext.runner::run);
        run.setDaemon(true);
        run.start();
        run.join(5000);
        assertFalse(run.isAlive()); // else the runner loops on op 4
        assertEquals(Game.DONE, GameContext.boxRow);
    }

    @Test
    public void eachWayTheMissionEnds() throws Exception {
        // Four ways to end, paired by index with the rows below: op 3 with row 4, op 12, op 14,
        // and a wait with flags 1 followed by op 8.
        int[][] scripts = {Game.ops(3, 4), Game.ops(12), Game.ops(14), Game.ops(1, 22, -1, 1, 8)};
        int[] rows = {4, COMPLETE, FAIL, FAIL};
        for (int i = 0; i < scripts.length; i++) {
            // Each ending comes after a ghost and a sub-command 5 op, so the ghost's x can be
            // checked for movement once the end box is up.
            Game.script(Game.player(), Game.spawn(1, 1, GHOST, 4, 0, 0), Game.ops(2, 5, 1, 4, -1, 0, 0, 0), scripts[i]);
            assertEquals(rows[i], Game.outcome(2));
            int ghost = Game.of(GHOST), x = Game.x(ghost);
            Game.frames(5);
            assertEquals(x, Game.x(ghost)); // the mission is over: nothing moves
        }
        // The second wait's timer of 1 runs out at once, and with flags 4 that fails it; op 8 then
        // opens the failure box.
        Game.script(Game.player(), reachFarmer(-1, 4), Game.ops(1, 16, 1, 4, 0, 1, 0), Game.thenDone());
        assertEquals(FAIL, Game.outcome(3)); // op 8 with a failed wait: the failure box
        assertEquals(25, GameContext.boxY);
        assertEquals(75, GameContext.boxHeight);
    }

    static int[] shipped() throws Exception {
        // The level file holds a count, then that many ints, all big-endian as DataInputStream
        // reads them.
        DataInputStream in = new DataInputStream(GameContext.class.getResourceAsStream("/level.dcm"));
        int[] ops = new int[in.readInt()];
        for (int i = 0; i < ops.length; i++) ops[i] = in.readInt();
        return ops;
    }

    static void fire() {
        Game.press(KeyConfig.getKeyCentre());
    }

    static void assertBox(int kind, int row) {
        assertEquals(kind, GameContext.box);
        assertEquals(row, GameContext.boxRow);
    }

    // the shipped mission up to the escort: words, mount, ride to the field, kill the wolf, words
    static int toEscort() throws Exception {
        Game.script(shipped());
        Game.frames(2);
        assertBox(GameContext.CONVERSATION, 2);
        fire();
        Game.frames(3);
        int p = GameContext.getPlayerEntity();
        // Tile (4, 3) is where the player mounts; getMode() then returns -1.
        place(p, 4, 3);
        Game.frames(3);
        assertEquals(-1, GameContext.getMode());
        // The player's LINK field holds the index of the entity it rides, which the later steps
        // move around instead of the player.
        int carrier = GameContext.entities[p * GameContext.STRIDE + GameContext.LINK];
        place(carrier, 12, 11);
        Game.frames(3);
        assertBox(GameContext.CONVERSATION, 3);
        fire();
        // Up to 200 frames, pressing fire after each frame in which no box has opened, until the
        // wolf dies and the next conversation appears.
        for (int i = 0; i < 200 && GameContext.box == GameContext.NONE; i++) {
            Game.frames(1);
            if (GameContext.box == GameContext.NONE) fire();
        }
        assertFalse(GameContext.isEntityAlive(Game.of(WOLF)));
        assertBox(GameContext.CONVERSATION, 4);
        fire();
        Game.frames(2);
        return carrier;
    }

    @Test
    public void theShippedMissionPlaysToMissionComplete() throws Exception {
        int carrier = toEscort();
        int farmer = Game.of(FARMER);
        // Up to 60 rounds, 300 frames in all: each round puts the carrier on the farmer's tile and
        // runs five frames, so the escort keeps going until a box opens.
        for (int i = 0; i < 60 && GameContext.box == GameContext.NONE; i++) {
            place(carrier, Game.tile(Game.x(farmer)), Game.tile(Game.y(farmer)));
            Game.frames(5);
        }
        assertTrue(GameContext.isEntityAtTarget(farmer, 2, 0)); // home at the barn
        assertBox(GameContext.CONVERSATION, 5);
        fire();
        Game.frames(2);
        assertEquals(GameContext.MINIGAME, GameContext.box);
        fire();
        Game.frames(2);
        assertBox(GameContext.CONVERSATION, 6);
        fire();
        assertEquals(COMPLETE, Game.outcome(3));
    }

    @Test
    public void theShippedMissionFailsWhenTheFarmerDiesOnTheWayHome() throws Exception {
        int carrier = toEscort();
        // With the carrier put at (3, 4), three fire presses kill the farmer, and the escort
        // fails.
        place(carrier, 3, 4);
        Game.frames(1);
        for (int i = 0; i < 3; i++) fire();
        assertFalse(GameContext.isEntityAlive(Game.of(FARMER)));
        assertEquals(FAIL, Game.outcome(3));
    }

    @Test
    public void theShippedMissionFailsWhenTheTimeRunsOut() throws Exception {
        Game.script(shipped());
        Game.frames(2);
        fire();
        Game.frames(3);
        place(GameContext.getPlayerEntity(), 4, 3);
        // After the mount, 290 frames pass with no ending, and the time limit fails the mission
        // within 20 more.
        assertEquals(-1, Game.outcome(290));
        assertEquals(FAIL, Game.outcome(20));
    }
}
