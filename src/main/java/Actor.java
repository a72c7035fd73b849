/*
 * Models one game entity whose position is kept in 8.8 fixed point, with whole-pixel copies pushed
 * into its Animation by setX and setY so the sprite follows every move. Each logic frame, update
 * folds the one-shot pending velocity into velX and velY, then moves X before Y. After each axis
 * it undoes steps that leave the map and runs resolveCollision against tiles and other actors,
 * which uses the corner data built by computeBlocking. It then dispatches on type: type 1 runs the
 * hit-stun timer and then updateMover for kind 22 or updateBehavior for other kinds, type 5 runs
 * updateSlide, and a visible type 2 runs followLeader. Most behaviour reads and writes shared
 * state on the static Level game, such as activeActor, cameraTarget, interrupted and the actor
 * lists, so game must be set before actors are typed or updated. render advances the animation
 * when the game is not possessing, sizes the collision box from the current frame, and draws the
 * sprite plus, for type 5, a dialog bubble.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Represents a single game entity (player, enemy, NPC, projectile, etc.)
 * with position, velocity, animation, flags, and behavior state.
 */
public final class Actor {

    /**
     * Shared level context for every actor; setType dereferences it for the sprite table and
     * update reads its flags and lists, so it must be assigned before any actor is typed or
     * updated.
     */
    public static Level game;

    // =====================================================================
    // Core Properties
    // =====================================================================

    /** Actor category (1 = moving actor, 2 = follows the active actor, 5 = dialog bubble). */
    public int type;
    /** Linked actor whose animation is driven by this one. */
    public Actor owner;

    /**
     * Per-actor state flags, interpretation depends on type.<br>
     * <ul>
     *   <li>flags[1] = direction/facing,</li>
     *   <li>flags[2] = last applied direction,</li>
     *   <li>flags[3] = current path index,</li>
     *   <li>flags[4] = pause countdown / dialog mode,</li>
     *   <li>flags[5] = pointer side of the dialog bubble,</li>
     *   <li>flags[6] = behavioral mode,</li>
     *   <li>flags[7] = text line count,</li>
     *   <li>flags[8] = countdown before the dialog is hidden,</li>
     *   <li>flags[9] = delay before the dialog starts to slide.</li>
     * </ul>
     */
    public byte[] flags;

    /**
     * Per-actor integer values: 0-1=nav target pos, 2-3=slide dest, 4-5=tile position/label,
     * 6=spawn mode, 7=idle countdown.
     */
    public int[] values;

    /** Path data used for scripted and AI movement. */
    public int[][] paths;

    /**
     * Allocated by initArrays with one null slot; nothing in this class fills it.
     */
    public int[][][] routes;

    /** State booleans (e.g., trigger fired, message shown). */
    public boolean[] triggers;

    /** Stored dialog text strings. */
    public String[][] texts;

    // =====================================================================
    // Position & Velocity (8.8 fixed-point: value << 8)
    // =====================================================================

    /** X position in sub-pixel units (pixelX << 8). */
    public int posX;
    /** Y position in sub-pixel units (pixelY << 8). */
    public int posY;
    /** X velocity in sub-pixel units. */
    public int velX;
    /** Y velocity in sub-pixel units. */
    public int velY;
    /** Pending X velocity contribution (applied in update, then zeroed). */
    public int pendingDX;
    /** Pending Y velocity contribution (applied in update, then zeroed). */
    public int pendingDY;
    /** Current health. */
    public int health = 4;
    /** Sprite type index into Level.spriteTypes[]. */
    public int kind;

    // =====================================================================
    // Animation & Collision Box
    // =====================================================================

    /** Animation controller for this actor's sprite. */
    public Animation animation;

    /** Collision box X offset from actor center (negative = left). */
    public int offsetX;
    /** Collision box Y offset from actor center (negative = top). */
    public int offsetY;
    /** Collision box width in sub-pixels. */
    public int width;
    /** Collision box height in sub-pixels. */
    public int height;

    // =====================================================================
    // Static Globals
    // =====================================================================

    /** Camera X offset captured when an overlay actor was last updated. */
    public static int cameraX;
    /** Camera Y offset captured when an overlay actor was last updated. */
    public static int cameraY;
    /** Cached scroll X of an overlay actor. */
    public int savedScrollX;
    /** Cached pin X of an overlay actor. */
    public int savedPinX;
    /** Cached pin Y of an overlay actor. */
    public int savedPinY;

    // =====================================================================
    // Private State
    // =====================================================================

    /** Tick counter used for spawning projectiles on interval. */
    private long frameCounter = 0;
    /** True when the mover should idle once it reaches the end of its path. */
    private boolean repathing = false;

    /**
     * Set when the actor is hit; while true and not paused, updateHitRecovery runs an 18-frame
     * blink counted from recoverStart and takes one health point on the second of those frames.
     */
    public boolean stunned = false;
    /**
     * Frame at which the current stun started; updateBehavior rewrites it to the current frame
     * every frame the actor is not stunned, so a stun raised without an explicit start still
     * counts from the latest frame.
     */
    public int recoverStart = 0;
    /**
     * Companion actor that updateMover places beside a kind 22 during its state 6 sequences and
     * parks at tile row 0, column -5 afterwards or on death; it must be non-null for kind 22.
     */
    public Actor partner = null;
    /**
     * Kind 17 only: true while some foreground kind 5 actor overlaps its box, which holds off the
     * return to sequence 0.
     */
    public boolean targetInRange = false;
    /**
     * Kind 20 only: true while a kind 5 actor overlaps it; while it is false, resolveCollision
     * stuns any kind 1, 2 or 3 actor that touches it.
     */
    public boolean slotTaken = false;
    /**
     * Set on a kind 24 while the active actor's centre is inside its box, and on the active actor
     * while its centre is inside a kind 24 in an early enough sequence; resolveCollision clears it
     * on the active actor otherwise.
     */
    public boolean sneaking = false;
    /**
     * Frame when a kind 24 first found the active actor inside it; 0 means not yet, and sequence 1
     * starts only once more than one frame has passed since.
     */
    private int sneakStart = 0;
    /**
     * Set by recoil so that the stun which follows the hurt sequence skips the hurt sound recoil
     * already played; cleared when the stun ends.
     */
    private boolean recoiled = false;


    /**
     * Takes coordinates already in 8.8 sub-pixel units; the actor has no animation yet, so only
     * posX and posY hold the position until setType and refreshPosition are called.
     */
    public static Actor create(int x, int y) {
        return new Actor(x, y);
    }

    /**
     * Converts whole pixels to 8.8 units, e.g. pixel (10, 20) becomes (2560, 5120).
     */
    public static Actor createAtPixel(int x, int y) {
        return new Actor(x << 8, y << 8);
    }

    /**
     * Each 24 px tile is centred, for example row 1, column 2 gives pixel (60, 36).
     */
    public static Actor createAtCell(int row, int col) {
        return createAtPixel(col * 24 + 12, row * 24 + 12);
    }

    /**
     * Leaves flags, values and the other arrays null; initArrays runs only from the private
     * coordinate constructor, so actors made this way need their arrays supplied before update or
     * render.
     */
    public Actor() {
    }

    /**
     * Position is stored before initArrays; animation is still null at this point, so setX and
     * setY only record the raw values.
     */
    private Actor(int x, int y) {
        this();
        setX(x);
        setY(y);
        initArrays();
    }

    // --- Spawning & Initialization ---

    public final void setType(int type) {
        // Builds a fresh Animation for the sprite type but does not copy posX and posY into it;
        // refreshPosition does that.
        kind = type;
        animation = new Animation(game.spriteTypes[type]);
    }

    public final void setX(int x) {
        // Keeps the animation's x as the whole-pixel part of the 8.8 value, e.g. posX 3200 gives x
        // 12; the fraction is dropped, so sub-pixel motion shows only when it crosses a pixel.
        posX = x;
        if (animation != null) {
            animation.x = x >> 8;
        }
    }

    public final void setY(int y) {
        posY = y;
        if (animation != null) {
            animation.y = y >> 8;
        }
    }

    public final void setTileY(int tileY) {
        // The shift binds after the addition, so tile 3 gives pixel 84 (the tile centre), stored
        // as 21504.
        setY((24 * tileY) + 12 << 8);
    }

    public final void setTileX(int tileX) {
        setX((24 * tileX) + 12 << 8);
    }

    /**
     * Row first, then column, the same order as createAtCell and the waypoint pairs in paths[0].
     */
    public final void setTile(int tileY, int tileX) {
        setTileY(tileY);
        setTileX(tileX);
    }

    /**
     * Re-applies posX and posY through the setters, which pushes them into a newly attached
     * animation or after code such as recoil wrote the fields directly.
     */
    public final void refreshPosition() {
        setX(posX);
        setY(posY);
    }

    private void moveX(int dx) {
        setX(posX + dx);
    }

    private void moveY(int dy) {
        setY(posY + dy);
    }

    // --- Position Queries ---

    /** Returns the tile Y index at the actor center. */
    public final int getTileY() {
        return tileYOffset(0);
    }

    private int tileYOffset(int offset) {
        // The offset is added in 8.8 before shifting down, and tiles are 24 px, e.g. posY 25600 is
        // pixel 100, tile 4; because division truncates toward zero, pixels -1 to -23 also give
        // tile 0.
        return (posY + offset >> 8) / 24;
    }

    /** Returns the tile X index at the actor center. */
    public final int getTileX() {
        return (posX >> 8) / 24;
    }

    /** Returns X plus collision box offset (fixed-point 8.8). */
    public final int getLeft() {
        return posX + offsetX;
    }

    /** Returns Y plus collision box offset (fixed-point 8.8). */
    public final int getTop() {
        return posY + offsetY;
    }

    /**
     * The sizes fix the index ranges used everywhere else: flags 0-9, values 0-7, paths 0-2 and
     * triggers 0-2; all path, route and text slots start null.
     */
    private void initArrays() {
        flags = new byte[10];
        values = new int[8];
        paths = new int[3][];
        routes = new int[1][][];
        triggers = new boolean[3];
        texts = new String[1][];
    }

    // --- Behavior Dispatch ---

    /**
     * Advances this actor by one logic frame: applies pending velocity,
     * moves, and dispatches to the type-specific update method.
     */
    public final void update() {
        // While the game is possessing, every actor except the pointer actor is frozen for the
        // whole frame, including its collision and behaviour.
        if (game.possessing && this != game.pointerActor) {
            return;
        }

        // Pending contributions are added once and cleared, so an impulse set between frames lasts
        // one application while velX and velY persist.
        velX += pendingDX;
        velY += pendingDY;
        pendingDX = 0;
        pendingDY = 0;

        // Moving actors other than kind 14 record their pre-move position in values 2-3; kind 14
        // keeps its own numbers in those slots for its travel calculation.
        if (type == 1 && kind != 14) {
            values[2] = posX;
            values[3] = posY;
        }

        // Kinds 1, 2, 3, 5, 22 and 29 take the X step every frame even at zero speed, so they
        // still get collision resolution each frame; type 5 dialog bubbles never move here.
        if (type != 5 && (velX != 0 || kind == 1 || kind == 2 || kind == 3 || kind == 5 || kind == 22 || kind == 29)) {
            moveX(velX);
            // A step that lands on or past either map edge is undone whole; kind 15 is exempt and
            // may leave the map.
            if (kind != 15 && (posX <= 0 || posX >= game.mapPixelWidth << 8)) {
                moveX(-velX);
            }
            // Collision runs only while the camera X margin is zero and the engine is not paused;
            // tile collision (layer 0) is skipped for kind 22 and actor collision (layer 1) for
            // kind 12.
            if (kind == 1 || kind == 2 || kind == 3 || kind == 5 || kind == 12 || kind == 15 || kind == 5 || kind == 22 || kind == 29 || kind == 36) {
                if (game.cameraMarginX == 0 && !Engine.paused) {
                    if (kind != 22) {
                        resolveCollision(0, 0);
                    }
                    if (kind != 12) {
                        resolveCollision(0, 1);
                    }
                }
            }
        }

        // Y is moved and resolved only after X, so a diagonal move that hits a wall on one axis
        // can still slide along it on the other.
        if (type != 5 && (velY != 0 || kind == 1 || kind == 2 || kind == 3 || kind == 5 || kind == 22 || kind == 29)) {
            moveY(velY);
            if (kind != 15 && (posY <= 0 || posY >= game.mapPixelHeight << 8)) {
                moveY(-velY);
            }
            if (kind == 1 || kind == 2 || kind == 3 || kind == 5 || kind == 12 || kind == 15 || kind == 5 || kind == 22 || kind == 29 || kind == 36) {
                if (game.cameraMarginX == 0 && !Engine.paused) {
                    if (kind != 22) {
                        resolveCollision(1, 0);
                    }
                    if (kind != 12) {
                        resolveCollision(1, 1);
                    }
                }
            }
        }

        // Hit recovery runs before behaviour so the blink and health loss apply even to actors
        // whose behaviour returns early.
        if (type == 1) {
            updateHitRecovery();
            if (kind == 22) {
                updateMover();
                return;
            } else {
                updateBehavior();
                return;
            }
        } else if (type == 5) {
            updateSlide();
            return;
        } else if (type == 2 && animation.visible) {
            followLeader();
        }
    }

