/*
 * Runs one game level. advanceLoading builds it in steps, and a level-script command (opcode 0)
 * calls loadLevel to read the tile map and the placed actors. Each tick, update then drives
 * actors, scripts, the camera and the draw order, and render draws tiles, actors, the timer and
 * the HUD. Scripts are int arrays whose header row holds a step index and a wait slot; runScripts
 * runs commands through executeCommand and holds a script while its wait is not -1. Actors join or
 * leave the actors list only through pending queues flushed in update, and checkLevelEnd either
 * restarts the level or sets gameOver so render shows drawResults.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level {

    public int cameraMarginX;
    /**
     * Height in pixels of the HUD strip under the map view; initViewport sets it to 32 and takes
     * it off the screen height.
     */
    public int hudHeight;

    /**
     * Height of the map view in pixels (screen height minus hudHeight); render clips the map to it
     * and updateCamera passes it as the visible height.
     */
    public static int viewHeight;
    /**
     * Top-left of the view in map pixels, as x then y. Engine.layoutElement moves it toward the
     * target, and render subtracts it from every draw position.
     */
    public static int[] cameraOffset = new int[2];
    /**
     * True when the whole map width fits on screen; loadLevel sets both flags, and updateCamera
     * hands them to Engine.layoutElement.
     */
    public boolean mapFitsWidth;
    public boolean mapFitsHeight;
    /**
     * Facing hint passed to Engine.layoutElement. It is -1 once the camera has reached its target.
     */
    public int pendingFacing = -1;

    /**
     * Number of the current level; it picks the sprite types to load, the script resource, the
     * timer entry and the default layer for script commands.
     */
    public static int levelIndex;
    /**
     * Highest level loaded so far; loadLevel stores it in Engine.savedFlags[0] and saves record 1.
     */
    public static int maxLevelReached;
    /**
     * Index into tileSetNames, read from the level file; updatePlayer also uses it to choose which
     * tile types count as tiger jump tiles and as Sid's special tiles.
     */
    public static int mapType;
    public int paletteIndex;
    /**
     * Tile map in row-major order, at index row * mapWidthTiles + col; each value is group * 200 +
     * index into tileGroups, and -1 marks an empty cell.
     */
    public static short[] tileIds;
    public static int mapHeightTiles;
    public static int mapWidthTiles;
    /**
     * Map size in pixels (tiles times tileSize); updateCamera uses it as the bounds of the view.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;

    /**
     * Character the player controls; possession sets it to null and keeps the character in
     * savedActor until the same key is pressed again.
     */
    public static Actor activeActor;
    /**
     * The three characters; each exists only on the levels for which loadLevel creates it.
     */
    public Actor elephantActor;
    public Actor tigerActor;
    public Actor sidActor;
    /**
     * Cursor actor steered during possession; otherwise it is hidden and parked at tile (0, -5).
     */
    public static Actor pointerActor;

    /**
     * Character that was under control when possession began; update makes it activeActor again.
     */
    public Actor savedActor;
    /**
     * Actors of the current layer, which sortActors draws from; the list changes only in
     * flushAddedActors and flushRemovedActors.
     */
    public Vector actors;
    public Vector pendingAdds;
    public Vector pendingRemovals;
    /**
     * Rebuilt by sortActors each tick in draw order; update and render walk the background list
     * before the foreground list.
     */
    public Vector foregroundActors;
    public Vector backgroundActors;
    /**
     * Actor the camera follows; scripts can point it at any actor or at a bare cell actor, and
     * many paths reset it to activeActor.
     */
    public Actor cameraTarget;
    public Actor pendingTarget;
    /**
     * Actor shown over the view when an area actor touches the elephant or Sid; it is kept out of
     * the actors list and hidden when there are no threats.
     */
    public Actor overlayActor;
    /**
     * Helper actor kept out of the actors list; drawDialog draws its sequence 7 above style-3
     * dialogs.
     */
    public static Actor menuActor;
    /**
     * Actors that drawHud draws at the screen position in values[0] and values[1]; once an actor's
     * triggers[1] goes false, drawHud removes it and adds to bonusCount.
     */
    public static Vector effects = new Vector();

    /**
     * Foreground and background actors whose bounds overlap a 72-pixel square around the player;
     * updateNearbyActors refreshes it each tick.
     */
    public Vector nearbyActors;
    /**
     * Nearby type-1 actors on the side the player faces, plus area actors; findThreats rebuilds it
     * in updatePlayer, and each entry goes to handleActorCollision.
     */
    public Vector threats = new Vector();
    /**
     * Tile record from Actor.currentTile or neighborTile; element 2 is the tile type that
     * updatePlayer tests against its lists.
     */
    public int[] chosenTile;
    /**
     * Compared by reference with a trigger area in checkCondition type 2; updatePlayer resets it
     * to null each tick.
     */
    public int[] blockingTrigger;

    /**
     * Actors by script id; the three characters are stored under the String.hashCode of their
     * names, which resolvePlayerId maps to.
     */
    public static Hashtable actorsById;
    /**
     * Trigger id to {x1, y1, x2, y2}, where the x values are rows and the y values are columns, as
     * isActorInArea reads them.
     */
    public Hashtable triggerData;
    /**
     * Scripts that runScripts steps each tick; loadScript adds the ones marked active, and linked
     * scripts join when another script ends.
     */
    public Vector scripts;
    /**
     * Every script loadScript read, active or not, so findScript can look up linked scripts by id.
     */
    public int[][][] scriptTable;
    /**
     * Layer number to the actors placed on it; an actor's layer is also kept in its flags[0], and
     * only actors of layer levelIndex belong in the actors list.
     */
    public Hashtable actorsByLayer;

    /**
     * Width and height of one tile in pixels, set to 24 in advanceLoading; at that size
     * tileToPixel and pixelToTile return their input.
     */
    public static int tileSize;
    /**
     * Three groups of single-sequence tile animations (level tiles, palette tiles and shared
     * tiles), indexed by tile / 200, then tile % 200.
     */
    public static Animation[][] tileGroups = new Animation[3][];
    public static Animation levelTileSet;
    public static Animation paletteTileSet;
    public static Animation sharedTileSet;
    /**
     * Four arrow images that drawDialog uses, one per side of the box.
     */
    public static ImageSet[] hudImages;
    /**
     * One Animation per entry of spriteNames; an entry is null when spriteMasks leaves that type
     * out of the current level.
     */
    public static Animation[] spriteTypes;
    /**
     * Sprite type 0, whose frames hold every HUD element; drawHud draws nothing while it is null.
     */
    public static Animation uiSprites;
    /**
     * Header of a script held by a camera move; updateCamera sets its wait slot back to -1 once
     * the camera arrives.
     */
    public int[] activeScript;
    /**
     * Header of a script held by a fade or transition until releaseScript is called.
     */
    public int[] pendingScript;
    /**
     * Set when HUD numbers or health change; drawHud redraws the static HUD parts only while it is
     * true, then clears it.
     */
    public static boolean needsRedraw;
    public static boolean playerTransforming;
    /**
     * Tick at which the character switch started; drawHud shows the switch icon until 35 ticks
     * have passed.
     */
    public int transformStartTick = -1;
    /**
     * Counter for the HUD flash after an effect ends: drawHud sets it to 0, update adds one per
     * tick, and the flash stops at 11.
     */
    public int effectFrame = -1;
    /**
     * Count of collectible actors moved by script opcode 2, against the total that opcode 4
     * builds; checkLevelEnd ends the level when the two match and are not zero.
     */
    public int collectedCount = 0;
    public int collectedTotal = 0;
    /**
     * Bonus items gathered and available; each loaded kind-12 actor adds one to the total, and
     * each opcode-4 spawn of kind 40 adds ten.
     */
    public int bonusCount = 0;
    public int bonusTotal = 0;
    /**
     * Set while the tiger crosses the elephant during a jump; sortActors then keeps the tiger
     * after the elephant in draw order.
     */
    public static boolean jumping = false;
    public static boolean wasStopped = false;
    /**
     * Set when Sid touches an area actor in sequence 2 or 3; it lets Sid pass tiles of type 290
     * and changes where Sid sorts among other actors.
     */
    public static boolean sidDodged = false;
    /**
     * Toggled by script opcode 16 and cleared by several tiger actions; while it is set the tiger
     * passes type-290 tiles and draws above several kinds.
     */
    public static boolean tigerBlocking = false;
    /**
     * Tile type of the last jump tile the tiger used; a new type clears tigerBlocking, and a
     * landing resets it to -1.
     */
    public static int lastTriggerType = -1;
    /**
     * Set while the player is on a type-350 tile; movement then nudges speed through pendingDX and
     * pendingDY instead of setting velocity directly.
     */
    public static boolean autoMove = false;
    /**
     * True while the player steers pointerActor instead of a character.
     */
    public static boolean possessing = false;
    /**
     * Set when the elephant pushes a kind-5 block; while it is set, updatePlayerMovement ignores
     * walking input.
     */
    public static boolean bumped = false;
    /**
     * Ticks since the echo sprites started, or -1 when they are stopped; update advances it each
     * tick.
     */
    public static int echoTimer = -1;
    public static int echoCounter = 0;
    /**
     * Set while the echo sprites are out; sortActors then places them around the player.
     */
    public static boolean echoActive = false;
    /**
     * Three helper actors, created only on map type 1, that copy the player's position near
     * type-300 tiles.
     */
    public static Actor echoActorA;
    public static Actor echoActorB;
    public static Actor echoActorC;
    /**
     * Set when a script waits on a message during runScripts; when it stays false, runScripts
     * pages an open message itself.
     */
    public boolean blocked;
    /**
     * Open message actor from showChaseMessage; while it exists updatePlayer does nothing, and
     * handleWait pages through its text.
     */
    public Actor chaseActor;
    /**
     * Actor the open message points at; stopChase uses its kind to decide whether to play the
     * closing sound.
     */
    public Actor pendingActor;
    /**
     * Tick at which an auto-advancing message opened, or -1; handleWait turns its page 18 ticks
     * later.
     */
    public int waitStartTick = -1;
    /**
     * Blocks player control while set: updatePlayer clears input and returns early, and a script
     * focusing the camera on a character clears it.
     */
    public static boolean interrupted;
    /**
     * Node that findPath is expanding; buildPath walks its parent chain, and both methods reset it
     * to null.
     */
    public PathNode searchNode;
    public String pendingText;
    /**
     * Scrollable text actor from opcode 15; runScriptStep lets the player scroll it and drops it
     * when the action key is pressed.
     */
    public Actor bossActor;

    /**
     * Tick at which the level ended, or -1; checkLevelEnd acts 20 ticks later, and render shows
     * the end banner while it is set.
     */
    public static int endTick = -1;
    /**
     * Set on a win; checkLevelEnd and render use it to choose win or loss handling.
     */
    public static boolean completed;
    /**
     * Timer length in ticks, or 0 for no limit; render recomputes timeLeft as timeLimit minus the
     * ticks since timeStart.
     */
    public static int timeLimit;
    /**
     * Tick the timer counts from; it is moved forward after frozen stretches so that timeLeft
     * resumes where it stopped.
     */
    public static int timeStart;
    public static int timeLeft;
    /**
     * Set while scripts or the pointer hold the view; it pauses the timer in render and skips
     * checkLevelEnd in update.
     */
    public boolean cameraFrozen;
    /**
     * Set when the pause menu opens; while it is set the HUD is hidden, and loadLevel clears it.
     */
    public static boolean pauseMenuOpen;

    /**
     * Tile-set resource for each map type; loadLevel picks one with the map type byte.
     */
    public static final String[] tileSetNames = {
            "level2", "level1", "level3"
    };
    /**
     * Palette tile-set resource for each palette index byte in the level file.
     */
    public static final String[] paletteNames = {
            "COLOURED_green", "COLOURED_blue", "COLOURED_red"
    };
    public static final String[] spriteNames = {
            "UI_ingame", "player_elephant", "player_tiger",
            "player_sid", "help_pig", "stone_move", "tree1",
            "tree2", "tree3", "hill", "discovery", "hint",
            "swamp", "bridge", "bonus", "falling_stone",
            "snowhill_melt", "spring", "fell_snow_platform",
            "small_block", "wall_fire", "ice_hole_fish",
            "rhinoceros", "tree6", "lava_platform",
            "attack_area", "flower_lick", "tree7", "fish",
            "ice_broke", "wild_grass", "observe", "tree8",
            "tree9", "mound", "spineball", "pull_stone",
            "sea_otter", "chinemys", "twins", "squirrel"
    };
    // Bit mask of levels in which each sprite type is loaded (0 = always, -1 = never)
    public static final int[] spriteMasks = {
            0, 0, 0, 0, 0, 0, 73, 365, 73, -1, 0, 0,
            73, 192, 0, 438, 292, 146, 292, 292, 146, 292,
            290, 292, 146, 0, 290, 292, 292, 438, 210, 0,
            146, 146, 146, 73, 0, 0, 0, 0, 0
    };
    /**
     * Set when a level is won; update then stops after the pause check, and render draws
     * drawResults until a key is pressed.
     */
    private static boolean gameOver = false;
    /**
     * Number of failures since the last results screen; each failure costs 15 points in the grade,
     * and drawResults resets the count to 0.
     */
    public static int failCount = 0;

    /**
     * Gives Actor a static back reference to this level; unloadLevel sets it back to null.
     */
    public Level() {
        Actor.game = this;
    }

    /**
     * Loads a level one step per call, so the loading screen can redraw between steps.
     * Engine.progressValue holds the next step, and the method does nothing once the phase reaches 10.
     */
    public final void advanceLoading() {
        // Each case does one piece of work and stores the next phase, so the order is fixed; phase
        // 5 only advances the phase.
        switch (Engine.progressValue) {
            case 0: // Tile size and shared arrays
                tileSize = 24;
                ResourceLoader.load("arrays.bin");
                Engine.progressValue = 1;
                return;
            case 1: // HUD images
                loadHudImages();
                Engine.progressValue = 2;
                return;
            case 2: // Viewport size
                // Must run before the script in phase 7, because loadLevel computes mapFitsHeight
                // from viewHeight.
                initViewport();
                Engine.progressValue = 3;
                return;
            case 3: // Sprite types for this level
                // Reads levelIndex, so the level number has to be set before loading starts.
                loadSpriteTypes();
                Engine.progressValue = 4;
                return;
            case 4: // Actor lists
                // These lists and tables must exist before phase 7, because the script's commands
                // add actors and triggers to them.
                actors = new Vector();
                pendingAdds = new Vector();
                pendingRemovals = new Vector();
                foregroundActors = new Vector();
                backgroundActors = new Vector();
                nearbyActors = new Vector();
                actorsByLayer = new Hashtable();
                Engine.progressValue = 5;
                return;
            case 5: // Idle step
                Engine.progressValue = 6;
                return;
            case 6: // Lookup tables and active scripts
                actorsById = new Hashtable();
                triggerData = new Hashtable();
                scripts = new Vector();
                Engine.progressValue = 7;
                return;
            case 7: // Level script
                // Loads every script of the level and runs the active ones once at once, so
                // commands such as opcode 0, which calls loadLevel, run during loading.
                loadScript("level" + levelIndex + ".script");
                runScripts();
                Engine.progressValue = 8;
                return;
            case 8: // Countdown timer
                timeStart = Engine.frameCount;
                timeLimit = 0;
                // A limit applies only when levelTimes has exactly nine entries and the level is
                // below 9; for example, a levelTimes entry of 5 gives a limit of 3000 ticks.
                if (9 == ResourceLoader.levelTimes.length && levelIndex < 9) {
                    timeLimit = 600 * ResourceLoader.levelTimes[levelIndex];
                }
                timeLeft = timeLimit;
                Engine.progressValue = 9;
                return;
            case 9:
                ResourceReader.advance();
                Engine.beginFade(false);
                Engine.progressValue = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Empties the level's actor lists, tiles, scripts and sprite types, and resets the static
     * flags; because they are static, the next level would otherwise inherit them.
     */
    public final void unloadLevel() {
        ResourceLoader.unload("arrays.bin");
        actors.removeAllElements();
        pendingAdds.removeAllElements();
        pendingRemovals.removeAllElements();
        foregroundActors.removeAllElements();
        backgroundActors.removeAllElements();
        nearbyActors.removeAllElements();
        effects.removeAllElements();
        // tileIds becomes null here, so render and tileAt must not run again until loadLevel has
        // read a new map.
        tileIds = null;
        Animation.clearCache();
        for (int i = 0; i < scriptTable.length; i++) {
            for (int j = 0; j < scriptTable[i].length; j++)
                scriptTable[i][j] = null;
        }

        scriptTable = null;
        for (int i = 0; i < tileGroups.length; i++) {
            for (int j = 0; j < tileGroups[i].length; j++)
                tileGroups[i][j] = null;
        }

        // tileGroups becomes null here; loadTileSets creates a fresh array when it finds it null.
        tileGroups = null;
        levelTileSet = null;
        paletteTileSet = null;
        sharedTileSet = null;
        for (int i = 0; i < hudImages.length; i++)
            hudImages[i] = null;

        hudImages = null;
        for (int i = 0; i < spriteTypes.length; i++)
            spriteTypes[i] = null;

        spriteTypes = null;
        activeActor = null;
        elephantActor = null;
        tigerActor = null;
        sidActor = null;
        pointerActor = null;
        savedActor = null;
        cameraTarget = null;
        pendingTarget = null;
        overlayActor = null;
        echoActorA = null;
        echoActorB = null;
        echoActorC = null;
        uiSprites = null;
        menuActor = null;
        actorsById = null;
        Actor.game = null;
        // Leaves the loading phase at 8, so advanceLoading would continue from the timer step.
        Engine.progressValue = 8;
        jumping = false;
        sidDodged = false;
        tigerBlocking = false;
        lastTriggerType = -1;
        autoMove = false;
        possessing = false;
        bumped = false;
        echoActive = false;
        echoTimer = -1;
        echoCounter = 0;
        System.gc();
    }

    private void initViewport() {
        hudHeight = 32;
        viewHeight = GameScreen.screenHeight - hudHeight;
    }

    /**
     * hudImages[0] is the base image set, and entries 1 to 3 are derived from it with arguments 1,
     * 5 and 6; drawDialog uses the four for arrow directions 4, 0, 6 and 2.
     */
    private static void loadHudImages() {
        ImageSet imageSet = new ImageSet(65596);
        hudImages = new ImageSet[4];
        hudImages[0] = imageSet;
        hudImages[1] = new ImageSet(imageSet, 1);
        hudImages[2] = new ImageSet(imageSet, 5);
        hudImages[3] = new ImageSet(imageSet, 6);
    }

    private static void loadSpriteTypes() {
        spriteTypes = new Animation[41];
        for (int i = 0; i < 41; i++) {
            // A type loads when its mask is 0, or when its mask is not -1 and has the bit 1 <<
            // levelIndex set. Example: mask 73 has bits 0, 3 and 6, so at levelIndex 3 the test 73
            // & 8 == 8 loads it; at levelIndex 1, 73 & 2 is 0 and the entry stays null.
            if (((spriteMasks[i] != -1) &&
                    ((spriteMasks[i] & 1 << levelIndex) == 1 << levelIndex)) ||
                    (spriteMasks[i] == 0))
                spriteTypes[i] = new Animation(spriteNames[i]);
        }
        // Entry 0 has mask 0, so uiSprites is loaded on every level.
        uiSprites = spriteTypes[0];
    }

    /**
     * Rebuilds only the tile groups whose set name changed, so levels that share a set keep its
     * animations; the shared group is built once and kept until unloadLevel clears it.
     */
    private static void loadTileSets(String levelSetName, String paletteSetName) {
        if (tileGroups == null)
            tileGroups = new Animation[3][];
        if ((levelTileSet == null) || (!levelTileSet.name.equals(levelSetName))) {
            if (levelTileSet != null) {
                tileGroups[0] = null;
                levelTileSet.dispose();
                levelTileSet = null;
            }
            levelTileSet = new Animation(levelSetName);
            int length = levelTileSet.sequences.length;
            tileGroups[0] = new Animation[length];
            // Each sequence gets its own Animation fixed at that sequence, so one tile id maps to
            // one animation, which update advances and render draws.
            for (int i = 0; i < length; i++) {
                tileGroups[0][i] = new Animation(levelTileSet);
                tileGroups[0][i].setSequence(i, 0);
            }
        }
        if ((paletteTileSet == null) || (!paletteTileSet.name.equals(paletteSetName))) {
            if ((paletteTileSet != null) && (!paletteTileSet.name.equals(paletteSetName))) {
                tileGroups[1] = null;
                paletteTileSet.dispose();
                paletteTileSet = null;
            }
            paletteTileSet = new Animation(paletteSetName);
            int length = paletteTileSet.sequences.length;
            tileGroups[1] = new Animation[length];
            for (int i = 0; i < length; i++) {
                tileGroups[1][i] = new Animation(paletteTileSet);
                tileGroups[1][i].setSequence(i, 0);
            }
        }
        if (sharedTileSet == null) {
            sharedTileSet = new Animation("Shared");
            int length = sharedTileSet.sequences.length;
            tileGroups[2] = new Animation[length];
            for (int i = 0; i < length; i++) {
                tileGroups[2][i] = new Animation(sharedTileSet);
                tileGroups[2][i].setSequence(i, 0);
            }
        }
    }

    // Script header: id, active, owner id, repeat, step, wait, step state, flag, then linked script ids
    private void loadScript(String resourceName) {
        // Reads a count byte, then for each script: an id short, an active boolean, an owner int,
        // a repeat boolean, a flag byte, a link-count byte followed by that many id shorts, and a
        // command-count byte followed by the commands. A read error stops loading and keeps the
        // scripts read so far.
        try {
            DataInputStream dataInputStream;
            int count = (dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceReader.readResource(resourceName))))
                    .readByte();
            scriptTable = new int[count][][];
            for (int i = 0; i < count; i++) {
                int id = dataInputStream.readShort();
                boolean active = dataInputStream.readBoolean();
                int ownerId = dataInputStream.readInt();
                boolean repeat = dataInputStream.readBoolean();
                int flag = dataInputStream.readByte();
                Vector headerValues;
                (headerValues = new Vector()).addElement(new Integer(id));
                headerValues.addElement(new Integer(active ? 1 : 0));
                headerValues.addElement(new Integer(ownerId));
                headerValues.addElement(new Integer(repeat ? 1 : 0));
                headerValues.addElement(new Integer(0));
                headerValues.addElement(new Integer(-1));
                headerValues.addElement(new Integer(0));
                headerValues.addElement(new Integer(flag));
                int linkCount = dataInputStream.readByte();
                for (int j = 0; j < linkCount; j++)
                    headerValues.addElement(new Integer(dataInputStream.readShort()));
                int commandCount;
                int[][] script;
                (script = new int[(commandCount = dataInputStream.readByte()) + 1][])[0] = Engine.toIntArray(headerValues);
                for (int j = 0; j < commandCount; j++)
                    script[(j + 1)] = readScriptCommand(dataInputStream);
                scriptTable[i] = script;
                if (active)
                    scripts.addElement(script);
            }

            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Element 0 is the opcode and the rest are its int arguments; ResourceLoader.sizes gives the
     * argument count, so an opcode of size 3 yields an array of length 4.
     */
    private static int[] readScriptCommand(DataInputStream stream) throws Exception {
        int opcode = stream.readByte();
        int[] dest = new int[ResourceLoader.sizes[opcode] + 1];
        dest[0] = opcode;
        for (int j = 1; j < dest.length; j++)
            dest[j] = stream.readInt();
        return dest;
    }

    /**
     * Runs one tick in a fixed order: actors update, pending removals and then additions are
     * applied, scripts run, the nearby list is rebuilt, tiles animate, and the camera and draw
     * order are refreshed before the level-end check.
     */
    public final void update() {
        // Key bit 64 opens the pause menu and skips the rest of the tick; while gameOver is set,
        // the tick stops right after this check.
        if ((Engine.consumeKeyBits(64)) && (!gameOver)) {
            pauseMenuOpen = true;
            Engine.clearInput();
            GameScreen.dispatchAudio(1);
            Engine.pushMenu(Engine.pauseMenu);
            Engine.gameMode = 110;
            Engine.currentMenu.selectedIndex = 0;
            return;
        }
        if (gameOver)
            return;
        if (echoTimer != -1)
            echoTimer++;
        if (effectFrame != -1)
            effectFrame++;
        // Actors update from the sorted lists, so off-screen actors that sortActors left out on
        // the previous tick are not updated.
        for (int i = 0; i < backgroundActors.size(); i++)
            ((Actor) backgroundActors.elementAt(i)).update();
        for (int i = 0; i < foregroundActors.size(); i++)
            ((Actor) foregroundActors.elementAt(i)).update();
        // Removals are applied before additions, so an actor removed and re-added in the same tick
        // stays in the list.
        flushRemovedActors();
        flushAddedActors();
        runScripts();
        // Rebuilt after the flushes, so it reflects this tick's actor list.
        updateNearbyActors();
        pendingText = null;
        for (int i = 0; i < tileGroups.length; i++) {
            for (int j = 0; j < tileGroups[i].length; j++)
                tileGroups[i][j].advance(50);
        }
        if (chaseActor != null)
            chaseActor.update();
        if (bossActor != null)
            bossActor.update();
        // overlayActor is not in the actors list, so it is updated here, and only while it is
        // visible.
        if (overlayActor.animation.visible)
            overlayActor.update();
        updateCamera(false);
        sortActors();
        // Key bit 8192 while steering the pointer hands control back to savedActor and parks the
        // pointer at tile (0, -5).
        if ((possessing) && (Engine.consumeKeyBits(8192)) && (cameraTarget == pointerActor)) {
            activeActor = savedActor;
            cameraTarget = activeActor;
            activeActor.updateFacing();
            pointerActor.setTileY(0);
            pointerActor.setTileX(-5);
            possessing = false;
            pointerActor.animation.visible = false;
            cameraFrozen = false;
            // Restarts the timer where it stopped: with timeLimit 6000, timeLeft 4000 and
            // frameCount 10000, timeStart becomes 8000, so timeLimit - (frameCount - timeStart) is
            // again 4000.
            timeStart = Engine.frameCount + timeLeft - timeLimit;
        }
        // A frozen camera holds off the level end, so a script scene or the pointer view cannot
        // end the level.
        if (!cameraFrozen)
            checkLevelEnd();
    }

    /**
     * Header slot 4 is the index of the last command started, slot 5 is the wait (-1 runs, 0
     * holds, a positive value counts down), and slot 6 is 1 once the command after slot 4 has run.
     * Within one call a script keeps running commands until one of them sets a wait.
     */
    private void runScripts() {
        blocked = false;
        Enumeration enumeration = scripts.elements();
        while (enumeration.hasMoreElements()) {
            int[][] script;
            int[] header;
            // current is the command at the step index (null at step 0), next is the command about
            // to run or being waited on, and after is the one that follows; after is null past the
            // end.
            int[] current = (header = (script = (int[][]) enumeration
                    .nextElement())[0])[4] > 0 ? script[header[4]] : null;
            int[] next = script[(header[4] + 1)];
            int[] after = header[4] + 2 < script.length ? script[(header[4] + 2)] : null;
            // A waiting script only has its waiting command polled by runScriptStep this tick.
            if (header[5] != -1) {
                runScriptStep(script, next);
                continue;
            }
            while (header[5] == -1) {
                // Step state 1 means next has already run, so the window shifts by one command
                // before the following command runs.
                if (header[6] == 1) {
                    current = next;
                    next = after;
                    header[4]++;
                    after = header[4] + 2 < script.length ? script[(header[4] + 2)] : null;
                    header[6] = 0;
                }
                if (next != null) {
                    if (header[6] == 0) {
                        executeCommand(script, next);
                        header[6] = 1;
                    }
                    continue;
                }
                // No command is left, so the script has finished.
                if (pendingTarget != null)
                    clearPendingTarget();
                // A script that ended on a message command gives the camera back to the player.
                if (current[0] == 6)
                    cameraTarget = activeActor;
                // A script with no owner and no repeat leaves the running list; an owned script
                // stays and is detached from its owner below.
                if ((scripts.contains(script)) && (header[3] != 1) && (header[2] == -1))
                    scripts.removeElement(script);
                // Repeat resets the step index to 0, so the next tick starts over at the first
                // command.
                if (header[3] == 1) {
                    header[4] = 0;
                    header[5] = -1;
                } else {
                    if (header[2] != -1)
                        ((Actor) actorsById.get(new Integer(header[2]))).routes[0] = null;
                    int extraCount;
                    if ((extraCount = header.length - 7) > 0) {
                        // Linked ids start at header slot 8; a linked script that has an owner
                        // becomes that actor's routes[0], and any other linked script joins the
                        // running list.
                        for (int j = 8; j < header.length; j++) {
                            int[][] linked;
                            if ((linked = findScript(header[j]))[0][2] != -1) {
                                ((Actor) actorsById.get(new Integer(linked[0][2]))).routes[0] = linked;
                            } else
                                scripts.addElement(linked);
                        }
                    }
                }
                // Finishing any script unfreezes the camera and restarts the timer from timeLeft.
                cameraFrozen = false;
                timeStart = Engine.frameCount + timeLeft - timeLimit;
                break;
            }
        }
        // A message opened outside a waiting script, such as by runSequence or a character switch,
        // is paged here.
        if ((chaseActor != null) && (!blocked))
            handleWait(null);
    }

    /**
     * Polls the command a script waits on. A positive wait counts down and becomes -1 on the call
     * that brings it to 0, so a wait of 3 holds for three calls and the script resumes on the
     * fourth. A wait of 0 dispatches on the opcode; opcodes without a case stay held until another
     * method sets the wait to -1.
     */
    private void runScriptStep(int[][] script, int[] step) {
        int[] header;
        if ((header = script[0])[5] > 0) {
            header[5]--;
            if (header[5] == 0)
                header[5] = -1;
            return;
        }
        switch (step[0]) {
            // The script holds until handleWait closes the message and sets its wait to -1.
            case 6:
                handleWait(script);
                blocked = true;
                return;
            case 7:
                runSequence(script);
                return;
            case 15:
                // While the action key is not pressed and flags[9] is above 0, keys 1 and 2 scroll
                // flags[6] between 0 and texts[0].length - flags[7]; for example, 10 lines with 4
                // shown allow 0 to 6. The action key drops the text and lets the script resume.
                if ((!Engine.consumeKeyBits(16)) && (bossActor.flags[9] > 0)) {
                    if (Engine.consumeKeyBits(1)) {
                        if (bossActor.flags[6] > 0)
                            bossActor.flags[6]--;
                    } else if (Engine.consumeKeyBits(2))
                        if (bossActor.flags[6] < bossActor.texts[0].length
                                - bossActor.flags[7])
                            bossActor.flags[6]++;
                    return;
                }
                bossActor = null;
                script[0][5] = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Checks the run of opcode-7 conditions after the step index as one group. On success it sets
     * the step index to the command before the last condition and the wait to -1, so the
     * step-state shift in runScripts moves past that condition on the next tick. On failure the
     * wait stays 0 and the group is checked again on the next tick.
     */
    private void runSequence(int[][] script) {
        int result = 1;
        int[] header = script[0];
        int lastIndex = -1;
        int[] step;
        for (int i = header[4]; (i < script.length - 1) && ((step = script[(i + 1)])[0] == 7); i++)
            if (step[1] == 3) {
                // Condition type 3 waits until the actor with id step[2] has a locked or finished
                // animation.
                Actor watched;
                if ((!(watched = (Actor) actorsById.get(new Integer(step[2]))).animation.frameLocked)
                        && (!watched.animation.finished)) {
                    result = 0;
                } else {
                    result = 1;
                    lastIndex = i;
                }
            } else {
                int messageId = step[6];
                // A failed condition may show message step[6] above the owning actor, or above the
                // player when there is no owner, and then stops the group.
                if (!checkCondition(step)) {
                    if ((header[2] != -1) && (pendingTarget != null))
                        clearPendingTarget();
                    // No message starts while the pointer has the view and activeActor is null.
                    if ((chaseActor == null) && (messageId != -1) && (activeActor != null)) {
                        if (header[2] != -1) {
                            Actor other;
                            // With an owner, the message shows only when the owner's triggers[1]
                            // is already set or step[7] is 1, and the flag is set afterward;
                            // without step[7], the first failing tick only arms the flag and the
                            // next failing tick shows the message.
                            if ((((other = (Actor) actorsById.get(new Integer(header[2]))).triggers[1]) || (step[7] == 1))
                                    && (messageId != -1))
                                showChaseMessage(messageId, header[2], 0, false);
                            if (!other.triggers[1])
                                other.triggers[1] = true;
                        } else
                            showChaseMessage(messageId, resolvePlayerId("player".hashCode()), 0, false);
                    }
                    result = 0;
                    break;
                }
                // A passed condition of another type clears the owner's flag; a passed area
                // condition with step[4] set puts the player back at values[2] and values[3],
                // stops it and freezes the camera.
                if ((step[1] != 1) && (step[1] != 2)) {
                    Actor other;
                    if ((other = (Actor) actorsById.get(new Integer(header[2]))) != null)
                        other.triggers[1] = false;
                } else if ((step[1] == 1) && (step[4] == 1)) {
                    Engine.clearInput();
                    activeActor.setX(activeActor.values[2]);
                    activeActor.setY(activeActor.values[3]);
                    activeActor.resetMotion();
                    interrupted = true;
                    cameraFrozen = true;
                }
                lastIndex = i;
            }
        // Example: with the step index at 2 and conditions in script[3] and script[4], lastIndex
        // ends at 3, and the next shift moves the index to 4 and runs script[5].
        if (result != 0) {
            header[4] = lastIndex;
            header[5] = -1;
        } else
            header[5] = 0;
    }

    /**
     * Type 0 and unknown types pass. Type 1 passes when actor condition[3], or the player when it
     * is -1, overlaps trigger area condition[2]. Type 2 passes only when blockingTrigger is that
     * same area array, and a missing area fails both types.
     */
    private boolean checkCondition(int[] condition) {
        int[] area;
        if (condition[1] == 0) {
        } else if (condition[1] == 1) {
            if ((area = (int[]) triggerData.get(new Integer(condition[2]))) == null)
                return false;
            Actor target = null;
            if (condition[3] != -1)
                target = (Actor) actorsById.get(new Integer(condition[3]));
            return isActorInArea(target, area[0], area[1], area[2], area[3]);
        } else if (condition[1] == 2) {
            if ((area = (int[]) triggerData.get(new Integer(condition[2]))) == null)
                return false;
            if (blockingTrigger == area)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Area arguments are tile rows (x) and columns (y), and the rectangle is built in fixed point,
     * pixels shifted left by 8. Example: rows 2 to 3 and columns 5 to 6 give left 30720, top
     * 12288, and width and height 12288, which is 48 pixels.
     */
    private static boolean isAreaTouching(int x1, int y1, int x2, int y2) {
        // Returns false while the pointer is steered and activeActor is null.
        if (activeActor == null)
            return false;
        int left = y1 * 24 << 8;
        int top = x1 * 24 << 8;
        return Engine.rectsOverlap(activeActor.getLeft(), activeActor.getTop(), activeActor.width,
                activeActor.height, left, top, ((y2 + 1) * 24 << 8) - left,
                ((x2 + 1) * 24 << 8) - top);
    }

    /**
     * Builds the same rectangle as isAreaTouching and tests it against the given actor; a null
     * actor falls back to the player.
     */
    private boolean isActorInArea(Actor actor, int x1, int y1, int x2, int y2) {
        if (actor == null)
            return isAreaTouching(x1, y1, x2, y2);
        int left = y1 * 24 << 8;
        int top = x1 * 24 << 8;
        return Engine.rectsOverlap(actor.getLeft(), actor.getTop(), actor.width,
                actor.height, left, top, ((y2 + 1) * 24 << 8) - left,
                ((x2 + 1) * 24 << 8) - top);
    }

    /**
     * Pages the open message when the action key is consumed or, for auto-advancing messages, 18
     * ticks after it opened. flags[6] moves on by flags[7] while the result stays inside texts[0]:
     * with 5 lines and 2 per page it goes 0, 2, 4, and the next page closes the message.
     */
    private void handleWait(int[][] script) {
        if ((Engine.consumeKeyBits(16)) || ((waitStartTick != -1) && (Engine.frameCount > waitStartTick + 18))) {
            if (chaseActor.flags[6] + chaseActor.flags[7] < chaseActor.texts[0].length)
                chaseActor.flags[6] += chaseActor.flags[7];
            else {
                // With a script, clearing its wait lets it continue; without one, the camera
                // returns to the player.
                stopChase();
                if (script != null)
                    script[0][5] = -1;
                else
                    cameraTarget = activeActor;
            }
            // Cleared after any page turn, so only the first page of an auto-advancing message
            // turns by itself.
            waitStartTick = -1;
        }
    }

    /**
     * Searches scriptTable for a header with this id; returns null when no script has it.
     */
    private int[][] findScript(int id) {
        for (int i = 0; i < scriptTable.length; i++) {
            if ((scriptTable[i] != null) && (scriptTable[i][0][0] == id))
                return scriptTable[i];
        }
        return null;
    }

    /**
     * Turns the hash of "player" into the hash key of the character matching activeActor.kind 1, 2
     * or 3, and passes other ids through unchanged; it reads activeActor, so a character must be
     * under control.
     */
    private static int resolvePlayerId(int id) {
        if ("player".hashCode() == id) {
            if (activeActor.kind == 1)
                id = "player_elephant".hashCode();
            else if (activeActor.kind == 2)
                id = "player_tiger".hashCode();
            else if (activeActor.kind == 3)
                id = "player_sid".hashCode();
        }
        return id;
    }

    /**
     * Runs one script command; command[0] is the opcode and the rest are its arguments. Setting
     * header[5] to 0 holds the script on this command until something releases it, while returning
     * without a wait lets runScripts go on to the next command in the same call.
     */
    private void executeCommand(int[][] script, int[] command) {
        int[] header = script[0];
        switch (command[0]) {
            case 0: // Switch level
                // The only call of loadLevel, so the level map and placed actors come from a
                // script command.
                loadLevel(command[1]);
                ResourceReader.advance();
                return;
            case 1: { // Focus camera
                Actor target;
                // With command[2] == -1 the target is looked up by id; otherwise command[2] and
                // command[3] are a tile, matched against getTileY and getTileX.
                if (command[2] == -1)
                    target = (Actor) actorsById.get(new Integer(resolvePlayerId(command[3])));
                else
                    target = findActorAt(command[2], command[3]);
                // When no actor is found, a bare cell actor at that tile becomes the camera
                // target.
                if (target != null) {
                    cameraTarget = target;
                    if ((target.kind == 1) || (target.kind == 2) || (target.kind == 3))
                        interrupted = false;
                } else
                    cameraTarget = Actor.createAtCell(command[2], command[3]);
                if (command[1] == 1)
                    updateCamera(true);
                // Holds the script until updateCamera sees the camera at the target.
                if (command[4] == 1) {
                    activeScript = header;
                    activeScript[5] = 0;
                }
                // Facing hints 1, 2 and 3 become 1, 3 and 5 for Engine.layoutElement.
                if (command[5] == 1) {
                    pendingFacing = 1;
                    return;
                }
                if (command[5] == 2) {
                    pendingFacing = 3;
                    return;
                }
                if (command[5] == 3) {
                    pendingFacing = 5;
                    return;
                }
                break;
            }
            case 2: { // Move actor, possibly to another layer
                Actor target = (Actor) actorsById.get(new Integer(resolvePlayerId(command[2])));
                // A layer of -1 means the current level.
                int layer;
                if ((layer = command[3]) == -1)
                    layer = levelIndex;
                // Changing layer moves the actor between lists: it leaves the actors list when it
                // was on the current level, and joins it when the new layer is the current level.
                if (target.flags[0] != layer) {
                    if (target.flags[0] == levelIndex)
                        removeActor(target, true);
                    else if (layer == levelIndex)
                        addActor(target, true);
                    ((Vector) actorsByLayer.get(new Integer(target.flags[0]))).removeElement(target);
                    Vector newList;
                    if ((newList = (Vector) actorsByLayer.get(new Integer(layer))) == null) {
                        newList = new Vector();
                        actorsByLayer.put(new Integer(layer), newList);
                    }
                    newList.addElement(target);
                    target.flags[0] = (byte) layer;
                }
                // Mode 1 places the actor at once; otherwise findPath plans a route from its
                // current tile and stores it in paths[0].
                if (command[1] == 1)
                    target.setTile(command[4], command[5]);
                else {
                    int[] path = findPath(target, target.getTileY(), target.getTileX(), command[4], command[5]);
                    target.paths[0] = path;
                    target.flags[3] = 0;
                    // With command[6] set, the script waits on this move, and its header goes into
                    // paths[2].
                    if (command[6] == 1)
                        target.paths[2] = header;
                }
                if (command[7] == 1)
                    target.animation.visible = false;
                else
                    target.animation.visible = true;
                header[5] = command[6] == 1 ? 0 : -1;
                // Moving an actor of kind 4, 37 or 38 counts as collecting it, once per move
                // command, and the HUD redraws with the new count.
                if ((target.kind != 4) && (target.kind != 38) && (target.kind != 37))
                    break;
                collectedCount++;
                needsRedraw = true;
                return;
            }
            case 3: // Wait
                // Divides the argument by 50 to get the wait count; 500 gives 10, which
                // runScriptStep counts down before the script resumes.
                header[5] = (command[1] / 50);
                return;
            case 4: { // Spawn actor
                int layer = command[5] == -1 ? levelIndex : command[5];
                // Spawning a kind 4, 37 or 38 adds to the total that checkLevelEnd waits for, and
                // a kind 40 adds 10 possible bonus points.
                if ((command[2] == 4) || (command[2] == 38) || (command[2] == 37))
                    collectedTotal++;
                if (command[2] == 40)
                    bonusTotal += 10;
                Actor spawned;
                if (command[2] == 17) {
                    spawned = spawnActor(command[2], 0, layer, command[6], command[7]);
                    // For kind 17, directions 0 to 3 become facings 0, 2, 4 and 6, and -1 stays
                    // -1.
                    if (command[3] == 0)
                        spawned.flags[1] = 0;
                    else if (command[3] == 1)
                        spawned.flags[1] = 2;
                    else if (command[3] == 2)
                        spawned.flags[1] = 4;
                    else if (command[3] == 3)
                        spawned.flags[1] = 6;
                    else if (command[3] == -1)
                        spawned.flags[1] = -1;
                } else {
                    spawned = spawnActor(command[2], command[3], layer, command[6], command[7]);
                }
                spawned.animation.visible = (command[4] == 1);
                actorsById.put(new Integer(command[1]), spawned);
                if (levelIndex == layer)
                    addActor(spawned, true);
                // The actor joins the list for its layer, which is created on first use, and
                // flags[0] records the layer.
                Vector list;
                if (actorsByLayer.containsKey(new Integer(layer)))
                    list = (Vector) actorsByLayer.get(new Integer(layer));
                else {
                    list = new Vector();
                    actorsByLayer.put(new Integer(layer), list);
                }
                list.addElement(spawned);
                spawned.flags[0] = ((byte) layer);
                return;
            }
            case 5: { // Remove actor
                // Drops the id and the actor, then removes the actor from the first layer list
                // that holds it.
                Actor target = (Actor) actorsById.get(new Integer(command[1]));
                actorsById.remove(new Integer(command[1]));
                removeActor(target, true);
                Enumeration enumeration = actorsByLayer.elements();
                while (enumeration.hasMoreElements()) {
                    Vector list;
                    if ((list = (Vector) enumeration.nextElement()).contains(target)) {
                        list.removeElement(target);
                        return;
                    }
                }
                break;
            }
            // Shows message command[1] over the given actor and holds the script until handleWait
            // closes it.
            case 6:
                showChaseMessage(command[1], resolvePlayerId(command[2]), command[3], false);
                header[5] = 0;
                return;
            // Holds the script so that, from the next tick, runScriptStep checks the condition
            // group through runSequence.
            case 7:
                header[5] = 0;
                return;
            case 11: { // Define or remove a trigger area
                // Mode 0 stores the area's rows and columns under the trigger id; any other mode
                // deletes the area and stops the scripts whose area conditions use it.
                if (command[1] == 0) {
                    int[] data = {command[3], command[4], command[5], command[6]};
                    triggerData.put(new Integer(command[2]), data);
                    return;
                }
                triggerData.remove(new Integer(command[2]));
                stopScriptsFor(command[2], true);
                return;
            }
            case 12:
                // Starts a transition (mode 2) or a fade (mode 1) and holds the script until
                // releaseScript.
                if (command[1] == 2)
                    Engine.beginTransition(command[2] == 1, -1);
                else if (command[1] == 1)
                    Engine.beginFade(command[2] == 1);
                header[5] = 0;
                pendingScript = header;
                return;
            case 15:
                Engine.clearInput();
                // The text actor sits at the screen center, in fixed point (pixels shifted left by
                // 8), and the camera stays frozen while it is open.
                bossActor = spawnSpriteActor(Engine.getString(command[1]), GameScreen.screenWidth / 2 << 8,
                        GameScreen.screenHeight / 2 << 8, -1, -1, 3, true, true);
                cameraFrozen = true;
                header[5] = 0;
                bossActor.flags[9] = 90;
                return;
            case 16:
                // Only mode 0 with the tiger's hash key toggles tigerBlocking.
                if ((command[1] == 0) && (command[2] == "player_tiger".hashCode()))
                    tigerBlocking = !tigerBlocking;
                break;
            case 17: { // Spawn an area actor
                // Spawns an area actor (kind 10, sequence 6) at the middle cell of the box and
                // stores the box size in pixels; command[3] to command[5] spanning 2 to 6 give a
                // middle of 4 and values[5] of 5 * 24 = 120.
                int layer = command[2] == -1 ? levelIndex : command[2];
                Actor spawned;
                (spawned = spawnActor(10, 6, layer, command[3] + (command[5] - command[3]) / 2,
                        command[4] + (command[6] - command[4]) / 2)).values[4] = ((short) ((command[6]
                        - command[4] + 1) * 24));
                spawned.values[5] = ((short) ((command[5] - command[3] + 1) * 24));
                spawned.values[6] = command[7];
                // A non-negative direction becomes the facing direction * 2; a negative one
                // becomes -1.
                if (command[8] >= 0)
                    spawned.flags[1] = ((byte) (command[8] * 2));
                else
                    spawned.flags[1] = -1;
                actorsById.put(new Integer(command[1]), spawned);
                if (levelIndex == layer)
                    addActor(spawned, true);
                Vector list;
                if (actorsByLayer.containsKey(new Integer(layer)))
                    list = (Vector) actorsByLayer.get(new Integer(layer));
                else {
                    list = new Vector();
                    actorsByLayer.put(new Integer(layer), list);
                }
                list.addElement(spawned);
                spawned.flags[0] = ((byte) layer);
                return;
            }
            case 18: { // Set actor animation state
                Actor target;
                (target = (Actor) actorsById.get(new Integer(command[1]))).animation.setSequence(command[2], command[3]);
                if ((target.kind == 39) && (command[2] == 1))
                    SoundPlayer.play(131083);
                // Kind 40 in sequence 2 spawns a kind-14 actor three tiles to its right that keeps
                // this actor's id in values[5]; when the player touches it, handleActorCollision
                // sets this actor to sequence 3.
                if ((target.kind == 40) && (command[2] == 2)) {
                    Actor effect;
                    (effect = Actor.createAtPixel((target.posX >> 8) + 3 * tileSize, target.posY >> 8)).flags[0] = ((byte) levelIndex);
                    effect.type = 1;
                    effect.setType(14);
                    effect.animation.setSequence(2, 0);
                    effect.values[5] = command[1];
                    addActor(effect, true);
                    return;
                }
                // Any other animation change draws the camera to the actor and blocks player
                // control.
                cameraTarget = target;
                interrupted = true;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Stops running scripts that test the given trigger id, and clears owner triggers that do.
     * With matchAreas set it matches area conditions (types 1 and 2); without it, it matches
     * opcode 13.
     */
    private void stopScriptsFor(int triggerId, boolean matchAreas) {
        // Enumerates a copy, so removing a script does not skip the next one.
        Enumeration enumeration = ((Vector) scripts.clone()).elements();
        while (enumeration.hasMoreElements()) {
            int[][] script = (int[][]) enumeration.nextElement();
            for (int i = 1; i < script.length; i++) {
                int[] step = script[i];
                int match;
                if (matchAreas)
                    match = (step[0] == 7) && ((step[1] == 1) || (step[1] == 2))
                            && (step[2] == triggerId) ? 1 : 0;
                else
                    match = (step[0] == 13) && (step[2] == triggerId) ? 1 : 0;
                if (match != 0)
                    scripts.removeElement(script);
            }
        }
        // Scripts held as an actor's routes[0] are also checked; a match clears routes[0] and
        // removes that script from the running list.
        Enumeration actorEnum = actorsById.elements();
        while (actorEnum.hasMoreElements()) {
            Actor actor;
            int[][] triggers;
            if ((triggers = (actor = (Actor) actorEnum.nextElement()).routes[0]) != null) {
                for (int i = 1; i < triggers.length; i++) {
                    int[] step = triggers[i];
                    int match;
                    if (matchAreas)
                        match = (step[0] == 7) && ((step[1] == 1) || (step[1] == 2))
                                && (step[2] == triggerId) ? 1 : 0;
                    else
                        match = (step[0] == 13) && (step[2] == triggerId) ? 1 : 0;
                    if (match != 0) {
                        scripts.removeElement(actor.routes[0]);
                        actor.routes[0] = null;
                    }
                }
            }
        }
    }

    /**
     * Lets the script held by opcode 12 continue; it does nothing when no script is held.
     */
    public final void releaseScript() {
        if (pendingScript != null) {
            pendingScript[5] = -1;
            pendingScript = null;
        }
    }

    /**
     * Removes pendingTarget's route script from the running list and returns the camera to the
     * player.
     */
    private void clearPendingTarget() {
        if (pendingTarget != null) {
            scripts.removeElement(pendingTarget.routes[0]);
        }
        pendingTarget = null;
        cameraTarget = activeActor;
    }

    /**
     * Opens a chase message (string id messageId) above the actor with the given id, pointing down
     * at it, and moves the camera there. With autoAdvance false, player input stops at once; with
     * autoAdvance true, the message advances by itself after 18 ticks.
     */
    private void showChaseMessage(int messageId, int id, int yOffset, boolean autoAdvance) {
        if (!autoAdvance) {
            Engine.clearInput();
            activeActor.resetMotion();
        } else
            waitStartTick = Engine.frameCount;
        pendingActor = (Actor) actorsById.get(new Integer(id));
        int baseX = pendingActor.posX;
        int mapY;
        // Messages 58 to 71 sit 24 pixels above the actor and all others 46 pixels, both raised by
        // a further yOffset pixels, with the top clamped at 20 pixels. Example: posY 20480 (80
        // pixels) gives 8704 (34 pixels) for an ordinary message.
        if ((messageId >= 58) && (messageId <= 71))
            mapY = pendingActor.posY - 6144 - (yOffset << 8);
        else
            mapY = pendingActor.posY - 11776 - (yOffset << 8);
        if (mapY < 5120)
            mapY = 5120;
        // The arrow end is 10 pixels above the actor and below the message, so spawnSpriteActor
        // gives the arrow direction 4.
        chaseActor = spawnSpriteActor(Engine.getString(messageId), baseX, mapY, pendingActor.posX,
                pendingActor.posY - 2560, 1, false, false);
        cameraTarget = pendingActor;
    }

    /**
     * Closes the message, first playing a sound when its actor is of kind 4, 37 or 38;
     * pendingActor must still be set.
     */
    private void stopChase() {
        if ((pendingActor.kind == 4) || (pendingActor.kind == 37) || (pendingActor.kind == 38))
            SoundPlayer.play(131072);
        chaseActor = null;
        pendingActor = null;
    }

    /**
     * Handles the controlled character for one tick: failure on lost health, tile safety, the
     * action key, special tiles, collisions, movement, echoes and possession. An open message,
     * scroll text, running path or camera-held script skips everything after the health check.
     */
    public final void updatePlayer() {
        if (((elephantActor != null) && (elephantActor.health <= 0)) || (
                (tigerActor != null) && (tigerActor.health <= 0)) || (((
                sidActor != null) && (sidActor.health <= 0))))
            failLevel();
        if ((chaseActor != null) || (bossActor != null) || (activeActor.paths[0] != null) || (activeScript != null))
            return;
        int cellUnder;
        // The tile type comes from the tile's animation at index tile % 200; -1 means no tile or a
        // cell outside the map.
        int tileType = (cellUnder = tileAt(activeActor.getTileY(), activeActor.getTileX())) == -1 ? -1
                : getTileAnimation(cellUnder).flagAt(cellUnder % 200);
        // On a tile of any listed type, a character other than Sid is put back on the tile saved
        // in values[4] and values[5], unless the cheat is on or the tiger is in jump sequences 8
        // to 11.
        if ((!Engine.cheatActive) && (activeActor.kind != 3) && (cellUnder != -1)
                && ((tileType == 100) || (tileType == 260) || (tileType == 240) || (tileType == 270) || (tileType == 250)
                || (tileType == 610) || (tileType == 590) || (tileType == 600))) {
            if ((activeActor.kind != 2) || (activeActor.animation.sequence < 8)
                    || (activeActor.animation.sequence > 11)) {
                activeActor.setTileY(activeActor.values[4]);
                activeActor.setTileX(activeActor.values[5]);
            }
        }
        // Recorded after the check above, so a character stepping onto a listed tile returns to
        // the last type-10 or type-350 tile it stood on without jumping or sneaking.
        if ((cellUnder != -1) && ((tileType == 10) || (tileType == 350)) && ((activeActor.kind != 2)
                || (activeActor.animation.sequence < 8) || (activeActor.animation.sequence > 11))
                && (!activeActor.sneaking)) {
            activeActor.values[4] = activeActor.getTileY();
            activeActor.values[5] = activeActor.getTileX();
        }
        // Read once because consumeKeyBits takes the bit. stateFlag is 0 while Sid is in sequences
        // 8 to 17 or the tiger in 8 to 11 or 17 to 20, and the action key is then ignored.
        boolean actionHeld = Engine.consumeKeyBits(16);
        int stateFlag;
        if (((stateFlag = activeActor.kind == 3
                ? (activeActor.animation.sequence >= 8) && (activeActor.animation.sequence <= 17) ? 0 : 1
                : activeActor.kind == 2
                ? ((activeActor.animation.sequence >= 8) && (activeActor.animation.sequence <= 11))
                || ((activeActor.animation.sequence >= 17) && (activeActor.animation.sequence <= 20))
                ? 0
                : 1 : 1) != 0) && (actionHeld) && (!interrupted)) {
            activeActor.resetMotion();
            if ((activeActor.kind == 3) && (activeActor.animation.sequence != 19)) {
                activeActor.animation.setSequence(19, 1);
                SoundPlayer.stopPlayer(false);
                SoundPlayer.play(131082);
                return;
            }
            if ((activeActor.kind == 1)
                    && ((activeActor.animation.sequence < 11) || (activeActor.animation.sequence > 14))) {
                // Facings 0, 2, 4 and 6 map to sequences 11 to 14; the same rule, base + facing /
                // 2, gives the tiger sequences 23 to 26.
                activeActor.animation.setSequence(11 + activeActor.flags[1] / 2, 1);
                activeActor.velX = 0;
                activeActor.velY = 0;
            } else if ((activeActor.kind == 2)
                    && ((activeActor.animation.sequence < 23) || (activeActor.animation.sequence > 26))) {
                activeActor.animation.setSequence(23 + activeActor.flags[1] / 2, 1);
                SoundPlayer.play(131079);
                // Place the tiger's attack partner in front of it
                if (activeActor.flags[1] == 0) {
                    // The partner is placed four fifths of the body size ahead; facing 2 with
                    // width 6144 puts it 4915 to the right.
                    activeActor.partner.setX(activeActor.posX);
                    activeActor.partner.setY(activeActor.posY - activeActor.height * 4 / 5);
                    return;
                }
                if (activeActor.flags[1] == 2) {
                    activeActor.partner.setX(activeActor.posX + activeActor.width * 4 / 5);
                    activeActor.partner.setY(activeActor.posY);
                    return;
                }
                if (activeActor.flags[1] == 4) {
                    activeActor.partner.setX(activeActor.posX);
                    activeActor.partner.setY(activeActor.posY + activeActor.height * 4 / 5);
                    return;
                }
                if (activeActor.flags[1] == 6) {
                    activeActor.partner.setX(activeActor.posX - activeActor.width * 4 / 5);
                    activeActor.partner.setY(activeActor.posY);
                }
                return;
            }
        } else if ((activeActor.kind == 2) && (activeActor.partner != null)
                && ((activeActor.animation.sequence < 23)
                || (activeActor.animation.sequence > 26))) {
            // Outside its attack sequences, the tiger's partner is parked at tile (0, -5), off the
            // map.
            activeActor.partner.setTileY(0);
            activeActor.partner.setTileX(-5);
        }
        if (interrupted) {
            Engine.clearInput();
            return;
        }
        // A tiger landing from a jump, or moving at 2048 outside its jump and crossing sequences,
        // halves its speed, so 2048 drops to the walking speed of 1024.
        if ((activeActor.kind == 2) && (((activeActor.animation.sequence >= 8)
                && (activeActor.animation.sequence <= 11) && (activeActor.animation.finished)) || (
                (activeActor.animation.sequence < 8) || (activeActor.animation.sequence > 11)) && (
                (Math.abs(activeActor.velX) == 2048) || (Math.abs(activeActor.velY) == 2048)) && ((
                activeActor.animation.sequence < 17) || (activeActor.animation.sequence > 20)))) {
            activeActor.velX /= 2;
            activeActor.velY /= 2;
            activeActor.updateFacing();
            jumping = false;
            lastTriggerType = -1;
        }
        threats.isEmpty();
        threats = findThreats(activeActor);
        chosenTile = null;
        blockingTrigger = null;
        // The tile under the character is used, unless Sid faces one of the listed tiles of the
        // current map type.
        chosenTile = activeActor.currentTile(true);
        int[] facedTile;
        if (((facedTile = activeActor.neighborTile(true)) != null) && (activeActor.kind == 3)
                && (((facedTile[2] == 401) || (facedTile[2] == 406) || (facedTile[2] == 403)
                || (facedTile[2] == 404) || (facedTile[2] == 402) || (facedTile[2] == 405) || (facedTile[2] == 400))
                && (mapType == 1) || ((facedTile[2] == 408) || (facedTile[2] == 412) || (facedTile[2] == 410)
                || (facedTile[2] == 409) || (facedTile[2] == 411) || (facedTile[2] == 407)) && (mapType == 0)
                || ((facedTile[2] == 414) || (facedTile[2] == 415) || (facedTile[2] == 420) || (facedTile[2] == 421)
                || (facedTile[2] == 417) || (facedTile[2] == 418) || (facedTile[2] == 416) || (facedTile[2] == 419)
                || (facedTile[2] == 413)) && (mapType == 2)))
            chosenTile = facedTile;
        if (chosenTile == null) {
            // With no tile record, Sid in sequences 8 to 11 moves at 1024 along the held axis,
            // horizontal keys first, and stops when no key is held.
            if ((activeActor.kind == 3) && (activeActor.animation.sequence >= 8)
                    && (activeActor.animation.sequence <= 11)) {
                activeActor.updateFacing();
                if ((!Engine.isKeyHeld(4)) && (!Engine.isKeyHeld(8))) {
                    if ((!Engine.isKeyHeld(1)) && (!Engine.isKeyHeld(2))) {
                        activeActor.velY = 0;
                        activeActor.velX = 0;
                    } else
                        activeActor.velY = Engine.isKeyHeld(1) ? -1024 : 1024;
                } else
                    activeActor.velX = Engine.isKeyHeld(4) ? -1024 : 1024;
            }
        } else if (chosenTile != null) {
            // Tiger jump tiles differ by map type; when the facing matches the tile, the tiger
            // leaps at 2048, and the saved return tile moves one step back against the jump.
            if (((chosenTile[2] == 43) || (chosenTile[2] == 42) || (chosenTile[2] == 45) || (chosenTile[2] == 37)
                    || (chosenTile[2] == 40) || (chosenTile[2] == 72)) && (activeActor.kind == 2) && (mapType == 1)
                    || ((chosenTile[2] == 23) || (chosenTile[2] == 13) || (chosenTile[2] == 101)
                    || (chosenTile[2] == 105) || (chosenTile[2] == 58) || (chosenTile[2] == 21)
                    || (chosenTile[2] == 12) || (chosenTile[2] == 57) || (chosenTile[2] == 102)
                    || (chosenTile[2] == 104) || (chosenTile[2] == 57) || (chosenTile[2] == 24)
                    || (chosenTile[2] == 107) || (chosenTile[2] == 109) || (chosenTile[2] == 110)
                    || (chosenTile[2] == 26) || (chosenTile[2] == 19)) && (activeActor.kind == 2)
                    && (mapType == 0) || ((chosenTile[2] == 98) || (chosenTile[2] == 45) || (chosenTile[2] == 90)
                    || (chosenTile[2] == 10) || (chosenTile[2] == 27) || (chosenTile[2] == 28)
                    || (chosenTile[2] == 29) || (chosenTile[2] == 8) || (chosenTile[2] == 104))
                    && (activeActor.kind == 2) && (mapType == 2)) {
                // Tiger jumps across the tile it is facing
                if ((activeActor.animation.sequence < 8) || (activeActor.animation.sequence > 11)) {
                    activeActor.animation.setSequence(8 + activeActor.flags[1] / 2, 1);
                    if ((activeActor.flags[1] == 2) && ((chosenTile[2] == 43) || (chosenTile[2] == 42)
                            || (chosenTile[2] == 23) || (chosenTile[2] == 13) || (chosenTile[2] == 101)
                            || (chosenTile[2] == 105) || (chosenTile[2] == 58) || (chosenTile[2] == 98)
                            || (chosenTile[2] == 45))) {
                        activeActor.velX = 2048;
                        activeActor.velY = 0;
                        activeActor.values[5]--;
                    } else if ((activeActor.flags[1] == 6) && ((chosenTile[2] == 45) || (chosenTile[2] == 37)
                            || (chosenTile[2] == 21) || (chosenTile[2] == 12) || (chosenTile[2] == 57)
                            || (chosenTile[2] == 102) || (chosenTile[2] == 104) || (chosenTile[2] == 57)
                            || (chosenTile[2] == 90) || (chosenTile[2] == 10))) {
                        activeActor.velX = -2048;
                        activeActor.velY = 0;
                        activeActor.values[5]++;
                    } else if ((activeActor.flags[1] == 0) && ((chosenTile[2] == 72) || (chosenTile[2] == 26)
                            || (chosenTile[2] == 19) || (chosenTile[2] == 8) || (chosenTile[2] == 104))) {
                        activeActor.velY = -2048;
                        activeActor.velX = 0;
                        activeActor.values[4]++;
                    } else if ((activeActor.flags[1] == 4) && ((chosenTile[2] == 40) || (chosenTile[2] == 24)
                            || (chosenTile[2] == 107) || (chosenTile[2] == 109) || (chosenTile[2] == 110)
                            || (chosenTile[2] == 27) || (chosenTile[2] == 28) || (chosenTile[2] == 29))) {
                        activeActor.velY = 2048;
                        activeActor.velX = 0;
                        activeActor.values[4]--;
                    }
                }
                // A new jump tile type clears tigerBlocking.
                if (lastTriggerType != chosenTile[2]) {
                    tigerBlocking = false;
                    lastTriggerType = chosenTile[2];
                }
            } else if ((((chosenTile[2] == 403) || (chosenTile[2] == 404) || (chosenTile[2] == 401)
                    || (chosenTile[2] == 406) || (chosenTile[2] == 402) || (chosenTile[2] == 400)
                    || (chosenTile[2] == 405)) && (activeActor.kind == 3) && (facedTile != null) && (mapType == 1)
                    || ((chosenTile[2] == 410) || (chosenTile[2] == 408) || (chosenTile[2] == 412)
                    || (chosenTile[2] == 409) || (chosenTile[2] == 407) || (chosenTile[2] == 411))
                    && (activeActor.kind == 3) && (facedTile != null) && (mapType == 0) || ((chosenTile[2] == 417)
                    || (chosenTile[2] == 418) || (chosenTile[2] == 414) || (chosenTile[2] == 415)
                    || (chosenTile[2] == 420) || (chosenTile[2] == 421) || (chosenTile[2] == 416)
                    || (chosenTile[2] == 413) || (chosenTile[2] == 419)) && (activeActor.kind == 3) && (facedTile != null)
                    && (mapType == 2))
                    && ((activeActor.animation.sequence < 8) || (activeActor.animation.sequence > 11))) {
                // Sid's special tiles set sequence 11, 9 or 8 and move Sid at 512 along its
                // facing: horizontally for the first two groups, vertically for the third.
                if (((chosenTile[2] == 400) || (chosenTile[2] == 401)) && (mapType == 1)
                        || ((chosenTile[2] == 407) || (chosenTile[2] == 408)) && (mapType == 0)
                        || ((chosenTile[2] == 413) || (chosenTile[2] == 414) || (chosenTile[2] == 415))
                        && (mapType == 2)) {
                    activeActor.animation.setSequence(11, 0);
                    if (activeActor.flags[1] == 2)
                        activeActor.velX = 512;
                    else if (activeActor.flags[1] == 6)
                        activeActor.velX = -512;
                    activeActor.velY = 0;
                } else if (((chosenTile[2] == 405) || (chosenTile[2] == 406)) && (mapType == 1)
                        || ((chosenTile[2] == 411) || (chosenTile[2] == 412)) && (mapType == 0)
                        || ((chosenTile[2] == 419) || (chosenTile[2] == 420) || (chosenTile[2] == 421))
                        && (mapType == 2)) {
                    activeActor.animation.setSequence(9, 0);
                    if (activeActor.flags[1] == 6)
                        activeActor.velX = -512;
                    else if (activeActor.flags[1] == 2)
                        activeActor.velX = 512;
                    activeActor.velY = 0;
                } else if (((chosenTile[2] == 402) || (chosenTile[2] == 403) || (chosenTile[2] == 404))
                        && (mapType == 1) || ((chosenTile[2] == 409) || (chosenTile[2] == 410))
                        && (mapType == 0) || ((chosenTile[2] == 416) || (chosenTile[2] == 417)
                        || (chosenTile[2] == 418)) && (mapType == 2)) {
                    activeActor.animation.setSequence(8, 0);
                    if (activeActor.flags[1] == 0)
                        activeActor.velY = -512;
                    else if (activeActor.flags[1] == 4)
                        activeActor.velY = 512;
                    activeActor.velX = 0;
                }
                sidDodged = false;
            }
            chosenTile = null;
        }
        // Each threat goes to handleActorCollision; with no threats the overlay is hidden.
        if (!threats.isEmpty()) {
            for (int i = 0; i < threats.size(); i++)
                handleActorCollision((Actor) threats.elementAt(i));
        } else if (overlayActor.animation.visible)
            overlayActor.animation.visible = false;
        updatePlayerMovement();
        int aheadCell = tileAhead(activeActor);
        int behindCell = tileBehind(activeActor);
        int cellHere;
        // autoMove turns on when the tile under the player is type 350, and turns off only when
        // both the tile ahead and the tile behind exist and are not type 350; in any other case it
        // keeps its value.
        if (((cellHere = tileAt(activeActor.getTileY(), activeActor.getTileX())) != -1)
                && (getTileAnimation(cellHere).flagAt(cellHere % 200) == 350))
            autoMove = true;
        else if ((aheadCell != -1) && (getTileAnimation(aheadCell).flagAt(aheadCell % 200) != 350)
                && (behindCell != -1) && (getTileAnimation(behindCell).flagAt(behindCell % 200) != 350)) {
            autoMove = false;
            if (activeActor.kind == 3)
                activeActor.updateFacing();
        }
        // A type-360 tile pushes the player back and ends the tick before echoes and possession.
        if ((cellHere != -1) && (getTileAnimation(cellHere).flagAt(cellHere % 200) == 360)) {
            activeActor.recoil();
            return;
        }
        // A type-300 tile behind the player starts three echo sprites at the player's position and
        // starts the echo timer. A tiger dash (frames 12 to 15) cancels them instead.
        if ((behindCell != -1) && (getTileAnimation(behindCell).flagAt(behindCell % 200) == 300)) {
            if ((activeActor.kind == 2) && (activeActor.animation.sequence >= 12)
                    && (activeActor.animation.sequence <= 15)) {
                echoActive = false;
                echoCounter = 0;
                echoTimer = -1;
                echoActorA.animation.visible = false;
                echoActorB.animation.visible = false;
                echoActorC.animation.visible = false;
                echoActorA.resetMotion();
                echoActorB.resetMotion();
                echoActorC.resetMotion();
                echoActorA.setX(0);
                echoActorA.setY(0);
                echoActorB.setX(0);
                echoActorB.setY(0);
                echoActorC.setX(0);
                echoActorC.setY(0);
            } else if ((!echoActive) && ((activeActor.kind != 2) || (activeActor.animation.sequence < 8)
                    || (activeActor.animation.sequence > 11))) {
                echoActive = true;
                echoActorA.setX(activeActor.posX);
                echoActorA.setY(activeActor.posY);
                echoActorB.setX(activeActor.posX);
                echoActorB.setY(activeActor.posY);
                echoActorC.setX(activeActor.posX);
                echoActorC.setY(activeActor.posY);
                if (activeActor.kind == 1) {
                    echoActorA.animation.setSequence(0, 1);
                    echoActorB.animation.setSequence(2, 0);
                    echoActorC.animation.setSequence(3, 0);
                } else if (activeActor.kind == 2) {
                    echoActorA.animation.setSequence(1, 1);
                    echoActorB.animation.setSequence(4, 0);
                    echoActorC.animation.setSequence(5, 0);
                } else if (activeActor.kind == 3) {
                    echoActorA.animation.setSequence(1, 1);
                    echoActorB.animation.setSequence(6, 0);
                    echoActorC.animation.setSequence(7, 0);
                }
                // Sid, or any character facing left or right, shows echoes B and C; others facing
                // up or down show echo A.
                if ((activeActor.kind == 3)
                        || ((activeActor.flags[1] != 0) && (activeActor.flags[1] != 4))) {
                    echoActorA.animation.visible = false;
                    echoActorB.animation.visible = true;
                    echoActorC.animation.visible = true;
                } else {
                    echoActorA.animation.visible = true;
                    echoActorB.animation.visible = false;
                    echoActorC.animation.visible = false;
                }
                if (echoTimer == -1) {
                    echoTimer = 0;
                }
            }
        }
        // A type-320 or type-10 tile ahead stops active echoes, hides them, and resets the timer
        // and counter.
        if ((aheadCell != -1) && (((getTileAnimation(aheadCell)
                .flagAt(aheadCell % 200) == 320)
                || (getTileAnimation(aheadCell).flagAt(aheadCell % 200) == 10))
                && (echoActive))) {
            echoActive = false;
            wasStopped = false;
            echoActorA.animation.visible = false;
            echoActorA.setX(0);
            echoActorA.setY(0);
            echoActorA.resetMotion();
            echoActorB.animation.visible = false;
            echoActorB.setX(0);
            echoActorB.setY(0);
            echoActorB.resetMotion();
            echoActorC.animation.visible = false;
            echoActorC.setX(0);
            echoActorC.setY(0);
            echoActorC.resetMotion();
            echoTimer = -1;
            echoCounter = 0;
        }
        // A type-450 tile under the character stops it and plays a sequence chosen by kind; a
        // sneaking character skips this, and so does Sid while sidDodged is set.
        if (((activeActor.kind != 3) || (!sidDodged)) && (!activeActor.sneaking) && (cellHere != -1)
                && (getTileAnimation(cellHere).flagAt(cellHere % 200) == 450)) {
            activeActor.animation.visible = true;
            interrupted = true;
            activeActor.resetMotion();
            if (activeActor != null)
                if (activeActor.kind == 1)
                    activeActor.animation.setSequence(10, 1);
                else if (activeActor.kind == 2)
                    activeActor.animation.setSequence(22, 1);
                else if (activeActor.kind == 3)
                    activeActor.animation.setSequence(21, 1);
        }
        // The crossing sequences 17 to 20 go back to the jump sequences 8 to 11 when they finish;
        // for example, 18 becomes 9.
        if ((activeActor != null) && (activeActor.kind == 2) && (activeActor.animation.sequence >= 17)
                && (activeActor.animation.sequence <= 20) && (activeActor.animation.finished)) {
            activeActor.animation.setSequence(activeActor.animation.sequence - 9, 1);
        }
        // Possession needs key bit 8192, the camera on the player and no possession already
        // running.
        if ((possessing) || (!Engine.consumeKeyBits(8192)) || (cameraTarget != activeActor))
            return;
        // Leave the player and take control of the pointer
        activeActor.velX = 0;
        activeActor.velY = 0;
        activeActor.pendingDX = 0;
        activeActor.pendingDY = 0;
        activeActor.updateFacing();
        pointerActor.setTileY(activeActor.getTileY());
        pointerActor.setTileX(activeActor.getTileX());
        savedActor = activeActor;
        // activeActor becomes null here, so code that reads it must handle null until update gives
        // control back.
        activeActor = null;
        // Freezing the camera also stops the timer and the level-end check while the pointer is
        // steered.
        cameraFrozen = true;
        cameraTarget = pointerActor;
        pointerActor.animation.visible = true;
        possessing = true;
    }

    /**
     * Turns held keys into velocity for the controlled character, with facings 0 up, 2 right, 4
     * down and 6 left, matching tileAhead. Nothing changes during a 2048 jump, or while the
     * elephant's action sequence 11 to 14 is unfinished.
     */
    private void updatePlayerMovement() {
        int nextMove;
        if (interrupted)
            return;
        if ((Math.abs(activeActor.velX) != 2048) && (Math.abs(activeActor.velY) != 2048)
                && ((activeActor.kind != 1) || (activeActor.animation.sequence < 11)
                || (activeActor.animation.sequence > 14) || (activeActor.animation.finished))) {
            nextMove = -1;
            // A tiger pressing toward its current facing dashes at 1792 with sequences 12 to 15;
            // on autoMove it instead adds 56 to pendingDX or pendingDY per press until it reaches
            // that speed.
            if ((activeActor.kind == 2) && (Engine.isKeyJustPressed(4)) && (activeActor.flags[1] == 6)) {
                if ((autoMove) && (activeActor.velX > -1792)) {
                    activeActor.pendingDX = -56;
                    // nextMove records the direction only when the other axis is not held, so on
                    // autoMove the facing follows single-axis moves.
                    if ((!Engine.isKeyHeld(1)) && (!Engine.isKeyHeld(2)))
                        nextMove = 6;
                } else
                    activeActor.velX = -1792;
                if (activeActor.animation.sequence != 15)
                    activeActor.animation.setSequence(15, 0);
            } else if ((activeActor.kind == 2) && (Engine.isKeyJustPressed(8)) && (activeActor.flags[1] == 2)) {
                if ((autoMove) && (activeActor.velX < 1792)) {
                    activeActor.pendingDX = 56;
                    if ((!Engine.isKeyHeld(1)) && (!Engine.isKeyHeld(2)))
                        nextMove = 2;
                } else
                    activeActor.velX = 1792;
                if (activeActor.animation.sequence != 13)
                    activeActor.animation.setSequence(13, 0);
            } else if ((activeActor.kind == 2) && (Engine.isKeyJustPressed(1)) && (activeActor.flags[1] == 0)) {
                if ((autoMove) && (activeActor.velY > -1792)) {
                    activeActor.pendingDY = -56;
                    if ((!Engine.isKeyHeld(4)) && (!Engine.isKeyHeld(8)))
                        nextMove = 0;
                } else
                    activeActor.velY = -1792;
                if (activeActor.animation.sequence != 12)
                    activeActor.animation.setSequence(12, 0);
            } else if ((activeActor.kind == 2) && (Engine.isKeyJustPressed(2)) && (activeActor.flags[1] == 4)) {
                if ((autoMove) && (activeActor.velY < 1792)) {
                    activeActor.pendingDY = 56;
                    if ((!Engine.isKeyHeld(4)) && (!Engine.isKeyHeld(8)))
                        nextMove = 4;
                } else
                    activeActor.velY = 1792;
                if (activeActor.animation.sequence != 14)
                    activeActor.animation.setSequence(14, 0);
            } else {
                // Walking sets 1024 on each axis, or nudges by 32 on autoMove. It is skipped after
                // a block push sets bumped, during a tiger dash at 1792, and while Sid slides at
                // 512, unless autoMove is on.
                if ((Engine.isKeyHeld(4)) && (!bumped) && ((activeActor.velX != -1792) || (activeActor.kind != 2))
                        && ((activeActor.velX != -512) || (activeActor.kind != 3)
                        || ((activeActor.kind == 3) && (autoMove)))) {
                    if ((autoMove) && (activeActor.velX > -1024)) {
                        activeActor.pendingDX = -32;
                        if ((!Engine.isKeyHeld(1)) && (!Engine.isKeyHeld(2)))
                            nextMove = 6;
                    } else
                        activeActor.velX = -1024;
                } else if ((Engine.isKeyHeld(8)) && (!bumped)
                        && ((activeActor.velX != 1792) || (activeActor.kind != 2))
                        && ((activeActor.velX != 512) || (activeActor.kind != 3)
                        || ((activeActor.kind == 3) && (autoMove)))) {
                    if ((autoMove) && (activeActor.velX < 1024)) {
                        activeActor.pendingDX = 32;
                        if ((!Engine.isKeyHeld(1)) && (!Engine.isKeyHeld(2)))
                            nextMove = 2;
                    } else
                        activeActor.velX = 1024;
                } else if ((!Engine.isKeyHeld(4)) && (!Engine.isKeyHeld(8))) {
                    // With both horizontal keys released the character stops, except on autoMove,
                    // where the speed is nudged back toward 0 by 32.
                    if ((autoMove) && (activeActor.velX != 0)) {
                        if (activeActor.velX < 0)
                            activeActor.pendingDX = 32;
                        else if (activeActor.velX > 0)
                            activeActor.pendingDX = -32;
                    } else {
                        activeActor.velX = 0;
                    }
                }
                int cellHere;
                // Vertical input is ignored on a type-30 tile.
                if (((cellHere = tileAt(activeActor.getTileY(), activeActor.getTileX())) == -1)
                        || (getTileAnimation(cellHere).flagAt(cellHere % 200) != 30)) {
                    if ((Engine.isKeyHeld(1)) && (!bumped) && ((activeActor.velY != -1792) || (activeActor.kind != 2))
                            && ((activeActor.velY != -512) || (activeActor.kind != 3)
                            || ((activeActor.kind == 3) && (autoMove)))) {
                        if ((autoMove) && (activeActor.velY > -1024)) {
                            activeActor.pendingDY = -32;
                            if ((!Engine.isKeyHeld(4)) && (!Engine.isKeyHeld(8)))
                                nextMove = 0;
                        } else
                            activeActor.velY = -1024;
                    } else if ((Engine.isKeyHeld(2)) && (!bumped) && ((activeActor.velY != 1792) || (activeActor.kind != 2))
                            && ((activeActor.velY != 512) || (activeActor.kind != 3)
                            || ((activeActor.kind == 3) && (autoMove)))) {
                        if ((autoMove) && (activeActor.velY < 1024)) {
                            activeActor.pendingDY = 32;
                            if ((!Engine.isKeyHeld(4)) && (!Engine.isKeyHeld(8)))
                                nextMove = 4;
                        } else
                            activeActor.velY = 1024;
                    } else if ((!Engine.isKeyHeld(1)) && (!Engine.isKeyHeld(2))) {
                        if ((autoMove) && (activeActor.velY != 0)) {
                            if (activeActor.velY < 0)
                                activeActor.pendingDY = 32;
                            else if (activeActor.velY > 0)
                                activeActor.pendingDY = -32;
                        } else {
                            activeActor.velY = 0;
                        }
                    }
                }
            }
            // On autoMove, the facing updates only when nextMove changes, and with no keys held
            // flags[2] goes to -1.
            if ((autoMove) && (activeActor.flags[2] != nextMove)) {
                if (nextMove != -1)
                    activeActor.flags[1] = ((byte) nextMove);
                activeActor.updateFacing();
                activeActor.flags[2] = ((byte) nextMove);
            }
            if ((autoMove) && (!Engine.isKeyHeld(1)) && (!Engine.isKeyHeld(2)) && (!Engine.isKeyHeld(4)) && (!Engine.isKeyHeld(8))) {
                activeActor.flags[2] = -1;
                activeActor.updateFacing();
            }
            // Cycle through the playable characters
            if ((Engine.consumeKeyBits(4096)) && (levelIndex >= 3)) {
                // Only allowed from level 3 on, where all three characters exist. The order is
                // elephant, tiger, Sid, then elephant again, with messages 46, 47 and 45, which
                // advance by themselves.
                activeActor.velX = 0;
                activeActor.velY = 0;
                activeActor.pendingDX = 0;
                activeActor.pendingDY = 0;
                activeActor.updateFacing();
                int messageId;
                if (activeActor == elephantActor) {
                    activeActor = tigerActor;
                    messageId = 46;
                } else if (activeActor == tigerActor) {
                    activeActor = sidActor;
                    messageId = 47;
                } else {
                    activeActor = elephantActor;
                    messageId = 45;
                }
                cameraTarget = activeActor;
                activeActor.updateFacing();
                needsRedraw = true;
                showChaseMessage(messageId, resolvePlayerId("player".hashCode()), 0, true);
                // drawHud shows the switch icon for 35 ticks from transformStartTick.
                playerTransforming = true;
                transformStartTick = Engine.frameCount;
            }
        }
    }

    /**
     * Returns the tile in the cell next to the actor's center along its facing; a center at pixel
     * (60, 30) facing 2 gives row 1, column 3. An unknown facing returns the actor's own cell, and
     * -1 means off the map.
     */
    private static int tileAhead(Actor actor) {
        int row = (actor.posY >> 8) / 24;
        int col = (actor.posX >> 8) / 24;
        switch (actor.flags[1]) {
            case 0:
                row--;
                break;
            case 2:
                col++;
                break;
            case 4:
                row++;
                break;
            case 6:
                col--;
                break;
            default:
                break;
        }
        return tileAt(row, col);
    }

    /**
     * Works like tileAhead with the opposite step, so facing 2 reads the column to the left.
     */
    private static int tileBehind(Actor actor) {
        int row = (actor.posY >> 8) / 24;
        int col = (actor.posX >> 8) / 24;
        switch (actor.flags[1]) {
            case 0:
                row++;
                break;
            case 2:
                col--;
                break;
            case 4:
                row--;
                break;
            case 6:
                col++;
                break;
            default:
                break;
        }
        return tileAt(row, col);
    }

    /**
     * Ends the level as a loss. The first caller sets endTick, and later calls keep it.
     */
    public static void failLevel() {
        if (endTick == -1)
            endTick = Engine.frameCount;
        // Stops the controlled character and sets its health to 0, so a character must be under
        // control; checkLevelEnd acts 20 ticks after endTick.
        activeActor.velX = 0;
        activeActor.velY = 0;
        activeActor.health = 0;
        needsRedraw = true;
        wasStopped = true;
    }

    /**
     * Collects actors whose bounds overlap a 72-pixel square centered on the player; 9216 is 36
     * pixels and 18432 is 72 pixels in fixed point. It does nothing while the pointer is steered.
     */
    private void updateNearbyActors() {
        if (activeActor == null)
            return;
        int left = activeActor.posX - 9216;
        int top = activeActor.posY - 9216;
        nearbyActors.removeAllElements();
        for (int i = 0; i < foregroundActors.size(); i++) {
            Actor other;
            if (((other = (Actor) foregroundActors.elementAt(i)) != activeActor)
                    && (Engine.rectsOverlap(left, top,
                    18432, 18432, other.posX + other.offsetX,
                    other.posY + other.offsetY, other.width,
                    other.height)))
                nearbyActors.addElement(other);
        }
        for (int i = 0; i < backgroundActors.size(); i++) {
            Actor other;
            if (((other = (Actor) backgroundActors.elementAt(i)) != activeActor)
                    && (Engine.rectsOverlap(left, top,
                    18432, 18432, other.posX + other.offsetX,
                    other.posY + other.offsetY, other.width,
                    other.height)))
                nearbyActors.addElement(other);
        }
    }

    /**
     * Keeps nearby type-1 actors on the side the actor faces, comparing positions on one axis;
     * area actors (kind 10, sequence 6) are kept on any side. For example, when facing 2, an actor
     * with a larger posX qualifies.
     */
    private Vector findThreats(Actor actor) {
        Vector result = new Vector();
        for (int i = 0; i < nearbyActors.size(); i++) {
            Actor other;
            if ((other = (Actor) nearbyActors.elementAt(i)).type == 1) {
                if ((other.kind == 10) && (other.animation.sequence == 6))
                    result.addElement(other);
                switch (actor.flags[1]) {
                    case 0:
                        if (other.posY < actor.posY)
                            result.addElement(other);
                        break;
                    case 2:
                        if (other.posX > actor.posX)
                            result.addElement(other);
                        break;
                    case 4:
                        if (other.posY > actor.posY)
                            result.addElement(other);
                        break;
                    case 6:
                        if (other.posX < actor.posX)
                            result.addElement(other);
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    // Splits visible actors into background and foreground lists, each ordered by y
    private void sortActors() {
        foregroundActors.removeAllElements();
        backgroundActors.removeAllElements();
        for (int i = 0; i < actors.size(); i++) {
            Actor actor;
            // Only on-screen actors are placed in the lists, except kinds 15 and 22 and area
            // actors, which are always placed so that update still reaches them.
            if (((actor = (Actor) actors.elementAt(i)).isOnScreen()) || (actor.kind == 15)
                    || ((actor.kind == 10) && (actor.animation.sequence == 6)) || (actor.kind == 22)) {
                // Kinds listed in ResourceLoader.kindTable, and kind 5 in sequence 6, go to the
                // background list in ascending posY.
                if ((Engine.indexOfByte(ResourceLoader.kindTable, actor.kind) != -1)
                        || ((actor.kind == 5) && (actor.animation.sequence == 6))) {
                    if (backgroundActors.size() != 0) {
                        int inserted = 0;
                        for (int j = 0; j < backgroundActors.size(); j++) {
                            if (actor.posY < ((Actor) backgroundActors.elementAt(j)).posY) {
                                backgroundActors.insertElementAt(actor, j);
                                inserted = 1;
                                break;
                            }
                        }
                        if (inserted == 0)
                            backgroundActors.addElement(actor);
                    } else
                        backgroundActors.addElement(actor);
                } else if (foregroundActors.size() != 0) {
                    int inserted = 0;
                    for (int j = 0; j < foregroundActors.size(); j++) {
                        Actor other = (Actor) foregroundActors.elementAt(j);
                        // While the tiger jumps, its comparison with the elephant is skipped, so
                        // the tiger lands after the elephant and draws over it; a continue below
                        // has the same effect for other pairs.
                        if ((!jumping) || (actor.kind != 2) || (other.kind != 1)) {
                            // With echoes active, echoes A and C are placed after the player and
                            // echo B before it.
                            if (echoActive) {
                                if ((other == activeActor) && ((actor == echoActorC) || (actor == echoActorA)))
                                    continue;
                                if ((other == activeActor) && (actor == echoActorB)) {
                                    foregroundActors.insertElementAt(actor, j);
                                    inserted = 1;
                                    break;
                                }
                            } else {
                                // A blocking tiger, or Sid after dodging, skips past kinds 13, 10,
                                // 1 and 5; otherwise each is inserted before the first kind-13
                                // actor, which the elephant always is.
                                if ((tigerBlocking) && (actor.kind == 2) && ((other.kind == 13) || (other.kind == 10)
                                        || (other.kind == 1) || (other.kind == 5)
                                        || ((!tigerBlocking) && (other.kind == 3))))
                                    continue;
                                if ((!tigerBlocking) && (actor.kind == 2) && (other.kind == 13)) {
                                    foregroundActors.insertElementAt(actor, j);
                                    inserted = 1;
                                    break;
                                }
                                if ((sidDodged) && (actor.kind == 3) && ((other.kind == 13) || (other.kind == 10)
                                        || (other.kind == 1) || (other.kind == 5)
                                        || ((!tigerBlocking) && (other.kind == 2))))
                                    continue;
                                if ((!sidDodged) && (actor.kind == 3) && (other.kind == 13)) {
                                    foregroundActors.insertElementAt(actor, j);
                                    inserted = 1;
                                    break;
                                }
                                if ((actor.kind == 1) && (other.kind == 13)) {
                                    foregroundActors.insertElementAt(actor, j);
                                    inserted = 1;
                                    break;
                                }
                            }
                            // Plain case: insert before the first actor lower on screen, so actors
                            // with smaller y draw first.
                            if (actor.posY < other.posY) {
                                foregroundActors.insertElementAt(actor, j);
                                inserted = 1;
                                break;
                            }
                        }
                    }
                    if (inserted == 0)
                        foregroundActors.addElement(actor);
                } else {
                    foregroundActors.addElement(actor);
                }
            }
        }
    }

    /**
     * Aims the view so the target sits at the screen center, using the target's animation
     * position, or its fixed-point position shifted right by 8 when it has no animation. On
     * arrival it releases a camera-held script or, failing that, clears pendingFacing; otherwise
     * Engine.layoutElement moves cameraOffset, jumping at once when snap is set.
     */
    private void updateCamera(boolean snap) {
        if (cameraTarget == null)
            return;
        int targetX;
        int targetY;
        if (cameraTarget.animation != null) {
            targetX = cameraTarget.animation.x - GameScreen.screenWidth / 2;
            targetY = cameraTarget.animation.y - GameScreen.screenHeight / 2;
        } else {
            targetX = tileToPixel(cameraTarget.posX >> 8) - GameScreen.screenWidth / 2;
            targetY = tileToPixel(cameraTarget.posY >> 8) - GameScreen.screenHeight / 2;
        }
        if ((cameraOffset[0] == targetX) && (cameraOffset[1] == targetY)) {
            if (activeScript != null) {
                activeScript[5] = -1;
                activeScript = null;
                return;
            }
            pendingFacing = -1;
            return;
        }
        Engine.layoutElement(cameraOffset, GameScreen.screenWidth, viewHeight, 0, 0, targetX, targetY,
                mapPixelWidth, mapPixelHeight, snap, mapFitsWidth, mapFitsHeight, pendingFacing);
    }

    /**
     * Queues the actor; with flush false it joins actors at the next flushAddedActors, which
     * update runs each tick.
     */
    public final void addActor(Actor actor, boolean flush) {
        pendingAdds.addElement(actor);
        if (flush)
            flushAddedActors();
    }

    /**
     * Each actor's refreshPosition runs before it enters the list.
     */
    private void flushAddedActors() {
        if (pendingAdds.size() == 0)
            return;
        for (int i = 0; i < pendingAdds.size(); i++) {
            Actor actor;
            (actor = (Actor) pendingAdds.elementAt(i)).refreshPosition();
            actors.addElement(actor);
        }
        pendingAdds.removeAllElements();
    }

    /**
     * Queues the actor for removal; with flush false it stays in actors until the next
     * flushRemovedActors in update.
     */
    public final void removeActor(Actor actor, boolean flush) {
        pendingRemovals.addElement(actor);
        if (flush)
            flushRemovedActors();
    }

    private void flushRemovedActors() {
        if (pendingRemovals.size() == 0)
            return;
        for (int i = 0; i < pendingRemovals.size(); i++)
            actors.removeElement(pendingRemovals.elementAt(i));
        pendingRemovals.removeAllElements();
    }

    /**
     * Returns the first actor in the list whose getTileY equals x and whose getTileX equals y, or
     * null.
     */
    private Actor findActorAt(int x, int y) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor;
            if (((actor = (Actor) actors.elementAt(i)).getTileY() == x)
                    && (actor.getTileX() == y))
                return actor;
        }
        return null;
    }

    /**
     * With pixels set, the value is fixed point and is first shifted right by 8. A negative value
     * takes one off the truncated quotient, so -5 gives 0 - 1 = -1, while 30 gives 1.
     */
    public static int toTile(int value, boolean pixels) {
        if (pixels)
            value >>= 8;
        return value / 24 - (value < 0 ? 1 : 0);
    }

    /**
     * Reads level<N>_1.rms: map type and palette bytes, height and width bytes, the tile shorts in
     * row-major order, then an actor count with records of kind, x and y shorts plus a parameter
     * byte, then trailing bytes.
     */
    private void loadLevel(int levelNumber) {
        DataInputStream stream;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(ResourceReader.readResource(
                    "level" + levelNumber + "_1.rms")));
            // The level number and the save record are written before the map is read, so a read
            // error still leaves them updated.
            levelIndex = levelNumber;
            if (levelNumber > maxLevelReached)
                maxLevelReached = levelNumber;
            Engine.savedFlags[0] = (
                    (byte) maxLevelReached);
            Engine.saveRecord(1);
            actors.removeAllElements();
            pendingAdds.removeAllElements();
            pendingRemovals.removeAllElements();
            foregroundActors.removeAllElements();
            backgroundActors.removeAllElements();
            nearbyActors.removeAllElements();
            completed = false;
            pauseMenuOpen = false;
            endTick = -1;
            possessing = false;
            mapType = stream.readByte();
            paletteIndex = stream.readByte();
            // Only tile sets whose names changed are reloaded.
            loadTileSets(tileSetNames[mapType], paletteNames[paletteIndex]);
            mapHeightTiles = stream.readByte();
            mapWidthTiles = stream.readByte();
            mapPixelWidth = mapWidthTiles * tileSize;
            mapPixelHeight = mapHeightTiles * tileSize;
            mapFitsWidth = mapPixelWidth <= GameScreen.screenWidth;
            mapFitsHeight = mapPixelHeight <= viewHeight;
            tileIds = new short[mapHeightTiles * mapWidthTiles];
            for (int i = 0; i < tileIds.length; i++)
                tileIds[i] = stream.readShort();
            short actorCount = stream.readShort();
            for (int i = 0; i < actorCount; i++) {
                short actorKind = stream.readShort();
                short actorX = stream.readShort();
                int actorY = stream.readShort();
                int actorParam = stream.readByte();
                Actor actor;
                (actor = Actor.createAtPixel(actorX, actorY)).flags[0] = ((byte) levelNumber);
                // Map kinds translate to different setType kinds; those also given type 1 become
                // collision candidates, because findThreats keeps only type-1 actors.
                if (actorKind != 0) {
                    if (actorKind == 1) {
                        actor.setType(6);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (actorKind == 2) {
                        actor.setType(7);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (actorKind == 3) {
                        actor.setType(8);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (actorKind == 4) {
                        actor.setType(9);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (((actorKind == 5) || (actorKind == 6)) || (actorKind == 7)
                            || (actorKind == 15) || (actorKind == 16) || (actorKind == 17)) {
                        actor.setType(13);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (((actorKind == 8) || (actorKind == 9))
                            || (actorKind == 10) || (actorKind == 11)) {
                        actor.setType(10);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 12) {
                        actor.setType(14);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                        // Each kind-12 record adds one to bonusTotal.
                        bonusTotal++;
                    } else if (actorKind == 13) {
                        actor.setType(16);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 14) {
                        actor.setType(18);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if ((actorKind == 18) || (actorKind == 19)) {
                        actor.setType(19);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (((actorKind == 20) || (actorKind == 21))
                            || (actorKind == 29) || (actorKind == 30)
                            || (actorKind == 31) || (actorKind == 32)) {
                        actor.setType(20);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 22) {
                        actor.setType(21);
                        actor.animation.setSequence(actorParam, 1);
                        actor.type = 1;
                        Actor owner;
                        (owner = Actor.createAtPixel(actorX, actorY - 12)).setType(28);
                        owner.animation.setSequence(1, 1);
                        owner.type = 1;
                        actor.owner = owner;
                        addActor(owner, false);
                    } else if (actorKind == 23) {
                        actor.setType(22);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                        actor.flags[6] = 1;
                        actor.values[4] = actor.getTileY();
                        actor.values[5] = actor.getTileX();
                        // Kind 23 keeps its tile in values[4] and values[5], gets a partner like
                        // the tiger's, and starts with 3 health.
                        actor.partner = spawnActor(25, 0, levelNumber, 0, -5);
                        actor.partner.flags[6] = 1;
                        addActor(actor.partner, false);
                        actor.health = 3;
                    } else if (actorKind == 24) {
                        actor.setType(23);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (actorKind == 25) {
                        actor.setType(24);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 26) {
                        actor.setType(26);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 27) {
                        actor.setType(29);
                        actor.animation.setSequence(0, 1);
                        actor.type = 1;
                    } else if (actorKind == 28) {
                        actor.setType(30);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 33) {
                        actor.setType(5);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 34) {
                        actor.setType(32);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (actorKind == 35) {
                        actor.setType(33);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (actorKind == 36) {
                        actor.setType(34);
                        actor.animation.setSequence(actorParam, 0);
                    } else if (actorKind == 37) {
                        actor.setType(35);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    } else if (actorKind == 38) {
                        actor.setType(36);
                        actor.animation.setSequence(actorParam, 0);
                        actor.type = 1;
                    }
                    addActor(actor, false);
                }
            }
            // Actors that scripts placed on this layer earlier are added back.
            if (actorsByLayer.containsKey(new Integer(levelNumber))) {
                Vector layerList = (Vector) actorsByLayer.get(new Integer(
                        levelNumber));
                for (int i = 0; i < layerList.size(); i++)
                    addActor((Actor) layerList.elementAt(i), false);
            }
            // One byte is skipped; when the next byte is 0, a count of byte pairs is read and each
            // pair is dropped.
            stream.readByte();
            byte extraFlag;
            if ((extraFlag = stream.readByte()) == 0) {
                new Vector();
                byte extraCount = stream.readByte();
                // Trailing pairs are read and discarded
                for (int i = 0; i < extraCount; i++) {
                    stream.readByte();
                    stream.readByte();
                }
            }
            interrupted = false;
            // The elephant exists on every level but 1 and 2, the tiger on every level but 0 and
            // 2, and Sid on every level but 0 and 1. The last one that claims activeActor wins, so
            // levels 0, 1 and 2 each have one character and level 3 starts with the tiger.
            if ((levelNumber != 1) && (levelNumber != 2)) {
                elephantActor = Actor.create(0, 0);
                elephantActor.type = 1;
                elephantActor.setType(1);
                elephantActor.updateFacing();
                elephantActor.flags[1] = 2;
                elephantActor.flags[0] = ((byte) levelNumber);
                elephantActor.health = 8;
                addActor(elephantActor, false);
                actorsById.put(new Integer("player_elephant".hashCode()),
                        elephantActor);
                activeActor = elephantActor;
            }
            if ((levelNumber != 0) && (levelNumber != 2)) {
                tigerActor = Actor.create(50, 0);
                tigerActor.type = 1;
                tigerActor.setType(2);
                tigerActor.updateFacing();
                tigerActor.flags[1] = 2;
                tigerActor.flags[0] = ((byte) levelNumber);
                tigerActor.partner = spawnActor(25, 0, levelNumber, 0, -5);
                tigerActor.partner.flags[6] = 0;
                addActor(tigerActor.partner, false);
                tigerActor.health = 8;
                addActor(tigerActor, false);
                actorsById.put(new Integer("player_tiger".hashCode()),
                        tigerActor);
                if ((levelNumber == 1) || (levelNumber == 3))
                    activeActor = tigerActor;
                tigerBlocking = false;
                jumping = false;
            }
            if ((levelNumber != 0) && (levelNumber != 1)) {
                sidActor = Actor.create(100, 0);
                sidActor.type = 1;
                sidActor.setType(3);
                sidActor.updateFacing();
                sidActor.flags[1] = 2;
                sidActor.flags[0] = ((byte) levelNumber);
                sidActor.health = 8;
                addActor(sidActor, false);
                actorsById.put(new Integer("player_sid".hashCode()), sidActor);
                if (levelNumber == 2)
                    activeActor = sidActor;
                sidDodged = false;
            }
            cameraTarget = activeActor;
            // Starting facings by level; each branch names only levels where that character
            // exists, and Sid keeps the facing 2 set above on level 3.
            if ((levelNumber == 4) || (levelNumber == 5) || (levelNumber == 8))
                elephantActor.flags[1] = 0;
            else if (levelNumber == 3)
                elephantActor.flags[1] = 2;
            else if ((levelNumber == 7) || (levelNumber == 0))
                elephantActor.flags[1] = 4;
            else if (levelNumber == 6)
                elephantActor.flags[1] = 6;
            if ((levelNumber == 1) || (levelNumber == 4) || (levelNumber == 5))
                tigerActor.flags[1] = 0;
            else if (levelNumber == 3)
                tigerActor.flags[1] = 2;
            else if ((levelNumber == 6) || (levelNumber == 7) || (levelNumber == 8))
                tigerActor.flags[1] = 6;
            if ((levelNumber == 4) || (levelNumber == 5) || (levelNumber == 8) || (levelNumber == 2))
                sidActor.flags[1] = 0;
            else if (levelNumber == 7)
                sidActor.flags[1] = 4;
            else if (levelNumber == 6)
                sidActor.flags[1] = 6;
            // pointerActor starts hidden; possession shows it and moves it to the player's tile.
            pointerActor = Actor.create(0, 0);
            pointerActor.type = 1;
            pointerActor.setType(31);
            pointerActor.animation.visible = false;
            pointerActor.flags[1] = 2;
            pointerActor.flags[0] = ((byte) levelNumber);
            addActor(pointerActor, false);
            // menuActor and overlayActor are kept out of the actors list; drawDialog draws the
            // first, and update and render handle the second.
            menuActor = Actor.create(188, 295);
            menuActor.setType(0);
            menuActor.animation.visible = true;
            menuActor.animation.setSequence(6, 0);
            menuActor.flags[0] = ((byte) levelNumber);
            overlayActor = Actor.create(0, 0);
            overlayActor.type = 2;
            overlayActor.setType(11);
            overlayActor.animation.visible = false;
            overlayActor.flags[0] = ((byte) levelNumber);
            // Echo actors exist only on map type 1.
            if (mapType == 1) {
                echoActorA = Actor.create(0, -5);
                echoActorA.type = 1;
                echoActorA.setType(12);
                echoActorA.animation.visible = false;
                echoActorA.flags[0] = ((byte) levelNumber);
                echoActorB = Actor.create(0, -5);
                echoActorB.type = 1;
                echoActorB.setType(12);
                echoActorB.animation.visible = false;
                echoActorB.flags[0] = ((byte) levelNumber);
                echoActorC = Actor.create(0, -5);
                echoActorC.type = 1;
                echoActorC.setType(12);
                echoActorC.animation.visible = false;
                echoActorC.flags[0] = ((byte) levelNumber);
                addActor(echoActorA, false);
                addActor(echoActorB, false);
                addActor(echoActorC, false);
            }
            // All queued actors enter the list together and are sorted before the first frame.
            flushAddedActors();
            sortActors();
            stream.close();
        } catch (Exception e) {
        }
        // Runs even after a read error, snapping the camera to cameraTarget.
        updateCamera(true);
    }

    /**
     * A win needs every counted collectible collected with at least one counted, or the cheat
     * together with key bit 16384; a loss comes when the remaining time drops below 0 on a timed
     * level. In either case endTick is set once, and player control stays blocked from then on.
     */
    private void checkLevelEnd() {
        if (((collectedCount == collectedTotal) && (collectedCount != 0)) || (
                (Engine.cheatActive) && (Engine.isKeyHeld(16384)))) {
            if (endTick == -1) {
                endTick = Engine.frameCount;
                completed = true;
                Engine.clearInput();
            }
        } else if ((timeLimit - (Engine.frameCount - timeStart) < 0) && (timeLimit != 0)) {
            SoundPlayer.play(131073);
            if (endTick == -1)
                endTick = Engine.frameCount;
        }
        if (endTick != -1) {
            interrupted = true;
            // Twenty ticks later, a win sets gameOver so that render shows the results; a loss
            // counts a failure, then calls Engine.releaseGame, beginFade and resetGame.
            if ((Engine.frameCount > endTick + 20) && (!gameOver)) {
                if (completed) {
                    endTick = -1;
                    gameOver = true;
                    SoundPlayer.play(131078);
                    return;
                }
                failCount++;
                endTick = -1;
                Engine.releaseGame();
                Engine.beginFade(false);
                Engine.resetGame();
            }
        }
    }

    /**
     * Results screen, drawn while gameOver is set. The stats screen shows until Engine.consumeAnyKey
     * reports true; then totals are saved and the next level, or the menu, starts.
     */
    private void drawResults(Graphics graphics) {
        // Loads the three frame images once; the exit path sets them back to null.
        if (Engine.titleImage == null) {
            Engine.titleImage = new ImageSet(65594);
            Engine.backgroundImage = new ImageSet(65593);
            Engine.frameImage = new ImageSet(65592);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        MenuScreen.drawScreenFrame(graphics, 90, 100);
        // consumeAnyKey is polled each frame; on the frame it reports a key, the totals are saved
        // instead of drawn.
        if (!Engine.consumeAnyKey()) {
            TextRenderer.drawText(2, graphics, Engine.strings[50], GameScreen.screenWidth / 2,
                    GameScreen.screenHeight / 12, 25, 17);
            TextRenderer.drawText(2, graphics, Engine.strings[51],
                    GameScreen.screenWidth / 20, GameScreen.screenHeight * 3 / 10, 20);
            int seconds;
            // seconds is elapsed time, (timeLimit - timeLeft) / 10. The digits show tens of
            // minutes, minutes, tens of seconds and seconds, so 125 shows 02:05.
            if ((seconds = (timeLimit - timeLeft) / 10) < 0)
                seconds = 0;
            TextRenderer.drawText(2, graphics, "" + seconds / 600,
                    GameScreen.screenWidth * 3 / 4 - 24, GameScreen.screenHeight * 3 / 10, 17);
            TextRenderer.drawText(2, graphics, "" + seconds / 60 % 10,
                    GameScreen.screenWidth * 3 / 4 - 12, GameScreen.screenHeight * 3 / 10, 17);
            TextRenderer.drawText(2, graphics, ":", GameScreen.screenWidth * 3 / 4, GameScreen.screenHeight * 3 / 10, 17);
            TextRenderer.drawText(2, graphics, "" + seconds % 60 / 10,
                    GameScreen.screenWidth * 3 / 4 + 12, GameScreen.screenHeight * 3 / 10, 17);
            TextRenderer.drawText(2, graphics, "" + seconds % 60 % 10,
                    GameScreen.screenWidth * 3 / 4 + 24, GameScreen.screenHeight * 3 / 10, 17);
            TextRenderer.drawText(2, graphics, Engine.strings[52],
                    GameScreen.screenWidth / 20, GameScreen.screenHeight * 4 / 10, 20);
            TextRenderer.drawText(2, graphics, "" + bonusCount,
                    GameScreen.screenWidth * 3 / 4 - 20, GameScreen.screenHeight * 4 / 10, 17);
            TextRenderer.drawText(2, graphics, "/", GameScreen.screenWidth * 3 / 4,
                    GameScreen.screenHeight * 4 / 10, 17);
            TextRenderer.drawText(2, graphics, "" + bonusTotal,
                    GameScreen.screenWidth * 3 / 4 + 20, GameScreen.screenHeight * 4 / 10, 17);
            TextRenderer.drawText(2, graphics, Engine.strings[53],
                    GameScreen.screenWidth / 20, GameScreen.screenHeight * 5 / 10, 20);
            TextRenderer.drawText(2, graphics, "" + failCount,
                    GameScreen.screenWidth * 3 / 4, GameScreen.screenHeight * 5 / 10, 17);
            // grade starts at D; the test below reuses seconds to hold the score, where 75 and
            // above is A, 50 and above B, and 25 and above C.
            String grade = "D";
            // Levels without a time limit get no time penalty
            int timePenalty = timeLimit != 0 ? seconds * 100 / (60 * timeLimit) : 0;
            // Score is 100 minus a third of the penalties. Example: no time penalty, bonusTotal
            // 12, bonusCount 10 and failCount 1 give 100 - (4 + 15) / 3 = 94, which is grade A.
            if ((seconds = 100 - (
                    timePenalty + (bonusTotal - bonusCount) * 2
                            + failCount * 15) / 3) >= 75)
                grade = "A";
            else if (seconds >= 50)
                grade = "B";
            else if (seconds >= 25)
                grade = "C";
            TextRenderer.drawText(2, graphics, Engine.strings[54],
                    GameScreen.screenWidth / 20, GameScreen.screenHeight * 7 / 11, 20);
            TextRenderer.drawText(2, graphics, "" + grade, GameScreen.screenWidth * 3 / 4,
                    GameScreen.screenHeight * 7 / 11, 17);
            // The prompt blinks, shown on 15 of every 30 frames.
            if (Engine.frameCount % 30 < 15)
                TextRenderer.drawText(1, graphics, Engine.strings[39],
                        GameScreen.screenWidth / 2, GameScreen.screenHeight * 8 / 10, 17);
        } else {
            // Adds bonusCount to the saved counter in savedFlags[1], carrying hundreds into
            // savedFlags[2] up to 9, after which the counter stays at 99. Example: 95 plus 12 with
            // a carry of 3 stores 7 and 4.
            if ((Engine.savedFlags[1] + bonusCount) >= 100)
                if (Engine.savedFlags[2] >= 9)
                    Engine.savedFlags[1] = 99;
                else {
                    Engine.savedFlags[1] = (byte) ((
                            Engine.savedFlags[1] + bonusCount) % 100);
                    Engine.savedFlags[2] += 1;
                }
            else {
                Engine.savedFlags[1] += (byte) bonusCount;
            }
            Engine.saveRecord(1);
            Engine.titleImage = null;
            Engine.backgroundImage = null;
            Engine.frameImage = null;
            gameOver = false;
            failCount = 0;
            timeLeft = 0;
            bonusTotal = 0;
            Engine.releaseGame();
            // The demo runs through levels 0 to 2 and then opens the buy menu; the full game goes
            // up to level 8, then sets game mode 6 with introStage 0.
            if (Engine.demoEnabled) {
                if (levelIndex < 2) {
                    levelIndex++;
                    Engine.resetGame();
                    return;
                }
                Engine.loadImages();
                Engine.pushMenu(Engine.demoBuyMenu);
                MenuScreen.needsLayout = true;
                Engine.beginTransition(false, 0);
                return;
            }
            if (levelIndex < 8) {
                levelIndex++;
                Engine.resetGame();
                return;
            }
            Engine.introStage = 0;
            Engine.gameMode = 6;
        }
    }

    private static boolean inBounds(int row, int col) {
        if ((row >= 0) && (row <= mapHeightTiles - 1) && (col >= 0)
                && (col <= mapWidthTiles - 1))
            return true;
        return false;
    }

    /**
     * Returns -1 both outside the map and for empty cells.
     */
    public static int tileAt(int row, int col) {
        if (!inBounds(row, col))
            return -1;
        return tileIds[(row * mapWidthTiles + col)];
    }

    /**
     * Tile 405 maps to group 2, index 5; the result is null when the group or index lies past the
     * loaded animations.
     */
    public static Animation getTileAnimation(int tile) {
        int group = tile / 200;
        Animation result = null;
        if ((group < tileGroups.length) && (tile % 200 < tileGroups[group].length))
            result = tileGroups[group][tile % 200];
        return result;
    }

    /**
     * Decides from the tile type whether the actor may enter the cell. The tiger and Sid rules
     * read activeActor, so they apply to whatever actor is tested, including during findPath.
     */
    public static boolean isWalkable(Actor actor, int row, int col) {
        if (!inBounds(row, col))
            return false;
        short tile;
        if ((tile = tileIds[(row * mapWidthTiles + col)]) != -1) {
            int frameType;
            // Blocks kind 5 on type 320, and kind 22 with flags[6] set on type 360, before the
            // list below would let those types through.
            if (!(((((frameType = getTileAnimation(tile).flagAt(tile % 200)) != 320)
                    || (actor.kind != 5))) && ((actor.kind != 22)
                    || (actor.flags[6] == 0)
                    || (frameType != 360)))) {
                return false;
            }
            // These types pass unless the check above blocked them; type 290 passes only for a
            // blocking tiger or for Sid after a dodge.
            if (((frameType == 10) || (frameType == 30) || (frameType == 300) ||
                    (frameType == 550) || (frameType == 320) || (frameType == 350) || (frameType == 360) ||
                    ((activeActor != null) && (activeActor.kind == 2) && (tigerBlocking) && (frameType == 290)) || (
                            ((activeActor != null) && (activeActor.kind == 3) && (sidDodged)) && (frameType == 290)) || (
                            frameType == 450))) {
                return true;
            }
            if ((activeActor != null) && (activeActor.kind == 2)) {
                // A jumping tiger passes any tile. Otherwise types 240, 260, 270 and 250 pass one
                // way: when facing right, left, down or up respectively and not moving against
                // that direction.
                if ((activeActor.animation.sequence >= 8) && (activeActor.animation.sequence <= 11)) {
                    return true;
                }
                if (((activeActor.flags[1] == 2) && (frameType == 240) && (activeActor.velX >= 0)) || (
                        (activeActor.flags[1] == 6) && (frameType == 260) && (activeActor.velX <= 0)) || (
                        (activeActor.flags[1] == 4) && (frameType == 270) && (activeActor.velY >= 0)) || (
                        (activeActor.flags[1] == 0) && (frameType == 250) && (activeActor.velY <= 0))) {
                    return true;
                }
            } else {
                // Sid passes types 580 to 630.
                if ((activeActor != null) && (activeActor.kind == 3) && (frameType >= 580) && (frameType <= 630)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches ResourceLoader.fixedTiles in order for the id.
     */
    public static boolean isFixedTile(int id) {
        for (int i = 0; i < ResourceLoader.fixedTiles.length; i++) {
            if (id == ResourceLoader.fixedTiles[i])
                return true;
        }
        return false;
    }

    /**
     * Scales a 24-based value to tileSize, so with tileSize 16, 48 becomes 32; at 24 the value is
     * returned unchanged.
     */
    public static int tileToPixel(int tile) {
        if (tileSize == 24)
            return tile;
        return tile * tileSize / 24;
    }

    /**
     * Inverse of tileToPixel: with tileSize 16, 32 becomes 48.
     */
    public static int pixelToTile(int pixel) {
        if (tileSize == 24)
            return pixel;
        return pixel * 24 / tileSize;
    }

    /**
     * Applies the effect of touching a threat. The first branch covers every case except the
     * elephant meeting kind 5 or 36, which falls through to the push code at the end.
     */
    private void handleActorCollision(Actor other) {
        int inX;
        int inY;
        if ((other.kind != 5) && (other.kind != 36) || (activeActor.kind != 1)) {
            if (other.kind == 10) {
                // An area actor shows the overlay for the elephant in sequence 0 or for Sid in
                // sequence 1, lets Sid dodge in sequences 2 and 3, and ends tiger blocking in
                // sequence 4.
                if ((!overlayActor.animation.visible) && (((activeActor.kind == 1)
                        && (other.animation.sequence == 0)) || (
                        (activeActor.kind == 3) && (other.animation.sequence == 1)))) {
                    overlayActor.animation.setSequence(0, 0);
                    overlayActor.refreshPosition();
                    overlayActor.animation.visible = true;
                }
                if ((activeActor.kind == 3)
                        && ((other.animation.sequence == 2) || (other.animation.sequence == 3))) {
                    sidDodged = true;
                    return;
                }
                if ((activeActor.kind == 2) && (other.animation.sequence == 4))
                    tigerBlocking = false;
                return;
            }
            // A jumping tiger crossing the elephant switches to its crossing sequence, the jump
            // sequence plus 9. The reach is 24 pixels on both axes, or 8 pixels (24 / 3) when the
            // elephant faces sideways.
            if ((other.kind == 1) && (activeActor.kind == 2) && (activeActor.animation.sequence >= 8)
                    && (activeActor.animation.sequence <= 11) && (other.animation.sequence != 8)) {
                int reach = (other.flags[1] == 2) || (other.flags[1] == 6) ? 3 : 1;
                if (((Math.abs(activeActor.posX - other.posX) >> 8 <= 24 / reach))
                        && (Math.abs(activeActor.posY - other.posY) >> 8 <= 24 / reach)) {
                    jumping = true;
                    activeActor.animation.setSequence(activeActor.animation.sequence + 9, 1);
                }
                return;
            }
            // Kind 14 in sequence 0 or 2 switches to sequence 1 and stores its screen position
            // (map pixels minus cameraOffset) in values[0] to values[3]. Sequence 2 also sets the
            // actor named by values[5] to sequence 3 and sets values[4] to 40, the value drawHud
            // treats as a 10-point effect.
            if ((other.kind == 14)
                    && ((other.animation.sequence == 0) || (other.animation.sequence == 2))) {
                if (other.animation.sequence == 2) {
                    ((Actor) actorsById.get(new Integer(other.values[5]))).animation.setSequence(3, 1);
                    other.values[4] = 40;
                }
                other.animation.setSequence(1, 1);
                other.values[0] = other.values[2] = (other.posX >> 8) - cameraOffset[0];
                other.values[1] = other.values[3] = (other.posY >> 8) - cameraOffset[1];
                SoundPlayer.play(131085);
                return;
            }
            // Sid's finished action sequence 19 switches kinds 16 and 30 to sequence 1.
            if ((other.kind == 16) && (activeActor.kind == 3) && (activeActor.animation.sequence == 19)
                    && (activeActor.animation.finished)) {
                if (other.animation.sequence != 1)
                    other.animation.setSequence(1, 1);
                return;
            }
            if ((other.kind == 30) && (activeActor.kind == 3) && (activeActor.animation.sequence == 19)
                    && (activeActor.animation.finished)) {
                if (other.animation.sequence != 1)
                    other.animation.setSequence(1, 1);
                return;
            }
            // Kind 17 in sequence 0 hides the character, blocks control, plays a sequence chosen
            // by character and direction (1 to 4 for the tiger, 5 to 8 for Sid, 9 to 12
            // otherwise), and moves the character 4 tiles away along the actor's facing; a jumping
            // tiger is not affected.
            if (other.kind == 17) {
                if ((other.animation.sequence == 0)
                        && ((activeActor.kind != 2)
                        || (activeActor.animation.sequence < 8)
                        || (activeActor.animation.sequence > 11))) {
                    activeActor.stunned = false;
                    activeActor.animation.visible = false;
                    interrupted = true;
                    activeActor.velX = 0;
                    activeActor.velY = 0;
                    if (other.flags[1] == 0) {
                        other.animation.setSequence(
                                activeActor.kind == 2 ? 1 : activeActor.kind == 3 ? 5 :
                                        9, 1);
                        activeActor.setTile(other.getTileY() - 4, other.getTileX());
                        return;
                    }
                    if (other.flags[1] == 2) {
                        other.animation.setSequence(
                                activeActor.kind == 2 ? 2 : activeActor.kind == 3 ? 6 :
                                        10, 1);
                        activeActor.setTile(other.getTileY(), other.getTileX() + 4);
                        return;
                    }
                    if (other.flags[1] == 4) {
                        other.animation.setSequence(
                                activeActor.kind == 2 ? 3 : activeActor.kind == 3 ? 7 :
                                        11, 1);
                        activeActor.setTile(other.getTileY() + 4, other.getTileX());
                        return;
                    }
                    if (other.flags[1] == 6) {
                        other.animation.setSequence(
                                activeActor.kind == 2 ? 4 : activeActor.kind == 3 ? 8 :
                                        12, 1);
                        activeActor.setTile(other.getTileY(), other.getTileX() - 4);
                    }
                }
                return;
            }
            return;
        }
        // Whether the elephant is lined up with the object it is facing
        inY = (inX = (activeActor.flags[1] != 0)
                && (activeActor.flags[1] != 4) || (
                (activeActor.animation.x <= other.animation.x + (other.offsetX >> 8)) || (
                        activeActor.animation.x >= other.animation.x + (other.offsetX >> 8)
                                + (other.width >> 8))) ? 0 : 1) == 0
                && ((activeActor.flags[1] != 6) && (activeActor.flags[1] != 2) || (
                (activeActor.animation.y <= other.animation.y + (other.offsetY >> 8)) || (
                        activeActor.animation.y
                                >= other.animation.y + (other.offsetY >> 8)
                                + (other.height >> 8)))) ? 0 : 1;
        // inY is 1 when the elephant faces up or down with its x strictly inside the other's
        // horizontal span, or faces left or right with its y inside the vertical span. An elephant
        // then moving along one axis pushes a still kind-5 block at 512 and sets bumped.
        if ((other.kind == 5) && (inY != 0)
                && (activeActor.isMoving())
                && ((activeActor.velX == 0) || (activeActor.velY == 0))
                && (!other.isMoving())) {
            other.flags[1] = activeActor.flags[1];
            if (activeActor.velX != 0)
                activeActor.velX = activeActor.velX < 0 ? -512 : 512;
            if (activeActor.velY != 0)
                activeActor.velY = activeActor.velY < 0 ? -512 : 512;
            other.velX = activeActor.velX;
            other.velY = activeActor.velY;
            other.updateFacing();
            bumped = true;
            SoundPlayer.play(131086);
            return;
        }
        // In action sequences 11 to 14, the elephant sends a kind-36 actor and itself off at 768
        // along the axis its sequence gives, and sets that actor's sequence to 1 to 4.
        if ((other.kind == 36) && (inY != 0) && ((activeActor.animation.sequence >= 11)
                && (activeActor.animation.sequence <= 14))) {
            if (activeActor.animation.sequence == 11) {
                activeActor.velX = 0;
                activeActor.velY = 768;
                other.animation.setSequence(1, 0);
            } else if (activeActor.animation.sequence == 12) {
                activeActor.velX = -768;
                activeActor.velY = 0;
                other.animation.setSequence(2, 0);
            } else if (activeActor.animation.sequence == 13) {
                activeActor.velX = 0;
                activeActor.velY = -768;
                other.animation.setSequence(3, 0);
            } else if (activeActor.animation.sequence == 14) {
                activeActor.velX = 768;
                activeActor.velY = 0;
                other.animation.setSequence(4, 0);
            }
            other.velX = activeActor.velX;
            other.velY = activeActor.velY;
            SoundPlayer.play(131086);
        }
    }

    // A* search over the tile grid, limited to 100 expansions
    public final int[] findPath(Actor actor, int startX, int startY, int targetX, int targetY) {
        // Coordinates are row then column, checked against mapHeightTiles and then mapWidthTiles.
        // Straight steps cost 256 and diagonal steps 361 (about 256 times the square root of 2),
        // and the heuristic is the Manhattan distance times 256. Returns null when the open list
        // empties, after 100 expansions, or on an exception.
        if ((startX == targetX) && (startY == targetY)) {
            return new int[]{startX, startY};
        }
        try {
            int originX = startX;
            int originY = startY;
            searchNode = new PathNode(null, startX, startY,
                    0, 0, 0, 1);
            Hashtable nodes;
            (nodes = new Hashtable()).put(new Short((short) (
                    startX * mapWidthTiles + startY)), searchNode);
            Vector open = new Vector();
            for (int i = 0; i < 100; i++) {
                if (searchNode == null)
                    return null;
                searchNode.state = 2;
                for (int offsetX = -1; offsetX <= 1; offsetX++) {
                    for (int offsetY = -1; offsetY <= 1; offsetY++) {
                        int cellX = searchNode.x + offsetX;
                        int cellY = searchNode.y + offsetY;
                        // A neighbor equal to the target ends the search before its walkability is
                        // checked, so a path can end on a blocked target.
                        if ((cellX == targetX) && (cellY == targetY)) {
                            return buildPath(originX, originY, cellX, cellY);
                        }
                        PathNode known;
                        if ((cellX >= 0) && (cellX < mapHeightTiles) && (cellY >= 0) && (cellY < mapWidthTiles)
                                && ((((known = (PathNode) nodes.get(new Short((short) (cellX * mapWidthTiles + cellY)))) == null) || (
                                known.state != 2)))) {
                            // The actor is moved onto the cell for the walkability test, then put
                            // back.
                            int savedX = actor.posX;
                            int savedY = actor.posY;
                            actor.setTile(cellX, cellY);
                            if (isWalkable(actor, cellX, cellY)) {
                                int cost;
                                if (Math.abs(offsetY) + Math.abs(offsetX) == 2)
                                    cost = searchNode.cost + 361;
                                else {
                                    cost = searchNode.cost + 256;
                                }
                                int heuristic = (
                                        Math.abs(cellX - targetX) + Math.abs(cellY - targetY)
                                ) << 8;
                                int score = cost + heuristic;
                                // The keys of nodes are shorts, so maps larger than 32767 cells
                                // would share keys.
                                if ((known == null) || (known.state != 1)) {
                                    PathNode node = new PathNode(searchNode, cellX, cellY, cost, heuristic, score, 1);
                                    nodes.put(
                                            new Short((short) (cellX * mapWidthTiles + cellY)),
                                            node);
                                    int inserted = 0;
                                    // The open list stays sorted by ascending score, so element 0
                                    // is the next node to expand.
                                    for (int j = 0; j < open.size(); j++) {
                                        PathNode queued = (PathNode) open.elementAt(j);
                                        if (node.score < queued.score) {
                                            open.insertElementAt(node, j);
                                            inserted = 1;
                                            break;
                                        }
                                    }
                                    if (inserted == 0)
                                        open.addElement(node);
                                } else if (cost < known.cost) {
                                    // A cheaper route to an open node updates that node's parent,
                                    // cost and score.
                                    known.parent = searchNode;
                                    known.cost = cost;
                                    known.score = score;
                                }
                            } else if ((cellX == targetX) && (cellY == targetY)) {
                                return buildPath(originX, originY, cellX, cellY);
                            }
                            actor.setX(savedX);
                            actor.setY(savedY);
                        }
                    }
                }
                if (open.size() == 0)
                    searchNode = null;
                else {
                    searchNode = (PathNode) open.elementAt(0);
                    open.removeElementAt(0);
                }
            }
        } catch (Exception e) {
        }
        searchNode = null;
        return null;
    }

    /**
     * Returns a flat array of row and column pairs from the first step to the target, leaving out
     * the start. Example: start (2, 2), expanded node (2, 3) and target (2, 4) give {2, 3, 2, 4}.
     */
    private int[] buildPath(
            int startX, int startY, int x, int y) {
        Vector cells;
        (cells = new Vector()).addElement(new int[]{x, y});
        while ((searchNode != null) && ((searchNode.x != startX) || (searchNode.y != startY))) {
            cells.addElement(new int[]{searchNode.x, searchNode.y});
            searchNode = searchNode.parent;
        }
        searchNode = null;
        int[] path = new int[cells.size() << 1];
        int i = cells.size() - 1;
        int j = 0;
        while (i >= 0) {
            int[] cell;
            cell = (int[]) cells.elementAt(i);
            path[j] = ((short) cell[0]);
            path[(j + 1)] = ((short) cell[1]);
            i--;
            j += 2;
        }
        return path;
    }

    /**
     * Makes a type-5 text actor; style 3 is passed to setMessage as is, and any other style
     * becomes 1. With an end point, flags[5] gets the arrow direction, vertical first (end above
     * gives 0, below 4, left 6, right 2), and values[4] and values[5] hold the end point in
     * pixels; an endX of -1 means no arrow.
     */
    private static Actor spawnSpriteActor(String text, int x, int y,
                                          int endX, int endY,
                                          int spriteType, boolean playSound,
                                          boolean isBoss) {
        Actor spawned;
        (spawned = Actor.create(x, y)).type = 5;
        spawned.triggers[2] = isBoss;
        if (spriteType == 3)
            spawned.setMessage(text, spriteType);
        else
            spawned.setMessage(text, 1);
        if (endX == -1) {
            spawned.values[4] = -1;
            spawned.values[5] = -1;
            spawned.flags[5] = -1;
        } else {
            if (endY < y)
                spawned.flags[5] = 0;
            else if (endY > y)
                spawned.flags[5] = 4;
            else if (endX < x)
                spawned.flags[5] = 6;
            else if (endX > x)
                spawned.flags[5] = 2;
            spawned.values[4] = (endX >> 8);
            spawned.values[5] = (endY >> 8);
        }
        spawned.triggers[0] = true;
        spawned.triggers[1] = playSound;
        return spawned;
    }

    /**
     * Creates a type-1 actor of the given kind at a cell, with flags[2] set to -1, the state in
     * flags[5], the layer in flags[0] and the state as its sequence; kind 15 in state 1 passes 1
     * as the second setSequence argument.
     */
    public static Actor spawnActor(int kind, int state, int layer, int x, int y) {
        Actor actor;
        (actor = Actor.createAtCell(x, y)).type = 1;
        actor.flags[2] = -1;
        actor.flags[5] = (
                (byte) state);
        actor.flags[0] = ((byte) layer);
        actor.setType(kind);
        if ((kind == 15) && (state == 1))
            actor.animation.setSequence(state, 1);
        else {
            actor.animation.setSequence(state, 0);
        }
        return actor;
    }

    /**
     * Draws, in this order, the visible tiles, the actors, the pointer arrows, the timer, the
     * overlay, the message, the HUD, the boss text, the end banner, the results and the cheat
     * marker, so later items cover earlier ones.
     */
    public final void render(Graphics graphics) {
        int offX = -cameraOffset[0];
        int offY = -cameraOffset[1];
        graphics.setClip(0, 0, GameScreen.screenWidth, viewHeight);
        // The tile range covers the camera rectangle plus one extra column on the right, clamped
        // to the map.
        int rowFrom = Math.max(0, cameraOffset[1] / tileSize);
        int colFrom = Math.max(0, cameraOffset[0] / tileSize);
        int rowTo = Math.min(mapHeightTiles - 1,
                (cameraOffset[1] + viewHeight) / tileSize);
        int colTo = Math.min(mapWidthTiles - 1, (
                cameraOffset[0] + GameScreen.screenWidth) / tileSize + 1);
        for (int row = rowFrom; row <= rowTo; row++) {
            for (int col = colFrom; col <= colTo; col++) {
                short tile;
                if ((tile = tileIds[(row * mapWidthTiles + col)]) != -1) {
                    int group = tile / 200;
                    int index;
                    // Tiles are drawn anchored at their bottom center: column 3, row 2 with
                    // tileSize 24 and the camera at 0 draws at (84, 72).
                    if ((index = tile % 200) < tileGroups[group].length)
                        tileGroups[group][index].draw(graphics, col * tileSize + tileSize / 2 + offX, row
                                * tileSize + tileSize + offY);
                }
            }
        }
        for (int i = 0; i < backgroundActors.size(); i++)
            ((Actor) backgroundActors.elementAt(i)).render(graphics, offX, offY);
        for (int i = 0; i < foregroundActors.size(); i++)
            ((Actor) foregroundActors.elementAt(i)).render(graphics, offX, offY);
        // While possessing, four pointer frames sit at the top, right, bottom and left of the
        // view, and each shifts 3 pixels on 5 of every 9 frames.
        if (possessing) {
            pointerActor.animation.frames[0]
                    .draw(graphics, GameScreen.screenWidth / 2
                            + pointerActor.animation.offsetsX[0][0], (
                            GameScreen.screenHeight - 32)
                            / 12
                            + pointerActor.animation.offsetsY[0][0]
                            + (Engine.frameCount % 9 < 4 ? 0 : 3));
            pointerActor.animation.frames[1].draw(graphics, GameScreen.screenWidth * 11 / 12
                    + pointerActor.animation.offsetsX[1][0]
                    + (Engine.frameCount % 9 < 4 ? 0 : 3), (
                    GameScreen.screenHeight - 32)
                    / 2 + pointerActor.animation.offsetsY[1][0]);
            pointerActor.animation.frames[2]
                    .draw(graphics, GameScreen.screenWidth / 2
                            + pointerActor.animation.offsetsX[2][0], (
                            GameScreen.screenHeight - 32)
                            * 11
                            / 12
                            + pointerActor.animation.offsetsY[2][0]
                            + (Engine.frameCount % 9 < 4 ? 0 : -3));
            pointerActor.animation.frames[3]
                    .draw(graphics, GameScreen.screenWidth / 12
                            + pointerActor.animation.offsetsX[3][0]
                            + (Engine.frameCount % 9 < 4 ? 0 : -3), (
                            GameScreen.screenHeight - 32)
                            / 2 + pointerActor.animation.offsetsY[3][0]);
        }
        if (timeLimit != 0) {
            // timeLeft counts down only while play is running; when paused, frozen or finished it
            // keeps its value, which update relies on when it restores timeStart.
            if ((!gameOver) && (Engine.gameMode != 110) && (!cameraFrozen) && (!completed))
                timeLeft = timeLimit
                        - (Engine.frameCount - timeStart);
            if (timeLeft >= 0) {
                // Uses the same digit layout as drawResults, so 125 shows 02:05.
                int seconds = timeLeft / 10;
                TextRenderer.drawText(2, graphics, "" + seconds / 600, 168, 10, 17);
                TextRenderer.drawText(2, graphics, "" + seconds / 60 % 10, 180, 10, 17);
                TextRenderer.drawText(2, graphics, ":", 192, 10, 17);
                TextRenderer.drawText(2, graphics, "" + seconds % 60 / 10, 203, 10, 17);
                TextRenderer.drawText(2, graphics, "" + seconds % 60 % 10, 215, 10, 17);
            }
        }
        if (overlayActor.animation.visible)
            overlayActor.render(graphics, offX, offY);
        if (chaseActor != null)
            chaseActor.render(graphics, offX, offY);
        // The HUD is hidden during the results, during the pause menu, and when
        // DebugFlags.hudHidden is set.
        if ((!DebugFlags.hudHidden) && (!gameOver) && (!pauseMenuOpen)) {
            drawHud(graphics);
            Engine.paintFrame(graphics, 4);
        }
        if (bossActor != null)
            bossActor.render(graphics, offX, offY);
        // While the level is ending, a bar with string 48 on a win or string 49 on a loss covers
        // the view.
        if (endTick != -1) {
            if (completed) {
                graphics.setClip(0, 0, GameScreen.screenWidth, viewHeight);
                MenuScreen.drawHighlightBar(graphics, GameScreen.highlightBarY, 80);
                TextRenderer.drawText(2, graphics,
                        Engine.getString(48), GameScreen.screenWidth / 2, 120,
                        150, 25, 17);
            } else {
                graphics.setClip(0, 0, GameScreen.screenWidth, viewHeight);
                MenuScreen.drawHighlightBar(graphics, GameScreen.highlightBarY, 80);
                TextRenderer.drawText(2, graphics,
                        Engine.getString(49), GameScreen.screenWidth / 2, 130, 150,
                        25, 17);
            }
        }
        if (gameOver)
            drawResults(graphics);
        if (Engine.cheatActive) {
            graphics.setColor(16711680);
            graphics.drawString("GOD", 5, 5, 0);
        }
    }

    /**
     * Draws a message box. A width or height of -1 is sized to the first line, or to at most
     * maxLines lines, plus 10 pixels. Anchor bit 8 puts the right edge at x and bit 1 the center;
     * bit 0x20 puts the bottom edge at y and bit 2 the middle.
     */
    public static void drawDialog(Graphics graphics, int x, int y, int width, int height,
                                  String[] messages, int maxLines, int startIndex,
                                  int anchor, int arrowPos, int arrowDir, boolean showText,
                                  int style) {
        if (width == -1)
            width = TextRenderer.stringWidth(0, messages[0]) + 10;
        if (height == -1)
            height = Math.min(messages.length, maxLines) * TextRenderer.lineHeights[0] + 10;
        if ((anchor & 8) > 0)
            x -= width;
        else if ((anchor & 0x1) > 0)
            x -= width / 2;
        if ((anchor & 0x20) > 0)
            y -= height;
        else if ((anchor & 0x2) > 0)
            y -= height / 2;
        // A box past the left edge moves to x 3, and a box past the right edge moves to 3 pixels
        // inside it.
        if (x < 0)
            x = 3;
        else if (x + width > GameScreen.screenWidth)
            x = GameScreen.screenWidth - 3 - width;
        // Style 3 sets x to center a 210-pixel width and draws a 35-pixel title band above the box
        // with the level name; other styles draw a black box with a light fill inset by 2 pixels.
        if (style == 3) {
            x = GameScreen.screenWidth - 210 >> 1;
            int titleY = y - 35;
            MenuScreen.drawBorderLines(graphics, 12375776, titleY, height + 35);
            TextRenderer.drawText(2, graphics, Engine.levelNames[levelIndex],
                    x + width / 2, titleY + 5, 17);
            menuActor.animation.setSequence(7, 0);
            menuActor.animation.draw(graphics, 0, titleY - 4);
        } else {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(15132390);
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        }
        if (showText) {
            int lineY = y + 5;
            int shown = 0;
            // Shows at most maxLines lines, starting at startIndex.
            for (int i = startIndex; (shown < maxLines)
                    && (i < messages.length); i++, shown++) {
                graphics.setColor(0);
                TextRenderer.drawText(0, graphics,
                        messages[i], x + width / 2, lineY, 17);
                lineY += TextRenderer.lineHeights[0];
            }
        }
        // The arrow goes on the side given by arrowDir (4 bottom, 0 top, 6 left, 2 right), at
        // arrowPos but no less than 3 pixels in from the box edge.
        if ((showText) && (arrowPos != -1)) {
            if (arrowDir == 4) {
                int arrowX = Math.max(x + 3, arrowPos);
                hudImages[0].draw(graphics, arrowX
                        + hudImages[0].width / 2, y + height - 2, 17);
                return;
            }
            if (arrowDir == 0) {
                int arrowX = Math.max(x + 3, arrowPos);
                hudImages[1].draw(graphics, arrowX + hudImages[0].width / 2, y + 2, 33);
                return;
            }
            if (arrowDir == 6) {
                int arrowY = Math.max(y + 3, arrowPos);
                hudImages[2].draw(graphics, x + 2, arrowY + hudImages[0].height / 2, 10);
                return;
            }
            if (arrowDir == 2) {
                int arrowY = Math.max(y + 3, arrowPos);
                hudImages[3].draw(graphics, x + width - 2,
                        arrowY + hudImages[0].height / 2, 6);
            }
        }
    }

    /**
     * Draws the HUD strip from 10 pixels above the view to 42 pixels down. The static parts redraw
     * only while needsRedraw is set; the character icon and effects draw every frame.
     */
    private void drawHud(Graphics graphics) {
        if (uiSprites != null) {
            graphics.setClip(0, viewHeight - 10, GameScreen.screenWidth, 42);
            if (needsRedraw) {
                uiSprites.frames[0].draw(graphics, 0, viewHeight);
                // Numbers are drawn with frame 4 plus the digit.
                uiSprites.frames[(4 + collectedCount)].draw(graphics, 142, 297);
                uiSprites.frames[(4 + collectedTotal)].draw(graphics, 162, 298);
                // While possessing, health is read from savedActor. Odd points use frame 17 and
                // even points frame 22, two per 18-pixel slot, so health 3 draws frames 17 and 22
                // at x 44 and frame 17 at x 62.
                if (activeActor == null)
                    for (int i = 1; i <= savedActor.health; i++) {
                        uiSprites.frames[(17 + (i % 2 == 1 ? 0 : 5))]
                                .draw(graphics, 44 + (i - 1) / 2 * 18, 298);
                    }
                else {
                    for (int i = 1; i <= activeActor.health; i++) {
                        uiSprites.frames[(17 + (i % 2 == 1 ? 0 : 5))]
                                .draw(graphics, 44 + (i - 1) / 2 * 18, 298);
                    }
                }
                // Two digits above 9. bonusCount is not limited here, so the frames assume it stays
                // below 100.
                if (bonusCount < 10)
                    uiSprites.frames[(4 + bonusCount)].draw(graphics, 216, 297);
                else {
                    uiSprites.frames[(4 + bonusCount / 10)].draw(graphics, 214, 297);
                    uiSprites.frames[(4 + bonusCount % 10)].draw(graphics, 224, 297);
                }
                needsRedraw = false;
            }
            // Character icons are the frames indexed by kind.
            if (activeActor == null)
                uiSprites.frames[savedActor.kind].draw(graphics, 0, viewHeight - 10);
            else if (playerTransforming) {
                int icon;
                if (activeActor == elephantActor)
                    icon = 19;
                else if (activeActor == tigerActor)
                    icon = 20;
                else {
                    icon = 21;
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                uiSprites.frames[icon].draw(graphics, 0, viewHeight - 28);
                // After 35 ticks the switch icon ends and the HUD redraws.
                if (Engine.frameCount - transformStartTick > 35) {
                    playerTransforming = false;
                    needsRedraw = true;
                }
            } else
                uiSprites.frames[activeActor.kind].draw(graphics, 0, viewHeight - 10);
            if (!effects.isEmpty()) {
                for (int i = 0; i < effects.size(); i++) {
                    Actor effect;
                    // An effect draws while its triggers[1] is set; once that clears, the effect
                    // is removed, starts the flash, and adds 10 bonus points when values[4] is 40,
                    // or 1 otherwise.
                    if ((effect = (Actor) effects.elementAt(i)).triggers[1]) {
                        Engine.setClipRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        effect.animation.frames[0]
                                .draw(graphics, effect.values[0], effect.values[1]);
                        Engine.restoreClip(graphics);
                    } else {
                        effectFrame = 0;
                        effects.removeElement(effect);
                        if (effect.values[4] == 40)
                            bonusCount += 10;
                        else
                            bonusCount++;
                    }
                }
            } else if ((effectFrame > -1) && (effectFrame < 12)) {
                // The flash cycles through frames 14 to 16 over 12 ticks as update advances
                // effectFrame, then ends with a full HUD redraw.
                uiSprites.frames[(14 + effectFrame % 3)].draw(graphics, 182, 292);
                if (effectFrame == 11) {
                    effectFrame = -1;
                    needsRedraw = true;
                }
            }
        }
    }
}
