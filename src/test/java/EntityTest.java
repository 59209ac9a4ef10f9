/*
 * Runs GameContext's entity code through whole scripts built with the Game helper. Each test loads
 * a script that binds the player and spawns entities on spawn points, runs a number of frames or
 * key presses, then checks tile positions, health and flags straight from the shared entity table.
 * Orders, hits, detours, riding and removal are each checked against the frame-by-frame rules in
 * GameContext.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The script's op 2 sub-commands act on the game's entity table, frame by frame.
public class EntityTest {
    /**
     * Kind 2 is a mount kind by GameContext.isMountKind, which accepts kinds 2 to 4.
     */
    static final int PLAYER = 1, HORSE = 2, FARMER = 5, WOLF = 7, GHOST = 6; // kinds; GHOST walks through rocks

    static int distance(int a, int b) {
        // The same tile distance GameContext uses: the larger axis offset shifted right by 10
        // bits.
        return Math.max(Math.abs(Game.x(a) - Game.x(b)), Math.abs(Game.y(a) - Game.y(b))) >> 10;
    }

    @Test
    public void spawnPutsEntitiesOnSpawnPointsAndBindsThePlayer() throws Exception {
        Game.script(Game.player(), Game.spawn(2, 1, FARMER, 3, 0, 0), Game.spawn(9, 2, WOLF, 4, 0, 0), Game.hold());
        Game.frames(1);
        int p = GameContext.getPlayerEntity();
        assertEquals(p, Game.of(PLAYER));
        assertEquals(3, Game.tile(Game.x(Game.of(FARMER))));
        assertEquals(5, Game.tile(Game.y(Game.of(FARMER))));
        // createEntity returns -1 both when a spawn point has no coordinates and when slots 1..15
        // are full, so no wolf slot exists.
        assertEquals(-1, Game.of(WOLF)); // 9 is no spawn point
        assertEquals(-1, Game.canvas.createEntity(4, WOLF, 4, 0));
    }

    @Test
    public void followKeepAwayAndApproachOrders() throws Exception {
        Game.script(Game.player(), Game.spawn(2, 1, FARMER, 3, 0, 0), Game.spawn(1, 2, WOLF, 4, 0, 0),
                Game.spawn(3, 3, GHOST, 4, 0, 0),
                Game.ops(2, 5, 1, 4, -1, 0, 0, 0), Game.ops(2, 5, 2, 11, -1, 0, 0, 0), Game.ops(2, 5, 3, 17, -1, 2, 50, 0),
                Game.hold());
        Game.frames(1);
        int p = GameContext.getPlayerEntity(), ghost = Game.of(GHOST);
        int x = Game.x(ghost);
        Game.frames(1);
        // The default speed of 128 at 50 percent is 64, taken along x first because the test type
        // is 0.
        assertEquals(x - 64, Game.x(ghost)); // 50 percent of its speed
        // After 400 frames each order has settled: following stops at 1 tile, fleeing stops once 4
        // tiles off, and order 17 stops at its ORDER_B of 2.
        Game.frames(400);
        assertEquals(1, distance(Game.of(FARMER), p));
        assertEquals(4, distance(Game.of(WOLF), p));
        assertEquals(2, distance(ghost, p));
    }

    static int health(int e) {
        return GameContext.entities[e * GameContext.STRIDE + GameContext.HEALTH];
    }

    @Test
    public void aWolfThatTurnsOnThePlayerBitesItEachSecondUntilItDies() throws Exception {
        Game.script(Game.player(), Game.spawn(1, 1, WOLF, 4, 0, 0), Game.ops(2, 22, 0, 3, 0), Game.ops(2, 23, 1, 0, 1, 0),
                Game.hold());
        Game.frames(30);
        int p = GameContext.getPlayerEntity(), wolf = Game.of(WOLF);
        assertEquals(2, distance(wolf, p)); // out of its range: it stays
        assertEquals(3, health(p));
        GameContext.placeEntity(p, 4, 3, 0);
        // Once in range the foe turns into an attack order with a zero cooldown, so the first bite
        // lands in this same frame.
        Game.frames(1);
        assertEquals(2, health(p));
        // The cooldown was reset to 15: 14 frames bring it to 1, and the 15th brings it to 0 and
        // bites.
        Game.frames(GameContext.FRAMES_PER_SECOND - 1);
        assertEquals(2, health(p));
        Game.frames(1);
        assertEquals(1, health(p));
        Game.frames(GameContext.FRAMES_PER_SECOND);
        // Health reaches 0 with no keep-alive, so ALIVE is cleared; the wolf, never hit, lives.
        assertFalse(GameContext.isEntityAlive(p));
        assertTrue(GameContext.isEntityAlive(wolf));
    }

    @Test
    public void fireHitsTheFocusedEntityUntilItDiesButAKeptAliveOneKeepsOneHealth() throws Exception {
        Game.script(Game.player(), Game.spawn(1, 1, FARMER, 3, 2, 0), Game.spawn(2, 2, WOLF, 4, 1, 16),
                Game.ops(2, 19, 1, 4, 3, 0, 0), Game.hold());
        Game.frames(1);
        int farmer = Game.of(FARMER), wolf = Game.of(WOLF);
        // The farmer is within 1 tile of the player and the wolf is not, so getFocusedEntity picks
        // the farmer.
        assertEquals(farmer, Game.canvas.getFocusedEntity()); // the wolf is 2 tiles off
        Game.press(KeyConfig.getKeyCentre());
        assertEquals(1, health(farmer));
        Game.press(KeyConfig.getKey5());
        assertFalse(GameContext.isEntityAlive(farmer));
        assertEquals(-1, Game.canvas.getFocusedEntity());
        int[] px = Game.paint();
        // buildNodes skips entities whose ALIVE is 0, so none of the farmer's pixels appear.
        for (int i = 0; i < px.length; i++) assertNotEquals(0x30a030, px[i] & 0xFFFFFF); // no farmer drawn
        GameContext.placeEntity(wolf, 3, 4, 0);
        Game.press(KeyConfig.getSoftCentre());
        // A kept-alive entity is held at 1 health however hard it is hit.
        assertTrue(GameContext.isEntityAlive(wolf));
        assertEquals(1, health(wolf));
        GameContext.keepEntityAlive(farmer);
        // keepEntityAlive also revives an entity already dead, with 1 health.
        assertTrue(GameContext.isEntityAlive(farmer));
    }

    @Test
    public void anEntitySentToAnObjectWalksRoundTheRocks() throws Exception {
        Game.script(Game.player(), Game.spawn(2, 1, FARMER, 3, 0, 4 | (2 << 16)), Game.hold());
        int farmer = -1, widest = 0;
        // farmer starts as -1, for which isEntityAtTarget is false, so the loop runs at least one
        // frame.
        for (int i = 0; i < 300 && !GameContext.isEntityAtTarget(farmer, 2, 0); i++) {
            Game.frames(1);
            farmer = Game.of(FARMER);
            widest = Math.max(widest, Game.tile(Game.x(farmer)));
        }
        assertTrue(GameContext.isEntityAtTarget(farmer, 2, 0)); // the barn door, behind the rocks
        // Reaching tile x 6 and no further shows the farmer went round the end of the rocks.
        assertEquals(6, widest); // round the row of rocks at x 1..5
        assertFalse(GameContext.isEntityAtTarget(farmer, 3, 16)); // level.obj holds objects 0..2
        int w = GameContext.entities[farmer * GameContext.STRIDE + GameContext.WAYPOINT];
        GameContext.placeEntity(farmer, 6, 9, 0);
        // Forces the next test to the y axis, so findAvoidanceTile must choose a tile along y.
        GameContext.waypoints[w + 2] = 1; // next detour along y, toward (2,3)
        assertEquals(1, GameContext.map.findAvoidanceTile(GameContext.entities, farmer * GameContext.STRIDE, 2, 3, GameContext.waypoints));
        assertEquals(8, GameContext.waypoints[w + 1]); // up beside the rock at (5,9), not down
    }

    @Test
    public void mountingLetsTheKeysMoveTheCarrierWithPlayerAndHorse() throws Exception {
        Game.script(Game.player(), Game.spawn(1, 1, HORSE, 2, 0, 0), Game.ops(2, 2, 1, 1, HORSE, 2, 0, 1 | 2 | (4 << 16)),
                Game.ops(2, 18, 4, 256, 512, 512, 0, 9), Game.hold());
        Game.frames(1);
        int p = GameContext.getPlayerEntity(), horse = Game.of(HORSE);
        assertEquals(-1, GameContext.getMode());
        assertTrue(Game.canvas.hasFlags(1024));
        // The player, linked to the horse, takes its position in the copy step of each frame.
        assertEquals(Game.x(horse), Game.x(p));
        int x = Game.x(p), y = Game.y(p);
        Game.down(KeyConfig.getKeyD());
        Game.frames(1);
        Game.canvas.keyReleased(KeyConfig.getKeyD());
        // Down moves the carrier by its speed of 256 on both axes, and the player follows.
        assertEquals(x + 256, Game.x(p));
        assertEquals(y + 256, Game.y(horse));
        // together counts the player's own carrier as part of it, so it is never focused.
        assertEquals(-1, Game.canvas.getFocusedEntity()); // not its own horse
    }

    @Test
    public void linkPlaceAndRemove() throws Exception {
        Game.script(Game.player(), Game.spawn(1, 1, HORSE, 2, 0, 0), Game.spawn(2, 2, FARMER, 3, 0, 0),
                Game.ops(2, 17, 2, 1, 0), Game.ops(2, 19, 1, 8, 9, 0, 0), Game.hold());
        Game.frames(1);
        int horse = Game.of(HORSE), farmer = Game.of(FARMER);
        assertEquals(8, Game.tile(Game.x(horse)));
        assertEquals(9, Game.tile(Game.y(horse)));
        assertEquals(Game.x(horse), Game.x(farmer));
        assertEquals(Game.y(horse), Game.y(farmer));
        GameContext.runner.start(0); // the next script keeps the slots
        DcomScriptRunner.setScript(Game.ops(2, 21, 1, 2, 19, 2, 3, 3, 0, 0, 1, 22, -1, 0, 8));
        Game.frames(1);
        assertEquals(-1, GameContext.getEntityKind(horse));
        // Removing the horse unlinks the farmer, so the farmer's later placement at tile x 3 is no
        // longer overwritten.
        assertEquals(3, Game.tile(Game.x(farmer))); // no longer carried
    }

    @Test
    public void configureValuesAndPlayerRestriction() throws Exception {
        Game.script(Game.player(), Game.spawn(1, 1, FARMER, 3, 0, 0), Game.ops(2, 22, 1, 5, 2), Game.ops(2, 22, 0, 4, 0),
                Game.ops(2, 18, 1, 256, 512, 512, 0, 1), Game.ops(2, 5, 1, 18, 1, 0, 0, 0), Game.ops(2, 16, 1), Game.hold());
        Game.frames(1);
        int p = GameContext.getPlayerEntity(), farmer = Game.of(FARMER);
        assertEquals(5, health(farmer));
        int x = Game.x(farmer);
        Game.frames(1);
        // Moves the configured 256 units in one frame along x, its first axis.
        assertEquals(x + 256, Game.x(farmer)); // configured speed, toward the field
        x = Game.x(p);
        Game.down(KeyConfig.getKeyR());
        Game.frames(2);
        Game.canvas.keyReleased(KeyConfig.getKeyR());
        // A nonzero restriction keeps frame from calling movePlayer.
        assertEquals(x, Game.x(p)); // restricted: no move
        GameContext.placeEntity(farmer, 4, 3, 0);
        Game.press(KeyConfig.getKeyCentre());
        // Fire is ignored too, because keyPressed hits only when restriction is 0.
        assertEquals(5, health(farmer)); // nor hit
        GameContext.hit(farmer, p);
        // hit called directly skips the restriction check, which only keyPressed and frame make.
        assertEquals(2, health(p)); // strength 2
    }
}