    private void updateBehavior() {

        // Until the actor is stunned, recoverStart tracks the current frame, so the stun timer
        // counts from the frame the stun was raised.
        if (!stunned)   this.recoverStart = Engine.frameCount;

        if (this == game.activeActor) {
            // Each player kind has one-shot sequences (kind 3: 19, kind 1: 11-14, kind 2: 23-26)
            // that lock input until they finish; input is cleared and the rest of this frame's
            // behaviour is skipped.
            if ((this.kind == 3 && this.animation.sequence == 19 || this.kind == 1 && this.animation.sequence >= 11 && this.animation.sequence <= 14 || this.kind == 2 && this.animation.sequence >= 23 && this.animation.sequence <= 26) && !this.animation.finished) {
                Engine.clearInput();
                return;
            }
            // Recoil sequences (kind 1: 9, kind 2: 21, kind 3: 20) hold the actor still until they
            // finish, then start the stun and snap the actor back to the tile kept in values 4-5,
            // resolving tile collision on both axes so it does not end up inside a wall.
            if (this.kind == 3 && this.animation.sequence == 20 || this.kind == 2 && this.animation.sequence == 21 || this.kind == 1 && this.animation.sequence == 9) {
                if (!this.animation.finished) {
                    this.velX = 0;
                    this.velY = 0;
                    return;
                }
                this.stunned = true;
                this.setTileY(this.values[4]);
                this.setTileX(this.values[5]);
                this.resolveCollision(0, 0);
                this.resolveCollision(1, 0);
                this.updateFacing();
            }
            // A second set of one-shot sequences is handled the same way, and its end also clears
            // game.interrupted so normal control resumes.
            if (this.kind == 1 && this.animation.sequence == 10 || this.kind == 2 && this.animation.sequence == 22 || this.kind == 3 && this.animation.sequence == 21) {
                if (!this.animation.finished) {
                    this.velX = 0;
                    this.velY = 0;
                    return;
                }
                game.interrupted = false;
                this.stunned = true;
                this.setTile(this.values[4], this.values[5]);
                this.resolveCollision(0, 0);
                this.resolveCollision(1, 0);
                this.updateFacing();
            }
            // Player input is handled by the level only after the lock checks above, and the
            // kind-specific code below still runs for the active actor.
            game.updatePlayer();
        }
        // Kinds 19, 29 and 39 have no behaviour beyond the movement and collision already done in
        // update.
        if (this.kind == 19 || this.kind == 29) {
            return;
        }
        if (this.kind == 39) {
            return;
        }
        // Kind 10 spawns kind 15 actors while in sequence 6; modes 1 and 2 in values[6] fire only
        // while the active actor's centre is inside this box. frameCounter advances only on frames
        // that reach a spawn test, so intervals count those frames, not real time.
        if (this.kind == 10 && game.activeActor != null) {
            if (this.animation.sequence == 6 && Engine.pointInRect(game.activeActor.posX, game.activeActor.posY, this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height) && this.values[6] != 0) {
                // Mode 1 fires every 50 counted frames and places four kind 15 actors diagonally
                // around this tile, using width / 12288 as the row offset and height / 12288 as
                // the column offset. For a 96 px square box (24576) both are 2, so centre tile (5,
                // 5) gives (3, 3), (3, 7), (7, 3) and (7, 7), with facings 2, 4, 0 and 6.
                if (this.values[6] == 1 && this.frameCounter % 50L == 0L) {
                    int halfWidthTiles = this.width / 12288;
                    int halfHeightTiles = this.height / 12288;
                    Actor first = game.spawnActor(15, 1, game.levelIndex, this.getTileY() - halfWidthTiles, this.getTileX() - halfHeightTiles);
                    first.flags[1] = 2;
                    Actor second = game.spawnActor(15, 1, game.levelIndex, this.getTileY() - halfWidthTiles, this.getTileX() + halfHeightTiles);
                    second.flags[1] = 4;
                    Actor third = game.spawnActor(15, 1, game.levelIndex, this.getTileY() + halfWidthTiles, this.getTileX() - halfHeightTiles);
                    third.flags[1] = 0;
                    Actor fourth = game.spawnActor(15, 1, game.levelIndex, this.getTileY() + halfWidthTiles, this.getTileX() + halfHeightTiles);
                    fourth.flags[1] = 6;
                    game.addActor(first, false);
                    game.addActor(second, false);
                    game.addActor(third, false);
                    game.addActor(fourth, true);
                }
                else if (this.values[6] == 2 && this.frameCounter % 30L == 0L) {
                    Actor actor = game.spawnActor(15, 0, game.levelIndex, 0, 0);
                    actor.flags[1] = -1;
                    game.addActor(actor, true);
                    actor.animation.visible = true;
                    actor.setX(this.posX + this.offsetX + Engine.randomInt(this.width));
                    actor.setY(this.posY + this.offsetY + Engine.randomInt(this.height));
                    actor.animation.setSequence(4, 1);
                }
                ++this.frameCounter;
            }
            else if (this.animation.sequence == 6 && this.values[6] == 0) {
                if (this.frameCounter % 50L == 0L) {
                    Actor actor = game.spawnActor(15, 1, game.levelIndex, this.getTileY(), this.getTileX());
                    actor.flags[1] = this.flags[1];
                    actor.triggers[1] = true;
                    game.addActor(actor, true);
                }
                ++this.frameCounter;
            }
            // Restarts the count at Long.MAX_VALUE instead of letting the increment overflow to a
            // negative value.
            if (this.frameCounter == Long.MAX_VALUE) {
                this.frameCounter = 0L;
            }
            return;
        }
        if (game.activeActor != null && this.kind == 5) {
            // Tile id under this actor's centre; -1 is treated as no tile by both flag checks
            // below.
            int tile = game.tileAt(this.getTileY(), this.getTileX());
            if (this.isMoving()) {
                // Moving onto a tile whose flag is 350 sets each moving axis to 1792 (7 px per
                // frame) in its current direction, stops the active actor and moves the camera
                // onto this actor; later collision with a kind 22 relies on that exact speed.
                if (tile != -1 && game.getTileAnimation(tile).flagAt(tile % 200) == 350) {
                    if (this.velX > 0) {
                        this.velX = 1792;
                    }
                    else if (this.velX < 0) {
                        this.velX = -1792;
                    }
                    if (this.velY > 0) {
                        this.velY = 1792;
                    }
                    else if (this.velY < 0) {
                        this.velY = -1792;
                    }
                    game.activeActor.resetMotion();
                    game.cameraTarget = this;
                    game.bumped = false;
                }
                else {
                    // the active actor must stand in line with this actor and push in the same direction
                    boolean alignedVertically = (game.activeActor.flags[1] == 0 || game.activeActor.flags[1] == 4) && game.activeActor.animation.x > this.animation.x + game.tileToPixel(this.offsetX >> 8) && game.activeActor.animation.x < this.animation.x + game.tileToPixel(this.offsetX >> 8) + game.tileToPixel(this.width >> 8) && Math.abs(game.activeActor.animation.y - this.animation.y) < 96;
                    // Alignment is tested in pixels: facing up or down, the active actor's x must
                    // fall strictly inside this actor's box span and its y must be within 96 px (4
                    // tiles); facing left or right, the same with the axes swapped.
                    boolean aligned = alignedVertically || ((game.activeActor.flags[1] == 6 || game.activeActor.flags[1] == 2) && game.activeActor.animation.y > this.animation.y + game.tileToPixel(this.offsetY >> 8) && game.activeActor.animation.y < this.animation.y + game.tileToPixel(this.offsetY >> 8) + game.tileToPixel(this.height >> 8) && Math.abs(game.activeActor.animation.x - this.animation.x) < 96);
                    // Motion stops unless the active actor is kind 1, aligned, moving, and facing
                    // the same way as this actor's flags[1], so the push lasts only while it is
                    // kept up every frame.
                    if (!aligned || game.activeActor.kind != 1 || !game.activeActor.isMoving() || this.flags[1] != game.activeActor.flags[1]) {
                        SoundPlayer.stopPlayer(false);
                        this.resetMotion();
                        game.bumped = false;
                    }
                }
            }
            else {
                // At rest, camera focus returns to the active actor if it had been following this
                // one.
                game.bumped = false;
                if (game.cameraTarget == this) {
                    game.cameraTarget = game.activeActor;
                }
            }
            // Landing on a tile with flag 360 stops the actor and plays sequence 6 once; when that
            // sequence finishes the actor removes itself on a later frame.
            if (this.animation.sequence != 6 && tile != -1 && game.getTileAnimation(tile).flagAt(tile % 200) == 360) {
                this.resetMotion();
                this.animation.setSequence(6, 1);
                game.bumped = false;
                SoundPlayer.stopPlayer(false);
            }
            if (this.animation.sequence == 6 && this.animation.finished) {
                game.removeActor(this, true);
            }
            return;
        }
        // A moving kind 36 is stopped and reset to sequence 0 unless the active actor is kind 1 in
        // sequences 11 to 14, so it moves only during those sequences; the code below still runs
        // afterwards.
        if (this.kind == 36 && (this.velX != 0 || this.velY != 0) && game.activeActor != null && ((game.activeActor.kind == 1 && (game.activeActor.animation.sequence < 11 || game.activeActor.animation.sequence > 14)) || game.activeActor.kind != 1)) {
            this.animation.setSequence(0, 0);
            this.velX = 0;
            this.velY = 0;
            SoundPlayer.stopPlayer(false);
        }
        // While the echo is active, echo actor B snaps to the active actor each frame and carries
        // echo actors C and A to the same spot.
        if (this.kind == 12 && game.echoActive && this == game.echoActorB) {
            this.setX(game.activeActor.posX);
            this.setY(game.activeActor.posY);
            game.echoActorC.setX(this.posX);
            game.echoActorC.setY(this.posY);
            game.echoActorA.setX(this.posX);
            game.echoActorA.setY(this.posY);
        }
        if (this.kind == 21) {
            // Kind 21 plays sequence 1 once when on screen with its animation finished, and
            // restarts its owner at sequence 0; owner must be non-null.
            if (this.isOnScreen() && this.animation.finished) {
                this.animation.setSequence(1, 1);
                this.owner.animation.setSequence(0, 1);
            }
            return;
        }
        if (this == game.pointerActor && game.possessing) {
            // Keys 4 and 8 set horizontal speed and keys 1 and 2 vertical, 1792 (7 px) per frame;
            // if both keys of a pair are held, the second test wins and the speed is positive.
            if (Engine.isKeyHeld(4)) {
                this.velX = -1792;
            }
            if (Engine.isKeyHeld(8)) {
                this.velX = 1792;
            }
            if (!Engine.isKeyHeld(4) && !Engine.isKeyHeld(8)) {
                this.velX = 0;
            }
            if (Engine.isKeyHeld(1)) {
                this.velY = -1792;
            }
            if (Engine.isKeyHeld(2)) {
                this.velY = 1792;
            }
            if (!Engine.isKeyHeld(1) && !Engine.isKeyHeld(2)) {
                this.velY = 0;
            }
            // Keeps the pointer at least half a screen from each map edge, e.g. with a 240 px wide
            // screen its x stays between 120 and mapPixelWidth - 120.
            if (this.posX >> 8 < GameScreen.screenWidth / 2) {
                this.setX(GameScreen.screenWidth / 2 << 8);
            }
            if (game.mapPixelWidth - (this.posX >> 8) < GameScreen.screenWidth / 2) {
                this.setX(game.mapPixelWidth - GameScreen.screenWidth / 2 << 8);
            }
            if (this.posY >> 8 < GameScreen.screenHeight / 2) {
                this.setY(GameScreen.screenHeight / 2 << 8);
            }
            if (game.mapPixelHeight - (this.posY >> 8) < GameScreen.screenHeight / 2) {
                this.setY(game.mapPixelHeight - GameScreen.screenHeight / 2 << 8);
            }
        }
        if (this.kind == 14) {
            // Once sequence 1 has finished, or the travel is already under way (triggers[1]), kind
            // 14 hides its sprite and each frame moves values 0-1 an eighth of the gap between
            // values 2-3 and the pixel point for tile indexes 188 and 295. Since values 2-3 are
            // not changed here, the step stays the same every frame. Travel stops once values[1] +
            // 7 reaches the target, and moving to tile (0, 0) keeps isOnScreen true for it.
            if ((this.animation.sequence == 1 && this.animation.finished) || this.triggers[1]) {
                if (this.values[1] + 7 >= game.tileToPixel(295)) {
                    this.triggers[1] = false;
                    return;
                }
                this.triggers[1] = true;
                this.animation.visible = false;
                this.values[0] += (game.tileToPixel(188) - this.values[2]) / 8;
                this.values[1] += (game.tileToPixel(295) - this.values[3]) / 8;
                game.needsRedraw = true;
                this.setTile(0, 0);
                // The effects list holds each actor at most once, however many frames this runs.
                if (!game.effects.contains(this)) {
                    game.effects.addElement(this);
                }
            }
            return;
        }
        // Kind 15 uses sequences 1 and 4 as start-up; when one finishes, facing -1 switches to a
        // burst (3 or 5) with sound and vibration if on screen, otherwise sequence 2 loops and the
        // actor flies at 1024 (4 px) per frame along facing 0 up, 2 right, 4 down or 6 left.
        if (this.kind == 15) {
            if (this.animation.sequence == 1 || this.animation.sequence == 4) {
                if (this.animation.finished) {
                    if (this.flags[1] == -1) {
                        if (this.animation.sequence == 1) {
                            this.animation.setSequence(3, 1);
                        }
                        else {
                            this.animation.setSequence(5, 1);
                        }
                        if (this.isOnScreen()) {
                            SoundPlayer.play(131088);
                            GameScreen.vibrate(100);
                        }
                    }
                    else {
                        this.animation.setSequence(2, 0);
                        if (this.flags[1] == 0) {
                            this.velY = -1024;
                            return;
                        }
                        if (this.flags[1] == 2) {
                            this.velX = 1024;
                            return;
                        }
                        if (this.flags[1] == 4) {
                            this.velY = 1024;
                            return;
                        }
                        if (this.flags[1] == 6) {
                            this.velX = -1024;
                            return;
                        }
                    }
                }
            }
            else if ((this.animation.sequence == 3 || this.animation.sequence == 5) && this.animation.finished) {
                // A finished burst hides and removes the actor, which is why resolveCollision
                // switches a flying kind 15 to burst 3 when it hits anything.
                this.animation.visible = false;
                game.removeActor(this, true);
            }
            return;
        }
        if (this.kind == 17) {
            int i;
            // Kind 17 plays sequence 13 and returns as soon as any foreground kind 5 overlaps it;
            // the loop index reaches the list size only when none matched, so targetInRange is
            // cleared only then.
            for (i = 0; i < game.foregroundActors.size(); ++i) {
                final Actor other = (Actor) game.foregroundActors.elementAt(i);
                if (other.kind == 5 && this.overlaps(other)) {
                    this.animation.setSequence(13, 1);
                    this.targetInRange = true;
                    return;
                }
            }
            if (i == game.foregroundActors.size()) {
                this.targetInRange = false;
            }
            // Once nothing is in range and the triggered sequence has finished, the active actor
            // is shown again, interrupted is cleared and the idle sequence loops.
            if (!this.targetInRange && this.animation.sequence != 0 && this.animation.finished) {
                game.activeActor.animation.visible = true;
                game.interrupted = false;
                this.animation.setSequence(0, 0);
            }
            return;
        }
        if (this.kind == 20) {
            // nearest keeps the position of the kind 5 actor chosen so far, with 0 meaning none
            // yet: the topmost for sequences 0-1, and the leftmost for 2-3 and the rightmost for
            // 4-5 as the comparisons below choose.
            boolean found = false;
            int nearest = 0;
            for (int j = 0; j < game.actors.size(); ++j) {
                final Actor other = (Actor) game.actors.elementAt(j);
                if (other.kind == 5 && this.overlaps(other)) {
                    this.slotTaken = true;
                    if (this.animation.sequence == 0 || this.animation.sequence == 1) {
                        this.animation.scrollX = 0;
                        this.animation.scrollY = 0;
                        this.animation.pinX = GameScreen.screenWidth;
                        if (nearest == 0 || nearest > other.posY) {
                            // World pixels become screen pixels by subtracting the camera offset,
                            // e.g. an actor at y 400 px with camera y 300 gives pinY 100, capped
                            // at screenHeight - 32.
                            this.animation.pinY = (other.posY >> 8) - game.cameraOffset[1];
                            if (this.animation.pinY > GameScreen.screenHeight - 32) {
                                this.animation.pinY = GameScreen.screenHeight - 32;
                            }
                            nearest = other.posY;
                        }
                        this.savedPinY = this.animation.pinY;
                    }
                    else if (this.animation.sequence == 2 || this.animation.sequence == 3) {
                        this.animation.scrollX = 0;
                        this.animation.scrollY = 0;
                        if (nearest == 0 || nearest > other.posX) {
                            this.animation.pinX = (other.posX >> 8) - game.cameraOffset[0];
                            nearest = other.posX;
                        }
                        this.animation.pinY = GameScreen.screenHeight - 32;
                        this.savedPinX = this.animation.pinX;
                    }
                    else if (this.animation.sequence == 4 || this.animation.sequence == 5) {
                        if (nearest == 0 || nearest < other.posX) {
                            this.animation.scrollX = (other.posX >> 8) - game.cameraOffset[0];
                            nearest = other.posX;
                        }
                        this.animation.scrollY = 0;
                        this.animation.pinX = GameScreen.screenWidth;
                        this.animation.pinY = GameScreen.screenHeight - 32;
                        this.savedScrollX = this.animation.scrollX;
                    }
                    // Records the camera at the moment the pin values were computed, so render can
                    // shift them by any later camera movement before drawing.
                    Actor.cameraX = game.cameraOffset[0];
                    Actor.cameraY = game.cameraOffset[1];
                    found = true;
                }
            }
            // With no overlapping kind 5 all four values are zeroed, and render treats pinX + pinY
            // == 0 as nothing to adjust.
            if (!found) {
                this.slotTaken = false;
                this.animation.scrollX = 0;
                this.animation.scrollY = 0;
                this.animation.pinX = 0;
                this.animation.pinY = 0;
            }
            return;
        }
        if (this.kind == 24) {
            int i;
            for (i = 0; i < game.foregroundActors.size(); ++i) {
                final Actor other = (Actor) game.foregroundActors.elementAt(i);
                // Kind 24 tests the active actor's centre point, not its box, against this actor's
                // box.
                if (other == game.activeActor && Engine.pointInRect(other.posX, other.posY, this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height)) {
                    this.sneaking = true;
                    // The first frame inside only stamps sneakStart; sequence 1 starts on a later
                    // frame once more than one frame has passed, and only from idle sequence 0.
                    if (this.sneakStart == 0) {
                        this.sneakStart = Engine.frameCount;
                        return;
                    }
                    if (Engine.frameCount - this.sneakStart > 1 && this.animation.sequence == 0) {
                        this.animation.setSequence(1, 1);
                    }
                    return;
                }
            }
            // The loop index reaches the list size only when the active actor was not found
            // inside, so the stamp resets only then.
            if (i == game.foregroundActors.size()) {
                this.sneaking = false;
                this.sneakStart = 0;
            }
            if (!this.sneaking) {
                // With nobody inside, a finished sequence 1 plays sequence 2 once, and a finished
                // sequence 2 returns to looping sequence 0 and clears the stamp.
                if (this.animation.sequence == 1 && this.animation.finished && Engine.frameCount - this.sneakStart > 1) {
                    this.animation.setSequence(2, 1);
                    return;
                }
                if (this.animation.sequence == 2 && this.animation.finished) {
                    this.animation.setSequence(0, 0);
                    this.sneakStart = 0;
                }
            }
            return;
        }
        if (this.kind == 18 && game.activeActor != null) {
            // Triggers when the active actor is kind 1, within 4 px horizontally and 60 px
            // vertically, and this actor is idle in sequence 0.
            if (game.activeActor.kind == 1 && this.animation.sequence == 0 && Math.abs(this.animation.x - game.activeActor.animation.x) < 4 && Math.abs(this.animation.y - game.activeActor.animation.y) < 60) {
                game.interrupted = true;
                game.activeActor.resetMotion();
                this.animation.setSequence(1, 1);
                // Moves this actor down 15052 (about 58.8 px), the active actor up 9728 (38 px),
                // and lines the active actor up on this actor's x; the pixel difference is shifted
                // into 8.8 units.
                this.setY(this.posY + 15052);
                game.activeActor.moveY(-9728);
                game.activeActor.moveX(this.animation.x - game.activeActor.animation.x << 8);
                return;
            }
            if (this.animation.sequence == 1 && this.animation.finished) {
                // When sequence 1 ends, this actor is replaced by three kind 18 actors: one in
                // place and two 8908 (about 34.8 px) to either side and 7372 (about 28.8 px)
                // higher.
                Actor center = game.spawnActor(18, 4, game.levelIndex, 0, 0);
                center.setX(this.posX);
                center.setY(this.posY);
                Actor left = game.spawnActor(18, 2, game.levelIndex, 0, 0);
                left.setX(this.posX - 8908);
                left.setY(this.posY - 7372);
                Actor right = game.spawnActor(18, 3, game.levelIndex, 0, 0);
                right.setX(this.posX + 8908);
                right.setY(this.posY - 7372);
                game.addActor(center, false);
                game.addActor(left, false);
                game.addActor(right, true);
                game.removeActor(this, true);
                game.interrupted = false;
                // Each of tigerActor and sidActor that overlaps a new piece is pushed one tile
                // (6144) out of it: off the centre piece tigerActor goes down and sidActor right,
                // off the left piece both go left, and off the right piece both go right.
                if (Engine.rectsOverlap(game.tigerActor.posX + game.tigerActor.offsetX, game.tigerActor.posY + game.tigerActor.offsetY, game.tigerActor.width, game.tigerActor.height, center.posX + center.offsetX, center.posY + center.offsetY, center.width, center.height)) {
                    game.tigerActor.moveY(6144);
                }
                if (Engine.rectsOverlap(game.sidActor.posX + game.sidActor.offsetX, game.sidActor.posY + game.sidActor.offsetY, game.sidActor.width, game.sidActor.height, center.posX + center.offsetX, center.posY + center.offsetY, center.width, center.height)) {
                    game.sidActor.moveX(6144);
                }
                if (Engine.rectsOverlap(game.tigerActor.posX + game.tigerActor.offsetX, game.tigerActor.posY + game.tigerActor.offsetY, game.tigerActor.width, game.tigerActor.height, left.posX + left.offsetX, left.posY + left.offsetY, left.width, left.height)) {
                    game.tigerActor.moveX(-6144);
                }
                if (Engine.rectsOverlap(game.sidActor.posX + game.sidActor.offsetX, game.sidActor.posY + game.sidActor.offsetY, game.sidActor.width, game.sidActor.height, left.posX + left.offsetX, left.posY + left.offsetY, left.width, left.height)) {
                    game.sidActor.moveX(-6144);
                }
                if (Engine.rectsOverlap(game.tigerActor.posX + game.tigerActor.offsetX, game.tigerActor.posY + game.tigerActor.offsetY, game.tigerActor.width, game.tigerActor.height, right.posX + right.offsetX, right.posY + right.offsetY, right.width, right.height)) {
                    game.tigerActor.moveX(6144);
                }
                if (Engine.rectsOverlap(game.sidActor.posX + game.sidActor.offsetX, game.sidActor.posY + game.sidActor.offsetY, game.sidActor.width, game.sidActor.height, right.posX + right.offsetX, right.posY + right.offsetY, right.width, right.height)) {
                    game.sidActor.moveX(6144);
                }
            }
            return;
        }
        if (this.kind == 16) {
            // In sequence 1, a kind 16 sets every other kind 16 still in sequence 0 whose box
            // meets a 72 px (18432) square centred here to sequence 1; each of those does the same
            // on its own update, so the change spreads through touching groups.
            if (this.animation.sequence == 1) {
                final int searchLeft = this.posX - 9216;
                final int searchTop = this.posY - 9216;
                for (int k = 0; k < game.actors.size(); ++k) {
                    final Actor other = (Actor) game.actors.elementAt(k);
                    if (other.kind == 16 && other.animation.sequence == 0 && other != this && Engine.rectsOverlap(searchLeft, searchTop, 18432, 18432, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height)) {
                        other.animation.setSequence(1, 1);
                    }
                }
            }
            return;
        }
        if (this.kind == 30) {
            // Kind 30 spreads sequence 1 to nearby kind 30 actors in exactly the same way as kind
            // 16.
            if (this.animation.sequence == 1) {
                final int searchLeft = this.posX - 9216;
                final int searchTop = this.posY - 9216;
                for (int l = 0; l < game.actors.size(); ++l) {
                    final Actor other = (Actor) game.actors.elementAt(l);
                    if (other.kind == 30 && other.animation.sequence == 0 && other != this && Engine.rectsOverlap(searchLeft, searchTop, 18432, 18432, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height)) {
                        other.animation.setSequence(1, 1);
                    }
                }
            }
            return;
        }
        if (this.kind == 40) {
            // Kind 40 switches from one-shot sequence 3 to looping sequence 4 once it ends.
            if (this.animation.sequence == 3 && this.animation.finished) {
                this.animation.setSequence(4, 0);
            }
            return;
        }
        int direction = -1;
        // Facing is worked out from velocity unless automatic movement is on and this actor is the
        // same kind as the active one; only pure horizontal or vertical motion counts, and a speed
        // of exactly 768 (3 px) either way leaves direction at -1. Facings are 0 up, 2 right, 4
        // down and 6 left.
        if (!game.autoMove || (game.activeActor != null && this.kind != game.activeActor.kind)) {
            if (this.velX < 0 && this.velY == 0 && this.velX != -768) {
                direction = 6;
                // For horizontal motion of the active actor the echo shows actors B and C and
                // hides A.
                if (this == game.activeActor && game.echoActive) {
                    game.echoActorA.animation.visible = false;
                    game.echoActorB.animation.visible = true;
                    game.echoActorC.animation.visible = true;
                }
            }
            else if (this.velX > 0 && this.velY == 0 && this.velX != 768) {
                direction = 2;
                if (this == game.activeActor && game.echoActive) {
                    game.echoActorA.animation.visible = false;
                    game.echoActorB.animation.visible = true;
                    game.echoActorC.animation.visible = true;
                }
            }
            else if (this.velY < 0 && this.velX == 0 && this.velY != -768) {
                direction = 0;
                if (this == game.activeActor && game.echoActive) {
                    // For vertical motion all three echo actors take the active actor's y, and
                    // only A is shown unless the active actor is kind 3.
                    game.echoActorA.setY(game.activeActor.posY);
                    game.echoActorB.setY(game.activeActor.posY);
                    game.echoActorC.setY(game.activeActor.posY);
                    if (game.activeActor.kind != 3) {
                        game.echoActorA.animation.visible = true;
                        game.echoActorB.animation.visible = false;
                        game.echoActorC.animation.visible = false;
                    }
                }
            }
            else if (this.velY > 0 && this.velX == 0 && this.velY != 768) {
                direction = 4;
                if (this == game.activeActor && game.echoActive) {
                    game.echoActorA.setY(game.activeActor.posY);
                    game.echoActorB.setY(game.activeActor.posY);
                    game.echoActorC.setY(game.activeActor.posY);
                    if (game.activeActor.kind != 3) {
                        game.echoActorA.animation.visible = true;
                        game.echoActorB.animation.visible = false;
                        game.echoActorC.animation.visible = false;
                    }
                }
            }
            else if (!((this.kind == 12 || this.kind == 10 || this.kind == 36 || this.kind == 13 || (this.kind == 3 && this.animation.sequence == 20) || (this.kind == 2 && this.animation.sequence == 21) || (this.kind == 1 && this.animation.sequence == 9) || (this.kind == 1 && this.animation.sequence == 8) || (this.kind == 2 && this.animation.sequence == 16) || (this.kind == 3 && this.animation.sequence == 18) || (this.kind == 2 && this.animation.sequence == 22) || (this.kind == 1 && this.animation.sequence == 10) || (this.kind == 3 && this.animation.sequence == 21) || (this.kind == 3 && this.animation.sequence == 19 && !this.animation.finished) || (this.kind == 2 && this.animation.sequence >= 23 && this.animation.sequence <= 26 && !this.animation.finished) || (this.kind == 1 && this.animation.sequence >= 11 && this.animation.sequence <= 14 && !this.animation.finished)))) {
                this.updateFacing();
            }
            // Facing changes only when this frame's direction differs from the last one; -1 keeps
            // the old facing but still refreshes the animation, which is how stopping switches to
            // the standing sequence.
            if (this.flags[2] != direction) {
                if (direction != -1) {
                    this.flags[1] = (byte)direction;
                }
                this.updateFacing();
            }
        }
        // Only elephantActor, tigerActor and sidActor run the idle timer; a finished idle sequence
        // is first replaced by the normal facing animation.
        if (this == game.elephantActor || this == game.tigerActor || this == game.sidActor) {
            if (!game.interrupted && game.chaseActor == null && (this.animation.sequence == 16 || this.animation.sequence == 8 || this.animation.sequence == 18) && this.animation.finished) {
                this.updateFacing();
            }
            // idle countdown before playing the idle animation
            if (!game.interrupted && game.chaseActor == null && !this.isMoving()) {
                // values[7] counts down in frames while the actor stands still; at 0 it is first
                // loaded with 170, so the idle sequence (16 for kind 2, 8 for kind 1, 18 for kind
                // 3) plays once about 170 frames later, and the count then restarts.
                if (this.values[7] != 0) {
                    if (--this.values[7] <= 0) {
                        if (this.kind == 2) {
                            this.animation.setSequence(16, 1);
                        }
                        else if (this.kind == 1) {
                            this.animation.setSequence(8, 1);
                        }
                        else if (this.kind == 3) {
                            this.animation.setSequence(18, 1);
                        }
                        this.values[7] = 170;
                    }
                }
                else {
                    this.values[7] = 170;
                }
            }
            else if (this.isMoving() || (this.kind == 3 && this.animation.sequence == 19)) {
                this.values[7] = 170;
            }
        }
        // Stores this frame's direction for the next frame's comparison, under the same condition
        // as the calculation above.
        if (!game.autoMove || (game.activeActor != null && this.kind != game.activeActor.kind)) {
            this.flags[2] = (byte)direction;
        }
        // paths[0] is a flat list of row, column pairs and flags[3] indexes pairs, so 6 entries
        // give 3 waypoints; flags[4] counts down pause frames taken from paths[1] at each
        // waypoint, during which nothing else here runs.
        if (this.paths[0] != null) {
            if (this.flags[4] > 0) {
                --this.flags[4];
                return;
            }
            this.advancePath();
            // Arrival is detected by exact equality with the waypoint's tile centre in 8.8 units.
            if (this.posX == this.values[0] && this.posY == this.values[1]) {
                ++this.flags[3];
                // Past the last waypoint, triggers[0] loops back to waypoint 0, otherwise the
                // index becomes -1 and the path is dropped; a paths[2] array, if present, gets -1
                // at index 5 and is released.
                if (this.flags[3] >= this.paths[0].length / 2) {
                    if (this.triggers[0]) {
                        this.flags[3] = 0;
                    }
                    else {
                        this.flags[3] = -1;
                    }
                    if (this.paths[2] != null) {
                        this.paths[2][5] = -1;
                        this.paths[2] = null;
                    }
                }
                if (this.flags[3] == -1) {
                    this.resetMotion();
                    this.paths[0] = null;
                }
                else {
                    if (this.paths[1] != null) {
                        // Pause lengths are stored in a byte, so values above 127 wrap to negative
                        // and behave as no pause.
                        this.flags[4] = (byte) this.paths[1][this.flags[3]];
                    }
                    if (this.flags[4] > 0) {
                        this.resetMotion();
                    }
                    else {
                        this.advancePath();
                    }
                }
            }
            if (this.flags[3] != -1) {
                // Per-axis speed toward the waypoint is the remaining distance passed through
                // Engine.clamp with a bound of 512 (2 px per frame).
                this.velX = Engine.clamp(this.values[0] - this.posX, 512);
                this.velY = Engine.clamp(this.values[1] - this.posY, 512);
            }
        }
    }

