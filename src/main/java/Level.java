/*
 * Holds the whole play state of one stage in parallel static arrays indexed by object id, and runs
 * that state tick by tick. The constructor loads the sprites and fills the free-id stack.
 * loadLevel reads one stage from /lev.dat, spawns its objects and builds the platform, zone,
 * hazard and fire tables. Each updateFrame moves the hero through updateHero, steps every visible
 * object through updateObject, scrolls the camera and ages effects, while drawObjects renders the
 * same active list from its end. Id 0 is treated as the hero throughout, and the collision helpers
 * compare per-frame boxes from frameData with each other or with the level tables.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Level {

    /**
     * Shared canvas used for sounds, floating text, nextStage and gameOver. Nothing in this class
     * assigns it, so it must be set before updateFrame, addPoints or hurtHero reach a call through
     * it.
     */
    public static GameCanvas canvas;

    /**
     * Single generator behind randomInt, shared by every static and instance caller.
     */
    public static Random random = new Random();
    /**
     * Tick counter advanced once per updateFrame while GameCanvas.state is 1. Bit 0 gates
     * half-speed behaviour, since many updates run only when frame & 1 is 0. Bit 1, read as frame
     * >> 1 & 1, flips every two ticks and drives blinking in drawObjects.
     */
    public static int frame = 0;

    /**
     * Sprites indexed by object type. The constructor leaves types 3 and 19 null, which is why
     * drawObjects gives those two types fixed box sizes and draws them with sprites 11 and 18.
     */
    public static Sprite[] sprites = new Sprite[36];
    /**
     * Box table per type and direction. As it is read throughout, data[frame] is an offset. Offset
     * + 1 to + 4 hold the body box (left, top, width, height relative to objX and objY), and
     * offset + 5 to + 8 hold the attack box read by attackHits. loadLevel and the ridden-platform
     * code read frame 0 of direction 0.
     */
    public static byte[][][] frameData = new byte[36][2][];
    /**
     * Effect sprites indexed by effect type 0 to 3. Index 2 is also used for fire strips and boss
     * flames, and index 3 is drawn over types 11 and 16 while they are in state 11.
     */
    public static Sprite[] effectSprites = new Sprite[4];
    public static Sprite bubbleSprite;
    public static Sprite starSprite;

    /**
     * Per-object fields, one slot per id, 200 ids in all. What a field means depends on the type:
     * objVx and objVy often hold a link to another id, a hit or volley counter, or a platform
     * index rather than a speed. objTimer serves as a countdown, an animation step or a
     * points-awarded flag.
     */
    public static int[] objType = new int[200];
    public static int[] objX = new int[200];
    public static int[] objY = new int[200];
    public static int[] objVx = new int[200];
    public static int[] objVy = new int[200];
    public static int[] objFrame = new int[200];
    public static int[] objState = new int[200];
    public static int[] objTimer = new int[200];

    /**
     * Written by drawObjects on every draw. updateFrame updates only ids marked true and removes
     * some invisible types, so culling also pauses off-screen objects.
     */
    public static boolean[] objVisible = new boolean[200];

    /**
     * Facing: 0 means facing toward increasing x and 1 toward decreasing x, as set by the hero's
     * right and left input. It selects the frameData row and is copied into the sprite's altMode
     * when drawn.
     */
    public static int[] objDir = new int[200];
    /**
     * These four names refer to the same arrays as objVx, objVy and objFrame, not to copies, so a
     * write through one is a write to the object field.
     */
    public static int[] spareVx = objVx;
    public static int[] spareVy = objVy;
    public static int[] spareFrame = objFrame;
    public static int[] spareExtra = objVx;

    /**
     * activeIds holds the live ids in its first activeCount entries, ordered by ascending
     * typePriority. freeIds is a stack of unused ids, and freeTop points at its top entry.
     */
    public static int[] activeIds = new int[200];
    public static int[] freeIds = new int[200];
    public static int freeTop;
    public static int activeCount;

    /**
     * Hero motion in its own units. heroX and heroVx are whole pixels, while heroYFixed and heroVy
     * carry four fractional bits: heroYFixed = 1600 means y = 100, and heroVy = -180 means 11.25
     * pixels up per tick. updateHero copies them into objX[0] and objY[0].
     */
    public static int heroX;
    public static int heroYFixed;
    public static int heroVx;
    public static int heroVy;

    /**
     * Cached hits for the hero: floorYFor, zoneIndexAt and hazardIndexAt test these entries before
     * scanning, so a hero that stays on the same entry is found without a scan.
     */
    public static int lastPlatformIndex = 0;
    public static int lastZoneIndex = 0;
    public static int lastHazardIndex = 0;
    /**
     * Id of the type 33 object the hero stood on during the last object pass, or -1. updateFrame
     * moves it and re-seats the hero before updateHero, then clears it, and the type 33 update
     * sets it again if the hero is still on top.
     */
    public static int riddenPlatform = -1;
    /**
     * Y of the top of the ridden platform's body box. The hero's y is set 32 pixels above it, 32
     * being the hero height used throughout.
     */
    public static int landingY;
    public static int pendingIndex = -1;
    public static int selectedIndex = -1;

    /**
     * True while a throw animation runs. updateHero counts objTimer[0] from 0 to 6 for it and will
     * not start another throw until it clears.
     */
    public static boolean throwPending = false;
    /**
     * Ticks of immunity left; hurtHero does nothing while this is positive. It is set to 20 when a
     * hurt hero lands with hearts left and decremented at the start of each updateHero.
     */
    public static int invulnTicks = 0;
    /**
     * lives counts spare tries and is decremented by respawnHero. hearts is the hit budget,
     * reduced by one per hit; once it is below 0 the hero no longer recovers from state 8, and
     * respawnHero runs when the hero is below the view.
     */
    public static int lives;
    public static int hearts;
    public static int score;
    /**
     * Points since the last extra life. addPoints awards a life each time this reaches 5000 and
     * keeps the remainder.
     */
    public static int pointsTowardLife;
    /**
     * Shots the hero can throw. Each throw takes one, and touching a lying type 13 pickup adds one
     * while ammo is below 99.
     */
    public static int ammo;
    /**
     * Hero position from the level's type 0 record, restored by respawnHero.
     */
    public static int startX;
    public static int startY;
    public static int spawnCounter;
    /**
     * Id of the type 17 object the hero hangs from while in state 10. updateHero moves that
     * object, and the type 17 update checks it before releasing the hero.
     */
    public static int grabbedIndex;
    /**
     * Ticks of time freeze left, set to 60 by pickups. While it is positive, most enemy updates
     * stop after their death and hit handling, and drawObjects blinks those enemy types during the
     * last 29 ticks.
     */
    public static int freezeTimer;
    /**
     * Recomputed on every draw: true when a type 22, 23, 28 or 31 object lies inside the 176 by
     * 176 view. Type 25 shots stop falling while it is true, and the energy bar is drawn only
     * then.
     */
    public static boolean bossVisible;
    /**
     * Hit points shared by whichever boss is on the stage. loadLevel sets 10 and every boss hit
     * takes one.
     */
    public static int energy;

    /**
     * Energy as drawn. updateFrame moves it one step toward energy each tick, so the bar grows
     * from 0 to 10 over ten ticks after loading and shrinks one pip per tick after a hit.
     */
    public static int displayEnergy;
    /**
     * Set once the type 31 death animation reaches its last frame; the type 35 object then starts
     * descending.
     */
    public static boolean levelComplete = false;

    /**
     * Packed effect list: only the first effectCount entries are live. updateEffects removes an
     * entry by copying the last one into its place. addEffect writes at effectCount, so the count
     * must stay under 100.
     */
    public static int[] effectX = new int[100];
    public static int[] effectY = new int[100];
    public static int[] effectDx = new int[100];
    public static int[] effectDy = new int[100];
    public static int[] effectLife = new int[100];
    public static int[] effectType = new int[100];
    public static int effectCount;

    /**
     * Ids of the type 4 and 20 objects in active-list order, rebuilt by each loadLevel. floorYFor
     * scans them when the hero is on no platform.
     */
    public static int springCount = 0;
    public static int[] springIds;

    /**
     * Horizontal surfaces, each with a left x, a right x and a top y. After loadLevel, entries 0
     * to platformCount - 1 hold the platforms read from the data, then the tops of the type 21
     * zones, and last the full-width ground. Entries after that, up to segmentCount, are extra
     * surfaces that only the type 14 drop in loadLevel scans.
     */
    public static short[] platformLeft;
    public static short[] platformRight;
    public static short[] platformY;
    public static int platformCount = 0;
    public static int segmentCount = 0;
    public static int lastSegmentIndex = 0;

    /**
     * Solid rectangles. The first zoneCount come from the level data and the next bonusZoneCount
     * are built from type 21 objects. zoneIndexAt checks only the type 21 rectangles for the hero
     * and most objects, and only the data rectangles for type 17.
     */
    public static short[] zoneLeft;
    public static short[] zoneTop;
    public static short[] zoneRight;
    public static short[] zoneBottom;
    public static int zoneCount = 0;
    public static int bonusZoneCount;

    /**
     * Rectangles read from the level data and tested by hazardIndexAt.
     */
    public static short[] hazardLeft;
    public static short[] hazardTop;
    public static short[] hazardRight;
    public static short[] hazardBottom;
    public static int hazardCount = 0;

    /**
     * Fire strips on the ground, given as x ranges. hitsFire tests objects at ground level against
     * them, and drawEffects animates the strips in view.
     */
    public static short[] fireStartX;
    public static short[] fireEndX;
    public static int fireCount = 0;

    /**
     * While true, hurtHero ignores all damage.
     */
    public static boolean paused = false;

    /**
     * Colours for floating text, one picked at random per message.
     */
    int[] messageColors = new int[]{0xffff00, 0xff0000, 0x00ff00, 0x00ffff, 0xff00ff};

    public static byte[][] levelData;
    Random instanceRandom = new Random();

    /**
     * Sort key per object type for activeIds: spawnObject places each id after every entry with a
     * lower or equal value. Drawing walks the list from the end, so lower values are drawn later.
     * The hero (type 0, value 10) is drawn over a type 1 object (value 35) but under a type 21
     * object (value 5).
     */
    public static int[] typePriority = new int[]{
            10, 35, 20, 50, 45, 15, 11, 12, 13, 14, 50, 28, 26, 9, 29, 8, 27, 6, 30, 50,
            40, 5, 21, 22, 26, 7, 31, 8, 21, 8, 16, 22, 40, 38, 8, 41
    };

    /**
     * Reads the effect sprites and then the object sprites from two resources. The same stream is
     * passed to each Sprite constructor in turn, so construction order ties each sprite to its
     * place in the resource: star, bubble, the four effects, then object types 0 to 35 without 3
     * and 19.
     */
    public Level() {
        try {
            InputStream in = getClass().getResourceAsStream("/effects.spr");
            starSprite = new Sprite(in, -1);
            bubbleSprite = new Sprite(in, -1);
            for (int i = 0; i < 4; i++) {
                effectSprites[i] = new Sprite(in, -1);
            }
            in.close();
            in = null;
            // The stream reference is dropped before collection is requested, so the effect
            // resource can be reclaimed before the object sprites are read.
            System.gc();

            in = getClass().getResourceAsStream("/obj.spr");
            int type;
            for (type = 0; type < 36; type++) {
                if ((type != 19) && (type != 3)) {
                    sprites[type] = new Sprite(in, type);
                }
            }
            in.close();
            in = null;
            System.gc();
            // Fills the stack in reverse so that freeIds[199] = 0 sits on top. The first
            // spawnObject returns id 0, the next id 1, and so on.
            for (int id = 0; id < 200; id++) {
                freeIds[id] = (200 - id - 1);
            }
            freeTop = 199;
            activeCount = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Takes the id on top of the free stack, clears its fields and inserts it into activeIds after
     * all entries with a lower or equal typePriority. With no free id left, freeIds[-1] throws
     * ArrayIndexOutOfBoundsException, so at most 200 objects can be live.
     */
    public int spawnObject(int type, int x, int y) {
        int id = freeIds[freeTop--];
        objType[id] = type;
        objX[id] = x;
        objY[id] = y;
        objVx[id] = 0;
        objVy[id] = 0;
        objFrame[id] = 0;
        objState[id] = 0;
        objTimer[id] = 0;
        objDir[id] = 0;
        // Spawning a type 0 also resets the hero mirrors; y = 100 gives heroYFixed = 1600.
        if (type == 0) {
            heroX = x;
            heroYFixed = y << 4;
            heroVx = 0;
            heroVy = 0;
        }
        objVisible[id] = true;
        int insertAt = 0;
        int prio = typePriority[objType[id]];
        // Linear scan for the first entry with a greater priority. Example: list priorities 10,
        // 20, 35 and a new value of 20 stop at index 2, giving 10, 20, 20, 35, so objects of equal
        // priority keep their spawn order.
        while (insertAt < activeCount && typePriority[objType[activeIds[insertAt]]] <= prio) {
            insertAt++;
        }
        // Shifts from the end so no entry is overwritten before it has moved.
        for (int i = activeCount; i > insertAt; i--) {
            activeIds[i] = activeIds[i - 1];
        }
        activeCount++;
        activeIds[insertAt] = id;
        return id;
    }

    /**
     * Appends one effect. effectLife counts up once per updateEffects and the entry is dropped
     * when it passes 4, so the start value fixes the lifetime. Type 0 starts at -6 and lasts 11
     * updates, type 1 starts at 0 and lasts 5, and other types start between -49 and -30 and last
     * 35 to 54.
     */
    public static void addEffect(int x, int y, int vx, int vy, int type) {
        effectX[effectCount] = x;
        effectY[effectCount] = y;
        effectDx[effectCount] = vx;
        effectDy[effectCount] = vy;
        if (type == 0) {
            effectLife[effectCount] = -6;
        } else {
            if (type == 1) {
                effectLife[effectCount] = 0;
            } else {
                effectLife[effectCount] = -30 - randomInt(20);
            }
        }
        effectType[effectCount] = type;
        effectCount++;
    }

    /**
     * Adds five type 0 effects, each offset by -1 to 1 pixels from (x, y) and drifting by -1 to 1
     * per tick on each axis.
     */
    public void spawnSparks(int x, int y) {
        for (int i = 0; i < 5; i++) {
            addEffect(x + randomInt(3) - 1, y + randomInt(3) - 1, randomInt(3) - 1, randomInt(3) - 1, 0);
        }
    }

    /**
     * Takes a slot in activeIds, not an id. Later entries move down one place and the id goes back
     * on the free stack. Its field values stay as they were, so callers may still read objX and
     * objY of the removed id, as the type 13 update does right after removing.
     */
    public void removeActive(int slot) {
        int id = activeIds[slot];
        activeCount--;
        for (int i = slot; i < activeCount; i++) {
            activeIds[i] = activeIds[i + 1];
        }
        freeIds[++freeTop] = id;
    }

    /**
     * Removes by id with a linear search and returns the id, or -1 if it is not active.
     */
    public int removeObject(int id) {
        for (int i = 0; i < activeCount; i++) {
            if (activeIds[i] == id) {
                removeActive(i);
                return id;
            }
        }
        return -1;
    }

    /**
     * Values for a new game: three hearts, three lives, three shots, no score and no timers.
     */
    public void resetCounters() {
        freezeTimer = 0;
        frame = 0;
        spawnCounter = 0;
        invulnTicks = 0;
        selectedIndex = -1;
        riddenPlatform = -1;
        hearts = lives = 3;
        score = 0;
        pointsTowardLife = 0;
        ammo = 3;
        throwPending = false;
    }

    /**
     * Resets per-stage state, then reads the entry for GameCanvas.stage from /lev.dat in this
     * order: object records, platform header and platforms, zones, extra surfaces, hazards and
     * fire strips. All 16-bit values are little-endian, read through readShort. Objects are
     * spawned as they are read, so the id stack must be reset first for the hero record to get id
     * 0.
     */
    public void loadLevel() {
        levelComplete = false;
        displayEnergy = 0;
        energy = 10;
        GameCanvas.effectCount = 0;
        // Same reverse fill as the constructor, so ids restart from 0 for every stage.
        for (int i = 0; i < 200; i++) {
            freeIds[i] = (200 - i - 1);
        }
        freeTop = 199;
        activeCount = 0;
        String resource = "/lev.dat";
        try {
            // The previous stage's tables are dropped before collection is requested, so the new
            // ones can be allocated.
            platformLeft = null;
            platformRight = null;
            platformY = null;
            zoneLeft = null;
            zoneTop = null;
            zoneRight = null;
            zoneBottom = null;
            fireEndX = null;
            fireStartX = null;
            System.gc();
            InputStream stream = getClass().getResourceAsStream(resource);
            // skip to this stage's entry in the offset table, then to its data
            stream.skip((GameCanvas.stage - 1 << 1));
            // The table entry is a little-endian 16-bit offset counted from just past the entry.
            // Subtraction binds before the shift, so stage 3 skips 4 bytes, reads bytes 4 and 5,
            // and then skips offset more bytes, putting its data at byte 6 + offset.
            int offset = stream.read();
            offset += (stream.read() << 8);
            stream.skip(offset);
            // Each object record is x, y and type; types 4 and 20 carry one extra byte, read
            // inside the switch.
            short objectCount = readShort(stream);
            springCount = 0;
            bonusZoneCount = 0;
            for (int i = 0; i < objectCount; i++) {
                short x = readShort(stream);
                short y = readShort(stream);
                short type = readShort(stream);

                // Ids come off the stack in order, so the first record becomes id 0, which every
                // other method treats as the hero. Cases 16 and 18 below also compare against
                // objX[0], so the hero record must come first.
                int id = spawnObject(type, x, y);
                switch (type) {
                    case 0:
                        // The hero starts airborne (state 3), so the first updates drop it onto
                        // whatever is below.
                        objState[id] = 3;
                        startX = x;
                        startY = y;
                        break;
                    case 3:
                        // Spawner set-up shared by types 3, 10 and 19: objVx is the number of
                        // children left to release, state 5 is waiting, and objTimer 10 delays the
                        // first release.
                        objVx[id] = 2;
                        objState[id] = 5;
                        objTimer[id] = 10;
                        break;
                    case 4:
                    case 20:
                        // An extra byte of 0 makes the object start in state 5, the only state in
                        // which attacks and shots damage it. objVx 1 is its hit count.
                        if (stream.read() == 0) {
                            objState[id] = 5;
                        }
                        objVx[id] = 1;
                        springCount++;
                        break;
                    case 12:
                        objDir[id] = 1;
                        break;
                    case 16:
                    case 18:
                        // Starts walking toward the hero. State 1 moves toward lower x, so an
                        // object to the right of the hero takes state 1.
                        if (objX[id] > objX[0]) {
                            objState[id] = 1;
                        } else {
                            objState[id] = 2;
                        }
                        break;
                    case 17:
                        // Type 17 starts as an anchor in state 5; its first update spawns a linked
                        // copy in state 0.
                        objState[id] = 5;
                        break;
                    case 21:
                        // Counted so the zone and platform arrays can reserve room for one
                        // rectangle per type 21 object.
                        bonusZoneCount++;
                        break;
                    case 19:
                        objVx[id] = 2;
                        objState[id] = 5;
                        objTimer[id] = 10;
                        break;
                    case 31:
                        // Starts hidden in state 5 with objTimer 0, so it appears after 11
                        // updates.
                        objState[id] = 5;
                        objTimer[id] = 0;
                        break;
                    case 32:
                        // Type 32 brings a type 35 object placed 2 pixels to its right and 22
                        // pixels below it.
                        spawnObject(35, x + 2, y + 22);
                        break;
                    case 10:
                        objVx[id] = 2;
                        objState[id] = 5;
                        objTimer[id] = 10;
                        break;
                    case 22:
                        objDir[id] = 1;
                        break;
                    case 13:
                        objTimer[id] = 0;
                        break;
                    case 33:
                        // Random first direction: values 51 to 99 give a downward start, 49 out of
                        // 100.
                        if (randomInt(100) > 50) {
                            objVy[id] = 1;
                        } else {
                            objVy[id] = -1;
                        }
                        break;
                    case 14:
                    default:
                        break;
                }
            }

            // Spring ids are gathered after all objects are spawned, in their final active-list
            // order.
            springIds = null;
            System.gc();
            if (springCount > 0) {
                springIds = new int[springCount];
                int springSlot = 0;
                for (int i = 0; i < activeCount; i++) {
                    if ((objType[activeIds[i]] == 4) || (objType[activeIds[i]] == 20)) {
                        springIds[springSlot] = activeIds[i];
                        springSlot++;
                    }
                }
            }
            // platformCount includes the ground entry, which is why only platformCount - 1
            // platform records follow y0.
            platformCount = readShort(stream);
            segmentCount = readShort(stream);
            lastSegmentIndex = platformCount - 1;
            zoneCount = readShort(stream);

            // The array size is extra surfaces plus type 21 tops plus platforms. Example:
            // platformCount 5, segmentCount 3 and bonusZoneCount 2 give 10 entries: 0 to 3 are
            // read here, 4 and 5 come from zones, 6 is the ground, and 7 to 9 are read after the
            // zones.
            segmentCount += bonusZoneCount + platformCount;
            platformLeft = new short[segmentCount];
            platformRight = new short[segmentCount];
            platformY = new short[segmentCount];
            int n;
            // Ground y, read before the platforms but stored last, once the zone tops are in
            // place.
            short y0 = readShort(stream);
            for (n = 0; n < platformCount - 1; n++) {
                platformLeft[n] = readShort(stream);
                platformRight[n] = readShort(stream);
                platformY[n] = readShort(stream);
            }
            // The zone arrays exist only when at least one rectangle is needed. With none they
            // stay null, and the type 21 steps below do nothing.
            if (zoneCount + bonusZoneCount > 0) {
                zoneLeft = new short[zoneCount + bonusZoneCount];
                zoneTop = new short[zoneCount + bonusZoneCount];
                zoneRight = new short[zoneCount + bonusZoneCount];
                zoneBottom = new short[zoneCount + bonusZoneCount];
                for (n = 0; n < zoneCount; n++) {
                    zoneLeft[n] = readShort(stream);
                    zoneTop[n] = readShort(stream);
                    zoneRight[n] = readShort(stream);
                    zoneBottom[n] = readShort(stream);
                }
                int zoneOffset = 0;
                for (int i = 0; i < activeCount; i++) {
                    int id = activeIds[i];
                    int type = objType[id];
                    if (type == 21) {
                        // Builds each zone from the type 21 body box of frame 0, direction 0. Left
                        // and top are the object position plus the box offsets; right and bottom
                        // add the width and height.
                        int dataIndex = frameData[type][0][0] + 1;
                        zoneLeft[zoneOffset + zoneCount] = (short) (objX[id] + frameData[type][0][dataIndex + 0]);
                        zoneTop[zoneOffset + zoneCount] = (short) (objY[id] + frameData[type][0][dataIndex + 1]);
                        zoneRight[zoneOffset + zoneCount] = (short) (zoneLeft[zoneOffset + zoneCount] + frameData[type][0][dataIndex + 2]);
                        zoneBottom[zoneOffset + zoneCount] = (short) (zoneTop[zoneOffset + zoneCount] + frameData[type][0][dataIndex + 3]);
                        zoneOffset++;
                    }
                }
            }
            // Extra surfaces start after the ground slot, using platformCount before it is
            // increased: 5 + 2 = 7 in the example above.
            for (n = platformCount + bonusZoneCount; n < segmentCount; n++) {
                platformLeft[n] = readShort(stream);
                platformRight[n] = readShort(stream);
                platformY[n] = readShort(stream);
            }
            // Each type 21 zone top becomes a surface the hero can stand on, placed where the
            // ground slot was before the increase.
            for (n = 0; n < bonusZoneCount; n++) {
                platformY[(n + platformCount - 1)] = zoneTop[(n + zoneCount)];
                platformLeft[(n + platformCount - 1)] = zoneLeft[(n + zoneCount)];
                platformRight[(n + platformCount - 1)] = zoneRight[(n + zoneCount)];
            }
            // The ground entry moves past the zone tops and spans the whole map width at y0.
            platformCount += bonusZoneCount;
            platformY[(platformCount - 1)] = y0;
            platformLeft[(platformCount - 1)] = 0;
            platformRight[(platformCount - 1)] = (short) TileMap.pixelWidth;
            // Starts the hero's platform cache at the ground.
            lastPlatformIndex = (platformCount - 1);
            // Hazards and fire strips are read straight into arrays of the given size.
            hazardCount = readShort(stream);
            lastHazardIndex = 0;
            lastZoneIndex = 0;
            hazardLeft = new short[hazardCount];
            hazardTop = new short[hazardCount];
            hazardRight = new short[hazardCount];
            hazardBottom = new short[hazardCount];
            for (n = 0; n < hazardCount; n++) {
                hazardLeft[n] = readShort(stream);
                hazardTop[n] = readShort(stream);
                hazardRight[n] = readShort(stream);
                hazardBottom[n] = readShort(stream);
            }
            fireCount = readShort(stream);
            fireStartX = new short[fireCount];
            fireEndX = new short[fireCount];
            for (n = 0; n < fireCount; n++) {
                fireStartX[n] = readShort(stream);
                fireEndX[n] = readShort(stream);
            }
            stream.close();
            stream = null;
            System.gc();
            // drop type 14 objects onto the platform below them
            for (n = 0; n < activeCount; n++) {
                int id = activeIds[n];
                if (objType[id] == 14) {
                    boolean done = false;
                    // Moves the object down one pixel at a time until its body bottom lies exactly
                    // on a surface, or until it passes the ground y. objVy is 0 during the scan,
                    // so overlapsPlatform needs the bottom to equal the surface y, which the
                    // one-pixel steps can hit. The matched index stays in objVy, where the type 14
                    // update reads it as patrol bounds.
                    while ((!done) && (objY[id] <= platformY[(platformCount - 1)])) {
                        for (int i = 0; i < segmentCount; i++) {
                            if (overlapsPlatform(id, i)) {
                                objY[id] = platformY[i] - sprites[14].anchorY;
                                objVy[id] = i;
                                done = true;
                            }
                        }
                        if (!done) {
                            objY[id]++;
                        }
                    }
                    // Random first patrol direction, with state 1 taken 49 times in 100.
                    if (randomInt(100) > 50) {
                        objState[id] = 1;
                    } else {
                        objState[id] = 2;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws live effects in screen coordinates. For type 0 the frame comes from its age, |life| >>
     * 1 capped at the last frame, so life -6 shows frame 3 and life 0 shows frame 0. It then draws
     * ten randomly placed flames for each fire strip that overlaps the 176-pixel-wide view.
     */
    public static void drawEffects(Graphics g) {
        for (int i = 0; i < effectCount; i++) {
            effectSprites[effectType[i]].setPosition(effectX[i] - TileMap.scrollX, effectY[i] - TileMap.scrollY);
            switch (effectType[i]) {
                case 0:
                    effectSprites[effectType[i]].setFrame(Math.min(Math.abs(effectLife[i]) >> 1, effectSprites[effectType[i]].frameCount - 1));
                    break;
                default:
                    effectSprites[effectType[i]].setFrame(0);
            }
            effectSprites[effectType[i]].draw(g);
        }
        for (int i = 0; i < fireCount; i++) {
            // A strip is drawn only when it overlaps scrollX to scrollX + 176.
            if ((fireEndX[i] > TileMap.scrollX) && (fireStartX[i] < TileMap.scrollX + 176)) {
                for (int j = 5; j < 15; j++) {
                    effectSprites[2].setFrame(randomInt(2));
                    // x falls randomly within the strip, shifted by j - 10. y sits above the
                    // ground by the sprite anchor plus 5, and j >> 1 lowers later flames by 2 to 7
                    // pixels.
                    effectSprites[2].setPosition(randomInt(fireEndX[i] - fireStartX[i] - effectSprites[2].centerX) + fireStartX[i] - TileMap.scrollX - 10 + j, platformY[platformCount - 1] - TileMap.scrollY - effectSprites[2].anchorY - 5 + (j >> 1));
                    effectSprites[2].draw(g);
                }
            }
        }
    }

    /**
     * Draws the active objects from the end of the list, so lower-priority types are drawn on top.
     * The same pass also sets objVisible and bossVisible, which updateFrame and updateObject
     * read on the next update.
     */
    public void drawObjects(Graphics g) {
        // The scroll is read once, so every object uses the same screen offset for this frame.
        int scrollX = TileMap.scrollX, scrollY = TileMap.scrollY;

        int bx, by;

        g.setColor(65280);
        bossVisible = false;
        for (int i = activeCount - 1; i >= 0; i--) {
            int id = activeIds[i];
            int type = objType[id];
            // Types 19 and 3 have no sprite, so their width and height for culling are fixed
            // values.
            if (type == 19) {
                bx = 16;
                by = 80;
            } else if (type == 3) {
                bx = 16;
                by = 39;
            } else {
                bx = sprites[type].centerX;
                by = sprites[type].anchorY;
            }
            // An object more than 20 pixels outside the 176 by 176 view is marked invisible, which
            // also stops its updates; the hero and a dying type 23 are exempt. Example with
            // scrollX 0: x = 190 is still visible (190 < 196) and updated, but it is not drawn,
            // since drawing needs overlap with the view itself.
            if (((objX[id] + bx <= scrollX - 20)
                    || (objX[id] >= scrollX + 176 + 20)
                    || (objY[id] + by <= scrollY - 20)
                    || (objY[id] >= scrollY + 176 + 20))
                    && (type != 0)
                    && ((type != 23)
                    || (objState[id] != 8))) {
                objVisible[id] = false;
            } else {

                objVisible[id] = true;
                if ((objX[id] + bx > scrollX)
                        && (objX[id] < scrollX + 176)
                        && (objY[id] + by > scrollY)
                        && (objY[id] < scrollY + 176)) {
                    if ((type == 22) || (type == 23) || (type == 28) || (type == 31))
                        bossVisible = true;
                    // blink the hero while invulnerable and enemies while time is frozen
                    if (((type != 0) || (invulnTicks <= 0) || ((frame >> 1 & 1) != 0))
                            && (objState[id] != 5)
                            && (((frame >> 1 & 1) != 0) || (freezeTimer <= 0) || (freezeTimer >= 30) || ((type != 18) && (type != 26) && (type != 24) && (type != 16)
                            && (type != 12) && (type != 22) && (type != 28) && (type != 14) && (type != 31) && (type != 23) && (type != 11)))) {
                        // Types 19 and 3 draw their child sprite (18 or 11) only while objTimer
                        // runs from 6 down to 1. The clip hides the part beyond the spawner edge
                        // the child leaves from, and the offset (6 - objTimer) * 7 slides the
                        // child out: 0 pixels at 6 and 21 at 3. Below 4, a type 19 child also
                        // drops by (3 - objTimer) * 5 pixels.
                        if (type == 19) {
                            if (objTimer[id] > 0) {
                                sprites[18].setFrame(objTimer[id] % 5);
                                if (objState[id] == 1) {
                                    g.setClip(0, 0, objX[id] + bx - scrollX, 176);
                                    sprites[18].altMode = 1;
                                    if (objTimer[id] > 3) {
                                        sprites[18].setPosition(objX[id] - scrollX - (6 - objTimer[id]) * 7, objY[id] + by - sprites[18].anchorY - scrollY);
                                    } else {
                                        sprites[18].setPosition(objX[id] - scrollX - (6 - objTimer[id]) * 7, objY[id] + by - sprites[18].anchorY - scrollY + (3 - objTimer[id]) * 5);
                                    }
                                } else {
                                    g.setClip(objX[id] - scrollX, 0, 176 - objX[id] + scrollX, 176);
                                    sprites[18].altMode = 0;
                                    if (objTimer[id] > 3) {
                                        sprites[18].setPosition(objX[id] - scrollX - bx + (6 - objTimer[id]) * 7, objY[id] + by - sprites[18].anchorY - scrollY);
                                    } else {
                                        sprites[18].setPosition(objX[id] - scrollX - bx + (6 - objTimer[id]) * 7, objY[id] + by - sprites[18].anchorY - scrollY + (3 - objTimer[id]) * 5);
                                    }
                                }
                                sprites[18].draw(g);
                            }
                        } else if (type == 3) {
                            // Same slide-out for type 3 with sprite 11, dropping only 2 pixels per
                            // step below 4.
                            if (objTimer[id] > 0) {
                                sprites[11].setFrame(objTimer[id] & 0x3);
                                if (objState[id] == 1) {
                                    g.setClip(0, 0, objX[id] + bx - scrollX, 176);
                                    sprites[11].altMode = 1;
                                    if (objTimer[id] > 3) {
                                        sprites[11].setPosition(objX[id] - scrollX - (6 - objTimer[id]) * 7, objY[id] + by - sprites[11].anchorY - scrollY);
                                    } else {
                                        sprites[11].setPosition(objX[id] - scrollX - (6 - objTimer[id]) * 7, objY[id] + by - sprites[11].anchorY - scrollY + (3 - objTimer[id]) * 2);
                                    }
                                } else {
                                    g.setClip(objX[id] - scrollX, 0, 176 - objX[id] + scrollX, 176);
                                    sprites[11].altMode = 0;
                                    if (objTimer[id] > 3) {
                                        sprites[11].setPosition(objX[id] - scrollX - bx + (6 - objTimer[id]) * 7, objY[id] + by - sprites[11].anchorY - scrollY);
                                    } else {
                                        sprites[11].setPosition(objX[id] - scrollX - bx + (6 - objTimer[id]) * 7, objY[id] + by - sprites[11].anchorY - scrollY + (3 - objTimer[id]) * 2);
                                    }
                                }
                                sprites[11].draw(g);
                            }
                        } else {
                            // Ordinary objects draw their own sprite at objFrame, with objDir as
                            // altMode and the top-left corner at the object position.
                            sprites[type].setFrame(objFrame[id]);
                            sprites[type].altMode = objDir[id];
                            sprites[type].setPosition(objX[id] - scrollX, objY[id] - scrollY);
                            sprites[type].draw(g);
                            if (type == 0) {
                                // During the attack, from objTimer 2 on, starSprite frame objTimer
                                // - 2 is drawn 8 pixels ahead of the hero and 9 pixels above it.
                                if ((objState[0] == 7) && (objTimer[0] >= 2)) {
                                    starSprite.setFrame(objTimer[0] - 2);
                                    starSprite.setPosition(objX[0] + (objDir[0] != 0 ? -8 : 8) - scrollX, objY[0] - 9 - scrollY);
                                    starSprite.draw(g);
                                }
                            } else if (((type == 11) || (type == 16)) && (objState[id] == 11)) {
                                if (((type == 11) && (objDir[id] == 1)) || ((type == 16) && (objDir[id] == 0))) {
                                    effectSprites[3].setPosition(objX[id] - scrollX, objY[id] - scrollY);
                                } else {
                                    effectSprites[3].setPosition(objX[id] + sprites[type].centerX - effectSprites[3].centerX - scrollX, objY[id] - scrollY);
                                }
                                effectSprites[3].setFrame(frame >> 1 & 0x1);
                                effectSprites[3].draw(g);
                            }
                            // Type 10 shows its type 11 child while objTimer is positive, clipped
                            // at the spawner's right edge and offset (3 - objTimer) * 8 pixels to
                            // the left.
                            if (type == 10) {
                                if (objTimer[id] > 0) {
                                    g.setClip(0, 0, objX[id] + sprites[type].centerX - scrollX, 176);
                                    sprites[11].setFrame(objTimer[id] & 0x3);
                                    sprites[11].altMode = 1;
                                    sprites[11].setPosition(objX[id] - scrollX - (3 - objTimer[id]) * 8, objY[id] - scrollY);
                                    sprites[11].draw(g);
                                }
                            } else if (type == 22) {
                                if (objState[id] == 8) {
                                    // While dying with objTimer at 3 or less, flames stack from
                                    // the bottom of the sprite. k starts at objTimer * 4 and steps
                                    // down by 3, so objTimer 3 draws five flames at heights 12, 9,
                                    // 6, 3 and 0.
                                    if (objTimer[id] <= 3) {
                                        int k = objTimer[id] << 2;
                                        for (; k >= 0; k -= 3) {
                                            effectSprites[2].setFrame(randomInt(2));
                                            effectSprites[2].setPosition(objX[id] + randomInt(sprites[22].centerX) - scrollX, objY[id] + sprites[22].anchorY - k - scrollY + randomInt(3) - effectSprites[2].anchorY);
                                            effectSprites[2].draw(g);
                                        }
                                    }
                                } else if (objFrame[id] == 4) {
                                    // Frame 4 draws a stream of bubbles in front of the boss,
                                    // starting 37 pixels right when it faces right and 17 pixels
                                    // left otherwise. A positive objTimer gives that many bubbles;
                                    // the negative values from the end of the attack draw 3 with
                                    // lowered frames, so the stream shrinks.
                                    int by0 = objY[id] + 7 - scrollY;
                                    bx = objX[id] - scrollX;
                                    if (objDir[id] == 0)
                                        bx += 37;
                                    else {
                                        bx -= 17;
                                    }
                                    int amount = Math.abs(objTimer[id]);
                                    if (objTimer[id] < 0) {
                                        amount = 3;
                                    }
                                    for (int j = 0; j < amount; j++) {
                                        if (j == 0)
                                            bubbleSprite.setFrame(0);
                                        else {
                                            bubbleSprite.setFrame(j / 2 + 1);
                                        }
                                        if (objTimer[id] < 0) {
                                            // With objTimer -1 the frames drop by 2: bubbles 0 and
                                            // 1 fall below frame 0 and are skipped, and bubble 2
                                            // shows frame 0. Skipped bubbles also do not advance
                                            // bx.
                                            bubbleSprite.frame -= (amount + objTimer[id]);
                                            if (bubbleSprite.frame < 0)
                                                continue;
                                        }
                                        // The vertical spread grows with the bubble index, (j + 1)
                                        // * 4 capped at 20; the shift binds after the addition.
                                        int range = Math.min(j + 1 << 2, 20);
                                        if (objDir[id] == 0)
                                            bubbleSprite.setPosition(bx + randomInt(5), by0);
                                        else {
                                            bubbleSprite.setPosition(bx - randomInt(5), by0);
                                        }
                                        bubbleSprite.draw(g);

                                        bubbleSprite.setPosition(bx, by0 - randomInt(range) - 3);
                                        bubbleSprite.draw(g);
                                        bubbleSprite.setPosition(bx, by0 + randomInt(range) + 3);
                                        bubbleSprite.draw(g);
                                        // Each bubble lands 5 to 11 pixels further from the boss
                                        // than the last.
                                        if (objDir[id] == 0)
                                            bx += randomInt(7) + 5;
                                        else {
                                            bx -= randomInt(7) + 5;
                                        }
                                    }
                                }
                            } else if (type == 23) {
                                if (objFrame[id] == 7) {
                                    g.setColor(0);
                                    if (objDir[id] == 0)
                                        g.fillRect(objX[id] + 40 - scrollX, objY[id] + 14 - scrollY, 40, 1);
                                    else {
                                        g.fillRect(objX[id] - 40 - scrollX, objY[id] + 14 - scrollY, 40, 1);
                                    }
                                }
                            }
                            // Energy bar: displayEnergy pips, each 2 by 4, spaced every 4 pixels
                            // from the boss's left edge and placed 3 pixels above it. Ten energy
                            // spans 38 pixels.
                            if (bossVisible && (energy > 0)
                                    && ((type == 22) || (type == 23) || (type == 28) || (type == 31))) {
                                for (int j = 0; j < displayEnergy; j++) {
                                    g.setColor(6750054);
                                    g.fillRect(j * 4 + objX[id] - scrollX, objY[id] - 3 - scrollY, 2, 4);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Effects and fire strips are drawn last, so they sit over all objects.
        drawEffects(g);
    }

    /**
     * Score and life progress take the full value, and one life is granted when 5000 is reached
     * with the rest carried. Example: 4990 + 17 reaches 5007, giving a life and leaving 7. The
     * floating text goes in screen coordinates.
     */
    public void addPoints(int x, int y, int value) {
        score += value;
        pointsTowardLife += value;
        if (pointsTowardLife >= 5000) {
            pointsTowardLife -= 5000;
            lives++;
        }
        canvas.addEffect(x - TileMap.scrollX, y - TileMap.scrollY, "+ " + value, messageColors[randomInt(5)]);
    }

    /**
     * Same floating text as addPoints, with no score change.
     */
    public void showMessage(int x, int y, String text) {
        canvas.addEffect(x - TileMap.scrollX, y - TileMap.scrollY, text, messageColors[randomInt(5)]);
    }

    /**
     * One game tick. The energy bar moves even outside state 1; everything else runs only in state
     * 1. The hero is updated before the objects, so enemies test against this tick's hero position
     * and attack frame.
     */
    public void updateFrame() {
        if (displayEnergy > energy)
            displayEnergy--;
        else if (displayEnergy < energy) {
            displayEnergy++;
        }
        if (GameCanvas.state != 1) {
            return;
        }
        if (freezeTimer > 0) {
            freezeTimer--;
        }
        frame++;
        // Fire pushes the hero back against its facing: a hero facing right (0) gets kickback -6.
        if (hitsFire(0)) {
            hurtHero(objDir[0] == 0 ? -6 : 6);
        }
        // The ridden platform is moved here, before updateHero, so the hero's floor is already at
        // its new height when landing is tested. It bounces between y 40 and 135, one pixel per
        // tick.
        if (riddenPlatform >= 0 && heroLandsOn(riddenPlatform)) {

            if ((objVy[riddenPlatform] > 0) && (objY[riddenPlatform] > 135))
                objVy[riddenPlatform] = -1;
            else if ((objVy[riddenPlatform] < 0) && (objY[riddenPlatform] < 40))
                objVy[riddenPlatform] = 1;
            else {
                objY[riddenPlatform] += objVy[riddenPlatform];
            }
            // objVx 1 tells the type 33 update that this platform already moved this tick; that
            // update skips its own step and clears the flag.
            objVx[riddenPlatform] = 1;
            byte[] platformData = frameData[objType[riddenPlatform]][0];
            int dataIndex = platformData[0] + 1;
            landingY = objY[riddenPlatform] + platformData[(dataIndex + 1)];
            // Puts the feet on the platform top: y = landingY - 32, kept in fixed point.
            heroYFixed = ((landingY - 32) << 4);
        }
        updateHero();
        // The state is checked again because updateHero may have called into the canvas, for
        // example through respawnHero.
        if (GameCanvas.state != 1) {
            return;
        }
        riddenPlatform = -1;
        // Runs from the end, so removing the current slot only shifts entries already processed.
        for (int i = activeCount - 1; i >= 0; i--) {
            if (!objVisible[activeIds[i]]) {
                int type = objType[activeIds[i]];
                // Off-screen projectiles of these types and moving type 13 shots are discarded;
                // other invisible objects simply wait without updating.
                if ((type == 25) || (type == 29) || (type == 15) || (type == 27) || (type == 34) || ((type == 13) && (objState[activeIds[i]] != 0)))

                    removeActive(i);
            } else {
                updateObject(i);
            }
        }
        scrollCamera();
        updateEffects();
    }

    /**
     * Outlines the body box of an object's current frame in screen coordinates, using the colour
     * currently set on g.
     */
    void drawBounds(Graphics g, int id) {

        int type = objType[id];
        int dataIndex = frameData[type][objDir[id]][objFrame[id]] + 1;
        g.drawRect(frameData[type][objDir[id]][dataIndex] - TileMap.scrollX + objX[id], frameData[type][objDir[id]][(dataIndex + 1)] - TileMap.scrollY + objY[id], frameData[type][objDir[id]][(dataIndex + 2)], frameData[type][objDir[id]][(dataIndex + 3)]);
    }

    /**
     * Moves every effect by its speed, adds -1 to 1 of jitter to type 0, and ages each by one. An
     * entry past life 4 is replaced by the last entry and the count shrinks.
     */
    public static void updateEffects() {
        for (int i = 0; i < effectCount; i++) {
            effectX[i] += effectDx[i];
            effectY[i] += effectDy[i];
            if (effectType[i] == 0) {
                effectX[i] += randomInt(3) - 1;
                effectY[i] += randomInt(3) - 1;
            }
            effectLife[i]++;
            if (effectLife[i] > 4) {
                effectX[i] = effectX[(effectCount - 1)];
                effectY[i] = effectY[(effectCount - 1)];
                effectDx[i] = effectDx[(effectCount - 1)];
                effectDy[i] = effectDy[(effectCount - 1)];
                effectLife[i] = effectLife[(effectCount - 1)];
                effectType[i] = effectType[(effectCount - 1)];
                effectCount--;
            }
        }
    }

    /**
     * Applies a shot hit to object other. dir is the shot's horizontal speed, used both as
     * knockback and to tell which side was hit; x and y place the effects. Objects already dying
     * in state 8 ignore the hit.
     */
    public void handleCollision(int other, int dir, int x, int y) {

        int type = objType[other];
        if (objState[other] == 8) {
            return;
        }
        switch (type) {
            case 0:
                // Reached only by shots that the type 13 target filter allows to hit the hero.
                hurtHero(dir);
                break;
            case 4:
            case 20:

                // Spring types lose one hit point. At 0 they switch to state 0, which removes
                // their surface from floorYFor.
                objVx[other]--;
                if (objVx[other] == 0) {
                    objTimer[other] = 0;
                    objState[other] = 0;
                }
                break;
            case 11:
            case 16:

                // Types 11 and 16 survive the first hit: objVy 0 drops to -1 and the object is
                // stunned (state 11). A later hit finds objVy negative and falls through to the
                // default knockout.
                if (objVy[other] >= 0) {
                    objVy[other]--;
                    objTimer[other] = 0;
                    objState[other] = 11;
                    canvas.playSound(2);
                    break;
                }
            default:

                // Types 18 and 11 keep their spawner's id in objVx. The spawner gets a delay (30
                // for 18, 10 for 11) and objVy 0, which lets it release its next child.
                if ((type == 18) || (type == 11)) {
                    objTimer[objVx[other]] = 30;
                    if (type == 11)
                        objTimer[objVx[other]] = 10;
                    objVy[objVx[other]] = 0;
                }
                canvas.playSound(4);
                // Knockout: horizontal speed from the shot, 15 pixels per tick upward, and state
                // 8. The type's own update then applies gravity and removes the object below the
                // view.
                objVx[other] = dir;
                objVy[other] = -15;
                objState[other] = 8;
                objTimer[other] = 0;
                break;
            case 22:

                // Type 22 is damaged only from behind: a shot moving right (dir > 0) hurts it
                // while it faces right (0), and the reverse. A frontal hit only makes sparks.
                if (((dir > 0) && (objDir[other] == 0))
                        || ((dir < 0) && (objDir[other] == 1))) {
                    addEffect(x, y, 0, 0, 1);
                    energy--;
                    if (energy <= 0) {
                        objTimer[other] = 0;
                        objState[other] = 8;
                    }
                    break;
                }
                spawnSparks(x, y);
                break;
            case 23:

                // Type 23 takes damage from any side and is knocked out with the shot's speed once
                // energy runs out.
                energy--;
                addEffect(x, y, 0, 0, 1);
                if (energy <= 0) {
                    objVx[other] = dir;
                    objVy[other] = -15;
                    objTimer[other] = 0;
                    objState[other] = 8;
                }
                break;
            case 31:
            case 28:

                // Types 28 and 31 lose energy on any hit and enter their death state at 0; unlike
                // 23, they are given no knockback speed.
                addEffect(x, y, 0, 0, 1);
                energy--;
                if (energy <= 0) {
                    objTimer[other] = 0;
                    objState[other] = 8;
                }
                break;
        }
    }

    /**
     * Steps the object at activeIds[slot] by one tick, by type. Most enemies follow one pattern.
     * State 8 is a knocked-out fall that adds 3 pixels per tick of downward speed until the object
     * is below the view. A hero attack is caught on the tick the hero shows frame 16, a positive
     * freezeTimer stops everything after that, and then the type's own state machine runs.
     */
    public void updateObject(int slot) {
        int id = activeIds[slot];
        int type = objType[id];
        switch (type) {
            case 1:

                // Type 1 bounces the hero: landing on it while falling gives heroVy -203, about
                // 12.7 pixels per tick up, and objTimer 4 so the hero is airborne at once.
                // objFrame 1 shows for two ticks afterwards.
                if (objTimer[id] > 0) {
                    objTimer[id]--;
                    objFrame[id] = 1;
                } else {
                    objFrame[id] = 0;
                }
                if ((heroVy <= 0) || (!heroLandsOn(id)))
                    break;
                canvas.playSound(1);
                objState[0] = 3;
                objTimer[0] = 4;
                objTimer[id] = 2;
                heroVy = -203;
                heroVx = 0;
                break;
            case 19:
            case 3:

                // Spawner for types 3 and 19: objVx is the number of children left and objVy 1
                // means a child is out. In state 5 it waits, counts objTimer down, then picks the
                // hero's side and arms a countdown of 6.
                if (freezeTimer > 0) {
                    break;
                }

                if (objState[id] == 5) {
                    if ((objVx[id] > 0) && (objVy[id] == 0)) {
                        if (objTimer[id] > 0) {
                            objTimer[id]--;
                            break;
                        }
                        if (objX[0] < objX[id])
                            objState[id] = 1;
                        else {
                            objState[id] = 2;
                        }
                        objTimer[id] = 6;
                    }
                    break;
                }
                if ((objState[id] == 1) || (objState[id] == 2)) {
                    // Counts only on even frames, so the countdown of 6 takes 12 ticks, which is
                    // also how long drawObjects slides the child out.
                    if ((frame & 0x1) != 0) {
                        break;
                    }
                    if (--objTimer[id] <= 0) {
                        int newId = 0;
                        if (objState[id] == 1) {

                            if (type == 3) {
                                // The child starts on the ground, 40 pixels left of the spawner's
                                // x (+16 - 56).
                                newId = spawnObject(11, objX[id] + 16 - 56, platformY[platformCount - 1] - sprites[11].anchorY);
                                objTimer[newId] = 30;
                            } else {
                                newId = spawnObject(18, objX[id] + 16 - 56, platformY[platformCount - 1] - sprites[18].anchorY);
                            }
                            objState[newId] = 1;
                            objDir[newId] = 1;
                        } else {

                            if (type == 3) {
                                newId = spawnObject(11, objX[id] - 16 + 56, platformY[platformCount - 1] - sprites[11].anchorY);
                                objTimer[newId] = 30;
                            } else {
                                newId = spawnObject(18, objX[id] - 16 + 49, platformY[platformCount - 1] - sprites[18].anchorY);
                            }
                            objState[newId] = 2;
                            objDir[newId] = 0;
                        }
                        // The child keeps the spawner id in objVx; when the child is knocked out,
                        // that id is used to clear objVy here and set a new delay. objVy 1 blocks
                        // further releases until then, so one child is out at a time and a spawner
                        // with objVx 2 releases two in all.
                        objVx[newId] = id;
                        objVx[id]--;

                        objState[id] = 5;
                        objTimer[id] = 0;
                        objVy[id] = 1;
                    }
                }
                break;
            case 4:
            case 20:

                // Destructible only in state 5, by the hero's attack frame 16. objVx counts the
                // hits left, and at 0 the object moves to state 0.
                if ((objState[id] == 5) && (objState[0] == 7) && (objFrame[0] == 16) && (attackHits(0, id))) {
                    objVx[id]--;
                    spawnSparks(objX[id] + (sprites[type].centerX >> 1), objY[id] + (sprites[type].anchorY >> 1));
                    if (objVx[id] == 0) {
                        objTimer[id] = 0;
                        objState[id] = 0;
                    }
                }
                break;
            case 11:

                // A walking hero that touches type 11 is stopped (state 0).
                if (((objState[0] == 1) || (objState[0] == 2)) && (bodiesTouch(0, id)))
                    objState[0] = 0;
                if (objState[id] == 8) {
                    // objTimer 0 marks the first knocked-out tick: 17 points are added once and
                    // the timer is set to 1.
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 17);
                        objTimer[id]++;
                    }
                    objFrame[id] = 7;
                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY)
                        removeActive(slot);
                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {
                    if (attackHits(0, id)) {
                        canvas.playSound(4);
                        // Same knockout as from a shot, and its spawner (id in objVx) gets delay
                        // 10 and can release again. objVx is read as that id before it is
                        // overwritten with the knockback speed.
                        objTimer[id] = 0;
                        objTimer[objVx[id]] = 10;
                        objVy[objVx[id]] = 0;
                        if (objDir[0] == 0)
                            objVx[id] = 4;
                        else
                            objVx[id] = -4;
                        objVy[id] = -15;
                        objState[id] = 8;
                        objTimer[id] = 0;
                    }
                    break;
                }
                if (freezeTimer > 0) {
                    break;
                }

                // Stunned for 30 updates, then it resumes walking in the direction it faces.
                if (objState[id] == 11) {
                    objFrame[id] = 1;
                    if (++objTimer[id] > 30) {
                        if (objDir[id] == 0)
                            objState[id] = 2;
                        else
                            objState[id] = 1;
                    }
                    break;
                }
                // Attack: the frame advances every second tick from 4. On frame 5 its attack box
                // is tested against the hero, and at 7 it goes back to walking the way it faces.
                if (objState[id] == 7) {
                    objTimer[id]++;
                    if ((objTimer[id] & 0x1) == 0) {
                        objFrame[id]++;
                        if ((objFrame[id] == 5) && (attackHits(id, 0)))
                            hurtHero(objDir[id] == 0 ? 6 : -6);
                        if (objFrame[id] >= 7) {
                            objFrame[id] = 6;
                            if (objDir[id] == 0)
                                objState[id] = 2;
                            else
                                objState[id] = 1;
                        }
                    }
                    break;
                }
                // Starts an attack when the hero is within half of the hero sprite's centerX
                // horizontally, overlaps it vertically (hero height 32), and is on the side the
                // object faces.
                if ((Math.abs(objX[id] - objX[0]) < sprites[0].centerX >> 1) && (objY[0] + 32 > objY[id]) && (objY[0] < objY[id] + sprites[11].anchorY) && (((objX[0] < objX[id]) && (objDir[id] == 1)) || ((objX[0] > objX[id]) && (objDir[id] == 0)))) {
                    objState[id] = 7;
                    objTimer[id] = 0;
                    objFrame[id] = 4;
                    break;
                }
                // Walks 10 pixels every second tick. Hitting a type 21 zone or fire undoes the
                // step and turns it, and so does passing x 50 or the right map edge. objTimer
                // holds 20 to 39 steps until an automatic turn: a value of 1 is decremented to 0
                // and the direction flips.
                if ((frame & 0x1) == 0) {
                    if (objState[id] == 1) {
                        objDir[id] = 1;

                        objFrame[id] = (objFrame[id] + 1 & 0x3);

                        objX[id] -= 10;
                        if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                            objX[id] += 10;

                            objState[id] = 2;
                            objTimer[id] = (20 + randomInt(20));
                        } else if (objX[id] < 50) {

                            objState[id] = 2;
                            objTimer[id] = (20 + randomInt(20));
                        }
                    } else {
                        objDir[id] = 0;

                        objFrame[id] = (objFrame[id] + 1 & 0x3);

                        objX[id] += 10;
                        if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                            objX[id] -= 10;

                            objState[id] = 1;
                            objTimer[id] = (20 + randomInt(20));
                        } else if (objX[id] + sprites[type].centerX > TileMap.pixelWidth) {

                            objState[id] = 1;
                            objTimer[id] = (20 + randomInt(20));
                        }
                    }
                    if (objTimer[id] > 0) {
                        objTimer[id]--;
                    }
                    if (objTimer[id] == 0) {
                        if (objState[id] == 1)
                            objState[id] = 2;
                        else {
                            objState[id] = 1;
                        }
                        objTimer[id] = (20 + randomInt(20));
                    }
                }
                break;
            case 12:

                // Type 12 knocked-out fall, worth 10 points once.
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 10);
                        objTimer[id]++;
                    }
                    objFrame[id] = 5;

                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY)
                        removeActive(slot);
                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {

                    if (attackHits(0, id)) {
                        canvas.playSound(4);
                        if (objDir[0] == 0)
                            objVx[id] = 4;
                        else
                            objVx[id] = -4;
                        objVy[id] = -15;
                        objState[id] = 8;
                        objTimer[id] = 0;
                    }
                    break;
                }
                if (freezeTimer > 0) {
                    break;
                }
                // Idle: turns around every 21 updates and charges when the hero's nearer edge is
                // under 64 pixels away. The distance subtracts the centerX of whichever sprite is
                // on the left: object x 200, hero x 150 and hero centerX 32 give 18, so it charges
                // toward lower x.
                if (objState[id] == 0) {
                    objFrame[id] = 4;
                    objTimer[id]++;
                    if (objTimer[id] > 20) {
                        objTimer[id] = 0;
                        objDir[id] ^= 1;
                    }

                    int distance = Math.abs(objX[id] - objX[0]);
                    boolean ahead = false;
                    if (objX[0] < objX[id]) {
                        distance -= sprites[0].centerX;
                        ahead = true;
                    } else {
                        distance -= sprites[12].centerX;
                    }
                    if (distance < 64) {
                        if (ahead) {
                            objState[id] = 1;
                            objDir[id] = 1;
                        } else {
                            objState[id] = 2;
                            objDir[id] = 0;
                        }
                        objTimer[id] = 10;
                    }
                    break;
                }
                // Charging: touching the hero hurts it. objTimer 10 is checked before it is
                // decremented, so the charge lasts 12 updates before returning to idle, moving 5
                // pixels each update and reversing at zones or fire.
                if (bodiesTouch(0, id)) {
                    hurtHero(objDir[id] == 0 ? 6 : -6);
                }
                if (objTimer[id]-- < 0) {
                    objState[id] = 0;
                }
                if (objDir[id] == 1) {

                    objX[id] -= 5;
                    if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                        objX[id] += 5;
                        objDir[id] = 0;
                    }
                } else {

                    objX[id] += 5;
                    if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                        objX[id] -= 5;
                        objDir[id] = 1;
                    }
                }
                objFrame[id]++;
                objFrame[id] &= 3;
                break;
            case 13:

                // State 0 is a lying pickup: touching it gives a shot back while ammo is below 99.
                if (objState[id] == 0) {
                    objFrame[id] = 0;

                    if ((ammo < 99) && (bodiesTouch(0, id))) {
                        canvas.playSound(0);
                        ammo++;
                        spawnSparks(objX[id], objY[id]);
                        removeActive(slot);
                    }
                    break;
                }

                // Flying: moves by its speed and becomes a pickup once it meets a surface while
                // falling. Hero shots have objVy 0, so only downward shots, such as the type 14
                // drop, settle.
                objX[id] += objVx[id];
                objY[id] += objVy[id];
                if ((floorYFor(id) != -1) && (objVy[id] > 0))
                    objState[id] = 0;
                if (objVx[id] > 0) {
                    objFrame[id]--;
                    if (objFrame[id] < 0)
                        objFrame[id] = 2;
                } else {
                    objFrame[id]++;
                    if (objFrame[id] > 2) {
                        objFrame[id] = 0;
                    }
                }
                // Hitting a type 21 zone or being culled ends the shot. removeActive leaves objX
                // and objY in place, so the sparks still appear where it stopped.
                if (zoneIndexAt(id) != -1) {
                    removeActive(slot);
                    spawnSparks(objX[id], objY[id]);
                    break;
                }
                if (!objVisible[id]) {
                    removeActive(slot);
                    break;
                }
                for (int i = 0; i < activeCount; i++) {
                    int k = activeIds[i];
                    int otherType = objType[k];
                    // Targets: state 7 marks a hero shot, which may not hit the hero, and state 10
                    // marks a type 14 drop, which may not hit type 14. Types 4 and 20 are hit only
                    // in state 5, all others only when not in state 5.
                    if (objVisible[k] && (((otherType == 4) || (otherType == 11) || ((otherType == 0) && (objState[id] != 7)) || (otherType == 12) || ((otherType == 14)
                            && (objState[id] != 10))

                            || (otherType == 16) || (otherType == 18) || (otherType == 31) || (otherType == 22) || (otherType == 23) || (otherType == 28) || (otherType == 24) || (otherType == 26) || (otherType == 20)
                    ))
                            && (bodiesTouch(k, id)) && ((((otherType == 4) || (otherType == 20))
                            && (objState[k] == 5)) || ((otherType != 4) && (otherType != 20)
                            && (objState[k] != 5)))) {
                        handleCollision(k, objVx[id], objX[id], objY[id]);
                        // Boss hits get their effects from handleCollision; springs get sparks,
                        // and everything else gets a type 1 effect.
                        if ((otherType != 31) && (otherType != 23) && (otherType != 22) && (otherType != 28)) {
                            if ((otherType == 20) || (otherType == 4))
                                spawnSparks(objX[id], objY[id]);
                            else
                                addEffect(objX[id], objY[id], 0, 0, 1);
                        }
                        // The shot is removed on its first hit and checks no further objects.
                        removeActive(slot);
                        break;
                    }
                }
                break;
            case 14:

                // Type 14 knocked-out fall, worth 5 points once.
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 5);
                        objTimer[id]++;
                    }
                    objFrame[id] = 4;

                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY)
                        removeActive(slot);
                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {

                    if (attackHits(0, id)) {
                        canvas.playSound(4);
                        if (objDir[0] == 0)
                            objVx[id] = 4;
                        else
                            objVx[id] = -4;
                        objVy[id] = -15;
                        objState[id] = 8;
                        objTimer[id] = 0;
                    }
                    break;
                }
                if (freezeTimer > 0) {
                    break;
                }

                // Throw: frame 5 on the first update and 6 after, with the projectile released on
                // objTimer 2. Near the right map end (within 170 pixels) on stages other than 3,
                // or high up (y < 50) on stage 3, it drops a type 13 in state 10 whose objTimer
                // holds the thrower's id. Otherwise stage 3 throws a type 34 and other stages a
                // type 15.
                if (objState[id] == 7) {
                    objTimer[id]++;
                    if (objTimer[id] < 2)
                        objFrame[id] = 5;
                    else {
                        objFrame[id] = 6;
                    }
                    if (objTimer[id] == 2) {
                        int newId = 0;
                        int distance = Math.abs(objX[id] - objX[0]);
                        if (objX[0] < objX[id]) {
                            distance -= sprites[0].centerX;
                        } else
                            distance -= sprites[14].centerX;

                        if (((objX[id] > TileMap.pixelWidth - 170) && (GameCanvas.stage != 3))
                                || ((objY[id] < 50) && (GameCanvas.stage == 3))) {
                            newId = spawnObject(13, objX[id] + 12, objY[id] + 12);
                            objTimer[newId] = id;
                            objState[newId] = 10;
                        } else if (GameCanvas.stage == 3) {
                            if (objDir[id] == 0) {
                                newId = spawnObject(34, objX[id] + 7, objY[id] + 12);
                            } else
                                newId = spawnObject(34, objX[id] - 7, objY[id] + 12);
                        } else {
                            newId = spawnObject(15, objX[id] + 12, objY[id] + 12);
                        }
                        // Only the type 15 throw is aimed. The larger of the horizontal and
                        // vertical gaps gets speed 5 and the other is scaled: distance 40 and
                        // vertical 20 give objVy 5 * 20 / 40 = 2. Upward speeds are clamped to 0,
                        // objVx is finally set to 5 toward the facing side, and a left throw
                        // starts 14 pixels further left. All other throws fall straight down at 5.
                        if ((GameCanvas.stage != 3) && ((objX[id] <= TileMap.pixelWidth - 170) || (GameCanvas.stage == 3))) {
                            int vertical = objY[0] - objY[id];
                            if (Math.abs(vertical) > distance) {
                                objVy[newId] = 5;
                                if (vertical != 0) {
                                    vertical = 5 * distance / vertical;
                                    objVx[newId] = vertical;
                                } else {
                                    objVx[newId] = 5;
                                }
                            } else {
                                if (distance != 0) {
                                    distance = 5 * vertical / distance;
                                    objVy[newId] = distance;
                                } else {
                                    objVy[newId] = 5;
                                }
                                objVx[newId] = 5;
                                if (objX[0] < objX[id])
                                    objVx[newId] = -5;
                            }

                            if (objVy[newId] < 0) {
                                objVy[newId] = 0;
                            }
                            if (objDir[id] == 0) {
                                objVx[newId] = 5;
                                objState[id] = 2;
                            } else {
                                objX[newId] -= 14;

                                objVx[newId] = -5;
                                objState[id] = 1;
                            }
                        } else {
                            objVx[newId] = 0;
                            objVy[newId] = 5;
                            if (objDir[id] == 0) {
                                objState[id] = 2;
                            } else {
                                objState[id] = 1;
                            }
                        }

                        // After any throw it waits 20 to 39 updates before another can start,
                        // walking on in the direction it faced.
                        objTimer[id] = (20 + randomInt(20));
                    }
                    break;
                }
                // A throw starts when the cooldown is 0, the object is above the hero's feet, its
                // nearer edge is under 64 pixels from the hero, and it is walking toward the hero.
                if ((objTimer[id] == 0) && (objY[id] < objY[0] + 32)) {
                    int distance = Math.abs(objX[id] - objX[0]);
                    boolean ahead = false;
                    if (objX[0] < objX[id]) {
                        distance -= sprites[0].centerX;
                        ahead = true;
                    } else {
                        distance -= sprites[14].centerX;
                    }

                    if ((distance < 64) && (((ahead) && (objState[id] == 1)) || ((!ahead) && (objState[id] == 2)))) {

                        objState[id] = 7;
                        break;
                    }
                } else if (objTimer[id] > 0) {
                    objTimer[id]--;
                }
                // patrol within the bounds of the platform stored in objVy
                if (objState[id] == 1) {
                    // Moves 4 pixels left or 3 right and turns at the ends of the surface whose
                    // index loadLevel stored in objVy.
                    objDir[id] = 1;

                    objX[id] -= 4;
                    if (objX[id] <= platformLeft[objVy[id]]) {
                        objX[id] += 4;
                        objState[id] = 2;
                    }
                } else if (objState[id] == 2) {
                    objDir[id] = 0;

                    objX[id] += 3;
                    if (objX[id] + sprites[14].centerX >= platformRight[objVy[id]]) {
                        objX[id] -= 3;

                        objState[id] = 1;
                    }
                }
                objFrame[id]++;
                objFrame[id] &= 3;
                break;
            case 24:

                // Type 24 always faces the hero.
                if (objX[0] < objX[id]) {
                    objDir[id] = 1;
                } else
                    objDir[id] = 0;

                // The points are added when objTimer is 0 and the timer rises every update, so
                // they are added once.
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 12);
                    }
                    objTimer[id]++;
                    objFrame[id] = 6;

                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY) {
                        removeActive(slot);
                    }
                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {
                    if (attackHits(0, id)) {
                        canvas.playSound(4);
                        if (objDir[0] == 0)
                            objVx[id] = 2;
                        else
                            objVx[id] = -2;
                        objVy[id] = -15;
                        objState[id] = 8;
                        objTimer[id] = 0;
                    }
                    break;
                }
                if (freezeTimer > 0) {
                    break;
                }

                // Idle until the cooldown reaches 0, then it starts a throw.
                if (objState[id] == 0) {
                    objFrame[id] = 0;
                    if (objTimer[id] > 0) {
                        objTimer[id]--;
                    }
                    if (objTimer[id] == 0) {
                        objState[id] = 7;
                    }
                    break;
                }
                // Throw: frames rise to 5 on even ticks. At 5 it releases one type 25 shot (while
                // objTimer is 0) at speed 6 toward the hero and 3 up, then after two more even
                // ticks it idles for 20 to 39 updates.
                if ((objState[id] == 7) && ((frame & 0x1) == 0)) {
                    if (objFrame[id] < 5) {
                        objFrame[id]++;
                    }
                    if (objFrame[id] == 5) {
                        if (objTimer[id] == 0) {
                            int newId;
                            if (objDir[id] == 0) {
                                newId = spawnObject(25, objX[id] + 3, objY[id]);
                                objVx[newId] = 6;
                            } else {
                                newId = spawnObject(25, objX[id] + 19, objY[id]);
                                objVx[newId] = -6;
                            }
                            objVy[newId] = -3;
                        }
                        objTimer[id]++;
                        if (objTimer[id] > 2) {
                            objTimer[id] = (20 + randomInt(20));
                            objState[id] = 0;
                        }
                    }
                }
                break;
            case 25:

                // Arcing shot: its downward speed grows by 1 every second tick, and while a boss
                // is in view it keeps its height. Touching the hero hurts it, with the shot's
                // speed as knockback, and removes the shot.
                objX[id] += objVx[id];
                if (!bossVisible) {
                    objY[id] += objVy[id];
                }
                if (objVx[id] > 0) {
                    objFrame[id]--;
                    if (objFrame[id] < 0)
                        objFrame[id] = 2;
                } else {
                    objFrame[id]++;
                    if (objFrame[id] > 2) {
                        objFrame[id] = 0;
                    }
                }
                if ((frame & 0x1) == 0) {
                    objVy[id]++;
                }
                if (bodiesTouch(0, id)) {
                    hurtHero(objVx[id]);
                    removeActive(slot);
                }
                break;
            case 26:

                // Type 26 always faces the hero.
                if (objX[0] < objX[id]) {
                    objDir[id] = 1;
                } else
                    objDir[id] = 0;

                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 18);
                        objTimer[id]++;
                    }
                    objFrame[id] = 3;

                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY) {
                        removeActive(slot);
                    }
                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {
                    if (attackHits(0, id)) {
                        canvas.playSound(4);
                        if (objDir[0] == 0)
                            objVx[id] = 3;
                        else
                            objVx[id] = -3;
                        objVy[id] = -15;
                        objState[id] = 8;
                        objTimer[id] = 0;
                    }
                    break;
                }
                if (freezeTimer > 0) {
                    break;
                }

                // Idle: stays still until its cooldown is 0 and the hero overlaps it vertically,
                // using its sprite's centerX as the height span.
                if (objState[id] == 0) {
                    objFrame[id] = 0;
                    objVx[id] = 0;
                    if (objTimer[id] > 0) {
                        objTimer[id]--;
                    }
                    if ((objTimer[id] == 0) && (objY[0] + 32 > objY[id]) && (objY[0] < objY[id] + sprites[26].centerX)) {

                        objState[id] = 7;
                    }
                    break;
                }
                // Burst: frames rise to 2 on even ticks, and on reaching frame 2 a type 27 shot
                // leaves at speed 5. objVx counts the shots in the burst and was zeroed while
                // idle. After the shots with objVx 0 and 1 it restarts; after the third it idles
                // for 20 to 39 updates.
                if ((objState[id] == 7) && ((frame & 0x1) == 0)) {
                    if (objFrame[id] < 2) {
                        objFrame[id]++;
                    }
                    if (objFrame[id] == 2) {
                        if (objTimer[id] == 0) {
                            int newId;
                            if (objDir[id] == 0) {
                                newId = spawnObject(27, objX[id] + 45, objY[id] + 40);
                                objVx[newId] = 5;
                                objDir[newId] = 0;
                            } else {
                                newId = spawnObject(27, objX[id] - 5, objY[id] + 40);
                                objVx[newId] = -5;
                                objDir[newId] = 1;
                            }
                        }
                        objTimer[id]++;
                        if (objTimer[id] > 2) {
                            if (objVx[id] < 2) {

                                objVx[id]++;
                                objTimer[id] = 0;
                                objState[id] = 7;
                                objFrame[id] = 0;
                                break;
                            }

                            objTimer[id] = (20 + randomInt(20));
                            objState[id] = 0;
                        }
                    }
                }
                break;
            case 27:

                // Straight shot; it hurts the hero on touch and is removed.
                objX[id] += objVx[id];
                if (bodiesTouch(0, id)) {
                    hurtHero(objVx[id]);
                    removeActive(slot);
                }
                break;
            case 28:

                // Death of type 28: 100 points on the first update, then frames 3, 4, 7, 8 and
                // alternating 9 and 10 by objTimer. After objTimer 20 it is removed and the stage
                // advances.
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 100);
                    }
                    objTimer[id]++;
                    if (objTimer[id] < 2)
                        objFrame[id] = 3;
                    else if (objTimer[id] < 5)
                        objFrame[id] = 4;
                    else if (objTimer[id] < 10)
                        objFrame[id] = 7;
                    else if (objTimer[id] < 13)
                        objFrame[id] = 8;
                    else if ((objTimer[id] & 0x1) == 0)
                        objFrame[id] = 9;
                    else {
                        objFrame[id] = 10;
                    }
                    if (objTimer[id] > 20) {
                        removeActive(slot);

                        canvas.nextStage();
                    }

                    break;
                }
                // The hero's attack damages type 28 only while it is in state 0.
                if ((objState[0] == 7) && (objFrame[0] == 16)) {
                    if (objState[id] == 0) {
                        if (attackHits(0, id)) {
                            canvas.playSound(4);
                            energy--;
                            if (energy <= 0) {
                                if (objDir[0] == 0)
                                    objVx[id] = 4;
                                else
                                    objVx[id] = -4;
                                objVy[id] = -15;
                                objTimer[id] = 0;
                                objState[id] = 8;
                            }

                        }
                        break;
                    }
                }
                if (freezeTimer > 0) {
                    break;
                }

                // State 0: frames 0 to 3 on even ticks, then frame 4 held for 14 even ticks, then
                // frames 5 and 6; past 6 it switches to state 7.
                if (objState[id] == 0) {
                    if ((frame & 0x1) == 0) {
                        if (objFrame[id] < 3) {
                            objFrame[id]++;
                            objTimer[id] = 0;
                        } else {
                            if ((objFrame[id] == 4) && (objTimer[id] < 14))
                                objTimer[id]++;
                            else {
                                objFrame[id]++;
                            }
                            if (objFrame[id] > 6) {
                                objFrame[id] = 0;

                                objTimer[id] = 0;
                                objState[id] = 7;
                            }
                        }
                    }
                    break;
                }
                // State 7 lasts about 60 updates before returning to state 0. objVx is a shot
                // cooldown: when it is 0 and the hero overlaps vertically, a type 29 shot is fired
                // and the cooldown set to 20, so shots come at most every 20 updates. Walking
                // frames cycle 0 to 2 on even ticks.
                if (objState[id] == 7) {
                    if (objTimer[id] > 60) {
                        objTimer[id] = 0;

                        objState[id] = 0;
                    }
                    if (objVx[id] > 0) {
                        objVx[id]--;
                    }
                    if ((objVx[id] == 0) && (objY[0] + 32 > objY[id]) && (objY[0] < objY[id] + sprites[26].centerX)) {

                        int newId = spawnObject(29, objX[id] + 34, objY[id] + 21);
                        objVx[newId] = 5;
                        objVx[id] = 20;
                    }
                    objTimer[id]++;
                    if ((frame & 0x1) == 0) {
                        objFrame[id]++;
                        if (objFrame[id] > 2) {
                            objFrame[id] = 0;
                        }
                    }
                }
                break;
            case 29:

                // Straight shot that alternates frames 0 and 1; it hurts the hero on touch and is
                // removed.
                objX[id] += objVx[id];
                objFrame[id] ^= 1;
                if (bodiesTouch(0, id)) {
                    hurtHero(objVx[id]);
                    removeActive(slot);
                }
                break;
            case 31:

                // Death of type 31: 100 points once, then frames advance from 8 every second tick,
                // and levelComplete is set at the last frame.
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        objFrame[id] = 8;
                        addPoints(objX[id], objY[id], 100);
                    }
                    objTimer[id]++;
                    if ((objTimer[id] & 0x1) == 0) {
                        objFrame[id]++;
                        if (objFrame[id] >= sprites[31].frameCount - 1) {

                            levelComplete = true;
                        }
                    }

                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {
                    if (objState[id] == 0) {
                        if (attackHits(0, id)) {
                            canvas.playSound(4);
                            energy--;
                            if (energy <= 0) {
                                if (objDir[0] == 0)
                                    objVx[id] = 4;
                                else
                                    objVx[id] = -4;
                                objVy[id] = -15;
                                objTimer[id] = 0;
                                objState[id] = 8;
                            }

                        }
                        break;
                    }
                }
                if (freezeTimer > 0) {
                    break;
                }
                // Hidden for 11 updates (state 5 is never drawn), then it reappears in state 13 at
                // frame 7, facing the hero.
                if (objState[id] == 5) {
                    objTimer[id]++;
                    if (objTimer[id] > 10) {

                        objState[id] = 13;
                        objTimer[id] = 0;
                        // If the hero's screen x minus 10 is under 88, the new x is 88 to 155
                        // pixels into the view; otherwise it is 0 to 107.
                        objFrame[id] = 7;

                        // reappear on the side of the screen away from the hero
                        if (objX[0] - 10 - TileMap.scrollX < 88)
                            objX[id] = (TileMap.scrollX + 88 + randomInt(68));
                        else
                            objX[id] = (TileMap.scrollX + randomInt(108));
                        if (objX[0] < objX[id])
                            objDir[id] = 1;
                        else
                            objDir[id] = 0;
                    }
                    break;
                }
                // Appearing: the frame counts down from 7 every second tick, and below 6 it
                // switches to state 0 at frame 0.
                if (objState[id] == 13) {
                    objTimer[id]++;
                    if ((objTimer[id] & 0x1) == 0) {
                        objFrame[id]--;
                        if (objFrame[id] < 6) {

                            objTimer[id] = 0;
                            objFrame[id] = 0;
                            objState[id] = 0;
                        }
                    }
                    break;
                }
                // Attack: frames climb to 5 on even ticks, then objTimer counts. On tick 5, objVx
                // picks the next of three projectiles in turn: 1 gives type 25, 2 gives type 12
                // and 0 gives type 29, each sent at speed 3 the way it faces. It loads with objVx
                // 0, so the first is a type 25.
                if (objState[id] == 0) {
                    if (objTimer[id] == 0) {
                        if ((frame & 0x1) == 0) {
                            objFrame[id]++;
                            if (objFrame[id] == 5) {
                                objTimer[id] = 1;
                            }
                        }
                        break;
                    }
                    objTimer[id]++;
                    if (objTimer[id] == 5) {

                        objVx[id]++;
                        if (objVx[id] > 2)
                            objVx[id] = 0;
                        int newId = 0;
                        if (objVx[id] == 0) {
                            if (objDir[id] == 0) {
                                newId = spawnObject(29, objX[id], objY[id] + 14);
                            } else {
                                newId = spawnObject(29, objX[id], objY[id] + 14);
                            }
                        } else if (objVx[id] == 1) {
                            if (objDir[id] == 0) {
                                newId = spawnObject(25, objX[id], objY[id] + 14);
                            } else {
                                newId = spawnObject(25, objX[id], objY[id] + 14);
                            }
                        } else if (objVx[id] == 2) {
                            if (objDir[id] == 0) {
                                newId = spawnObject(12, objX[id], objY[id] + sprites[31].anchorY - sprites[12].anchorY);
                            } else {
                                newId = spawnObject(12, objX[id], objY[id] + sprites[31].anchorY - sprites[12].anchorY);
                            }
                            // The type 12 walker is moved right until it is clear of fire.
                            while (hitsFire(newId)) {
                                objX[newId] += 2;
                            }
                            objDir[newId] = objDir[id];
                        }
                        if (objDir[id] == 0) {
                            objVx[newId] = 3;
                            break;
                        }
                        objVx[newId] = -3;
                        break;
                    }
                    // From objTimer 16 on, every second tick the frame steps from 5 down to 0,
                    // wraps to 6, then goes to 7, and past 7 the object hides again in state 5.
                    if ((objTimer[id] > 15) && ((objTimer[id] & 0x1) == 0)) {
                        if (objFrame[id] < 6) {
                            objFrame[id]--;
                            if (objFrame[id] < 0)
                                objFrame[id] = 6;
                            break;
                        }
                        objFrame[id]++;
                        if (objFrame[id] > 7) {
                            objTimer[id] = 0;
                            objState[id] = 5;
                        }
                    }
                }
                break;
            case 33:

                // The type 33 platform moves one pixel per update, bouncing between y 40 and 135.
                // updateFrame sets objVx to 1 when it has already moved the platform this tick,
                // and that flag is cleared here.
                if (objVx[id] == 0) {
                    if ((objVy[id] > 0) && (objY[id] > 135))
                        objVy[id] = -1;
                    else if ((objVy[id] < 0) && (objY[id] < 40))
                        objVy[id] = 1;
                    else {
                        objY[id] += objVy[id];
                    }
                }
                objVx[id] = 0;
                // When the hero lands on it, the hero's feet are snapped to its top edge and it is
                // recorded as riddenPlatform for the next tick.
                if (heroLandsOn(id)) {
                    byte[] platformData = frameData[objType[id]][0];
                    int dataIndex = platformData[0] + 1;
                    landingY = (objY[id] + platformData[(dataIndex + 1)]);
                    heroYFixed = ((landingY - 32) << 4);
                    riddenPlatform = id;
                }
                break;
            case 35:

                // After levelComplete, type 35 drops 4 pixels per update with frame 1 until its
                // bottom plus 7 reaches the ground, then waits 11 updates and advances the stage.
                if (levelComplete) {
                    if (objY[id] + sprites[35].anchorY + 7 >= platformY[(platformCount - 1)]) {
                        objFrame[id] = 0;
                        objTimer[id]++;
                        if (objTimer[id] > 10) {
                            canvas.nextStage();
                        }
                        break;
                    }
                    objFrame[id] = 1;
                    objY[id] += 4;
                }
                break;
            case 10:

                if (freezeTimer > 0) {
                    break;
                }

                // Type 10 spawner: state 5 waits out objTimer while children remain (objVx) and
                // none is out (objVy 0). State 0 then counts 3 even ticks and releases a type 11
                // 27 pixels to its left, walking toward lower x with the spawner's id in objVx.
                if (objState[id] == 5) {
                    if ((objVx[id] > 0) && (objVy[id] == 0)) {
                        if (objTimer[id] > 0) {
                            objTimer[id]--;
                            break;
                        }
                        objState[id] = 0;
                        objTimer[id] = 3;
                    }
                    break;
                }
                if (objState[id] == 0) {
                    if ((frame & 0x1) == 0) {
                        if (--objTimer[id] <= 0) {

                            objVx[id]--;

                            objState[id] = 5;
                            objTimer[id] = 0;
                            objVy[id] = 1;
                            int newId = spawnObject(11, objX[id] - 27, objY[id]);
                            objState[newId] = 1;
                            objDir[newId] = 1;

                            objVx[newId] = id;
                        }
                    }
                }
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 30:

                // Pickups animate every third tick, and objTimer is a delay before one can be
                // collected. A full heart count (3) leaves a heart pickup in place.
                if ((frame % 3) == 0) {
                    if (objFrame[id] < sprites[objType[id]].frameCount - 1) {
                        objFrame[id]++;
                    } else {
                        objFrame[id] = 0;
                    }
                }
                if (objTimer[id] > 0) {
                    objTimer[id]--;
                }
                if ((bodiesTouch(0, id)) && (objTimer[id] == 0)) {
                    if (type == 6) {
                        if (hearts >= 3)
                            break;
                        hearts++;
                        showMessage(objX[id], objY[id], "+ heart");
                    } else if (type == 7) {
                        lives++;
                        showMessage(objX[id], objY[id], "+ life");
                    } else if (type == 30) {
                        freezeTimer = 60;
                        showMessage(objX[id], objY[id], "time freeze");
                    } else if (type == 2) {
                        addPoints(objX[id], objY[id], 15);
                    } else if (type == 5) {
                        addPoints(objX[id], objY[id], 20);
                    } else if (type == 9) {
                        addPoints(objX[id], objY[id], 25);
                    } else if (type == 8) {
                        // Random prize: rolls 0 to 15, 16 to 31 and 32 to 47 give 50, 75 and 100
                        // points; 48 to 63 refill hearts; 64 to 79 freeze time; 80 to 99 give
                        // nothing.
                        int roll = randomInt(100);
                        if (roll < 16)
                            addPoints(objX[id], objY[id], 50);
                        else if (roll < 32)
                            addPoints(objX[id], objY[id], 75);
                        else if (roll < 48)
                            addPoints(objX[id], objY[id], 100);
                        else if (roll < 64) {
                            hearts = 3;
                            showMessage(objX[id], objY[id], "All heart-bonuses!");
                        } else if (roll < 80) {
                            freezeTimer = 60;
                            showMessage(objX[id], objY[id], "Time freeze!");
                        } else {
                            showMessage(objX[id], objY[id], "Oops... Nothing!");
                        }
                    }
                    canvas.playSound(0);
                    spawnSparks(objX[id], objY[id]);
                    removeActive(slot);
                }
                break;
            case 15:
            case 34:

                // Thrown projectile: it moves, and it is removed when culled, when below the view,
                // or after hurting the hero with its horizontal speed as knockback.
                objX[id] += objVx[id];
                objY[id] += objVy[id];
                if ((!objVisible[id]) || (objY[id] > 176 + TileMap.scrollY)) {
                    removeActive(slot);
                } else if (bodiesTouch(0, id)) {
                    hurtHero(objVx[id]);
                    removeActive(slot);
                }
                break;
            case 16:

                // A hero walking into type 16 from either side is stopped: walking left from its
                // right, or walking right from its left.
                if ((((objState[0] == 1) && (objX[0] > objX[id])) || ((objState[0] == 2) && (objX[0] < objX[id]))) && (bodiesTouch(0, id))) {
                    objState[0] = 0;
                }
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 17);
                        objTimer[id]++;
                    }
                    objFrame[id] = 5;

                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY)
                        removeActive(slot);
                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {
                    if (attackHits(0, id)) {
                        canvas.playSound(4);
                        objTimer[id] = 0;
                        if (objDir[0] == 0)
                            objVx[id] = 4;
                        else
                            objVx[id] = -4;
                        objVy[id] = -15;
                        objState[id] = 8;
                    }
                    break;
                }
                if (freezeTimer > 0) {
                    break;
                }

                // Stunned for 30 updates, then it walks on the way it faces.
                if (objState[id] == 11) {
                    if (++objTimer[id] > 30) {
                        if (objDir[id] == 0)
                            objState[id] = 2;
                        else
                            objState[id] = 1;
                    }
                    break;
                }
                // Attack: frame 3 for two updates, then frame 4. On objTimer 2 its attack box is
                // tested against the hero, and at 4 it goes back to walking.
                if (objState[id] == 7) {
                    objTimer[id]++;
                    if (objTimer[id] > 2)
                        objFrame[id] = 4;
                    else {
                        objFrame[id] = 3;
                    }
                    if ((objTimer[id] == 2) && (attackHits(id, 0))) {

                        hurtHero(objDir[id] == 0 ? 6 : -6);
                    }
                    if (objTimer[id] >= 4) {
                        if (objDir[id] == 0)
                            objState[id] = 2;
                        else
                            objState[id] = 1;
                    }
                    break;
                }
                // Same attack trigger as type 11, using its own sprite height.
                if ((Math.abs(objX[id] - objX[0]) < sprites[0].centerX >> 1) && (objY[0] + 32 > objY[id]) && (objY[0] < objY[id] + sprites[16].anchorY) && (((objX[0] < objX[id]) && (objDir[id] == 1)) || ((objX[0] > objX[id]) && (objDir[id] == 0)))) {
                    objState[id] = 7;
                    objTimer[id] = 0;
                    objFrame[id] = 3;
                    break;
                }
                // Walks 7 pixels every second tick, with the same turning rules as type 11 but a
                // timer of 30 to 49.
                if ((frame & 0x1) == 0) {
                    if (objState[id] == 1) {
                        objDir[id] = 1;
                        objX[id] -= 7;
                        if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                            objX[id] += 7;

                            objState[id] = 2;
                            objTimer[id] = (30 + randomInt(20));
                        } else if (objX[id] < 50) {

                            objState[id] = 2;
                            objTimer[id] = (30 + randomInt(20));
                        }
                    } else {
                        objDir[id] = 0;
                        objX[id] += 7;
                        if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                            objX[id] -= 7;

                            objState[id] = 1;
                            objTimer[id] = (30 + randomInt(20));
                        } else if (objX[id] + sprites[type].centerX > TileMap.pixelWidth) {

                            objState[id] = 1;
                            objTimer[id] = (30 + randomInt(20));
                        }
                    }
                    if (objTimer[id] > 0) {
                        objTimer[id]--;
                    }
                    if (objTimer[id] == 0) {
                        if (objState[id] == 1)
                            objState[id] = 2;
                        else {
                            objState[id] = 1;
                        }
                        objTimer[id] = (30 + randomInt(20));
                    }
                    // objVx is the animation direction here: frames go 1, 2, 1, 0, 1, 2 and so on,
                    // with objVx flipping at each end.
                    if (objVx[id] == 0) {
                        objFrame[id]++;
                        if (objFrame[id] > 2) {
                            objFrame[id] = 1;
                            objVx[id] = 1;
                        }
                    } else {
                        objFrame[id]--;
                        if (objFrame[id] < 0) {
                            objFrame[id] = 1;
                            objVx[id] = 0;
                        }
                    }
                }
                break;
            case 17:

                // Anchor: whenever its linked copy is gone (objVx 0), it spawns a new one at its
                // own position and links the two both ways through objVx.
                if (objState[id] == 5) {
                    if (objVx[id] == 0) {
                        int newId = spawnObject(17, objX[id], objY[id]);
                        objVx[newId] = id;
                        objVx[id] = newId;
                        spawnSparks(objX[id] + (sprites[17].centerX >> 1), objY[id] + (sprites[17].anchorY >> 1));
                    }
                    break;
                }
                if (objState[id] == 0) {

                    objFrame[id] = 0;
                    // A free copy grabs the hero when the hero's centre x (objX[0] + 16) lies
                    // strictly between objX + 8 and objX + 17, and its y lies strictly between
                    // objY + 14 and objY + 25; both then enter state 10.
                    if ((objState[0] != 10) && (objY[0] > objY[id] + 14) && (objY[0] < objY[id] + 25) && (objX[0] + 16 > objX[id] + 8) && (objX[0] + 16 < objX[id] + 17)) {

                        objState[0] = 10;
                        objState[id] = 10;
                        grabbedIndex = id;
                        objTimer[id] = 50;
                    }
                    break;
                }
                // Carrying: rises 3 pixels per update, and updateHero also moves it from input.
                if (objState[id] == 10) {
                    objY[id] -= 3;

                    if (((frame >> 2) & 1) == 0)
                        objFrame[id] = 1;
                    else {
                        objFrame[id] = 0;
                    }
                    // Pops within 7 pixels of the top of the view or on touching a data zone. It
                    // goes to state 8, its anchor's link is cleared so a new copy spawns, and a
                    // hero still holding this one drops in state 3 with objTimer 6, so gravity
                    // applies at once.
                    if ((objY[id] - TileMap.scrollY < 7) || (zoneIndexAt(id) != -1)) {

                        objState[id] = 8;
                        objFrame[id] = 2;
                        objVx[objVx[id]] = 0;
                        if ((objState[0] == 10) && (grabbedIndex == id)) {
                            objState[0] = 3;
                            heroVy = 0;
                            objVy[0] = 0;
                            objTimer[0] = 6;
                        }
                    }
                    break;
                }
                // Popped: keeps rising, advances its frame every second tick and is removed after
                // the last frame.
                if (objState[id] == 8) {
                    objY[id] -= 3;
                    if ((frame & 0x1) == 0) {
                        if (objFrame[id] == 3) {
                            canvas.playSound(6);
                        }
                        objFrame[id]++;
                        if (objFrame[id] >= sprites[17].frameCount) {
                            removeActive(slot);
                        }
                    }
                }
                break;
            case 18:

                // Type 18 knocked-out fall, worth 10 points once.
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 10);
                        objTimer[id]++;
                    }
                    objFrame[id] = 7;

                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY)
                        removeActive(slot);
                    break;
                }
                if ((objState[0] == 7) && (objFrame[0] == 16)) {

                    // As for type 11, but the spawner's delay is 30.
                    if (attackHits(0, id)) {
                        canvas.playSound(4);
                        objTimer[id] = 0;
                        objTimer[objVx[id]] = 30;
                        objVy[objVx[id]] = 0;
                        if (objDir[0] == 0) {
                            objVx[id] = 4;
                        } else
                            objVx[id] = -4;
                        objVy[id] = -15;
                        objState[id] = 8;
                    }
                    break;
                }
                if (freezeTimer > 0) {
                    break;
                }

                // Touching the hero hurts it, pushing it the way type 18 walks. It walks 7 pixels
                // every update, turns at zones, fire, x 50 and the map edge, and cycles frames 0
                // to 4.
                if (bodiesTouch(0, id)) {
                    hurtHero(objState[id] == 1 ? -6 : 6);
                }
                if (objState[id] == 1) {
                    objDir[id] = 1;
                    objX[id] -= 7;
                    if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                        objX[id] += 7;

                        objState[id] = 2;
                    } else if (objX[id] < 50) {

                        objState[id] = 2;
                    }
                } else {
                    objDir[id] = 0;
                    objX[id] += 7;
                    if ((zoneIndexAt(id) != -1) || (hitsFire(id))) {
                        objX[id] -= 7;

                        objState[id] = 1;
                    } else if (objX[id] + sprites[type].centerX > TileMap.pixelWidth) {

                        objState[id] = 1;
                    }
                }
                objFrame[id]++;
                if (objFrame[id] > 4) {
                    objFrame[id] = 0;
                }
                break;
            case 22:

                // Death of type 22, stepped every fourth tick: 100 points first, frame 5 at step
                // 3, then the frames advance. At the end it loops from frame 6 until step 12, then
                // it is removed and the stage advances.
                if (objState[id] == 8) {
                    if ((frame & 0x3) == 0) {
                        if (objTimer[id] == 0) {
                            addPoints(objX[id], objY[id], 100);
                        }
                        objTimer[id]++;
                        if (objTimer[id] == 3) {
                            objFrame[id] = 5;
                        } else if (objTimer[id] > 3) {
                            objFrame[id]++;
                            if (objFrame[id] >= sprites[type].frameCount) {
                                if (objTimer[id] < 12) {
                                    objFrame[id] = 6;
                                } else {
                                    removeActive(slot);

                                    canvas.nextStage();
                                }
                            }
                        }
                    }
                    break;
                }

                // The hero damages type 22 only from behind: the hero to its right while it faces
                // left, or to its left while it faces right.
                if ((objState[0] == 7)
                        && (objFrame[0] == 16)
                        && (attackHits(0, id))
                        && (((objX[0] > objX[id])
                        && (objDir[id] == 1))
                        || ((objX[0] < objX[id])
                        && (objDir[id] == 0)))) {
                    canvas.playSound(4);
                    energy--;
                    if (energy <= 0) {
                        objTimer[id] = 0;
                        objState[id] = 8;
                    }

                }
                if (freezeTimer > 0) {
                    break;
                }
                if (objState[id] != 8) {
                    // Contact hurts a walking hero with knockback 3 in the boss's facing
                    // direction.
                    if ((attackHits(id, 0)) && ((objState[0] == 1) || (objState[0] == 2))) {
                        hurtHero(objDir[id] == 0 ? 3 : -3);
                    }
                }
                // Attack: frames rise to 4 on even ticks, then objTimer counts 1 to 3 while the
                // bubble stream grows. At 4 it tests the sweep, objX to objX + 62 when facing
                // right, or objX - 30 to its right edge otherwise, and sets objTimer -2. Two
                // updates later the timer reaches 0 and the boss rests in state 11.
                if (objState[id] == 7) {
                    if (objFrame[id] < 4) {
                        if ((frame & 0x1) == 0) {
                            objFrame[id]++;
                        }
                        break;
                    }
                    objTimer[id]++;
                    if (objTimer[id] > 3) {
                        if (objY[0] + 16 > objY[id]) {
                            int sweepX = objX[id];
                            if (objDir[id] == 0) {
                                sweepX += 62;
                                if ((objX[0] < sweepX) && (objX[0] > objX[id]))
                                    hurtHero(3);
                            } else {
                                sweepX -= 30;
                                if ((objX[0] + 32 > sweepX) && (objX[0] + 32 < objX[id] + sprites[22].centerX)) {
                                    hurtHero(-3);
                                }
                            }
                        }

                        objTimer[id] = -2;
                    }
                    if (objTimer[id] == 0) {
                        objState[id] = 11;
                        objFrame[id] = 0;
                        objTimer[id] = 20;
                    }
                    break;
                }
                // State 0 ends at once: objTimer 0 drops to -1 and the attack starts.
                if (objState[id] == 0) {
                    objTimer[id]--;
                    if (objTimer[id] <= 0) {
                        objTimer[id] = 0;
                        objFrame[id] = 0;
                        objState[id] = 7;
                    }

                    break;
                }
                // Rest of 20 updates; with 5 left it turns to face the hero.
                if (objState[id] == 11) {

                    if (objTimer[id] == 5) {
                        objDir[id] = objX[0] < objX[id] ? 1 : 0;
                    }
                    objTimer[id]--;
                    if (objTimer[id] <= 0) {
                        objTimer[id] = 0;
                        objFrame[id] = 0;
                        objState[id] = 0;
                    }

                }
                break;
            case 23:

                // Death of type 23: 100 points once, then it falls with gravity and, once below
                // the view, is removed and the stage advances.
                if (objState[id] == 8) {
                    if (objTimer[id] == 0) {
                        addPoints(objX[id], objY[id], 100);
                        objTimer[id]++;
                    }
                    objFrame[id] = 8;

                    objX[id] += objVx[id];
                    objY[id] += objVy[id];
                    objVy[id] += 3;
                    if (objY[id] > 176 + TileMap.scrollY) {
                        removeActive(slot);

                        canvas.nextStage();
                    }

                } else if ((objState[0] == 7) && (objFrame[0] == 16) && (attackHits(0, id))) {
                    canvas.playSound(4);
                    energy--;
                    if (energy <= 0) {
                        if (objDir[0] == 0)
                            objVx[id] = 4;
                        else
                            objVx[id] = -4;
                        objVy[id] = -15;
                        objTimer[id] = 0;
                        objState[id] = 8;
                    }

                }
                if (freezeTimer > 0) {
                    break;
                }

                // Idle: objTimer counts down, and the facing flips whenever its low three bits are
                // 0, which at 0 means every update. At 0 it starts walking toward the hero, with
                // objVx 1 starting the frame ping-pong. If the hero's feet are below its top it
                // may attack instead: state 7 when the hero overlaps the edge it faces, state 12
                // when the hero is within 30 pixels beyond it.
                if (objState[id] == 0) {
                    objFrame[id] = 0;

                    if (objTimer[id] > 0) {
                        objTimer[id]--;
                    }
                    if ((objTimer[id] & 0x7) == 0) {
                        objDir[id] ^= 1;
                    }
                    if (objTimer[id] == 0) {
                        objVx[id] = 1;
                        if (objX[0] < objX[id])
                            objState[id] = 1;
                        else {
                            objState[id] = 2;
                        }
                    }
                    if ((objY[0] + 32 > objY[id]) && (objTimer[id] == 0)) {
                        if (objDir[id] == 1) {
                            if ((objX[0] + 32 > objX[id]) && (objX[0] < objX[id])) {
                                objState[id] = 7;
                                objFrame[id] = 4;
                                objTimer[id] = 0;

                            } else if ((objX[0] + 32 > objX[id] - 30) && (objX[0] < objX[id])) {
                                objState[id] = 12;
                                objFrame[id] = 4;
                                objTimer[id] = 0;
                            }

                        } else if ((objX[0] < objX[id] + sprites[23].centerX) && (objX[0] + 32 > objX[id] + sprites[23].centerX)) {
                            objState[id] = 7;
                            objFrame[id] = 4;
                            objTimer[id] = 0;
                        } else if ((objX[0] < objX[id] + sprites[23].centerX + 30) && (objX[0] + 32 > objX[id] + sprites[23].centerX)) {
                            objState[id] = 12;
                            objFrame[id] = 4;
                            objTimer[id] = 0;
                        }

                    }
                    break;
                }
                // Close attack: frames step down from 4 every second tick, the attack box is
                // tested at frame 3, and below 3 it returns to idle with objTimer as its wait.
                if (objState[id] == 7) {
                    objTimer[id]++;
                    if ((objTimer[id] & 0x1) == 0) {
                        objFrame[id]--;
                        if ((objFrame[id] == 3) && (attackHits(id, 0))) {
                            hurtHero(objDir[id] == 0 ? 3 : -3);
                        }

                        if (objFrame[id] < 3) {
                            objState[id] = 0;
                        }
                    }
                    break;
                }
                if (objState[id] == 12) {
                    objTimer[id]++;
                    if ((objTimer[id] & 0x1) == 0) {
                        objFrame[id]++;
                        if (objFrame[id] == 7) {
                            byte[] heroData = frameData[0][objDir[0]];
                            int dataIndex = heroData[objFrame[0]] + 1;
                            int heroX1 = objX[0] + heroData[dataIndex + 0];
                            int heroX2 = heroX1 + heroData[dataIndex + 2];
                            int heroY1 = objY[0] + heroData[dataIndex + 1];
                            int heroY2 = heroY1 + heroData[dataIndex + 3];
                            int sweepX;
                            if (objDir[id] == 0) {
                                sweepX = objX[id] + 40;
                            } else {
                                sweepX = objX[id] - 40;
                            }
                            if ((heroY1 < objY[id] + 15) && (heroY2 > objY[id] + 15) && (heroX1 < sweepX + 40) && (heroX2 > sweepX)) {
                                hurtHero(objDir[id] == 0 ? 3 : -3);
                            }
                        }
                        if (objFrame[id] > 7) {
                            objFrame[id] = 7;
                            if (objTimer[id] > 8) {
                                objState[id] = 0;
                            }
                        }
                    }
                    break;
                }
                // Walking: 8 pixels every second tick, with frames ping-ponging between 0 and 2
                // and objVx as the direction. After more than 4 steps it idles with that count as
                // its wait; fire while walking left, or the map edge while walking right, turns it
                // earlier.
                if (objState[id] == 1) {
                    if ((frame & 0x1) == 0) {

                        objDir[id] = 1;

                        objX[id] -= 8;

                        objFrame[id] += objVx[id];
                        if (objFrame[id] < 0) {
                            objFrame[id] = 1;
                            objVx[id] = 1;
                        }
                        if (objFrame[id] > 2) {
                            objFrame[id] = 1;
                            objVx[id] = -1;
                        }
                        objTimer[id]++;
                        if ((objTimer[id] <= 4) && (!hitsFire(id))) {
                            break;
                        }
                        if (objTimer[id] > 4) {
                            objState[id] = 0;
                            break;
                        }
                        objState[id] = 2;
                        if (objTimer[id] >= 4) {
                            objTimer[id] = 0;
                        }
                    }

                } else if ((objState[id] == 2)
                        && ((frame & 0x1) == 0)) {

                    objDir[id] = 0;

                    objX[id] += 8;

                    objFrame[id] += objVx[id];
                    if (objFrame[id] < 0) {
                        objFrame[id] = 1;
                        objVx[id] = 1;
                    }
                    if (objFrame[id] > 2) {
                        objFrame[id] = 1;
                        objVx[id] = -1;
                    }
                    objTimer[id]++;
                    if ((objTimer[id] <= 4)
                            && (objX[id]
                            + sprites[23].centerX
                            < TileMap.pixelWidth)) {
                        break;
                    }
                    if (objTimer[id] > 4) {
                        objState[id] = 0;
                        break;
                    }
                    objState[id] = 1;
                    if (objTimer[id] >= 4) {
                        objTimer[id] = 0;
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignored while paused, invulnerable or already hurt. Otherwise it shows a hit effect centred
     * in the hero's 32 by 32 area, takes a heart, and enters state 8 with the given kickback and
     * heroVy -90, about 5.6 pixels per tick up. Recovery happens in updateHero on landing, and
     * only while hearts is 0 or more.
     */
    public void hurtHero(int kickBack) {
        if (paused) {
            return;
        }
        if ((invulnTicks > 0) || (objState[0] == 8))
            return;
        addEffect(objX[0] + 16 - (effectSprites[1].centerX >> 1), objY[0] + 16 - (effectSprites[1].anchorY >> 1), 0, 0, 1);
        hearts--;
        if (hearts >= 0) {
            canvas.playSound(10);
        } else {
            canvas.playSound(5);
        }
        objState[0] = 8;

        heroVx = kickBack;
        heroVy = -90;
    }

    /**
     * Spends a life and puts the hero back at the start, at rest, with full hearts. If lives goes
     * below 0, for example from 0 to -1, the game ends through canvas.gameOver.
     */
    public void respawnHero() {
        lives--;

        heroX = startX;
        heroYFixed = (startY << 4);
        objX[0] = startX;
        objY[0] = startY;
        heroVx = (heroVy = objVy[0] = objState[0] = 0);

        invulnTicks = 0;
        hearts = 3;
        GameCanvas.layout.resetView();
        if (lives < 0) {
            canvas.gameOver();
        }
    }

    /**
     * Hero state machine. States: 0 stand, 1 walk left, 2 walk right, 3 airborne or landing, 4
     * crouch, 7 attack, 8 hurt, 10 hanging from a balloon. throwPending runs a 6-tick throw in
     * states 0, 3 and 4, and the shot is spawned on tick 3. Movement, gravity, floor, wall and
     * screen-edge handling follow.
     */
    public void updateHero() {
        if (GameCanvas.state != 1) {
            return;
        }
        if (invulnTicks > 0) {
            invulnTicks--;
        }
        // A throw needs the fire key, ammo, no throw already running, a hero that is not attacking
        // or hurt, and, when airborne, a positive objTimer. fireHeld is cleared so one press gives
        // one throw, and a walking hero is switched to standing first.
        if ((GameCanvas.fireHeld) && (!throwPending) && (ammo > 0) && (objState[0] != 7) && ((objState[0] != 3) || (objTimer[0] > 0)) && (objState[0] != 8)) {
            GameCanvas.fireHeld = false;
            if ((objState[0] == 1) || (objState[0] == 2)) {
                objState[0] = 0;
            }
            objTimer[0] = 0;
            throwPending = true;
            canvas.playSound(3);
        }
        switch (objState[0]) {
            case 0:

                // Standing: a throw shows frame 11, then on objTimer 3 frame 12 and a type 13 shot
                // in state 7 leaving the hand at speed 5; the throw ends when objTimer reaches 6.
                // Otherwise key 7 attacks, up jumps with heroVy -180 (11.25 pixels per tick) and
                // down crouches.
                heroVx = 0;

                objFrame[0] = 0;
                if (!throwPending) {
                    objTimer[0] = 0;
                }
                if (throwPending) {
                    if (objTimer[0] == 0) {
                        objFrame[0] = 11;
                    }

                    if (objTimer[0] == 3) {
                        objFrame[0] = 12;
                        int newId;
                        if (objDir[0] == 0) {
                            newId = spawnObject(13, objX[0] + 27, objY[0] + 8);
                            objVx[newId] = 5;
                        } else {
                            newId = spawnObject(13, objX[0] - 5, objY[0] + 8);
                            objVx[newId] = -5;
                        }
                        objTimer[newId] = 0;
                        objState[newId] = 7;
                        ammo--;
                    }
                    if (objTimer[0] == 6) {
                        throwPending = false;
                    }
                    objTimer[0]++;
                } else if (GameCanvas.key7Held) {
                    objState[0] = 7;
                    objFrame[0] = 15;
                    objTimer[0] = 0;
                } else if (GameCanvas.upHeld) {
                    objState[0] = 3;
                    objFrame[0] = 7;
                    heroVy = -180;
                } else if (GameCanvas.downHeld) {
                    objState[0] = 4;
                    objFrame[0] = 7;
                }
                // Starting to walk returns before the physics below, only copying the hero mirrors
                // into objX and objY; the walking speed takes effect from the next update.
                if (GameCanvas.leftHeld && !throwPending) {
                    objState[0] = 1;
                    if (objDir[0] == 0) {
                        objDir[0] = 1;
                    }
                    heroVx = -4;
                    objX[0] = heroX;
                    objY[0] = heroYFixed >> 4;
                    return;
                }
                if (GameCanvas.rightHeld && !throwPending) {
                    objState[0] = 2;
                    if (objDir[0] != 0) {
                        objDir[0] = 0;
                    }
                    heroVx = 4;
                    objX[0] = heroX;
                    objY[0] = heroYFixed >> 4;
                    return;
                }
                break;
            case 1:
                // Walking: 4 pixels per update, or 8 with key repeat. Releasing the key stands the
                // hero and skips the physics, and frames cycle 1 to 4. A jump from a walk keeps 2
                // pixels of drift and objTimer 4, so the hero leaves the ground on the next update
                // without the standing wind-up.
                if (GameCanvas.keyRepeated) {
                    heroVx = -8;
                } else {
                    heroVx = -4;
                }
                if (!GameCanvas.leftHeld) {
                    objState[0] = 0;
                    return;
                }
                if (++objFrame[0] > 4) {
                    objFrame[0] = 1;
                }
                if (GameCanvas.key7Held) {
                    objState[0] = 7;
                    heroVx = 0;
                    objFrame[0] = 7;
                    objTimer[0] = 0;
                }
                if (GameCanvas.upHeld) {
                    objState[0] = 3;
                    objTimer[0] = 4;
                    heroVy = -180;
                    heroVx = -2;
                }
                break;
            case 2:
                if (GameCanvas.keyRepeated) {
                    heroVx = 8;
                } else {
                    heroVx = 4;
                }
                if (!GameCanvas.rightHeld) {
                    objState[0] = 0;
                    return;
                }
                if (++objFrame[0] > 4) {
                    objFrame[0] = 1;
                }
                if (GameCanvas.key7Held) {
                    objState[0] = 7;
                    heroVx = 0;
                    objFrame[0] = 7;
                    objTimer[0] = 0;
                }
                if (GameCanvas.upHeld) {
                    objState[0] = 3;
                    objTimer[0] = 4;
                    heroVy = -180;
                    heroVx = 2;
                }
                break;
            case 3:
                // Airborne throw: frames 5 and 14, with the shot leaving from a higher hand
                // position.
                if (throwPending) {
                    if (objTimer[0] == 0) {
                        objFrame[0] = 5;
                    }
                    if (objTimer[0] == 3) {
                        objFrame[0] = 14;
                        int newId;
                        if (objDir[0] == 0) {
                            newId = spawnObject(13, objX[0] + 24, objY[0] + 6);
                            objVx[newId] = 5;
                        } else {
                            newId = spawnObject(13, objX[0] - 2, objY[0] + 6);
                            objVx[newId] = -5;
                        }
                        objTimer[newId] = 0;
                        objState[newId] = 7;
                        ammo--;
                    }
                    if (objTimer[0] == 6) {
                        throwPending = false;
                    }
                    objTimer[0]++;
                    break;
                }
                // negative timer counts down the landing animation
                if (objTimer[0] < 0) {
                    objTimer[0]++;
                    if (objTimer[0] > -2) {
                        objFrame[0] = 0;
                        objState[0] = 0;
                        objTimer[0] = 0;
                        break;
                    }
                    if (objTimer[0] > -4) {
                        objFrame[0] = 5;
                    }
                    break;
                }
                // Left and right steer at 5 pixels per update and turn the hero.
                if (GameCanvas.leftHeld) {
                    heroVx = -5;
                    if (objDir[0] == 0) {
                        objDir[0] = 1;
                    }
                } else if (GameCanvas.rightHeld) {
                    heroVx = 5;
                    if (objDir[0] != 0) {
                        objDir[0] = 0;
                    }
                }
                if (objTimer[0] < 0) {
                    objTimer[0]++;
                    if (objTimer[0] == 0) {
                        objState[0] = 0;
                        break;
                    }
                    if (objTimer[0] > -6) {
                        objFrame[0] = 5;
                        break;
                    }
                    if (objTimer[0] > -4) {
                        objFrame[0] = 0;
                    }
                    break;
                }
                // Jump wind-up: objTimer rises by 2 up to 6, showing frame 0 at 2, 5 at 4 and 6 at
                // 6. Gravity and horizontal motion below apply only at frame 6, so a standing jump
                // waits two updates on the ground, while objTimer 4 from a walk, a fall or a
                // spring reaches 6 at once.
                if (objTimer[0] < 6) {
                    objTimer[0] += 2;
                }
                if (objTimer[0] < 2) {
                    objFrame[0] = 7;
                    break;
                }
                if (objTimer[0] < 4) {
                    objFrame[0] = 0;
                    break;
                }
                if (objTimer[0] < 6) {
                    objFrame[0] = 5;
                    break;
                }
                objFrame[0] = 6;
                break;
            case 4:
                // Crouching throw: frames 8 and 13, with the shot leaving from a lower hand
                // position.
                if (throwPending) {
                    if (objTimer[0] == 0) {
                        objFrame[0] = 8;
                    }
                    if (objTimer[0] == 3) {
                        objFrame[0] = 13;
                        int newId;
                        if (objDir[0] == 0) {
                            newId = spawnObject(13, objX[0] + 28, objY[0] + 18);
                            objVx[newId] = 5;
                        } else {
                            newId = spawnObject(13, objX[0] - 6, objY[0] + 18);
                            objVx[newId] = -5;
                        }
                        objTimer[newId] = 0;
                        objState[newId] = 7;
                        ammo--;
                    }
                    if (objTimer[0] == 6) {
                        throwPending = false;
                    }
                    objTimer[0]++;
                    break;
                }
                objFrame[0] = 8;
                // Up stands the hero and clears upHeld, so the same press does not also jump on
                // the next update.
                if (GameCanvas.upHeld) {
                    objTimer[0] = 0;
                    objFrame[0] = 7;
                    objState[0] = 0;
                    GameCanvas.upHeld = false;
                }
                if (GameCanvas.leftHeld) {
                    objDir[0] = 1;
                }
                if (GameCanvas.rightHeld) {
                    objDir[0] = 0;
                }
                break;
            case 7:
                // Attack: frame 16 shows only on the first update (objTimer 1). Enemies test for
                // frame 16 in the same tick, so each attack can land once. After objTimer 5 the
                // hero stands.
                objTimer[0]++;
                if (objTimer[0] < 2) {
                    objFrame[0] = 16;
                } else {
                    objFrame[0] = 17;
                }
                if (objTimer[0] > 4) {
                    objState[0] = 0;
                }
                break;
            case 8:
                // Hurt: the hero faces against the knockback direction.
                objFrame[0] = 17;
                if (heroVx < 0) {
                    objDir[0] = 0;
                    break;
                }
                objDir[0] = 1;
                break;
            case 10:
                // Hanging: input moves the carried object, up 2, down 4 (or 3 within 10 pixels of
                // the ground) and sideways 3 inside the map. Key 7 lets go with objTimer 6 and
                // frame 6, so the hero falls at once, provided it is more than 10 pixels above the
                // ground.
                if (GameCanvas.upHeld) {
                    objY[grabbedIndex] -= 2;
                }
                if (GameCanvas.downHeld) {
                    if (objY[0] + 32 < platformY[platformCount - 1] - 10) {
                        objY[grabbedIndex] += 4;
                    } else {
                        objY[grabbedIndex] += 3;
                    }
                }
                if (GameCanvas.leftHeld && objX[0] > 0) {
                    objX[grabbedIndex] -= 3;
                    objDir[0] = 1;
                }
                if (GameCanvas.rightHeld && objX[0] + 32 < TileMap.pixelWidth) {
                    objX[grabbedIndex] += 3;
                    objDir[0] = 0;
                }
                if (GameCanvas.key7Held && objY[0] + 32 < platformY[platformCount - 1] - 10) {
                    GameCanvas.key7Held = false;
                    objState[0] = 3;
                    heroVy = 0;
                    objVy[0] = 0;
                    objTimer[0] = 6;
                    objFrame[0] = 6;
                    return;
                }
                // The hero hangs centred under the object, and the physics below are skipped.
                heroX = objX[grabbedIndex] + (sprites[17].centerX >> 1) - 16;
                heroYFixed = objY[grabbedIndex] + sprites[17].anchorY - 2 << 4;
                objX[0] = heroX;
                objY[0] = heroYFixed >> 4;
                heroVy = 0;
                objVy[0] = 0;
                objFrame[0] = 9;
                return;
            default:
                break;
        }
        // Air drift stops as soon as the direction key is released.
        if (objState[0] == 3 && heroVx < 0 && !GameCanvas.leftHeld) {
            heroVx = 0;
        } else if (objState[0] == 3 && heroVx > 0 && !GameCanvas.rightHeld) {
            heroVx = 0;
        }
        // gravity while airborne or knocked back
        if (objState[0] == 3 && (objFrame[0] == 6 || throwPending && objTimer[0] > 0) || objState[0] == 8) {
            // heroVy grows by 20 per update and is capped at 172. Downward speeds below 52 are
            // raised to 52, and upward speeds between -52 and 0 become 52, so the top of the arc
            // is cut off. A jump at -180 goes -160, -140, ..., -60, then -40 becomes 52, so the
            // hero rises for six updates.
            heroVy += 20;
            if (heroVy > 180) {
                heroVy = 180;
            }
            if (heroVy > 0) {
                if (heroVy > 172) {
                    heroVy = 172;
                }
                if (heroVy < 52) {
                    heroVy = 52;
                }
            }
            if (heroVy < 0 && heroVy > -52) {
                heroVy = 52;
            }
            heroYFixed += heroVy;
        }
        // No horizontal movement during the jump wind-up (state 3 before frame 6).
        if (objState[0] != 3 || objFrame[0] >= 6) {
            heroX += heroVx;
        }
        // The hero may overhang each map edge by 5 pixels: heroX stays between -5 and pixelWidth -
        // 27.
        if (heroVx < 0 && heroX <= -5) {
            heroX = -5;
            heroVx = 0;
            if (objState[0] == 1) {
                objFrame[0] = 0;
            }
        } else if (heroVx > 0 && heroX + 32 >= TileMap.pixelWidth + 5) {
            heroX = TileMap.pixelWidth - 32 + 5;
            heroVx = 0;
            if (objState[0] == 2) {
                objFrame[0] = 0;
            }
        }
        // objY and objVy must be current before floorYFor, because its landing tests read
        // them.
        objX[0] = heroX;
        objY[0] = heroYFixed >> 4;
        objVx[0] = heroVx;
        // objVy is the fall for this update in whole pixels plus one, so a resting hero (heroVy 0)
        // still probes one pixel below its feet; heroVy 52 gives 4.
        objVy[0] = (heroVy >> 4) + 1;
        int floorY = floorYFor(0);
        // Landing snaps the feet onto the floor. A hurt hero with hearts left gets 20 invulnerable
        // ticks and continues as an airborne landing, which sets objTimer -3 for the landing
        // frames handled in state 3.
        if (heroVy >= 0 && floorY != -1 && (objTimer[0] > 0 || objState[0] == 8)) {
            heroYFixed = floorY - 32 << 4;
            heroVy = 0;
            if (objState[0] == 8 && hearts >= 0) {
                invulnTicks = 20;
                objState[0] = 3;
            }
            if (objState[0] == 3) {
                throwPending = false;
                objTimer[0] = -3;
            }
        }
        // Walking or standing off an edge starts a fall with objTimer 4, which skips the jump
        // wind-up.
        if (floorY == -1 && objState[0] != 8) {
            if (objState[0] != 3) {
                objTimer[0] = 4;
            }
            objState[0] = 3;
        }
        objX[0] = heroX;
        objY[0] = heroYFixed >> 4;
        objVx[0] = heroVx;
        objVy[0] = (heroVy >> 4) + 1;
        // Walls are tested only while the hero moves sideways.
        int zone = -1;
        if (heroVx != 0) {
            zone = zoneIndexAt(0);
        }
        // push the hero out of a wall zone
        if (zone != -1) {
            if (objState[0] != 8) {
                // The hero is placed against the zone edge it faces, unless its feet are within 2
                // pixels of the zone top. Facing right, heroX = zoneLeft - box width - box left
                // offset puts the box's right edge on the zone's left edge. In state 8 the hero
                // faces against its motion, so the two sides are swapped.
                if (objDir[0] == 0 && (heroYFixed >> 4) + 32 > zoneTop[zone] + 2) {
                    objFrame[0] = 0;
                    int dataIndex = frameData[0][objDir[0]][objFrame[0]] + 1;
                    heroX = zoneLeft[zone] - frameData[0][objDir[0]][dataIndex + 2] - frameData[0][objDir[0]][dataIndex + 0];
                } else if (objDir[0] != 0 && (heroYFixed >> 4) + 32 > zoneTop[zone] + 2) {
                    objFrame[0] = 0;
                    int dataIndex = frameData[0][objDir[0]][objFrame[0]] + 1;
                    heroX = zoneRight[zone] - frameData[0][objDir[0]][dataIndex + 0];
                }
            } else if (objDir[0] != 0 && (heroYFixed >> 4) + 32 > zoneTop[zone] + 2) {
                objFrame[0] = 0;
                int dataIndex = frameData[0][objDir[0]][objFrame[0]] + 1;
                heroX = zoneLeft[zone] - frameData[0][objDir[0]][dataIndex + 2] - frameData[0][objDir[0]][dataIndex + 0];
            } else if (objDir[0] == 0 && (heroYFixed >> 4) + 32 > zoneTop[zone] + 2) {
                objFrame[0] = 0;
                int dataIndex = frameData[0][objDir[0]][objFrame[0]] + 1;
                heroX = zoneRight[zone] - frameData[0][objDir[0]][dataIndex + 0];
            }
            objX[0] = heroX;
        }
        // A hero out of hearts respawns once it has fallen below the view.
        if (hearts < 0 && objY[0] > 176 + TileMap.scrollY) {
            respawnHero();
        }
    }

    /**
     * True when the hero's feet cross the top of object i's body box during this update's fall of
     * (heroVy >> 4) + 1 pixels: the feet are at or above the top now and at or below it after
     * falling, with horizontal overlap. Example: feet 100, fall 4 and top 102 land. A rising hero
     * (fall < 0) never lands.
     */
    public boolean heroLandsOn(int i) {
        int type = objType[i];
        byte[] heroData = frameData[0][objDir[0]];
        byte[] data = frameData[type][objDir[i]];
        int heroIndex = heroData[objFrame[0]] + 1;
        int index = data[objFrame[i]] + 1;
        int left = heroX + heroData[heroIndex + 0];
        int right = left + heroData[heroIndex + 2];
        int feet = (heroYFixed >> 4) + 32;
        int fall = (heroVy >> 4) + 1;
        // Type 33 moves on its own: one pixel less of feet when it rises, and one more pixel of
        // fall otherwise, keeps the hero caught.
        if (objType[i] == 33) {
            if (objVy[i] < 0) {
                feet--;
            } else {
                fall++;
            }
        }
        if (fall < 0) {
            return false;
        }
        if (right > objX[i] + data[index] && left < objX[i] + data[index] + data[index + 2] && feet <= objY[i] + data[index + 1]
                && feet + fall >= objY[i] + data[index + 1]) {
            return true;
        }
        return false;
    }

    // attack box of the first object against the body box of the second
    public boolean attackHits(int attacker, int target) {
        byte[] data = frameData[objType[attacker]][objDir[attacker]];
        int index = data[objFrame[attacker]] + 5;
        int left = objX[attacker] + data[index + 0];
        int top = objY[attacker] + data[index + 1];
        int right = left + data[index + 2];
        int bottom = top + data[index + 3];
        byte[] targetData = frameData[objType[target]][objDir[target]];
        int targetIndex = targetData[objFrame[target]] + 1;
        int targetLeft = objX[target] + targetData[targetIndex + 0];
        int targetTop = objY[target] + targetData[targetIndex + 1];
        int targetRight = targetLeft + targetData[targetIndex + 2];
        int targetBottom = targetTop + targetData[targetIndex + 3];
        if (left <= targetRight && top <= targetBottom && right >= targetLeft && bottom >= targetTop) {
            return true;
        }
        return false;
    }

    /**
     * Compares two body boxes with inclusive edges, so a right edge of 50 and a left edge of 50
     * touch.
     */
    public boolean bodiesTouch(int first, int second) {
        int firstType = objType[first];
        byte[] data = frameData[firstType][objDir[first]];
        int index = data[objFrame[first]] + 1;
        int left = objX[first] + data[index + 0];
        int top = objY[first] + data[index + 1];
        int right = left + data[index + 2];
        int bottom = top + data[index + 3];
        int secondType = objType[second];
        byte[] secondData = frameData[secondType][objDir[second]];
        int secondIndex = secondData[objFrame[second]] + 1;
        int secondLeft = objX[second] + secondData[secondIndex + 0];
        int secondTop = objY[second] + secondData[secondIndex + 1];
        int secondRight = secondLeft + secondData[secondIndex + 2];
        int secondBottom = secondTop + secondData[secondIndex + 3];
        if (left <= secondRight && top <= secondBottom && right >= secondLeft && bottom >= secondTop) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first zone overlapping the object, or -1. The hero and most objects test only
     * the type 21 rectangles, with the hero trying its cached one first; type 17 tests only the
     * data rectangles.
     */
    public int zoneIndexAt(int id) {
        if (id == 0) {
            if (bonusZoneCount > 0 && overlapsZone(id, lastZoneIndex)) {
                return lastZoneIndex;
            }
            for (int i = zoneCount; i < bonusZoneCount + zoneCount; i++) {
                if (overlapsZone(id, i)) {
                    lastZoneIndex = i;
                    return i;
                }
            }
        } else if (objType[id] != 17) {
            for (int i = zoneCount; i < zoneCount + bonusZoneCount; i++) {
                if (overlapsZone(id, i)) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < zoneCount; i++) {
                if (overlapsZone(id, i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Tests the object's body box, stretched down by objVy so a falling object touches a zone it
     * is about to enter, against the zone rectangle, with inclusive edges.
     */
    public boolean overlapsZone(int id, int zone) {
        int frameIndex = objFrame[id];
        byte[] data = frameData[objType[id]][objDir[id]];
        int index = data[frameIndex] + 1;
        int left = objX[id] + data[index + 0];
        int top = objY[id] + data[index + 1];
        int right = left + data[index + 2];
        int bottom = top + data[index + 3] + objVy[id];
        if (left <= zoneRight[zone] && top <= zoneBottom[zone] && right >= zoneLeft[zone] && bottom >= zoneTop[zone]) {
            return true;
        }
        return false;
    }

    // returns the y of the surface the object stands on, or -1
    public int floorYFor(int id) {
        // For the hero, checks in order: the ridden platform unless the hero is moving up, the
        // cached platform, all platforms, then springs not in state 5. For those springs type 4
        // shows frame 1, and the surface is the object y plus byte 3 of the type's frame data.
        // Other objects scan from the ground entry downward through the index order.
        if (objType[id] == 0) {
            if (riddenPlatform >= 0) {
                if (objVy[0] >= 0) {
                    byte[] data = frameData[objType[riddenPlatform]][0];
                    int index = data[0] + 1;
                    return objY[riddenPlatform] + data[index + 1];
                }
            }
            if (platformCount > 0 && overlapsPlatform(id, lastPlatformIndex)) {
                return platformY[lastPlatformIndex];
            }
            for (int i = 0; i < platformCount; i++) {
                if (overlapsPlatform(id, i)) {
                    lastPlatformIndex = i;
                    return platformY[i];
                }
            }
            for (int i = 0; i < springCount; i++) {
                if (objState[springIds[i]] != 5 && heroLandsOn(springIds[i])) {
                    if (objType[springIds[i]] == 4) {
                        objFrame[springIds[i]] = 1;
                        return frameData[4][0][3] + objY[springIds[i]];
                    }
                    return frameData[20][0][3] + objY[springIds[i]];
                }
                objFrame[springIds[i]] = 0;
            }
        } else {
            for (int i = platformCount - 1; i >= 0; i--) {
                if (overlapsPlatform(id, i)) {
                    return platformY[i];
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup scheme for hazards, caching the hero's last hit.
     */
    public int hazardIndexAt(int id) {
        if (objType[id] == 0) {
            if (overlapsHazard(id, lastHazardIndex)) {
                return lastHazardIndex;
            }
            for (int i = 0; i < hazardCount; i++) {
                if (overlapsHazard(id, i)) {
                    lastHazardIndex = i;
                    return i;
                }
            }
        } else {
            for (int i = 0; i < hazardCount; i++) {
                if (overlapsHazard(id, i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True when the body bottom is at or above the surface now and at or below it after moving
     * objVy pixels, with horizontal overlap; an object moving up never lands. Example: bottom 98,
     * objVy 4 and surface 100 give 98 <= 100 and 102 >= 100.
     */
    public boolean overlapsPlatform(int id, int platform) {
        byte[] data = frameData[objType[id]][objDir[id]];
        int index = data[objFrame[id]] + 1;
        int left = objX[id] + data[index + 0];
        int right = left + data[index + 2];
        int bottom = objY[id] + data[index + 1] + data[index + 3];
        int vy = objVy[id];
        if (vy < 0) {
            return false;
        }
        if (right > platformLeft[platform] && left < platformRight[platform] && bottom <= platformY[platform] && bottom + vy >= platformY[platform]) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of overlapsPlatform for the hero's head against the bottoms of the data zones while
     * moving up; it returns the first such zone, or -1.
     */
    public int ceilingZoneIndex() {
        byte[] heroData = frameData[0][objDir[0]];
        int index = heroData[objFrame[0]] + 1;
        int left = objX[0] + heroData[index + 0];
        int right = left + heroData[index + 2];
        int top = objY[0] + heroData[index + 1];
        int vy = objVy[0];
        if (vy > 0) {
            return -1;
        }
        for (int i = 0; i < zoneCount; i++) {
            if (right > zoneLeft[i] && left < zoneRight[i] && top >= zoneBottom[i] && top + vy <= zoneBottom[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Body box against the hazard rectangle, with inclusive edges.
     */
    public boolean overlapsHazard(int id, int hazard) {
        byte[] data = frameData[objType[id]][objDir[id]];
        int index = data[objFrame[id]] + 1;
        int left = objX[id] + data[index + 0];
        int right = left + data[index + 2];
        int top = objY[id] + data[index + 1];
        int bottom = top + data[index + 3];
        if (left <= hazardRight[hazard] && top <= hazardBottom[hazard] && right >= hazardLeft[hazard] && bottom >= hazardTop[hazard]) {
            return true;
        }
        return false;
    }

    /**
     * Applies only at ground level: the hero must be landing on the ground entry, and other
     * objects must have a bottom no more than 4 pixels above the ground y. Then any x overlap with
     * a strip counts; a body from 330 to 350 against a strip from 300 to 340 burns.
     */
    public boolean hitsFire(int id) {
        int type = objType[id];
        int index = frameData[type][objDir[id]][objFrame[id]] + 1;
        if (type == 0) {
            if (!overlapsPlatform(id, platformCount - 1)) {
                return false;
            }
        } else if (objY[id] + sprites[type].anchorY + 4 < platformY[platformCount - 1]) {
            return false;
        }
        for (int i = 0; i < fireCount; i++) {
            int left = objX[id] + frameData[type][objDir[id]][index + 0];
            int right = left + frameData[type][objDir[id]][index + 2];
            if (left <= fireEndX[i] && right >= fireStartX[i]) {
                return true;
            }
        }
        return false;
    }

    // keep the hero near the middle of the screen, at most 8 steps per frame
    public void scrollCamera() {
        // No scrolling while the hero is hurt.
        if (objState[0] == 8) {
            return;
        }
        if (TileMap.verticalScroll) {
            // Aims to keep the hero 88 pixels into the 176-pixel view, calling the layout step
            // (offset - 88) / 4 + 1 times, capped at 8: offset 90 gives 1 call, and 120 gives 9,
            // capped to 8. Horizontally the hero's centre (objX + 16) is used.
            int offset = objY[0] - TileMap.scrollY;
            if (offset > 88) {
                int steps = (offset - 88 >> 2) + 1;
                if (steps > 8) {
                    steps = 8;
                }
                for (int i = 0; i < steps; i++) {
                    GameCanvas.layout.scrollDown();
                }
            } else if (offset < 88) {
                int steps = (88 - offset >> 2) + 1;
                if (steps > 8) {
                    steps = 8;
                }
                for (int i = 0; i < steps; i++) {
                    GameCanvas.layout.scrollUp();
                }
            }
        } else {
            int offset = objX[0] + 16 - TileMap.scrollX;
            if (offset > 88) {
                int steps = (offset - 88 >> 2) + 1;
                if (steps > 8) {
                    steps = 8;
                }
                for (int i = 0; i < steps; i++) {
                    GameCanvas.layout.stepForward();
                }
            } else if (offset < 88) {
                int steps = (88 - offset >> 2) + 1;
                if (steps > 8) {
                    steps = 8;
                }
                for (int i = 0; i < steps; i++) {
                    GameCanvas.layout.stepBackward();
                }
            }
        }
    }

    /**
     * Reads a little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234. At end of stream both
     * reads give -1, and so does the result.
     */
    public static short readShort(InputStream in)
            throws Exception {
        return (short) ((in.read() | in.read() << 8));
    }

    /**
     * Returns a value from 0 to bound - 1 for a positive bound, and 0 for bound 0.
     */
    public static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

}
