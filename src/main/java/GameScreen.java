import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas base class.
// Handles platform abstraction (audio, vibrate, URL) and shared drawing helpers.
public class GameScreen extends GameCanvas {

    // ---- Screen dimensions (set at runtime) ----
    public static int screenWidth = 240;
    /**
     * Overwritten by the constructor, but the static final layout values below are already fixed
     * from 240x320.
     */
    public static int screenHeight = 320;

    // ---- Layout constants (computed at class load from the default screen size) ----

    public static final int pressKeyY = (screenHeight * 8) / 10;       // 80% of height
    /**
     * With the default 320 height this gives 192; a different real screen size does not change it.
     */
    public static final int newGameItemsY = (screenHeight * 3) / 5;       // 60% of height
    public static final int fullWidth = screenWidth;                     // full screen width
    public static final int barWidth = screenWidth;                      // full screen width
    /**
     * 240 - 35 - 15 = 200.
     */
    public static final int rightArrowX = (screenWidth - 35) - 15;        // width - 50
    /**
     * 240 * 7 / 10 = 168, so balanceX is 188.
     */
    public static final int coinIconX = (screenWidth * 7) / 10;           // 70% of width
    public static final int balanceX = coinIconX + 20;                  // coinIconX + 20
    public static final int slot0X = (screenWidth / 2) - 26;            // center - 26
    public static final int slot1X = (screenWidth / 2) - 21;            // center - 21
    public static final int slot2X = (screenWidth / 2) - 14;           // center - 14
    public static final int slot3X = (screenWidth / 2) - 23;             // center - 23
    public static final int slot4X = (screenWidth / 2) - 15;            // center - 15
    public static final int priceX = screenWidth / 2;                   // center
    /**
     * 240 / 3 + 40 = 120.
     */
    public static final int nameX = (screenWidth / 3) + 40;              // 1/3 + 40
    public static final int descriptionX = screenWidth / 2;                      // center
    public static final int messageWidth = (screenWidth * 9) / 10;           // 90% of width

    /**
     * These are derived from height: 106, 32 and 160 with the default height.
     */
    public static final int highlightBarY = screenHeight / 3;              // third of height
    public static final int introImageY = screenHeight / 10;             // tenth of height
    public static final int introTextY = (screenHeight * 5) / 10;        // half of height
    public static final int demoLabelY = screenHeight >> 1;

    public static final int thirdHeight = screenHeight / 3;
    public static final int halfHeight = screenHeight >> 1;
    public static final int sixthHeight = screenHeight / 6;
    public static final int thirdHeightAlt = screenHeight / 3;
    public static final int sixthHeightAlt = screenHeight / 6;
    public static final int thirdHeightBtm = screenHeight / 3;
    public static final int thirdHeightEnd = screenHeight / 3;
    public static final int extraTextHeight = screenHeight / 3;

    // ---- Misc fields ----
    public static boolean appFlag = false;

    // Predefined fonts used throughout the game
    public static final Font[] fonts = {
        Font.getFont(0, 0, Font.SIZE_SMALL),
        Font.getFont(0, 0, Font.SIZE_MEDIUM),
        Font.getFont(0, 0, Font.SIZE_LARGE)
    };

    /**
     * Entries can be read by index; nothing in the game indexes this table yet.
     */
    public static final int[] softKeyMap = { -1, 0, -1, -1, -1, -2 };

    // Packed codes (0x10000 + n)
    public static final int[] keyCodeMap = {
        65539, 65538, 65541, 65540, 65537, 65536
    };

    public static int[] unusedSlots = { 0, 0, 0 };

    /**
     * Entries can be read by index; nothing in the game indexes this table yet.
     */
    public static final int[] dpadOffsets = { 0, -1, 1, -1, 2, -1 };

    // Shared static scratch buffer for drawRGB
    public static int[] rowBuffer;

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        // A subclass constructor runs after these assignments, so it sees the real size; the final
        // layout fields still use the defaults.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    // ---- Audio dispatcher ----

    // Dispatch an audio command code (fire-and-forget)
    public static int dispatchAudio(int cmd) {
        // A one-element payload makes command 3 use volume 100.
        return audioCommand(cmd, new int[] { 0 });
    }

    // Dispatch an audio command with an int payload array
    public static int audioCommand(int cmd, int[] args) {
        switch (cmd) {
            case 0:
                SoundPlayer.allocatePlayers();
                return 0;
            // No break after stopping, so control falls through to the default case and returns 0.
            case 1:
                SoundPlayer.stopPlayer(true);
            default:
                return 0;
            case 2:
                return SoundPlayer.resumeLastSound() ? 1 : 0;
            case 3:
                // args[0] is the sound index; a second element, when present, overrides volume
                // 100.
                int volume = (args.length == 1) ? 100 : args[1];
                SoundPlayer.playSound(args[0], volume);
        }
        return 0;
    }