    private void updateMover() {

        // At zero health sequence 9 is set only once, on the first such frame, and the partner is
        // parked at tile row 0, column -5, which is pixel x -108.
        if (this.health <= 0) {
            if (this.animation.sequence != 9) {
                this.animation.setSequence(9, 0);
                if (game.levelIndex == 1) {
                }
                this.partner.setTileY(0);
                this.partner.setTileX(-5);
            }
            return;
        }
        // State 0: the actor drifts with the velocity a boosted kind 5 handed it in
        // resolveCollision until the tile under its centre has flag 360. It then stops, takes a
        // facing from the last velocity and recoils 8 px along that facing. Once the recoil
        // sequence 22 finishes the camera returns to the active actor.
        if (this.flags[6] == 0) {
            if (this.animation.sequence != 22) {
                final int tile = game.tileIds[this.getTileY() * game.mapWidthTiles + this.getTileX()];
                if (360 == game.getTileAnimation(tile).flagAt(tile % 200)) {
                    if (this.velX > 0) {
                        this.flags[1] = 4;
                    }
                    else if (this.velX < 0) {
                        this.flags[1] = 0;
                    }
                    else if (this.velY > 0) {
                        this.flags[1] = 2;
                    }
                    else if (this.velY < 0) {
                        this.flags[1] = 6;
                    }
                    this.velX = 0;
                    this.velY = 0;
                    this.recoil();
                }
            }
            else if (this.animation.finished) {
                game.cameraTarget = game.activeActor;
            }
            return;
        }
        // In states 1 and 5, and only while triggers[2] is clear, an active actor whose box meets
        // a 192 px square centred here (24576 either side) cancels any path and starts state 2.
        if (this.flags[6] != 2 && this.flags[6] != 3 && this.flags[6] != 4 && this.flags[6] != 6 && !this.triggers[2]) {
            final int searchLeft = this.posX - 24576;
            final int searchTop = this.posY - 24576;
            if (game.activeActor != null && Engine.rectsOverlap(game.activeActor.posX + game.activeActor.offsetX, game.activeActor.posY + game.activeActor.offsetY, game.activeActor.width, game.activeActor.height, searchLeft, searchTop, 49152, 49152)) {
                this.flags[3] = -1;
                this.paths[0] = null;
                this.velX = 0;
                this.velY = 0;
                this.flags[6] = 2;
            }
        }
        // Straying more than 6 tiles from the home tile in values 4-5 on either axis forces a path
        // home in state 5, with repathing set so arrival goes to state 1; triggers[2] keeps the
        // detection above off until state 1 clears it.
        if (Math.abs(this.getTileY() - this.values[4]) > 6 || Math.abs(this.getTileX() - this.values[5]) > 6) {
            this.flags[3] = -1;
            this.paths[0] = null;
            this.velX = 0;
            this.velY = 0;
            this.paths[0] = game.findPath(this, this.getTileY(), this.getTileX(), this.values[4], this.values[5]);
            this.flags[3] = 0;
            this.flags[6] = 5;
            this.repathing = true;
            this.triggers[2] = true;
        }
        if (this.flags[6] == 1) {
            this.triggers[2] = false;
            if (this.animation.sequence != 0) {
                this.animation.setSequence(0, 0);
            }
        }
        else if (this.flags[6] == 2) {
            if (this.animation.sequence == 13 || this.animation.sequence == 11 || this.animation.sequence == 10 || this.animation.sequence == 12) {
                if (this.animation.finished) {
                    this.flags[6] = 3;
                }
            }
            else {
                this.repathing = false;
                if (Math.abs(game.activeActor.posX - this.posX >> 8) < 48) {
                    if (game.activeActor.posY > this.posY) {
                        this.animation.setSequence(12, 6);
                    }
                    else {
                        this.animation.setSequence(10, 6);
                    }
                }
                else if (game.activeActor.posX < this.posX) {
                    this.animation.setSequence(13, 6);
                }
                else if (game.activeActor.posX > this.posX) {
                    this.animation.setSequence(11, 6);
                }
            }
        }
        else if (this.flags[6] == 3) {
            // State 3 picks a looping chase sequence 1 to 4 from the active actor's side and
            // computes a path to its tile only when not already in one of those sequences, so the
            // path is fixed until the sequence changes.
            if (this.animation.sequence != 4 && this.animation.sequence != 2 && this.animation.sequence != 1 && this.animation.sequence != 3) {
                if (game.activeActor != null && Math.abs(game.activeActor.posX - this.posX >> 8) < 48) {
                    if (game.activeActor.posY > this.posY) {
                        this.animation.setSequence(3, 0);
                    }
                    else {
                        this.animation.setSequence(1, 0);
                    }
                }
                else if (game.activeActor.posX < this.posX) {
                    this.animation.setSequence(4, 0);
                }
                else if (game.activeActor.posX > this.posX) {
                    this.animation.setSequence(2, 0);
                }
                this.paths[0] = game.findPath(this, this.getTileY(), this.getTileX(), game.activeActor.getTileY(), game.activeActor.getTileX());
                this.flags[3] = 0;
            }
        }
        else if (this.flags[6] == 4) {
            // State 4, entered two waypoints before the end of a path, maps chase sequences 1 to 4
            // onto 5 to 8 once.
            if (this.animation.sequence != 8 && this.animation.sequence != 6 && this.animation.sequence != 5 && this.animation.sequence != 7) {
                if (this.animation.sequence == 1) {
                    this.animation.setSequence(5, 0);
                }
                else if (this.animation.sequence == 2) {
                    this.animation.setSequence(6, 0);
                }
                else if (this.animation.sequence == 3) {
                    this.animation.setSequence(7, 0);
                }
                else if (this.animation.sequence == 4) {
                    this.animation.setSequence(8, 0);
                }
            }
        }
        else if (this.flags[6] == 6) {
            // State 6 maps direction groups to one-shot sequences 18 up, 19 right, 20 down and 21
            // left, and places the partner one box width or height to that side.
            if (this.animation.sequence != 21 && this.animation.sequence != 19 && this.animation.sequence != 18 && this.animation.sequence != 20) {
                if (this.animation.sequence != 1 && this.animation.sequence != 5) {
                    if (this.animation.sequence != 2 && this.animation.sequence != 6) {
                        if (this.animation.sequence == 3 || this.animation.sequence == 7) {
                            this.animation.setSequence(20, 1);
                            this.partner.setX(this.posX);
                            this.partner.setY(this.posY + this.height);
                        }
                        else if (this.animation.sequence == 4 || this.animation.sequence == 8) {
                            this.animation.setSequence(21, 1);
                            this.partner.setX(this.posX - this.width);
                            this.partner.setY(this.posY);
                        }
                    }
                    else {
                        this.animation.setSequence(19, 1);
                        this.partner.setX(this.posX + this.width);
                        this.partner.setY(this.posY);
                    }
                }
                else {
                    this.animation.setSequence(18, 1);
                    this.partner.setX(this.posX);
                    this.partner.setY(this.posY - this.height);
                }
            }
            // When the sequence ends, the actor is moved 8 px (2048) in its direction as a probe:
            // if the box there overlaps any of the three named actors the sequence restarts,
            // otherwise state 5 begins and the partner is parked. The probe is undone either way,
            // so the position does not change.
            if (this.animation.finished) {
                int stepX = 0;
                int stepY = 0;
                if (this.animation.sequence == 18) {
                    stepY = -2048;
                }
                else if (this.animation.sequence == 19) {
                    stepX = 2048;
                }
                else if (this.animation.sequence == 20) {
                    stepY = 2048;
                }
                else if (this.animation.sequence == 21) {
                    stepX = -2048;
                }
                this.moveX(stepX);
                this.moveY(stepY);
                if (this.overlaps(game.elephantActor) || this.overlaps(game.sidActor) || this.overlaps(game.tigerActor)) {
                    this.animation.setSequence(this.animation.sequence, 1);
                }
                else {
                    this.flags[6] = 5;
                    if (game.levelIndex == 1) {
                    }
                    this.partner.setTileY(0);
                    this.partner.setTileX(-5);
                }
                this.moveX(-stepX);
                this.moveY(-stepY);
            }
        }
        else if (this.flags[6] == 5) {
            if (this.animation.sequence != 17 && this.animation.sequence != 15 && this.animation.sequence != 14 && this.animation.sequence != 16) {
                // Offset to the home tile in pixels, e.g. home column 5 is pixel 108, so an actor
                // at x 60 px gets homeDX 48 and, not being within 48, plays sequence 15 rather
                // than 17.
                final int homeDX = this.values[5] * 24 - 12 - (this.posX >> 8);
                final int homeDY = this.values[4] * 24 - 12 - (this.posY >> 8);
                if (Math.abs(homeDX) < 48) {
                    if (homeDY > 0) {
                        this.animation.setSequence(16, 0);
                    }
                    else {
                        this.animation.setSequence(14, 0);
                    }
                }
                else if (homeDX < 0) {
                    this.animation.setSequence(17, 0);
                }
                else {
                    this.animation.setSequence(15, 0);
                }
                this.repathing = true;
            }
            // In state 5 the path home is rebuilt every frame, so the index restarts at 0 on each
            // frame.
            this.paths[0] = game.findPath(this, this.getTileY(), this.getTileX(), this.values[4], this.values[5]);
            this.flags[3] = 0;
        }
        if (this.paths[0] != null) {
            if (this.flags[4] > 0) {
                --this.flags[4];
                return;
            }
            this.advancePath();
            if (this.posX == this.values[0] && this.posY == this.values[1]) {
                ++this.flags[3];
                // Two waypoints before the end the chase enters state 4, e.g. a path of 5
                // waypoints (10 entries) switches on reaching index 3.
                if (this.flags[3] + 2 >= this.paths[0].length / 2) {
                    this.flags[6] = 4;
                }
                if (this.flags[3] >= this.paths[0].length / 2) {
                    this.flags[3] = -1;
                    this.paths[0] = null;
                    this.velX = 0;
                    this.velY = 0;
                    // At the end of a path, a repathing trip goes idle in state 1, while any other
                    // path end (such as a finished chase) starts the walk home in state 5.
                    if (this.repathing) {
                        this.flags[6] = 1;
                        this.repathing = false;
                    }
                    else {
                        this.flags[6] = 5;
                    }
                }
                else {
                    if (this.paths[1] != null) {
                        this.flags[4] = (byte) this.paths[1][this.flags[3]];
                    }
                    if (this.flags[4] > 0) {
                        this.resetMotion();
                    }
                    else {
                        this.advancePath();
                    }
                }
            }
            if (this.flags[3] != -1) {
                // Same approach as in updateBehavior but with a bound of 1024, twice the walking
                // speed.
                this.velX = Engine.clamp(this.values[0] - this.posX, 1024);
                this.velY = Engine.clamp(this.values[1] - this.posY, 1024);
            }
        }
    }

