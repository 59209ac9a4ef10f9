/*
 * Runs the game on a 176 by 220 canvas. A background thread calls frame about every 66 ms; each
 * frame moves the player from the held keys, advances every alive entity's standing order, runs
 * the script, snaps carried entities onto their carriers and centres the scroll on the player
 * before asking for a repaint. Entity state lives in one flat int table in static fields, which
 * the script runner and tile map reach through the public entity and flow methods. init must run
 * first, since it loads every resource before starting the thread. frame, paint and the locked
 * part of keyPressed all synchronize on this canvas, so a paint never sees a half-applied frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's canvas: frame loop, entity table, script controller and drawing.
public final class GameContext extends Canvas implements Runnable {

    /**
     * Created in init; paint uses it for the timer digits and the box text.
     */
    public static GameFont font = null;

    /**
     * 15 frames of 66 ms make 990 ms, so cooldowns and the timer count seconds as
     * FRAMES_PER_SECOND frames.
     */
    static final int FRAME_MS = 66;
    static final int FRAMES_PER_SECOND = 15;

    // Entity records: STRIDE ints each; x at +1, y at +2 and the waypoint index at +15, as
    // TileMap.findAvoidanceTile reads them. Positions are the footprint's centre, in map units.
    static final int MAX_ENTITIES = 16;
    /**
     * One int for each of the 25 field offsets 0..24 below.
     */
    static final int STRIDE = 25;
    static final int USED = 0, X = 1, Y = 2, Z = 3, KIND = 4, SPRITE = 5, HEALTH = 6, STRENGTH = 7,
            ALIVE = 8, KEEP_ALIVE = 9, ORDER = 10, ORDER_A = 11, ORDER_B = 12, ORDER_C = 13, LINK = 14,
            WAYPOINT = 15, SPEED = 16, WIDTH = 17, DEPTH = 18, TRANSFORM = 19, MOVER = 20, FOE = 21,
            FOE_RANGE = 22, COOLDOWN = 23, DETOUR = 24;
    /**
     * Entity e occupies entities[e*STRIDE] to entities[e*STRIDE+24]; for e = 3 that is 75..99.
     * Every loop and createEntity start at slot 1, so slot 0 is never used.
     */
    static int[] entities = new int[MAX_ENTITIES * STRIDE];
    // 3 shorts an entity: detour tile x, y and the test type that findAvoidanceTile tries next
    static short[] waypoints = new short[MAX_ENTITIES * 3];
    /**
     * -1 when no entity is bound as the player; valid(-1) is false, so player checks fail quietly.
     */
    static int player = -1;
    /**
     * Any nonzero value stops movePlayer in frame and blocks fire from hitting in keyPressed; hit
     * called directly ignores it.
     */
    static int restriction = 0;
    // 1 script toggle, 2 mini-game won, 1024 the player rides
    static int stateFlags = 0;

    // what is open over the map
    static final int NONE = 0, CONVERSATION = 1, MINIGAME = 2, END = 3;
    /**
     * While box is not NONE, frame skips movement, orders and the script, so the world freezes.
     * keyPressed closes only CONVERSATION and MINIGAME.
     */
    static int box = NONE;
    /**
     * Written together by openBox and read by paint to place and fill the box.
     */
    static int boxRow, boxX, boxY, boxHeight, boxMargin, miniGame;

    // what the script asks to draw this frame
    static int[] markers = new int[3 * 8];
    /**
     * Reset to 0 at the start of every unboxed frame, with hintObject and timerFrames, so the
     * script must set them again each frame to keep them shown.
     */
    static int markerCount = 0;
    static int hintObject = -1;
    static int timerFrames = -1;

    // icons in /chars.spr
    static final int MARKER_SPRITE = 5, HINT_SPRITE = 8, TIMER_SPRITE = 9;

    /**
     * Single bits, so held can record several directions at once.
     */
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;

    static GameContext instance = null;
    static TileMap map;
    static DcomScriptRunner runner;
    /**
     * Lines read from /text.dat; boxRow indexes this array.
     */
    static String[] rows = new String[32];
    static int[] tilesDef, charsDef;
    static Image tilesImg, charsImg;
    /**
     * Cleared by cleanup to end run's loop; frame and paint also check it under the lock.
     */
    static boolean running = false;
    static boolean paused = false;
    static boolean showOrigin = false;
    /**
     * Bitmask of the direction keys now down, set by keyPressed and cleared by keyReleased.
     */
    static int held = 0;

    private final TagMIDlet midlet;
    /**
     * Seven ints an entry, since buildDrawList's result is divided by 7; 1855 ints hold 265
     * entries.
     */
    private final int[] drawList = new int[7 * 8 * 33 + 7];
    /**
     * Ten ints a figure, one figure for each of the 16 entity slots.
     */
    private final int[] nodes = new int[10 * MAX_ENTITIES];

    public GameContext(TagMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * Registers this canvas with the static collaborators, then loads every resource. Any
     * IOException becomes a RuntimeException, so a missing file aborts init before running is set
     * and the thread starts.
     */
    public void init() {
        instance = this;
        TileMap.setContext(this);
        DcomScriptRunner.setController(this);
        SpriteRenderer.setCanvas(this);
        font = new GameFont();
        try {
            KeyConfig keys = new KeyConfig();
            keys.loadKeys("/keys.txt");
            keys.readLines("/text.dat", rows);
            map = new TileMap();
            map.loadTileData("/level.map", "/level.flg");
            map.loadObjectData("/level.obj");
            map.loadSpawnpointData("/level.spn");
            tilesDef = SpriteRenderer.loadSpriteData("/tiles.spr");
            tilesImg = Image.createImage("/tiles.png");
            charsDef = SpriteRenderer.loadSpriteData("/chars.spr");
            charsImg = Image.createImage("/chars.png");
            // /level.dcm holds an int count followed by that many ints, read big-endian by
            // DataInputStream.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level.dcm"));
            int[] script = new int[in.readInt()];
            for (int i = 0; i < script.length; i++) {
                script[i] = in.readInt();
            }
            in.close();
            runner = new DcomScriptRunner();
            runner.start(1);
            DcomScriptRunner.setScript(script);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // running must be true before the thread starts, or run's loop would exit at once.
        running = true;
        paused = false;
        new Thread(this).start();
    }

    /**
     * Pairs with hideNotify: while hidden, run keeps sleeping but skips frame.
     */
    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
    }

    /**
     * Clears running before taking the lock, so a frame or paint that gets the lock next returns
     * early instead of using the released tile data.
     */
    public static void cleanup() {
        running = false;
        synchronized (instance) {
            map.releaseTileData();
            map.reset();
        }
    }

    /**
     * Sleeps for what is left of 66 ms: a frame taking 20 ms is followed by 46 ms of sleep. A
     * frame longer than 66 ms still sleeps 1 ms, and an interrupt ends the thread.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frame();
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // One frame: what the frame thread calls, then a repaint.
    public synchronized void frame() {
        // Order matters: the player moves first, then each entity's order, then the script sees
        // the new positions. Only after all of this are riders copied onto their carriers, so they
        // end the frame on them.
        if (!running) return;
        if (box == NONE) {
            markerCount = 0;
            hintObject = -1;
            timerFrames = -1;
            if (restriction == 0) movePlayer();
            for (int e = 1; e < MAX_ENTITIES; e++) {
                if (isEntityAlive(e)) carryOutOrder(e);
            }
            int result = runner.run();
            if (result != 0) {
                // The runner's result is one above the text row: a result of 3 shows row 2.
                endScript(result - 1);
            } else if (box != END && runner.process() != 0) {
                endScript(1);
            }
            // carried entities take their carrier's position
            for (int e = 1; e < MAX_ENTITIES; e++) {
                int o = e * STRIDE;
                // Copies x, y and z each frame, so a carried entity's own position is replaced by
                // its carrier's while it stays linked.
                if (entities[o + USED] != 0 && valid(entities[o + LINK])) {
                    int c = entities[o + LINK] * STRIDE;
                    entities[o + X] = entities[c + X];
                    entities[o + Y] = entities[c + Y];
                    entities[o + Z] = entities[c + Z];
                }
            }
            if (valid(player)) {
                int o = player * STRIDE;
                // Subtracting 88 and 110, half of the 176 by 220 screen, puts the player's screen
                // point at the centre.
                map.setScrollX(TileMap.isoScreenX(entities[o + X], entities[o + Y]) - 88);
                map.setScrollY(TileMap.isoScreenYHeight(entities[o + X], entities[o + Y], entities[o + Z]) - 110);
            }
        }
        repaint();
    }

    // ---------------------------------------------------------------- keys

    private static int direction(int key) {
        // Each direction answers to its configured arrow key and a number key; any other key gives
        // 0 and leaves held unchanged.
        if (key == KeyConfig.getKeyU() || key == KeyConfig.getKey2()) return UP;
        if (key == KeyConfig.getKeyD() || key == KeyConfig.getKey8()) return DOWN;
        if (key == KeyConfig.getKeyL() || key == KeyConfig.getKey4()) return LEFT;
        if (key == KeyConfig.getKeyR() || key == KeyConfig.getKey6()) return RIGHT;
        return 0;
    }

    protected void keyPressed(int key) {
        // held is updated outside the lock and before the exit check, so a direction key counts
        // even while a box is open.
        held |= direction(key);
        if (key == KeyConfig.getSoftRight()) {
            // Returns without a repaint, since the app is exiting.
            midlet.exitApp();
            return;
        }
        synchronized (this) {
            if (key == KeyConfig.getKeyP()) {
                showOrigin = !showOrigin;
            } else if (key == KeyConfig.getKeyCentre() || key == KeyConfig.getSoftCentre() || key == KeyConfig.getKey5()) {
                // Fire closes a conversation, wins a mini-game by setting bit 2, or, with nothing
                // open and no restriction, has the player hit the focused entity.
                if (box == CONVERSATION) {
                    box = NONE;
                } else if (box == MINIGAME) {
                    stateFlags |= 2;
                    box = NONE;
                } else if (box == NONE && restriction == 0) {
                    // getFocusedEntity returns -1 when nothing is in reach; hit then returns
                    // because isEntityAlive(-1) is false.
                    hit(player, getFocusedEntity());
                }
            } else if (key == KeyConfig.getSoftLeft() && box == MINIGAME) {
                // Soft left loses the mini-game by clearing bit 2; outside a mini-game it does
                // nothing.
                stateFlags &= ~2;
                box = NONE;
            }
        }
        repaint();
    }

    protected void keyReleased(int key) {
        held &= ~direction(key);
    }

    // the keys move the player, or the carrier it rides, one step straight across the screen
    private static void movePlayer() {
        if (!isEntityAlive(player)) return;
        // A riding player moves its carrier instead; the carrier's speed sets the step.
        int mover = body(player);
        int o = mover * STRIDE;
        int step = entities[o + SPEED];
        int dx = 0, dy = 0;
        if ((held & UP) != 0) { dx = -step; dy = -step; }
        else if ((held & DOWN) != 0) { dx = step; dy = step; }
        else if ((held & LEFT) != 0) { dx = -step; dy = step; }
        else if ((held & RIGHT) != 0) { dx = step; dy = -step; }
        // dx is nonzero whenever a direction is held and the speed is nonzero, so it stands for
        // both axes.
        if (dx != 0) tryMove(mover, entities[o + X] + dx, entities[o + Y] + dy);
    }

    // ---------------------------------------------------------------- movement and orders

    static boolean valid(int e) {
        // Checks only the slot and USED, so a dead entity stays valid and can still be linked,
        // placed or measured.
        return e >= 0 && e < MAX_ENTITIES && entities[e * STRIDE + USED] != 0;
    }

    // what moves an entity: the carrier it is linked to, else itself
    private static int body(int e) {
        // Falls back to e itself when LINK is -1 or names a removed slot.
        int c = entities[e * STRIDE + LINK];
        return valid(c) ? c : e;
    }

    /**
     * The footprint is w by d centred on (x, y): with w = 512 its left edge is x - 256. Any
     * nonzero answer from checkFootprintClear blocks the step, and the MOVER type lets different
     * kinds pass different terrain. z follows the ground height at the new point.
     */
    private static boolean tryMove(int e, int x, int y) {
        int o = e * STRIDE;
        int w = entities[o + WIDTH], d = entities[o + DEPTH];
        if (map.checkFootprintClear(entities[o + MOVER], x - w / 2, y - d / 2, entities[o + Z], w, d, 0) != 0) {
            return false;
        }
        entities[o + X] = x;
        entities[o + Y] = y;
        entities[o + Z] = map.getInterpolatedHeight(x, y);
        return true;
    }

    private static int clamp(int v, int limit) {
        // For a limit of 128, 300 becomes 128 and -50 stays -50, so a step never exceeds the speed
        // and the last step covers exactly the remainder.
        return v > limit ? limit : (v < -limit ? -limit : v);
    }

    // One step toward (gx, gy); a blocked step asks the map for a detour tile.
    private static void stepToward(int e, int gx, int gy, int speed) {
        // The carrier takes the step, and the detour state read here is the carrier's own.
        int m = body(e);
        int o = m * STRIDE;
        int w = entities[o + WAYPOINT];
        int x = entities[o + X], y = entities[o + Y];
        int tx = gx, ty = gy;
        if (entities[o + DETOUR] != 0) {
            // Adding 512, half a tile, aims at the centre of the detour tile.
            tx = TileMap.tileToPixel(waypoints[w]) + 512;
            ty = TileMap.tileToPixel(waypoints[w + 1]) + 512;
            // Exact equality is reachable because clamp makes the last step land exactly; on
            // arrival the detour ends and the real goal is aimed at again.
            if (tx == x && ty == y) {
                entities[o + DETOUR] = 0;
                tx = gx;
                ty = gy;
            }
        }
        int dx = clamp(tx - x, speed), dy = clamp(ty - y, speed);
        boolean moved;
        // the axis tried first follows the test type: after a detour along one axis, go on along the other
        if (waypoints[w + 2] == 0) {
            // Short-circuiting tries the second axis only when the first is zero or blocked, so
            // each frame moves along one axis: with dx = dy = 128 and test type 0, x advances
            // first and y only once x is done or blocked.
            moved = (dx != 0 && tryMove(m, x + dx, y)) || (dy != 0 && tryMove(m, x, y + dy));
        } else {
            moved = (dy != 0 && tryMove(m, x, y + dy)) || (dx != 0 && tryMove(m, x + dx, y));
        }
        // Only a step that was needed but failed on both axes asks for a detour. The goal is
        // passed in tiles, and a result of 1 means findAvoidanceTile has written a tile into this
        // entity's waypoint shorts.
        if (!moved && (dx != 0 || dy != 0)
                && map.findAvoidanceTile(entities, o, TileMap.pixelToTile(gx), TileMap.pixelToTile(gy), waypoints) == 1) {
            entities[o + DETOUR] = 1;
        }
    }

    // the larger of |dx| and |dy|, in map units
    private static int span(int e, int x, int y) {
        int o = e * STRIDE;
        // The Chebyshev distance: a diagonal offset counts the same as a straight one.
        return Math.max(Math.abs(entities[o + X] - x), Math.abs(entities[o + Y] - y));
    }

    // distance in tiles
    private static int distance(int e, int x, int y) {
        // A tile spans 1024 map units, so a span of 1535 is 1 tile and 2048 is 2.
        return span(e, x, y) >> 10;
    }

    private static int distance(int a, int b) {
        return distance(a, entities[b * STRIDE + X], entities[b * STRIDE + Y]);
    }

    private static void carryOutOrder(int e) {
        // A foe that comes within FOE_RANGE tiles turns the order into an attack on it. FOE is
        // cleared so this happens once, and the new order is acted on in the same call.
        int o = e * STRIDE;
        int foe = entities[o + FOE];
        if (valid(foe) && distance(e, foe) <= entities[o + FOE_RANGE]) {
            entities[o + FOE] = -1;
            sendEntityCommand(e, 10, foe, 0, 0);
        }
        int a = entities[o + ORDER_A];
        int speed = entities[o + SPEED];
        switch (entities[o + ORDER]) {
            // Follows, stopping within 1 tile.
            case 4:
                if (valid(a) && distance(e, a) > 1) stepToward(e, entities[a * STRIDE + X], entities[a * STRIDE + Y], speed);
                break;
            // Approaches to within 1 tile, then hits. sendEntityCommand zeroes COOLDOWN, so the
            // first hit lands in the first frame in reach (0 becomes -1); later hits come every 15
            // frames.
            case 10:
                if (!isEntityAlive(a)) break;
                if (distance(e, a) > 1) {
                    stepToward(e, entities[a * STRIDE + X], entities[a * STRIDE + Y], speed);
                } else if (--entities[o + COOLDOWN] <= 0) {
                    hit(e, a);
                    entities[o + COOLDOWN] = FRAMES_PER_SECOND;
                }
                break;
            case 11:
                // Flees while closer than 4 tiles and stops once 4 or more away.
                if (valid(a) && distance(e, a) < 4) {
                    // Aims at the other entity's position mirrored through this one: self at x
                    // 5000 and other at 4000 gives 6000, straight away.
                    stepToward(e, 2 * entities[o + X] - entities[a * STRIDE + X], 2 * entities[o + Y] - entities[a * STRIDE + Y], speed);
                }
                break;
            case 17:
                // Keeps ORDER_B tiles off, at ORDER_C percent of the speed: 128 at 50 gives 64. An
                // ORDER_C of 0 gives no step at all.
                if (valid(a) && distance(e, a) > entities[o + ORDER_B]) {
                    stepToward(e, entities[a * STRIDE + X], entities[a * STRIDE + Y], speed * entities[o + ORDER_C] / 100);
                }
                break;
            // Any order value other than 4, 10, 11, 17 and 18 leaves the entity standing.
            case 18:
                goToObject(e, a);
                break;
        }
    }

    private static void goToObject(int e, int object) {
        int ox = map.getObjectXPixels(object), oy = map.getObjectYPixels(object);
        // Negative coordinates mean the map has no such object. The walk stops once the entity is
        // within the same 1024-unit span, distance 0.
        if (ox >= 0 && oy >= 0 && distance(e, ox, oy) > 0) {
            // The goal is the object's tile centre, half a tile past its coordinates.
            stepToward(e, ox + 512, oy + 512, entities[e * STRIDE + SPEED]);
        }
    }

    // a hit takes the attacker's strength (0 counts as 1) off the target's health; at 0 it dies
    static void hit(int attacker, int target) {
        if (!isEntityAlive(attacker) || !isEntityAlive(target)) return;
        int t = target * STRIDE;
        int strength = entities[attacker * STRIDE + STRENGTH];
        // Example: health 3 hit with strength 0 leaves 2.
        int health = entities[t + HEALTH] - (strength == 0 ? 1 : strength);
        if (health <= 0) {
            // A kept-alive target is held at 1 health; any other stops at 0 with ALIVE cleared.
            // Its slot stays used, so it remains valid but is skipped by orders, focus and
            // drawing.
            if (entities[t + KEEP_ALIVE] != 0) {
                health = 1;
            } else {
                health = 0;
                entities[t + ALIVE] = 0;
            }
        }
        entities[t + HEALTH] = health;
    }

    // ---------------------------------------------------------------- entities (DcomScriptRunner)

    public int createEntity(int pos, int kind, int param, int extra) {
        // Negative spawn coordinates mean no such spawn point, and -1 is returned before a slot is
        // taken.
        int x = map.getSpawnpointX(pos), y = map.getSpawnpointY(pos);
        if (x < 0 || y < 0) return -1;
        // id 0 stays unused: the script passes 0 as "no owner"
        for (int e = 1; e < MAX_ENTITIES; e++) {
            int o = e * STRIDE;
            if (entities[o + USED] == 0) {
                // Zeroing the whole record first leaves no values behind from a removed entity.
                for (int i = 0; i < STRIDE; i++) {
                    entities[o + i] = 0;
                }
                entities[o + USED] = 1;
                // The spawn point's corner plus half a tile puts the entity at the tile's centre.
                entities[o + X] = x + 512;
                entities[o + Y] = y + 512;
                entities[o + Z] = map.getInterpolatedHeight(x + 512, y + 512);
                entities[o + KIND] = kind;
                entities[o + SPRITE] = param;
                // An extra of 0 still gives 1 health, so a new entity is never born dead.
                entities[o + HEALTH] = extra == 0 ? 1 : extra;
                entities[o + ALIVE] = 1;
                entities[o + LINK] = -1;
                // Each slot owns the three waypoint shorts at e*3; test type 0 makes stepToward
                // try x first.
                entities[o + WAYPOINT] = e * 3;
                waypoints[e * 3 + 2] = 0;
                entities[o + SPEED] = 128;
                // Defaults: half a tile square, 128 units a step, and the kind as mover type,
                // until configureEntity changes them.
                entities[o + WIDTH] = 512;
                entities[o + DEPTH] = 512;
                entities[o + MOVER] = kind;
                entities[o + FOE] = -1;
                return e;
            }
        }
        // All 15 usable slots are taken.
        return -1;
    }

    public void removeEntity(int e) {
        if (!valid(e)) return;
        entities[e * STRIDE + USED] = 0;
        // Unlinks every rider of e, so none goes on copying a freed slot's position.
        for (int f = 1; f < MAX_ENTITIES; f++) {
            if (entities[f * STRIDE + LINK] == e) entities[f * STRIDE + LINK] = -1;
        }
        if (player == e) player = -1;
        // Clears the riding flag only when a player remains and is no longer carried.
        if (valid(player) && entities[player * STRIDE + LINK] == -1) stateFlags &= ~1024;
    }

    public static int getEntityKind(int e) {
        // -1 for an unused slot lets callers test for absence without calling valid.
        return valid(e) ? entities[e * STRIDE + KIND] : -1;
    }

    public static void setEntityParam(int e, int p) {
        if (valid(e)) entities[e * STRIDE + SPRITE] = p;
    }

    public static int getEntityX(int e) {
        return valid(e) ? entities[e * STRIDE + X] : -1;
    }

    public static int getEntityY(int e) {
        return valid(e) ? entities[e * STRIDE + Y] : -1;
    }

    public static int findEntityOfKind(int kind) {
        for (int e = 1; e < MAX_ENTITIES; e++) {
            // Returns the lowest alive slot of that kind; dead ones are skipped.
            if (isEntityAlive(e) && entities[e * STRIDE + KIND] == kind) return e;
        }
        return -1;
    }

    public static boolean isMountKind(int e) {
        int kind = getEntityKind(e);
        // Kinds 2, 3 and 4 count as mounts.
        return kind >= 2 && kind <= 4;
    }

    public void bindToPlayer(int e) {
        if (valid(e)) player = e;
    }

    public static int getPlayerEntity() {
        return player;
    }

    public static void setEntityPrimaryValue(int e, int v) {
        // Sets HEALTH only; ALIVE is left as it is, so a 0 here does not kill.
        if (valid(e)) entities[e * STRIDE + HEALTH] = v;
    }

    public static void setEntitySecondaryValue(int e, int v) {
        // STRENGTH is what hit takes off a target.
        if (valid(e)) entities[e * STRIDE + STRENGTH] = v;
    }

    public static void keepEntityAlive(int e) {
        if (!valid(e)) return;
        int o = e * STRIDE;
        entities[o + KEEP_ALIVE] = 1;
        // Also revives an entity already dead, with 1 health.
        if (entities[o + ALIVE] == 0) {
            entities[o + ALIVE] = 1;
            entities[o + HEALTH] = 1;
        }
    }

    public static void configureEntity(int e, int speed, int width, int depth, int transform, int moverType) {
        if (!valid(e)) return;
        int o = e * STRIDE;
        entities[o + SPEED] = speed;
        entities[o + WIDTH] = width;
        entities[o + DEPTH] = depth;
        entities[o + TRANSFORM] = transform;
        entities[o + MOVER] = moverType;
    }

    public static void placeEntity(int e, int x, int y, int z) {
        if (!valid(e)) return;
        int o = e * STRIDE;
        // Takes tile coordinates and centres the entity in that tile; a z of 0 means ground
        // height.
        entities[o + X] = TileMap.tileToPixel(x) + 512;
        entities[o + Y] = TileMap.tileToPixel(y) + 512;
        entities[o + Z] = z != 0 ? z : map.getInterpolatedHeight(entities[o + X], entities[o + Y]);
        // A detour planned from the old position no longer applies.
        entities[o + DETOUR] = 0;
    }

    public static void sendEntityCommand(int e, int order, int a, int b, int c) {
        if (!valid(e)) return;
        int o = e * STRIDE;
        entities[o + ORDER] = order;
        entities[o + ORDER_A] = a;
        entities[o + ORDER_B] = b;
        entities[o + ORDER_C] = c;
        // A zero cooldown lets a new attack order strike in its first frame in reach.
        entities[o + COOLDOWN] = 0;
        entities[o + DETOUR] = 0;
    }

    public void linkEntities(int a, int b) {
        // Makes a carried by b; frame then copies b's position onto a each frame.
        if (valid(a) && valid(b)) entities[a * STRIDE + LINK] = b;
    }

    public void relateEntities(int a, int b, int range) {
        if (!valid(a) || !valid(b)) return;
        // FOE_RANGE is in tiles and is checked in carryOutOrder each frame.
        entities[a * STRIDE + FOE] = b;
        entities[a * STRIDE + FOE_RANGE] = range;
    }

    // the rider is carried by the carrier; when the player is rider or owner, the player rides it
    public int mountEntity(int rider, int carrier, int owner, int flags, boolean riderIsMount) {
        if (!valid(rider) || !valid(carrier)) return -1;
        linkEntities(rider, carrier);
        // The player is linked to the same carrier and the riding flag 1024 is set, so getMode and
        // the keys treat the player as riding.
        if (valid(player) && (rider == player || owner == player)) {
            linkEntities(player, carrier);
            stateFlags |= 1024;
        }
        return -1;
    }

    public static void setPlayerRestriction(int r) {
        restriction = r;
    }

    public static int getMode() {
        // -1 while the player rides, else 0.
        return (stateFlags & 1024) != 0 ? -1 : 0;
    }

    // ---------------------------------------------------------------- objectives and flow

    public static boolean isEntityAtTarget(int e, int object, int radius) {
        int ox = map.getObjectXPixels(object), oy = map.getObjectYPixels(object);
        // radius is in tiles from the object's coordinates; a radius of 0 needs both axes within
        // 1023 units.
        return valid(e) && ox >= 0 && oy >= 0 && distance(e, ox, oy) <= radius;
    }

    // the player's carrier and whoever rides with an entity count as part of it
    private static boolean together(int e, int f) {
        int le = entities[e * STRIDE + LINK], lf = entities[f * STRIDE + LINK];
        // True when f is e, e's carrier, one of e's riders, or shares e's carrier. The le >= 0
        // test keeps two uncarried entities, both with LINK -1, from matching.
        return f == e || f == le || lf == e || (le >= 0 && lf == le);
    }

    public static boolean checkEntityTarget(int e, int object) {
        int ox = map.getObjectXPixels(object), oy = map.getObjectYPixels(object);
        if (!valid(e) || ox < 0 || oy < 0) return false;
        for (int f = 1; f < MAX_ENTITIES; f++) {
            // True when any alive entity outside e's group stands within 1 tile of the object.
            if (isEntityAlive(f) && !together(e, f) && distance(f, ox, oy) <= 1) return true;
        }
        return false;
    }

    public int updateEscort(int e, int object, boolean move) {
        int ox = map.getObjectXPixels(object), oy = map.getObjectYPixels(object);
        if (!valid(e) || ox < 0 || oy < 0) return -1;
        // The escort moves only while the player is within 3 tiles; it always reports its tile
        // distance to the object, or -1 when e or the object is missing.
        if (move && isEntityAlive(e) && valid(player) && distance(player, e) <= 3) goToObject(e, object);
        return distance(e, ox, oy);
    }

    public static boolean hasEntityReachedEntity(int a, int b) {
        return areEntitiesWithin(a, b, 1);
    }

    public static boolean isEntityWithinRange(int e, int range) {
        return areEntitiesWithin(e, player, range);
    }

    public static boolean areEntitiesWithin(int a, int b, int d) {
        // Tile distance in both axes; dead but valid entities still count.
        return valid(a) && valid(b) && distance(a, b) <= d;
    }

    public static boolean isEntityVisible(int e) {
        if (!valid(e)) return false;
        int o = e * STRIDE;
        return TileMap.isInsideViewport(map.viewX(entities[o + X], entities[o + Y]),
                map.viewY(entities[o + X], entities[o + Y], entities[o + Z]), 0);
    }

    public static boolean isEntityAlive(int e) {
        return valid(e) && entities[e * STRIDE + ALIVE] != 0;
    }

    public static boolean isEntityInZone(int e, int zone) {
        if (!valid(e)) return false;
        int o = e * STRIDE;
        int w = entities[o + WIDTH], d = entities[o + DEPTH];
        // Tests the whole footprint, placed as in tryMove, against the zone value.
        return map.containsTileValue(zone, entities[o + X] - w / 2, entities[o + Y] - d / 2, w, d) == 1;
    }

    public static void triggerZoneEvent(int order, int a, int e) {
        // ORDER_C of 100 means that, for order 17, the entity moves at full speed.
        sendEntityCommand(e, order, a, 0, 100);
    }

    public static void setMarker(int type, int x, int y) {
        if (markerCount < markers.length / 3) {
            markers[markerCount * 3] = type;
            markers[markerCount * 3 + 1] = x;
            markers[markerCount * 3 + 2] = y;
            markerCount++;
        }
    }

    public void setHint(int type, int object) {
        hintObject = object;
    }

    public static void showTimer(int t) {
        timerFrames = t;
    }

    // the nearest other alive entity within 1 tile of the player
    public int getFocusedEntity() {
        if (!isEntityAlive(player)) return -1;
        int best = -1, bestDistance = Integer.MAX_VALUE;
        for (int e = 1; e < MAX_ENTITIES; e++) {
            if (!isEntityAlive(e) || together(player, e)) continue;
            int d = span(player, entities[e * STRIDE + X], entities[e * STRIDE + Y]);
            // The filter is within 1 tile, but raw spans are compared so the nearer wins; on equal
            // spans the lower slot stays chosen.
            if (d >> 10 <= 1 && d < bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        return best;
    }

    private static void openBox(int kind, int row, int x, int y, int height, int margin) {
        box = kind;
        boxRow = row;
        boxX = x;
        boxY = y;
        boxHeight = height;
        boxMargin = margin;
    }

    public void startConversation(int row) {
        // At y 141 with height 75 the box ends at 216, inside the 220-pixel screen.
        openBox(CONVERSATION, row, 0, 141, 75, 8);
    }

    public static boolean isWaitFinished() {
        // True for every box but a conversation, so the script's wait ends once fire closes it.
        return box != CONVERSATION;
    }

    // stands in for the mini-games, which no file holds: fire wins, soft left loses
    public void startMiniGame(int id, int clearFlag) {
        // Removes every entity but the player; slots are freed for new spawns.
        if (clearFlag == 1) {
            for (int e = 1; e < MAX_ENTITIES; e++) {
                if (e != player) removeEntity(e);
            }
        }
        miniGame = id;
        openBox(MINIGAME, -1, 0, 60, 75, 8);
    }

    public boolean hasFlags(int mask) {
        return (stateFlags & mask) != 0;
    }

    public static void setScriptToggle(boolean on) {
        if (on) stateFlags |= 1;
        else stateFlags &= ~1;
    }

    public int evaluateCondition(int mask) {
        // 0 means undecided while a conversation or mini-game is open; then 2 if any bit of mask
        // is set, else 1.
        if (box == CONVERSATION || box == MINIGAME) return 0;
        return hasFlags(mask) ? 2 : 1;
    }

    public void endScript(int row) {
        openBox(END, row, 0, 25, 75, 8);
    }

    public void showFailure(int row, int x, int y, int height, int margin) {
        openBox(END, row, x, y, height, margin);
    }

    // ---------------------------------------------------------------- drawing

    // entity figures as linked nodes of 10 ints (next at +9), sorted by their bottom edge
    private int buildNodes() {
        // Builds a list sorted by bottom edge, from top of screen to bottom. An equal bottom goes
        // after the existing nodes, so figures with the same bottom keep slot order. -1 ends the
        // list and is returned when nothing is alive.
        int head = -1;
        int n = 0;
        for (int e = 1; e < MAX_ENTITIES; e++) {
            if (!isEntityAlive(e)) continue;
            int o = e * STRIDE;
            int node = n * 10;
            n++;
            nodes[node] = entities[o + SPRITE];
            nodes[node + 1] = map.viewX(entities[o + X], entities[o + Y]) - 25;
            // a carried figure sits on its carrier
            nodes[node + 2] = map.viewY(entities[o + X], entities[o + Y], entities[o + Z]) - 151 - (valid(entities[o + LINK]) ? 8 : 0);
            nodes[node + 3] = entities[o + TRANSFORM];
            int bottom = SpriteRenderer.getLinkedSpriteBottom(nodes, node, charsDef);
            // The new node becomes the head when the list is empty or the head's bottom lies below
            // it.
            if (head == -1 || SpriteRenderer.getLinkedSpriteBottom(nodes, head, charsDef) > bottom) {
                nodes[node + 9] = head;
                head = node;
            } else {
                int p = head;
                while (nodes[p + 9] != -1 && SpriteRenderer.getLinkedSpriteBottom(nodes, nodes[p + 9], charsDef) <= bottom) {
                    p = nodes[p + 9];
                }
                nodes[node + 9] = nodes[p + 9];
                nodes[p + 9] = node;
            }
        }
        return head;
    }

    private static void drawIcon(Graphics g, int sprite, int x, int y) {
        SpriteRenderer.drawSprite(g, charsImg, charsDef, sprite, x - 25, y - 151, 0);
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        synchronized (this) {
            if (!running) return;
            // Layer 0 of the map is drawn first and in full, under everything.
            SpriteRenderer.drawSprites(g, tilesImg, tilesDef, drawList, map.buildDrawList(drawList, 0) / 7);
            int tileCount = map.buildDrawList(drawList, 1) / 7;
            int head = buildNodes();
            int i = 0;
            // Layer 1 tiles and figures are merged by bottom edge: figures up to the next tile's
            // bottom are drawn, then tiles up to the next figure's bottom, so lower things cover
            // higher ones. Figures left over are drawn after the loop.
            while (i < tileCount) {
                head = SpriteRenderer.drawLinkedSpritesUntil(g, charsImg, charsDef, nodes, head,
                        SpriteRenderer.getSpriteBottom(drawList, i, tileCount, tilesDef));
                i = SpriteRenderer.drawSpritesUntil(g, tilesImg, tilesDef, drawList, i, tileCount,
                        SpriteRenderer.getLinkedSpriteBottom(nodes, head, charsDef));
            }
            SpriteRenderer.drawLinkedSprites(g, charsImg, charsDef, nodes, head);

            for (int m = 0; m < markerCount; m++) {
                int x = markers[m * 3 + 1], y = markers[m * 3 + 2];
                // The marker's type picks the sprite after MARKER_SPRITE: type 0 is sprite 5, type
                // 1 is sprite 6.
                drawIcon(g, MARKER_SPRITE + markers[m * 3], map.viewX(x, y), map.viewY(x, y, map.getInterpolatedHeight(x, y)) - 34);
            }
            if (hintObject >= 0) {
                int x = map.getObjectXPixels(hintObject) + 512, y = map.getObjectYPixels(hintObject) + 512;
                int sx = map.viewX(x, y), sy = map.viewY(x, y, map.getInterpolatedHeight(x, y)) - 12;
                // held to the screen's edge when the object is off screen
                drawIcon(g, HINT_SPRITE, Math.max(8, Math.min(168, sx)), Math.max(8, Math.min(212, sy)));
            }
            if (timerFrames >= 0) {
                drawIcon(g, TIMER_SPRITE, 130, 10);
                // Whole seconds, rounded down: 44 frames show 2.
                font.drawString(g, Integer.toString(timerFrames / FRAMES_PER_SECOND), 142, 3, false);
            }
            if (showOrigin) {
                map.drawOriginLabel(g, 20);
            }
            if (box != NONE) {
                g.setColor(0x202060);
                // Spans the screen with boxX pixels left free on each side; drawRect takes one
                // pixel less because it covers width plus one.
                g.fillRect(boxX, boxY, 176 - 2 * boxX, boxHeight);
                g.setColor(0xFFFFFF);
                g.drawRect(boxX, boxY, 175 - 2 * boxX, boxHeight - 1);
                String text = box == MINIGAME
                        ? new StringBuffer().append("Mini-game ").append(miniGame).append("\nFire: win\nSoft left: lose").toString()
                        : rows[boxRow];
                int y = boxY + boxMargin;
                int start = 0;
                // Splits the text on newlines, one default-font line height apart, the same font
                // GameFont draws with.
                while (start <= text.length()) {
                    int end = text.indexOf('\n', start);
                    if (end < 0) end = text.length();
                    font.drawString(g, text.substring(start, end), boxX + boxMargin, y, false);
                    y += Font.getDefaultFont().getHeight();
                    start = end + 1;
                }
            }
        }
    }
}