    // ---- Platform service dispatcher ----

    // cmd 0 = open URL, cmd 1 = set appFlag
    public static int platformCommand(int cmd, String arg) throws Exception {
        switch (cmd) {
            case 0:
                Engine.midlet.platformRequest(arg);
                return 0;
            case 1:
                // Any argument other than exactly "1" clears the flag; a null argument throws.
                appFlag = arg.equals("1");
                return 0;
            default:
                return 0;
        }
    }

    // Vibration helper (Display API)
    public static void vibrate(int milliseconds) {
        if (Engine.vibrationOn) {
            Display.getDisplay(Engine.midlet).vibrate(milliseconds);
        }
    }

    // ---- Lifecycle overrides ----

    // Called when canvas goes to background
    @Override
    public void hideNotify() {
        // Setting paused makes SoundPlayer.playSound ignore requests while the canvas is hidden.
        Engine.pauseRequested = true;
        Engine.paused = true;
    }

    // Called when canvas comes back
    @Override
    public void showNotify() {
        Engine.onShow();
        // Cleared after Engine.onShow runs, so sounds requested inside onShow are still
        // refused.
        Engine.paused = false;
    }

    // ---- Input mapping ----

    // Map raw key code to a game input bit flag (0 if unmapped)
    public final int mapKeyCode(int keyCode) {
        // KEY_NUM5 / fire
        if (keyCode == KEY_NUM5) {
            // Numeric keys are checked before getGameAction so the keypad maps the same way on
            // every device.
            return 16;
        }
        // Soft key -6 (meaning swapped by swapSoftKeys)
        if (keyCode == -6) {
            // The two soft keys always map to opposite bits, 64 and 128.
            return Engine.softKeysSwapped ? 128 : 64;
        }
        // Soft key -7 (meaning swapped by swapSoftKeys)
        if (keyCode == -7) {
            return Engine.softKeysSwapped ? 64 : 128;
        }
        // KEY_NUM2 / up
        if (keyCode == KEY_NUM2) {
            return 1;
        }
        // KEY_NUM8 / down
        if (keyCode == KEY_NUM8) {
            return 2;
        }
        // KEY_NUM4 / left
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        // KEY_NUM6 / right
        if (keyCode == KEY_NUM6) {
            return 8;
        }
        // KEY_NUM1
        if (keyCode == KEY_NUM1) {
            return 0x100;
        }
        // KEY_NUM3
        if (keyCode == KEY_NUM3) {
            return 0x200;
        }
        // KEY_NUM7
        if (keyCode == KEY_NUM7) {
            return 0x400;
        }
        // KEY_NUM9
        if (keyCode == KEY_NUM9) {
            return 0x800;
        }
        // KEY_STAR
        if (keyCode == KEY_STAR) {
            return 0x1000;
        }
        // KEY_POUND
        if (keyCode == KEY_POUND) {
            return 0x2000;
        }
        // KEY_NUM0
        if (keyCode == KEY_NUM0) {
            return 0x4000;
        }

        // Fall back to getGameAction for d-pad keys
        switch (getGameAction(keyCode)) {
            case LEFT:  return 4;
            case RIGHT: return 8;
            case UP:    return 1;
            case DOWN:  return 2;
            case FIRE:  return 0x10;
            default:    return 0;
        }
    }

    // Subclasses override paint(); default no-op here
    @Override
    public void paint(Graphics g) {}

    // ---- Shared drawing helpers ----

    // Cover the screen with black whose alpha is interpolated from the fade state
    public static void paintBackground(Graphics g) {
        // Fade mode 2 goes from clear to opaque black; every other mode goes from opaque to clear.
        int from = Engine.transitionState == 2 ? 0 : 255;
        int to = Engine.transitionState == 2 ? 255 : 0;
        int alpha = Engine.blendColor(from, to, Engine.transitionFrames, 3);
        // Only the alpha byte is set, so the color is black; for example, alpha 128 gives
        // 0x80000000.
        int color = alpha << 24;
        fillRgb(g, color, 0, 0, screenWidth, screenHeight);
    }

    // Fill a rectangle with an ARGB color; one buffered row is repeated (scanlength 0)
    public static void fillRgb(Graphics g, int color, int x, int y, int width, int height) {
        // Sized once to the screen width; a fill wider than this would overrun the buffer.
        if (rowBuffer == null) {
            rowBuffer = new int[screenWidth];
        }
        for (int i = 0; i < width; i++) {
            rowBuffer[i] = color;
        }
        // A scanlength of 0 makes every row reuse the same width pixels, so one buffered row
        // covers the whole height.
        g.drawRGB(rowBuffer, 0, 0, x, y, width, height, true);
    }
}