    /**
     * Runs the hit-stun period: loses one health point, plays the hurt sound
     * and makes the sprite blink until it ends.
     */
    private void updateHitRecovery() {
        // The stun window covers the 18 frames from recoverStart; paused frames keep the actor
        // stunned without counting down the blink or clearing it.
        if (this.stunned && !Engine.paused) {
            if (Engine.frameCount < this.recoverStart + 18 && this.animation != null) {
                // Only one frame of the window matches, so each stun costs exactly one health
                // point; recoiled skips the hurt sound because recoil already played it.
                if (Engine.frameCount == this.recoverStart + 1) {
                    --this.health;
                    game.needsRedraw = true;
                    if (!this.recoiled) {
                        if (this.kind == 1) {
                            SoundPlayer.play(131084);
                        }
                        else if (this.kind == 2) {
                            SoundPlayer.play(131081);
                        }
                        else if (this.kind == 3) {
                            SoundPlayer.play(131087);
                        }
                    }
                    if (this.kind != 22) {
                        GameScreen.vibrate(1000);
                    }
                }
                // Hides the sprite on every third frame to make it blink, and reloads the idle
                // timer so no idle sequence starts during the stun.
                if (Engine.frameCount % 3 == 0) {
                    this.animation.visible = false;
                }
                else {
                    this.animation.visible = true;
                }
                this.values[7] = 170;
                return;
            }
            this.stunned = false;
            this.recoiled = false;
            this.animation.visible = true;
        }
    }

    /**
     * Clears any current stun and marks the recoil, so the stun that begins when the recoil
     * sequence ends skips its sound; updateBehavior waits for that sequence before stunning.
     */
    public final void recoil() {
        this.stunned = false;
        this.recoiled = true;
        this.animation.visible = true;
        // Shoves the actor 8 px along its facing by writing posX or posY directly; the sprite
        // picks up the new position on the next setX or setY.
        if (this.flags[1] == 6) {
            this.posX -= 2048;
        }
        else if (this.flags[1] == 2) {
            this.posX += 2048;
        }
        else if (this.flags[1] == 0) {
            this.posY -= 2048;
        }
        else if (this.flags[1] == 4) {
            this.posY += 2048;
        }
        if (this.kind == 1) {
            this.animation.setSequence(9, 1);
        }
        else if (this.kind == 2) {
            this.animation.setSequence(21, 1);
        }
        else if (this.kind == 3) {
            this.animation.setSequence(20, 1);
        }
        else if (this.kind == 22) {
            this.animation.setSequence(22, 1);
        }
        if (this.kind == 1) {
            SoundPlayer.play(131084);
        }
        else if (this.kind == 2) {
            SoundPlayer.play(131081);
        }
        else if (this.kind == 3) {
            SoundPlayer.play(131087);
        }
    }

    private void advancePath() {
        // Loads the current waypoint's tile centre into values 0-1, e.g. pair (row 2, column 3)
        // gives pixel (84, 60), stored as (21504, 15360); flags[3] must be a valid pair index.
        final int col = this.paths[0][2 * this.flags[3] + 1];
        this.values[0] = col * 24 + 12 << 8;
        final int row = this.paths[0][2 * this.flags[3]];
        this.values[1] = row * 24 + 12 << 8;
    }

    /** Places this actor next to the active actor according to its facing. */
    public final void followLeader() {
        // Facing up: same x as the active actor, and the y set at the end of the method.
        if (game.activeActor.flags[1] == 0) {
            this.setX(game.activeActor.posX);
        }
        else if (game.activeActor.flags[1] == 4) {
            this.setX(game.activeActor.posX);
            if (game.activeActor.kind == 1) {
                this.setY(game.activeActor.posY);
                return;
            }
            if (game.activeActor.kind != 3) {
                return;
            }
        }
        else {
            // Facing left or right: beside a kind 3 the x matches, otherwise it is offset by
            // tileToPixel(24) to that side, and y is raised by tileToPixel(30); any other facing
            // leaves the position unchanged.
            if (game.activeActor.flags[1] == 6) {
                if (game.activeActor.kind == 3) {
                    this.setX(game.activeActor.posX);
                }
                else {
                    this.setX(game.activeActor.posX - (game.tileToPixel(24) << 8));
                }
                this.setY(game.activeActor.posY - (game.tileToPixel(30) << 8));
                return;
            }
            if (game.activeActor.flags[1] != 2) {
                return;
            }
            if (game.activeActor.kind == 3) {
                this.setX(game.activeActor.posX);
            }
            else {
                this.setX(game.activeActor.posX + (game.tileToPixel(24) << 8));
            }
        }
        this.setY(game.activeActor.posY - (game.tileToPixel(30) << 8));
    }

    private void updateSlide() {
        // flags[9] delays the slide; it is set to -1 on reaching zero so the delay does not start
        // again.
        if (this.flags[9] > 0) {
            if (--this.flags[9] == 0) {
                this.flags[9] = -1;
            }
            return;
        }
        // values 0-1 are the bubble's current width and height and values 2-3 its target; each
        // frame halves the gap and snaps when within 6, e.g. 0 to 100 goes 50, 75, 87, 93, 96,
        // 100.
        if (this.values[0] != this.values[2]) {
            if (Math.abs(this.values[0] - this.values[2]) <= 6) {
                this.values[0] = this.values[2];
            }
            else {
                this.values[0] += (this.values[2] - this.values[0]) / 2;
            }
        }
        if (this.values[1] != this.values[3]) {
            if (Math.abs(this.values[1] - this.values[3]) <= 6) {
                this.values[1] = this.values[3];
            }
            else {
                this.values[1] += (this.values[3] - this.values[1]) / 2;
            }
        }
        // After the bubble reaches full size, flags[8] counts frames down; at zero triggers[0] is
        // cleared, which stops render drawing it, and -1 stops the count.
        if (this.values[0] == this.values[2] && this.values[1] == this.values[3] && this.flags[8] > 0) {
            if (--this.flags[8] == 0) {
                this.triggers[0] = false;
                this.flags[8] = -1;
            }
        }
    }

    public final void setMessage(String message, int delay) {
        // triggers[2] selects the large bubble: wrap width 210 for delay 3, otherwise the screen
        // width less 10; a normal bubble wraps at two thirds of the screen.
        if (this.triggers[2]) {
            if (delay == 3) {
                this.values[2] = 210;
            }
            else {
                this.values[2] = GameScreen.screenWidth - 10;
            }
        }
        else {
            this.values[2] = GameScreen.screenWidth * 2 / 3;
        }
        // A null message rewraps nothing and reuses texts[0], which must already hold lines.
        if (message != null) {
            this.texts[0] = Engine.wrapText(message, this.values[2] - 10, 0);
        }
        int widest = 0;
        for (int i = 0; i < this.texts[0].length; ++i) {
            final int measureWidth;
            if ((measureWidth = TextRenderer.stringWidth(0, this.texts[0][i])) > widest) {
                widest = measureWidth;
            }
        }
        // The wrap width is then replaced by the widest wrapped line plus 10, so short messages
        // get narrow bubbles.
        widest += 10;
        this.values[2] = widest;
        int lines = 0;
        if (this.triggers[2]) {
            // A large bubble shows as many lines as fit in the screen height less two, a normal
            // one at most 3; e.g. with 12 px lines a 5-line normal message shows 3 lines and is 46
            // px high.
            final int maxLines = GameScreen.screenHeight / TextRenderer.lineHeights[0] - 2;
            lines = Math.min(maxLines, this.texts[0].length);
        }
        else {
            lines = Math.min(3, this.texts[0].length);
        }
        this.flags[7] = (byte)lines;
        this.values[3] = lines * TextRenderer.lineHeights[0] + 10;
        // Starting size: delay 1 grows from nothing, delay 2 starts 2 px larger each way and snaps
        // to size on the first updateSlide because the gap is within 6, and any other value starts
        // at full size.
        if (delay == 1) {
            this.values[0] = 0;
            this.values[1] = 0;
        }
        else if (delay == 2) {
            this.values[0] = this.values[2] + 2;
            this.values[1] = this.values[3] + 2;
        }
        else {
            this.values[0] = this.values[2];
            this.values[1] = this.values[3];
        }
        this.flags[4] = (byte)delay;
    }

    /**
     * Resets the actor's velocity and pending movement.
     */
    public final void resetMotion() {
        this.pendingDX = 0;
        this.pendingDY = 0;
        this.velX = 0;
        this.velY = 0;
        // For moving actors, clearing the last direction to -1 makes the next updateBehavior treat
        // any motion as a change, and updateFacing switches to the standing sequence now.
        if (this.type == 1) {
            this.flags[2] = -1;
            this.updateFacing();
        }
    }

    /**
     * Computes the tile the actor is facing.
     *
     * @param fixedOnly if true and the tile is not a fixed tile, returns null
     * @return array of {tileRow, tileCol, tileId}, or null if tile ID was invalid
     */
    public final int[] neighborTile(boolean fixedOnly) {
        int row = (this.posY >> 8) / 24;
        int col = (this.posX >> 8) / 24;

        // Facings 0, 2, 4 and 6 step up, right, down and left one tile; any other value looks at
        // the actor's own tile.
        switch (this.flags[1]) {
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
        }

        int tileId = game.tileAt(row, col);
        if (fixedOnly && !game.isFixedTile(tileId)) {
            return null;
        }

        return new int[]{row, col, tileId};
    }

    /**
     * Computes the tile the actor is currently on.
     *
     * @param fixedOnly if true and the tile is not a fixed tile, returns null
     * @return array of {tileRow, tileCol, tileId}, or null if tile ID was invalid
     */
    public final int[] currentTile(boolean fixedOnly) {
        // Same tile as getTileY and getTileX would give, computed from the centre point.
        int row = (this.posY >> 8) / 24;
        int col = (this.posX >> 8) / 24;

        int tileId = game.tileAt(row, col);
        if (fixedOnly && !game.isFixedTile(tileId)) {
            return null;
        }

        return new int[]{row, col, tileId};
    }

    /**
     * Sets the collision box dimensions (args in pixels, stored in 8.8).
     *
     * @param width  width in pixels
     * @param height height in pixels
     */
    private void setSize(int width, int height) {
        // Centres the box on the actor, e.g. 20 by 30 px gives width 5120, height 7680, offsetX
        // -2560 and offsetY -3840.
        this.width = width << 8;
        this.height = height << 8;
        this.offsetX = -this.width / 2;
        this.offsetY = -this.height / 2;
    }

    /**
     * Checks whether the collision box is blocked by map tiles or, failing that,
     * by the first overlapping actor.
     *
     * @return true if any corner of the collision box is blocked
     */
    private boolean isBlocked() {
        // Used by the corner slide in resolveCollision to test a 2 px nudge: map tiles first, then
        // only the first actor in the list whose box overlaps, with none of the kind filtering
        // resolveCollision applies.
        boolean isBlocked = false;

        int[] blockedTiles = computeBlocking(null);
        isBlocked = (blockedTiles[0] == 1) || (blockedTiles[5] == 1) ||
                (blockedTiles[10] == 1) || (blockedTiles[15] == 1);
        if (isBlocked) {
            return true;
        }

        for (int i = 0; i < Actor.game.actors.size(); ++i) {
            final Actor actor = (Actor) Actor.game.actors.elementAt(i);
            if (actor != this && this.overlaps(actor)) {
                blockedTiles = computeBlocking(actor);
                isBlocked = (blockedTiles[0] == 1) || (blockedTiles[5] == 1) ||
                        (blockedTiles[10] == 1) || (blockedTiles[15] == 1);
                break;
            }

        }

        return isBlocked;
    }

    /**
     * Computes blocking for the four corners of the collision box (top-left,
     * top-right, bottom-left, bottom-right), each followed by the blocking box.
     *
     * @param other the actor to check against, or null to check the map tiles
     * @return corner flags and blocking boxes
     */
    private int[] computeBlocking(Actor other) {

        int[] newBlockedTiles;
        // Against an actor, a corner counts as blocked if that corner of this box lies inside the
        // other box or the other box's opposite corner lies inside this one, which also catches a
        // smaller box sitting across an edge.
        if (other != null) {
            boolean cornerTL = false;
            boolean cornerTR = false;
            boolean cornerBL = false;
            boolean cornerBR = false;

            cornerTL = (Engine.pointInRect(this.posX + this.offsetX, this.posY + this.offsetY,
                    other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) ||
                    Engine.pointInRect(other.posX + other.offsetX + other.width, other.posY + other.offsetY + other.height,
                            this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height));

            cornerTR = (Engine.pointInRect(this.posX + this.offsetX + this.width, this.posY + this.offsetY,
                    other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) ||
                    Engine.pointInRect(other.posX + other.offsetX, other.posY + other.offsetY + other.height,
                            this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height));

            cornerBL = (Engine.pointInRect(this.posX + this.offsetX, this.posY + this.offsetY + this.height,
                    other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) ||
                    Engine.pointInRect(other.posX + other.offsetX + other.width, other.posY + other.offsetY,
                            this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height));

            cornerBR = (Engine.pointInRect(this.posX + this.offsetX + this.width, this.posY + this.offsetY + this.height,
                    other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height) ||
                    Engine.pointInRect(other.posX + other.offsetX, other.posY + other.offsetY,
                            this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height));

            newBlockedTiles = new int[]{
                    cornerTL ? 1 : 0,
                    other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height,
                    cornerTR ? 1 : 0,
                    other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height,
                    cornerBL ? 1 : 0,
                    other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height,
                    cornerBR ? 1 : 0,
                    other.posY + other.offsetY, other.width, other.height
            };
        }
        else {
            // Against the map, each corner is checked with game.isWalkable on its tile; kind 22
            // uses a 12 px (3072) square for the check.
            int rawWidth = this.width;
            int rawHeight = this.height;
            int rawOffsetX = this.offsetX;
            int rawOffsetY = this.offsetY;
            if (this.kind == 22) {
                rawWidth = rawHeight = 3072;
                rawOffsetX = rawOffsetY = -this.width / 2;
            }

            boolean cornerTL = !game.isWalkable(this, game.toTile(rawOffsetY + this.posY, true), game.toTile(rawOffsetX + this.posX, true));
            boolean cornerTR = !game.isWalkable(this, game.toTile(rawOffsetY + this.posY, true), game.toTile(this.posX + rawOffsetX + rawWidth, true));
            boolean cornerBL = !game.isWalkable(this, game.toTile(rawOffsetY + this.posY + rawHeight, true), game.toTile(rawOffsetX + this.posX, true));
            boolean cornerBR = !game.isWalkable(this, game.toTile(rawOffsetY + this.posY + rawHeight, true), game.toTile(this.posX + rawOffsetX + rawWidth, true));

            // Each blocked flag sits at index 0, 5, 10 or 15 and is followed by that corner's tile
            // origin (tile index times 24 px, in 8.8) and a one-tile size of 6144.
            newBlockedTiles = new int[]{
                    cornerTL ? 1 : 0,
                    game.toTile(rawOffsetX + this.posX, true) * 24 << 8,
                    game.toTile(rawOffsetY + this.posY, true) * 24 << 8,
                    6144, 6144,
                    cornerTR ? 1 : 0,
                    game.toTile(rawOffsetX + this.posX + rawWidth, true) * 24 << 8,
                    game.toTile(rawOffsetY + this.posY, true) * 24 << 8,
                    6144, 6144,
                    cornerBL ? 1 : 0,
                    game.toTile(rawOffsetX + this.posX, true) * 24 << 8,
                    game.toTile(rawOffsetY + this.posY + rawHeight, true) * 24 << 8,
                    6144, 6144,
                    cornerBR ? 1 : 0,
                    game.toTile(rawOffsetX + this.posX + rawWidth, true) * 24 << 8,
                    game.toTile(rawOffsetY + this.posY + rawHeight, true) * 24 << 8,
                    6144, 6144
            };
        }

        return newBlockedTiles;
    }

    /**
     * Full collision resolution: check tile collision, then actor overlap,
     * handle blocking (bounce) and type-specific responses.
     *
     * @param axis  0=X check, 1=Y check
     * @param layer 0=tile, 1=actor
     */
    private void resolveCollision(int axis, int layer) {
        int[] collData = null;
        boolean hasActor = false;
        if (layer != 0) {
            // Kind 2 in sequences 8-11 and 17-20 ignores other actors entirely.
            if (this.kind == 2 && ((this.animation.sequence >= 8 && this.animation.sequence <= 11) || (this.animation.sequence >= 17 && this.animation.sequence <= 20))) {
                return;
            }
            // The scan keeps going past actors that only trigger side effects, and stops at the
            // first actor that still blocks after every filter.
            for (int i = 0; i < Actor.game.actors.size(); ++i) {
                final Actor actor = (Actor) Actor.game.actors.elementAt(i);
                // Kinds 12, 14 and 17 never block and kind 20 never blocks kind 5; kind 13 never
                // blocks kind 1, blocks kind 2 only while tigerBlocking is set and kind 3 only
                // while sidDodged is set.
                if (actor.kind == 12 || actor.kind == 14 || actor.kind == 17 || (actor.kind == 20 && this.kind == 5) || (actor.kind == 13 && (this.kind == 1 || (this.kind == 2 && !game.tigerBlocking) || (this.kind == 3 && !game.sidDodged))) || actor == this || !this.overlaps(actor)) {
                    continue;
                }
                // Touching a kind 10 in sequence 5 sets tigerBlocking for a kind 2; kind 10 itself
                // never blocks.
                if (this.kind == 2 && actor.kind == 10 && actor.animation.sequence == 5) {
                    game.tigerBlocking = true;
                }

                if (actor.kind == 10) {
                    continue;
                }

                // Player kinds touching a kind 21, or a kind 15 in its start-up sequences 1 or 4,
                // are stunned and pass through it.
                if ((this.kind == 1 || this.kind == 2 || this.kind == 3) && (actor.kind == 21 || (actor.kind == 15 && (actor.animation.sequence == 1 || actor.animation.sequence == 4)))) {
                    stunned = true;
                    continue;
                }
                // A kind 15 stuns any player kind it touches and is still blocked by it, which
                // switches a flying one to its burst.
                if (this.kind == 15 && (actor.kind == 1 || actor.kind == 3 || actor.kind == 2)) {
                    actor.stunned = true;
                }

                // A kind 5 moving at the 1792 boost speed hands its velocity to a kind 22 it
                // touches, putting it in state 0 and taking the camera, and stops itself.
                if (actor.kind == 22 && this.kind == 5 && this.isMoving() && (Math.abs(this.velX) == 1792 || Math.abs(this.velY) == 1792)) {
                    actor.flags[6] = 0;
                    actor.velX = this.velX;
                    actor.velY = this.velY;
                    this.resetMotion();
                    game.cameraTarget = actor;
                    SoundPlayer.stopPlayer(false);
                    continue;
                }

                if (this.kind == 22 && (actor.kind == 5 || actor.kind == 19)) {
                    // A kind 22 in states 2 to 5 touching kind 5 or 19 turns home (state 5,
                    // repathing) unless it is already in state 5, and is not blocked by it.
                    if (this.flags[6] == 3 || this.flags[6] == 2 || this.flags[6] == 4 || this.flags[6] == 5) {
                        if (this.flags[6] != 5) {
                            this.flags[3] = -1;
                            this.paths[0] = null;
                            this.velX = 0;
                            this.velY = 0;
                            this.flags[6] = 5;
                            this.repathing = true;
                        }
                        continue;
                    }
                }

                if (this.kind == 22 && (actor.kind == 1 || actor.kind == 3 || actor.kind == 2)) {
                    // A chasing kind 22 in states 3 to 5 that touches a player kind stuns it and
                    // starts its state 6 sequence; if the touched kind differs from the active
                    // actor's, it heads home instead.
                    if (this.flags[6] == 3 || this.flags[6] == 4 || this.flags[6] == 5) {
                        actor.recoverStart = Engine.frameCount;
                        actor.stunned = true;
                        this.flags[3] = -1;
                        this.paths[0] = null;
                        this.velX = 0;
                        this.velY = 0;
                        this.repathing = false;
                        this.flags[6] = 6;
                        if (actor.kind != game.activeActor.kind) {
                            this.flags[6] = 5;
                            this.repathing = true;
                        }
                    }
                }

                // Kind 25 hurts a kind 22 in its flags[6] == 0 state, and hurts player-type kinds
                // in state 1. The health point goes in updateHitRecovery, once per stun, because an
                // already stunned actor skips it.
                if (actor.kind == 25 && ((this.kind == 22 && actor.flags[6] == 0) || ((this.kind == 2 || this.kind == 1 || this.kind == 3) && actor.flags[6] == 1))) {
                    if (!this.stunned && !Engine.paused) {
                        this.stunned = true;
                        this.recoverStart = Engine.frameCount;
                        continue;
                    }
                    continue;
                }

                // A kind 20 stuns a player kind that touches it while its slot is free and the
                // player is not already stunned, and never blocks.
                if ((this.kind == 1 || this.kind == 2 || this.kind == 3) && actor.kind == 20) {
                    if (!actor.slotTaken && !this.stunned) {
                        this.recoverStart = Engine.frameCount;
                        this.stunned = true;
                        continue;
                    }
                    continue;
                }
                else {
                    // Kind 29 actors pass through each other; touching a kind 25 plays sequence 1
                    // once with sound and ends the scan without blocking.
                    if (this.kind == 29 && actor.kind == 29) {
                        continue;
                    }

                    if (this.kind == 29 && actor.kind == 25) {
                        if (this.animation.sequence != 1) {
                            this.animation.setSequence(1, 1);
                            if (SoundPlayer.isPlaying(false)) {
                                SoundPlayer.stopPlayer(false);
                            }
                            SoundPlayer.play(131080);
                        }
                        break;
                    }

                    // Kind 35 stuns player kinds that touch it and never blocks anything.
                    if (actor.kind == 35) {
                        if (this.kind == 1 || this.kind == 3 || this.kind == 2) {
                            this.recoverStart = Engine.frameCount;
                            this.stunned = true;
                            continue;
                        }
                        continue;
                    }
                    else {
                        if ((this.kind != 1 && this.kind != 2 && this.kind != 3) || actor.kind != 24) {
                            // Kinds 2 and 3 block each other only while sidDodged and
                            // tigerBlocking are equal; all other pairs not involving kind 24 reach
                            // the filters below.
                            if (((this.kind != 2 || actor.kind != 3) && (this.kind != 3 || actor.kind != 2)) || ((!game.sidDodged || game.tigerBlocking) && (game.sidDodged || !game.tigerBlocking))) {
                                // A kind 1 passes through kind 3 while sidDodged is set and
                                // through kind 2 while tigerBlocking is set, and those two pass
                                // through a kind 1 under the same flags.
                                if (this.kind == 1 && ((actor.kind == 3 && game.sidDodged) || (actor.kind == 2 && game.tigerBlocking))) {
                                    continue;
                                }
                                if ((this.kind == 3 && game.sidDodged) || (this.kind == 2 && game.tigerBlocking)) {
                                    if (actor.kind == 1) {
                                        continue;
                                    }
                                }
                                collData = computeBlocking(actor);
                                break;
                            }
                            continue;
                        }
                        // A kind 24 never blocks player kinds; it marks sneaking when the player's
                        // centre is inside it during sequence 0 or the first three frames of
                        // sequence 1.
                        if (actor.animation.sequence != 0) {
                            int sequence = actor.animation.sequence;
                            if (sequence != 1) {
                                continue;
                            }
                            if (actor.animation.frameIndex >= 3) {
                                continue;
                            }
                        }
                        if (Engine.pointInRect(this.posX, this.posY, actor.posX + actor.offsetX, actor.posY + actor.offsetY, actor.width, actor.height)) {
                            this.sneaking = true;
                            hasActor = true;
                            continue;
                        }
                    }
                }
            }

            // Clears sneaking on the active actor when this pass found no kind 24 around it.
            if (this == game.activeActor && !hasActor) {
                this.sneaking = false;
            }
            // With no blocking actor, actor collision ends here.
            if (collData == null) {
                return;
            }
        }
        else if (collData == null) {
            collData = computeBlocking(null);
        }

        final boolean hitEdge = collData[0] == 1 || collData[5] == 1 || collData[10] == 1 || collData[15] == 1;

        // A stunned actor standing still with two corners of one side blocked is nudged 2 px away
        // from that side, e.g. both top corners blocked and not facing down moves it 2 px down;
        // the field is written directly, so the sprite follows on the next setter call.
        if (hitEdge && this.velX == 0 && this.velY == 0 && this.stunned) {
            if (collData[0] == 1 && collData[5] == 1 && this.flags[1] != 4) {
                this.posY += 512;
            }
            else if (collData[5] == 1 && collData[15] == 1 && this.flags[1] != 6) {
                this.posX -= 512;
            }
            else if (collData[15] == 1 && collData[10] == 1 && this.flags[1] != 0) {
                this.posY -= 512;
            }
            else if (collData[10] == 1 && collData[0] == 1 && this.flags[1] != 2) {
                this.posX += 512;
            }
        }

        if (!hitEdge) {
            return;
        }

        // A flying kind 15 that hits anything switches to burst sequence 3, and a kind 5 stops its
        // sound.
        if (this.kind == 15 && this.animation.sequence == 2) {
            this.animation.setSequence(3, 1);
        }
        if (this.kind == 5 && SoundPlayer.isPlaying(false)) {
            SoundPlayer.stopPlayer(false);
        }

        final boolean[] isBlocked = new boolean[]{
                collData[0] == 1, collData[5] == 1,
                collData[10] == 1, collData[15] == 1
        };

        // Saved so a correction that pushes the actor out of the map can be undone.
        int lastPosX = this.posX;
        int lastPosY = this.posY;

        // when only one corner is blocked, try to slide around it
        if (axis == 2 || axis == 0) {
            // Moving left into a blocked left corner puts the left edge 1 px past the blocker's
            // right edge, e.g. a tile at 48 px (12288) with offsetX -2560 gives posX 18432 + 2560
            // + 256 = 21248, which is 83 px with the left edge at 73 px.
            if (this.velX < 0 && (isBlocked[0] || isBlocked[2])) {
                this.setX(collData[1] + collData[3] - this.offsetX + 256);
                // With no vertical motion and only one left corner blocked, a 2 px nudge toward
                // the free corner is tried and kept only if isBlocked reports clear, so the actor
                // slips round corners.
                if (this.velY == 0) {
                    if (isBlocked[0] && !isBlocked[2]) {
                        int savedY = this.posY;
                        this.moveY(512);
                        if (isBlocked()) {
                            this.setY(savedY);
                        }
                    } else if (isBlocked[2] && !isBlocked[0]) {
                        int savedY = this.posY;
                        this.moveY(-512);
                        if (isBlocked()) {
                            this.setY(savedY);
                        }
                    }
                }
            }
            else if (this.velX > 0 && (isBlocked[1] || isBlocked[3])) {
                // Moving right puts the right edge 1 px before the blocker's left edge taken from
                // index 6, e.g. blocker at 96 px with a 20 px box gives posX 85 px and right edge
                // 95 px.
                this.setX(collData[6] + this.offsetX - 256);
                if (this.velY == 0) {
                    if (isBlocked[1] && !isBlocked[3]) {
                        int savedY = this.posY;
                        this.moveY(512);
                        if (isBlocked()) {
                            this.setY(savedY);
                        }
                    } else if (isBlocked[3] && !isBlocked[1]) {
                        int savedY = this.posY;
                        this.moveY(-512);
                        if (isBlocked()) {
                            this.setY(savedY);
                        }
                    }
                }
            }
            // Undoes the correction if it put the actor on or past a map edge; kind 15 is exempt.
            if (this.kind != 15 && (this.posX <= 0 || this.posX >= game.mapPixelWidth << 8 || this.posY <= 0 || this.posY >= game.mapPixelHeight << 8)) {
                this.setX(lastPosX);
                this.setY(lastPosY);
            }
        }
        if (axis == 2 || axis == 1) {
            if (this.velY < 0 && (isBlocked[0] || isBlocked[1])) {
                // Moving up puts the top edge 1 px below the blocker's bottom edge, taken from the
                // top-left entry.
                this.setY(collData[2] + collData[4] - this.offsetY + 256);
                if (this.velX == 0) {
                    if (isBlocked[0] && !isBlocked[1]) {
                        int savedX = this.posX;
                        this.moveX(512);
                        if (isBlocked()) {
                            this.setX(savedX);
                        }
                    } else if (isBlocked[1] && !isBlocked[0]) {
                        int savedX = this.posX;
                        this.moveX(-512);
                        if (isBlocked()) {
                            this.setX(savedX);
                        }
                    }
                }
            }
            else if (this.velY > 0 && (isBlocked[2] || isBlocked[3])) {
                // Moving down puts the bottom edge 1 px above the blocker's top edge, taken from
                // the bottom-left entry.
                this.setY(collData[12] + this.offsetY - 256);
                if (this.velX == 0) {
                    if (isBlocked[2] && !isBlocked[3]) {
                        int savedX = this.posX;
                        this.moveX(512);
                        if (isBlocked()) {
                            this.setX(savedX);
                        }
                    } else if (isBlocked[3] && !isBlocked[2]) {
                        int savedX = this.posX;
                        this.moveX(-512);
                        if (isBlocked()) {
                            this.setX(savedX);
                        }
                    }
                }
            }
            if (this.kind != 15 && (this.posX <= 0 || this.posX >= game.mapPixelWidth << 8 || this.posY <= 0 || this.posY >= game.mapPixelHeight << 8)) {
                this.setX(lastPosX);
                this.setY(lastPosY);
            }
        }

        // A kind 5 stops dead on any hit, even after a slide.
        if (this.kind == 5) {
            this.resetMotion();
        }
    }

    /**
     * Checks if this actor's collision box overlaps with another actor's.
     *
     * @param other the other actor
     * @return true if bounding boxes intersect
     */
    private boolean overlaps(Actor other) {
        if (other == null) {
            return false;
        }
        // A zero-sized box never overlaps; in this class only render's setSize sets the size, so
        // an actor that has not been drawn yet overlaps nothing.
        if (this.width == 0 || this.height == 0 || other.width == 0 || other.height == 0) {
            return false;
        }
        return Engine.rectsOverlap(this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height,
                other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height);
    }

    public final boolean isMoving() {
        return this.velX != 0 || this.velY != 0;
    }

    /**
     * Sets the animation sequence for this actor based on its facing direction,
     * movement and, for kind 3, the special tile it stands on.
     */
    public final void updateFacing() {
        // Kind 31 keeps whatever sequence it has; the tile is looked up only as a fixed tile, and
        // a null result skips the kind 3 tile checks.
        if (this.animation != null && this.kind != 31) {
            final int[] tile = this.currentTile(true);
            int sequence = this.animation.sequence;
            final int cur = sequence;
            boolean looping = false;
            if (this.isMoving()) {
                looping = true;
                // A moving kind 3 on one of the listed tile ids for the current mapType keeps its
                // current animation.
                if (this.kind == 3 && tile != null) {
                    if ((tile[2] == 401 || tile[2] == 406 || tile[2] == 403 || tile[2] == 404 || tile[2] == 402 || tile[2] == 405 || tile[2] == 400) && game.mapType == 1) {
                        return;
                    }
                    if ((tile[2] == 408 || tile[2] == 412 || tile[2] == 410 || tile[2] == 409 || tile[2] == 411 || tile[2] == 407) && game.mapType == 0) {
                        return;
                    }
                    if ((tile[2] == 414 || tile[2] == 415 || tile[2] == 420 || tile[2] == 421 || tile[2] == 417 || tile[2] == 418 || tile[2] == 416 || tile[2] == 419 || tile[2] == 413) && game.mapType == 2) {
                        return;
                    }
                }
                // Walking sequences are 4 up, 5 right, 6 down and 7 left; kind 5 uses 3, 1, 4 and
                // 2; any other facing keeps the current sequence.
                switch (this.flags[1]) {
                    case 0: {
                        if (this.kind == 5) {
                            sequence = 3;
                        }
                        else {
                            sequence = 4;
                        }
                        break;
                    }
                    case 2: {
                        if (this.kind == 5) {
                            sequence = 1;
                        }
                        else {
                            sequence = 5;
                        }
                        break;
                    }
                    case 4: {
                        if (this.kind == 5) {
                            sequence = 4;
                        }
                        else {
                            sequence = 6;
                        }
                        break;
                    }
                    case 6: {
                        if (this.kind == 5) {
                            sequence = 2;
                        }
                        else {
                            sequence = 7;
                        }
                        break;
                    }
                }
            }
            else if (this.kind == 5) {
                sequence = 0;
            }
            else if (this.kind == 3 && cur >= 8 && cur <= 11) {
                if (tile != null) {
                    if (((tile[2] == 403 || tile[2] == 404 || tile[2] == 402) && game.mapType == 1) || ((tile[2] == 410 || tile[2] == 409) && game.mapType == 0) || ((tile[2] == 417 || tile[2] == 418 || tile[2] == 416) && game.mapType == 2)) {
                        sequence = 17;
                    }
                    else if (((tile[2] == 406 || tile[2] == 405) && game.mapType == 1) || ((tile[2] == 412 || tile[2] == 411) && game.mapType == 0) || ((tile[2] == 420 || tile[2] == 421 || tile[2] == 419) && game.mapType == 2)) {
                        sequence = 15;
                    }
                    else if (((tile[2] == 401 || tile[2] == 400) && game.mapType == 1) || ((tile[2] == 408 || tile[2] == 407) && game.mapType == 0) || ((tile[2] == 414 || tile[2] == 415 || tile[2] == 413) && game.mapType == 2)) {
                        sequence = 16;
                    }
                }
            }
            else {
                looping = true;
                if (this.kind == 3 && tile != null) {
                    if ((tile[2] == 401 || tile[2] == 406 || tile[2] == 403 || tile[2] == 404 || tile[2] == 402 || tile[2] == 405 || tile[2] == 400) && game.mapType == 1) {
                        return;
                    }
                    if ((tile[2] == 408 || tile[2] == 412 || tile[2] == 410 || tile[2] == 409 || tile[2] == 411 || tile[2] == 407) && game.mapType == 0) {
                        return;
                    }
                    if ((tile[2] == 414 || tile[2] == 415 || tile[2] == 420 || tile[2] == 421 || tile[2] == 417 || tile[2] == 418 || tile[2] == 416 || tile[2] == 419 || tile[2] == 413) && game.mapType == 2) {
                        return;
                    }
                }
                // Standing sequences are 0 up, 1 right, 2 down and 3 left, looping.
                switch (this.flags[1]) {
                    case 0: {
                        sequence = 0;
                        break;
                    }
                    case 2: {
                        sequence = 1;
                        break;
                    }
                    case 4: {
                        sequence = 2;
                        break;
                    }
                    case 6: {
                        sequence = 3;
                        break;
                    }
                }
            }
            // The sequence is set only when it changes, so a running animation is never restarted;
            // as the argument here shows, 0 is passed for a looping sequence and 1 otherwise.
            if (sequence != cur) {
                this.animation.setSequence(sequence, looping ? 0 : 1);
            }
        }
    }

    /**
     * true if this actor's current position is within the visible view area + 2 tile margin.
     */
    public final boolean isOnScreen() {
        // The margin is 48 px (2 tiles) on each side, e.g. with camera x 100 and a 240 px screen,
        // x must be strictly between 52 and 388 px.
        if (this.posX >> 8 > game.cameraOffset[0] - 48 && this.posX >> 8 < game.cameraOffset[0] + GameScreen.screenWidth + 48 && this.posY >> 8 > game.cameraOffset[1] - 48 && this.posY >> 8 < game.cameraOffset[1] + GameScreen.screenHeight + 48) {
            return true;
        }
        // An actor on tile (0, 0), where kind 14 parks itself, and any kind 30 always count as on
        // screen.
        if (this.getTileX() == 0 && this.getTileY() == 0) {
            return true;
        }
        if (this.kind == 30) {
            return true;
        }
        return false;
    }

    /**
     * Main render method: draws this actor's animation to the screen.
     *
     * @param g       the Graphics context to draw on
     * @param offsetX horizontal draw offset
     * @param offsetY vertical draw offset
     */
    public final void render(final Graphics g, final int offsetX, final int offsetY) {
        // Animations named "hill" and kind 31 are neither advanced, resized nor drawn.
        if (this.animation != null && this.animation.name.equals("hill")) {
            return;
        }
        if (this.kind == 31) {
            return;
        }
        if (this.animation != null) {
            if (!game.possessing) {
                // The animation advances by 50 per draw, so it freezes while the game is
                // possessing.
                this.animation.advance(50);
            }
            if (this.animation.frames != null) {
                // The collision box follows the current frame's size; a kind 10 in sequence 6 uses
                // values 4-5 as its size instead, and a frame id of -1 keeps the previous size.
                if (this.kind == 10 && this.animation.sequence == 6) {
                    this.setSize(this.values[4], this.values[5]);
                }
                else if (this.animation.frameIds[this.animation.frameIndex] != -1) {
                    this.setSize(this.animation.frames[this.animation.frameIds[this.animation.frameIndex]].width, this.animation.frames[this.animation.frameIds[this.animation.frameIndex]].height);
                }
            }
        }
        if (this.kind == 20 && this.animation.pinX + this.animation.pinY != 0) {
            if (this.animation.sequence == 0 || this.animation.sequence == 1) {
                // When the camera has moved since update captured cameraX and cameraY, the overlay
                // is shifted by the same amount to stay over the world position, e.g. saved pinY
                // 100 at camera y 300 with the camera now at 320 gives pinY 80.
                if (this.animation.pinY - this.savedPinY != cameraY - game.cameraOffset[1]) {
                    this.animation.pinY = cameraY - game.cameraOffset[1] + this.savedPinY;
                }
                if (this.animation.pinY > GameScreen.screenHeight - 32) {
                    this.animation.pinY = GameScreen.screenHeight - 32;
                }
            }
            else if (this.animation.sequence == 2 || this.animation.sequence == 3) {
                if (this.animation.pinX - this.savedPinX != cameraX - game.cameraOffset[0]) {
                    this.animation.pinX = cameraX - game.cameraOffset[0] + this.savedPinX;
                }
            }
            else if ((this.animation.sequence == 4 || this.animation.sequence == 5) && this.animation.scrollX - this.savedScrollX != cameraX - game.cameraOffset[0]) {
                this.animation.scrollX = cameraX - game.cameraOffset[0] + this.savedScrollX;
            }
        }
        // Kind 10 is never drawn; it only spawns and sizes its box.
        if (this.animation != null && this.kind != 10) {
            this.animation.draw(g, offsetX, offsetY);
        }
        // The bubble is drawn with a full-screen clip, which is then restored.
        if (this.type == 5 && this.triggers[0]) {
            Engine.setClipRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            this.renderBubble(g, offsetX, offsetY);
            Engine.restoreClip(g);
        }
    }

    /**
     * Draws this actor's dialog bubble.
     *
     * @param g       the Graphics context
     * @param offsetX horizontal rendering offset
     * @param offsetY vertical rendering offset
     */
    private void renderBubble(final Graphics g, int offsetX, int offsetY) {
        final int pixelX = this.posX >> 8;
        final int pixelY = this.posY >> 8;
        // triggers[1] ignores the draw offsets, fixing the bubble to the screen rather than the
        // world.
        if (this.triggers[1]) {
            offsetY = (offsetX = 0);
        }
        // The pointer position comes from values[4] plus offsetX for pointer sides 0 and 4, and
        // from values[5] plus offsetY for sides 6 and 2; -1 in either value, or any other side,
        // means no pointer.
        int pointerPos = -1;
        if ((this.flags[5] == 0 || this.flags[5] == 4) && this.values[4] != -1) {
            pointerPos = this.values[4] + offsetX;
        }
        else if ((this.flags[5] == 6 || this.flags[5] == 2) && this.values[5] != -1) {
            pointerPos = this.values[5] + offsetY;
        }
        // The argument before the mode tells drawDialog the bubble is at full size, which holds
        // for mode 2 or once updateSlide has reached the target width and height.
        game.drawDialog(g, pixelX + offsetX, pixelY + offsetY, this.values[0], this.values[1], this.texts[0], this.flags[7], this.flags[6], 3, pointerPos, this.flags[5], this.flags[4] == 2 || (this.values[0] == this.values[2] && this.values[1] == this.values[3]), this.flags[4]);
    }
}
