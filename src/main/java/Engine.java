/*
 * Runs a MIDP game's main loop and front end: the constructor starts a thread that calls update
 * and then a blocking repaint, paced to at least 50 ms per frame, and both update and paint branch
 * on the shared static gameMode (startup, splash, intro, menus, loading, play and a press-a-key
 * pause screen). Key callbacks on the UI thread set mapped key bits in static fields, and the
 * helpers that read and clear those bits run on the game thread. A loading screen driven by
 * screenState, screenTarget and progressValue, and a short screen transition driven by
 * transitionState, take over painting while they are active. Settings and progress are kept in a
 * record store with slot n at record id n+1, and all text comes from a string table loaded at
 * startup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: the constructor stores itself in instance, which static helpers
 * such as repaintNow and onShow use.
 */
public final class Engine extends GameScreen implements Runnable, CommandListener {
    public static Graphics screenGraphics;
    /**
     * Mapped key bits, as produced by mapKeyCode, that must arrive in this order on a menu;
     * cheatIndex counts how many have matched so far.
     */
    public static final int[] cheatSequence;
    public static int cheatIndex;
    /**
     * Mapped bits of the most recent key press; update sets it back to -1 once it has been checked
     * against the sequence.
     */
    public static int lastKeyCode;
    public static boolean cheatActive;
    /**
     * Set by onShow and cleared only when dispatchAudio(2) in update returns nonzero, so resuming
     * music is retried once per frame.
     */
    private boolean musicResumePending;

    /**
     * Serviced at the top of the next frame by handlePause, on the game thread.
     */
    public static boolean pauseRequested;
    public static boolean running;
    public static boolean paused;
    /**
     * -1 means no track is remembered; dismissing the pause screen resumes music only when this is
     * not -1.
     */
    public static int lastMusic;
    public static boolean vibrationOn;
    public static boolean soundOn;
    /**
     * The running level, or null on the menus; modes 100 and the loading path dereference it.
     */
    public static Level gameState;
    public static Display display;
    public static Main midlet;
    public static Engine instance;
    public static Random random;
    public static int frameCount;
    public static int splashStartFrame;
    public static ImageSet[] softKeyImages;
    public static ImageSet bootImage;
    public static ImageSet titleImage;
    public static ImageSet backgroundImage;
    public static ImageSet frameImage;
    public static ImageSet mainLogo;
    public static ImageSet[] thumbnailsA;
    public static ImageSet[] thumbnailsB;
    public static ImageSet iconImage;
    public static ImageSet iconAltImage;
    public static ImageSet titleBanner;
    public static ImageSet characterIcon0;
    public static ImageSet characterIcon2;
    public static ImageSet characterIcon1;
    public static ImageSet characterIcon4;
    public static ImageSet characterIcon3;
    /**
     * Chosen at random in setMode (0 to 4); resetGame loads the matching icon and paintLoading
     * draws that icon and caption, so both must see the same value.
     */
    private static int characterIndex;
    public static ImageSet bottomImage;
    public static ImageSet cornerImage;
    public static ImageSet scrollUp;
    public static ImageSet scrollDown;
    /**
     * Shared font selector: drawSoftKeyLabels and paintIntro set it to 1, initMenus to 2 and
     * resetGame to 0, which affects later drawing that reads it.
     */
    public static int fontId;
    /**
     * Selects what update and paint do: 0 runs startup, 4 the pause screen, 5 the splash, 6 the
     * intro, 10 and 110 the current menu, 20 loading, 40 a return to the main menu and 100 the
     * running level; any other value does nothing.
     */
    public static int gameMode;
    /**
     * Mode restored when the pause screen (mode 4) is dismissed.
     */
    public static int returnMode;
    public static String[] levelNames;
    /**
     * Splash step from 0 to 2; each step shows one of the three brand images.
     */
    private static int splashStage;
    private static ImageSet brandImageA;
    private static ImageSet brandImageC;
    private static ImageSet brandImageB;
    public static boolean demoEnabled;
    public static int demoMode;
    public static String demoUrl;
    public static boolean upSellEnabled;
    public static int upSellMode;
    public static String upSellUrl;
    public MenuScreen languageMenu;
    public String[] langNames;
    /**
     * 0 when no loading screen is shown, 1 while a level loads and 2 while the game is released
     * back to the menus; any nonzero value makes paint draw only the loading screen.
     */
    public static int screenState;
    public static int screenTarget;
    /**
     * Counts toward screenTarget; the loading bar's filled width is proportional to their ratio.
     */
    public static int progressValue;
    public static String[] cachedStrings;
    /**
     * True only when the ms-skPos property is "1"; mirrors soft key icons and labels left to
     * right.
     */
    public static boolean softKeysSwapped;
    public static ImageSet introImage0;
    public static ImageSet introImage1;
    public static ImageSet introImage2;
    /**
     * Intro page from 0 to 2.
     */
    public static int introStage;
    /**
     * Menu that receives input and is painted in modes 10 and 110; in this class only pushMenu
     * assigns it.
     */
    public static MenuScreen currentMenu;
    public static MenuScreen mainMenu;
    public static MenuScreen newGameMenu;
    public static MenuScreen optionsMenu;
    public static MenuScreen exitMenu;
    public static MenuScreen soundPromptMenu;
    public static MenuScreen pauseMenu;
    public static MenuScreen demoUrlMenu;
    public static MenuScreen demoBuyMenu;
    public static MenuScreen demoExitMenu;
    public static MenuScreen upSellMenu;
    public static MenuScreen helpMenu;
    public static MenuScreen levelMenu;
    public static MenuScreen creditsMenu;
    public static MenuScreen confirmRestartMenu;
    public static MenuScreen confirmQuitMenu;
    public static MenuScreen shopMenu;
    public static byte[] savedFlags;
    /**
     * Five bytes kept in record 2 and read and written whole.
     */
    public static byte[] ownedSlots;
    public static String[] strings;
    /**
     * Bits of keys currently down: keyPressed sets them, keyReleased clears that key's bits, and
     * consumeAnyKey wipes them all.
     */
    public static int heldKeyBits;
    /**
     * Bits of keys pressed since the last consume; only keyPressed sets them and any successful
     * consumeKeyBits clears every bit.
     */
    public static int keyPressedBits;
    public static int lastKeyReleased;
    /**
     * Frames since the last key release; with lastKeyReleased and keyRepeating it lets
     * isKeyJustPressed treat a quick re-press of the same key as a repeat.
     */
    public static int keyHoldFrames;
    public static boolean keyRepeating;
    /**
     * Set on each press so that the first tryKeyRepeat afterwards uses the longer delay.
     */
    public static boolean firstPress;
    /**
     * Milliseconds until tryKeyRepeat may fire again; update lowers it by 50 each frame.
     */
    public static int inputCooldown;
    /**
     * 0 idle, 2 first phase, 1 second phase (background painted), 3 black; any nonzero value
     * blocks menu and splash input and replaces the mode's painting.
     */
    public static int transitionState;
    public static int transitionFrames;
    /**
     * A single saved clip: setClipRect overwrites it, so calls must not nest before restoreClip.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    /**
     * Makes this canvas current and starts the game thread at once; midlet, instance and display
     * are set first because run and its helpers read them.
     */
    public Engine(final Main midlet) {
        super();
        Engine.midlet = midlet;
        Engine.instance = this;
        Engine.display = Display.getDisplay(midlet);
        Engine.display.setCurrent(this);
        new Thread(this).start();
    }

    @Override
    public final void run() {
        // gameMode is set to 0 here, so the first frame runs initGame; until then it holds -1 from
        // the static block, which update ignores.
        Engine.running = true;
        Engine.gameMode = 0;
        while (Engine.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            try {
                // Pause requests are handled on this thread before update, so the same frame
                // already runs in the pause mode.
                if (Engine.pauseRequested) {
                    handlePause();
                }
                // While paused nothing is updated or painted, but the loop keeps sleeping and
                // checking.
                if (!Engine.paused) {
                    this.update();
                    repaintNow();
                }
                final long elapsed;
                // Frame pacing: if the frame took 20 ms the thread sleeps 30, giving a 50 ms
                // frame; a frame that took 50 ms or more is followed by the next one without
                // sleeping.
                if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 50L) {
                    Thread.sleep(50L - elapsed);
                }
            }
            catch (Exception ex) {}
        }
        // Reached only after running turns false, as stopLoop does.
        exitApp();
    }

    private void update() {
        try {
            // Counts frames since the last key release; keyReleased sets it back to 0.
            ++keyHoldFrames;
            if (musicResumePending && Engine.screenState == 0 && Engine.gameMode != 4) {
                this.musicResumePending = (dispatchAudio(2) == 0);
            }
            if (inputCooldown > 0) {
                // One 50 ms frame is taken off each time, so a cooldown of 80 clears after two
                // frames and 400 after eight.
                inputCooldown = Math.max(0, inputCooldown - 50);
            }
            // Runs before the mode switch so the menu and splash cases see this frame's transition
            // state.
            updateTransition();
            // Keys pressed on the menu are matched against the cheat sequence; completing it toggles the cheat flag.
            if (!LicenseChecker.isTrial() && Engine.gameMode == 10 && currentMenu.kind != 2 && Engine.lastKeyCode != -1) {
                if (Engine.lastKeyCode == Engine.cheatSequence[Engine.cheatIndex]) {
                    ++Engine.cheatIndex;
                    if (Engine.cheatIndex >= Engine.cheatSequence.length) {
                        // Clearing input keeps the final key of the sequence from also acting on
                        // the menu.
                        Engine.cheatIndex = 0;
                        clearInput();
                        Engine.cheatActive = !Engine.cheatActive;
                    }
                }
                else {
                    // A wrong key restarts the match without being rechecked as the first entry:
                    // after 4, a second 4 resets to 0 and is not counted as a new first 4.
                    Engine.cheatIndex = 0;
                }
                // Marks the key as checked so it is matched only once.
                Engine.lastKeyCode = -1;
            }
            switch (Engine.gameMode) {
                case 0: {
                    // initGame leaves this mode by pushing a menu; if it returns without one, it
                    // runs again on the next frame.
                    initGame();
                    break;
                }
                case 4: {
                    // Any held key dismisses the pause screen; consumeAnyKey clears the held bits
                    // so the same press is not seen again.
                    if (consumeAnyKey()) {
                        clearInput();
                        Engine.gameMode = Engine.returnMode;
                        // Returning to a menu draws the level into the cached screen Graphics and
                        // flags a full redraw.
                        if ((Engine.gameMode == 110 || Engine.gameMode == 10) && Engine.gameState != null) {
                            Engine.gameState.render(Engine.screenGraphics);
                            Level.needsRedraw = true;
                        }
                        if (Engine.returnMode == 100 && Engine.gameState != null) {
                            Level.needsRedraw = true;
                            // The camera stays frozen while possessing.
                            if (!Level.possessing) {
                                Engine.gameState.cameraFrozen = false;
                            }
                            // Re-bases the level timer so that frameCount - timeStart equals
                            // timeLimit - timeLeft again: timeLimit 600, timeLeft 200 and
                            // frameCount 1000 give timeStart 600 and 400 elapsed frames, so frames
                            // spent paused are not counted.
                            Level.timeStart = Engine.frameCount + Level.timeLeft - Level.timeLimit;
                        }
                        // Music resumes only on a return to mode 10 with a remembered track, no
                        // level pause menu open and the demo exit menu not current; 131075 is the
                        // same id advanceSplash plays.
                        if (Engine.lastMusic != -1 && Engine.returnMode == 10 && !Level.pauseMenuOpen && Engine.currentMenu != Engine.demoExitMenu) {
                            audioCommand(3, new int[] { 131075 });
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    // The splash waits until any transition has finished.
                    if (!isTransitioning()) {
                        advanceSplash();
                        break;
                    }
                    break;
                }
                case 6: {
                    updateIntro();
                    break;
                }
                case 10:
                case 110: {
                    // Menu input is not read while a transition runs.
                    if (!isTransitioning()) {
                        currentMenu.handleInput();
                        break;
                    }
                    break;
                }
                case 20: {
                    updateMode();
                    break;
                }
                case 40: {
                    // Drops the level before the menu stack restarts from the main menu.
                    Engine.gameState = null;
                    pushMenu(Engine.mainMenu);
                    Engine.gameMode = 10;
                    // pushMenu does not touch selectedIndex, so the selection is reset here.
                    Engine.currentMenu.selectedIndex = 0;
                    break;
                }
                case 100: {
                    Engine.gameState.update();
                    break;
                }
            }
            // Advances once per completed update and times the splash, intro and blinking text; an
            // exception earlier in the frame skips it.
            ++Engine.frameCount;
        }
        catch (Exception ex) {}
    }

    public final void paint(final Graphics screenGraphics) {
        // The first Graphics passed to paint is kept; the pause-dismiss path in update draws the
        // level into it outside paint.
        if (Engine.screenGraphics == null) {
            Engine.screenGraphics = screenGraphics;
        }
        try {
            // Priority: the loading screen first, then a transition, then the mode's own screen.
            if (Engine.screenState != 0) {
                paintLoading(screenGraphics);
            }
            else if (isTransitioning()) {
                paintTransition(screenGraphics);
            }
            else {
                switch (Engine.gameMode) {
                    case 4: {
                        fillScreen(screenGraphics, 1133966);
                        // (screenHeight - lineHeight) >> 1 centres one text line vertically, since
                        // - binds tighter than >>.
                        TextRenderer.drawText(2, screenGraphics, strings[39], GameScreen.screenWidth >> 1, GameScreen.screenHeight - TextRenderer.lineHeights[Engine.fontId] >> 1, 8 | 17, 17);
                        break;
                    }
                    case 5: {
                        paintSplash(screenGraphics);
                        break;
                    }
                    case 6: {
                        paintIntro(screenGraphics);
                        break;
                    }
                    case 10:
                    case 110: {
                        Engine.currentMenu.paint(screenGraphics);
                        break;
                    }
                    case 20: {
                        paintLoading(screenGraphics);
                        break;
                    }
                    case 40: {
                        fillScreen(screenGraphics, 0);
                        // strings can still be null in this mode, hence the placeholder text.
                        TextRenderer.drawText(Engine.fontId, screenGraphics, (Engine.strings == null) ? "..." : Engine.strings[38], GameScreen.screenWidth >> 1, GameScreen.screenHeight - TextRenderer.lineHeights[Engine.fontId] >> 1, 17);
                        break;
                    }
                    case 100: {
                        Engine.gameState.render(screenGraphics);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
        // Called after the try, so GameScreen's own painting runs even when the mode's drawing
        // throws.
        super.paint(screenGraphics);
    }

    private void initGame() {
        MenuScreen.engine = this;
        // The soft key image is split into three frames; paintSoftKeys picks one of them per key
        // bit.
        Engine.softKeyImages = new ImageSet(65598).splitFrames(3);
        // Settings are read before the language, so vibrationOn and the level progress are known
        // when the menus are built.
        loadSettings();
        try {
            platformCommand(1, "1");
        }
        catch (Exception ex) {}
        String value;
        if ((value = getAppProperty("ms-skPos")) != null) {
            // Any value other than "1" turns swapping off; an absent property leaves the default
            // false.
            Engine.softKeysSwapped = value.equals("1");
        }
        // Ends startup by pushing a menu, which moves gameMode out of 0.
        this.loadLanguage();
    }

    /**
     * Prepares to start a level: stops sound, frees menu art, drops any previous level, enters
     * mode 20 with the loading screen and only then creates the new Level.
     */
    public static void resetGame() {
        SoundPlayer.stopPlayer(true);
        Engine.fontId = 0;
        Engine.titleImage = null;
        Engine.backgroundImage = null;
        Engine.frameImage = null;
        Engine.mainLogo = null;
        // thumbnailsA and thumbnailsB both have five slots, so one loop clears both.
        for (int i = 0; i < Engine.thumbnailsA.length; ++i) {
            Engine.thumbnailsA[i] = null;
            Engine.thumbnailsB[i] = null;
        }
        Engine.iconImage = null;
        Engine.iconAltImage = null;
        dispatchAudio(1);
        if (Engine.gameState != null) {
            Engine.gameState = null;
            System.gc();
        }
        // Mode 20 makes update call updateMode, which loads the level while screenState is 1.
        Engine.gameMode = 20;
        // resetMenus sets screenState to 1 and picks characterIndex, so the switch below loads the
        // matching icon.
        resetMenus();
        titleBanner = new ImageSet(65586);
        // The banner is reloaded each time but the logo only when it has been freed.
        if (mainLogo == null) {
            mainLogo = new ImageSet(65587);
        }
        switch (Engine.characterIndex) {
            case 0: {
                Engine.characterIcon0 = new ImageSet(65585);
                break;
            }
            case 1: {
                Engine.characterIcon1 = new ImageSet(65591);
                break;
            }
            case 2: {
                Engine.characterIcon2 = new ImageSet(65589);
                break;
            }
            case 3: {
                Engine.characterIcon3 = new ImageSet(65590);
                break;
            }
            case 4: {
                Engine.characterIcon4 = new ImageSet(65588);
                break;
            }
        }
        // setScreen repaints at once, so the banner, logo and icon must already be loaded; it sets
        // screenTarget to 10 with progressValue taken from the old target, which is 0 after
        // setMode.
        setScreen(10);
        // The Level is created only after the first loading screen has been painted.
        Engine.gameState = new Level();
    }

    /**
     * destroyApp is called directly before notifyDestroyed, so its cleanup also runs when the game
     * loop ends the app.
     */
    public static void exitApp() {
        dispatchAudio(1);
        Engine.midlet.destroyApp(true);
        Engine.midlet.notifyDestroyed();
    }

    /**
     * Called each frame by updateMode while screenState is 2; after the first call gameState is
     * null, so later calls only repeat dispatchAudio(1).
     */
    public static void releaseGame() {
        dispatchAudio(1);
        if (Engine.gameState != null) {
            Engine.gameState.unloadLevel();
            Engine.gameState = null;
            System.gc();
        }
    }

    /**
     * Fills the current clip rectangle, not the whole screen; paintTransition widens the clip
     * first.
     */
    public static void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * The store is created before reading. Record 0 holds vibrationOn and record 1 holds
     * savedFlags, and savedFlags[0] is both the highest level reached and the starting level.
     */
    private void loadSettings() {
        Engine.bootImage = new ImageSet(65595);
        dispatchAudio(0);
        ensureRecordStore();
        // Record 2 (ownedSlots) is not read at startup.
        loadRecord(0);
        loadRecord(1);
        // If record 1 is missing, savedFlags keeps its zeros and play starts at level 0.
        Level.maxLevelReached = Engine.savedFlags[0];
        Level.levelIndex = Level.maxLevelReached;
    }

    public final void loadBrandImage() {
        boolean failed = false;
        try {
            // The resource name follows splashStage, so stage 1 reads brand1.png.
            final byte[] data = ResourceReader.readResource("brand" + Engine.splashStage + ".png");
            switch (Engine.splashStage) {
                case 0: {
                    if (data != null) {
                        Engine.brandImageA = new ImageSet(data);
                    }
                    if (Engine.brandImageA == null) {
                        failed = true;
                        break;
                    }
                    break;
                }
                case 1: {
                    // Stages 1 and 2 free the previous image before loading their own, so at most
                    // one brand image is held.
                    Engine.brandImageA = null;
                    if (data != null) {
                        Engine.brandImageB = new ImageSet(data);
                    }
                    if (Engine.brandImageB == null) {
                        failed = true;
                        break;
                    }
                    break;
                }
                case 2: {
                    Engine.brandImageB = null;
                    if (data != null) {
                        Engine.brandImageC = new ImageSet(data);
                    }
                    if (Engine.brandImageC == null) {
                        failed = true;
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
        }
        // Any failure clears all three images and returns before the mode is set or input is
        // cleared.
        if (failed) {
            clearBrandImages();
            return;
        }
        if (Engine.gameMode != 5) {
            Engine.gameMode = 5;
        }
        // Only stage 0 records the start frame here; advanceSplash records it again after loading
        // later stages.
        if (Engine.brandImageA != null) {
            Engine.splashStartFrame = Engine.frameCount;
        }
        clearInput();
    }

    private void advanceSplash() {
        // The last stage waits for a key instead of a timeout.
        if (Engine.splashStage == 2) {
            // Music starts only when not already playing, so calling this every frame does not
            // restart it.
            if (!SoundPlayer.isPlaying(true)) {
                SoundPlayer.play(131075);
            }
            if (consumeAnyKey()) {
                clearBrandImages();
                // The transition starts before the menu art loads and the main menu is pushed, so
                // the change happens behind the transition screen.
                beginTransition(false, 0);
                loadImages();
                pushMenu(Engine.mainMenu);
            }
        }
        else if ((Engine.frameCount - Engine.splashStartFrame > 30 || consumeKeyBits(16) || consumeKeyBits(64)) && Engine.splashStage < 2) {
            ++Engine.splashStage;
            loadBrandImage();
            // Restarts the timer for the new stage.
            Engine.splashStartFrame = Engine.frameCount;
            beginTransition(false, 0);
        }
    }

    private static void clearBrandImages() {
        Engine.brandImageA = null;
        Engine.brandImageB = null;
        Engine.brandImageC = null;
    }

    private static void paintSplash(final Graphics graphics) {
        fillScreen(graphics, 1133966);
        switch (Engine.splashStage) {
            case 0: {
                if (Engine.brandImageA != null) {
                    Engine.brandImageA.draw(graphics, GameScreen.screenWidth - Engine.brandImageA.width >> 1, GameScreen.screenHeight - Engine.brandImageA.height >> 1);
                    break;
                }
                break;
            }
            case 1: {
                if (Engine.brandImageB != null) {
                    Engine.brandImageB.draw(graphics, GameScreen.screenWidth - Engine.brandImageB.width >> 1, GameScreen.screenHeight - Engine.brandImageB.height >> 1);
                    break;
                }
                break;
            }
            case 2: {
                if (Engine.brandImageC != null) {
                    Engine.brandImageC.draw(graphics, GameScreen.screenWidth - Engine.brandImageC.width >> 1, GameScreen.screenHeight - Engine.brandImageC.height >> 1);
                }
                // Blinks: shown for frames 0 to 14 of every 30, about 0.75 s on and 0.75 s off.
                if (Engine.frameCount % 30 < 15) {
                    TextRenderer.drawText(2, graphics, Engine.strings[39], GameScreen.screenWidth >> 1, GameScreen.pressKeyY, 8 | 17, 17);
                }
                if (Engine.demoEnabled) {
                    TextRenderer.drawText(2, graphics, Engine.strings[85], GameScreen.screenWidth >> 1, GameScreen.demoLabelY, 8 | 17, 17);
                    break;
                }
                break;
            }
        }
        // The soft key icon is drawn only on stages 0 and 1, where a key skips ahead.
        if (Engine.splashStage != 2) {
            paintFrame(graphics, 2);
        }
    }

    /**
     * Opens the sound prompt menu, not the main menu, with its second entry preselected; the
     * current font is loaded unless GameScreen.appFlag is set, in which case loadConfig has
     * already loaded font 2.
     */
    public static void showMainMenu() {
        try {
            GameScreen.platformCommand(1, Engine.strings[0]);
        }
        catch (Exception ex) {}
        if (!GameScreen.appFlag) {
            TextRenderer.loadFont(Engine.fontId);
        }
        pushMenu(Engine.soundPromptMenu);
        Engine.currentMenu.selectedIndex = 1;
    }

    private void loadLanguage() {
        final String value;
        // ms-multiLang "1" offers a language menu built from multi.dat; any other value is taken
        // as the string file name, and without the property lang.dat is used.
        if ((value = getAppProperty("ms-multiLang")) != null) {
            if (value.equals("1")) {
                try {
                    final byte[] data = ResourceReader.readResource("multi.dat");
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                    final DataInputStream dataInputStream;
                    final int count;
                    // multi.dat holds a count, then that many UTF menu labels, then the same
                    // number of UTF language names.
                    final String[] array = new String[count = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt()];
                    this.langNames = new String[count];
                    for (int i = 0; i < count; ++i) {
                        array[i] = dataInputStream.readUTF();
                    }
                    for (int j = 0; j < count; ++j) {
                        this.langNames[j] = dataInputStream.readUTF();
                    }
                    this.languageMenu = new MenuScreen("", array, 0);
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    System.gc();
                    pushMenu(this.languageMenu);
                    TextRenderer.loadFont(2);
                    // This path returns before showMainMenu.
                    return;
                }
                catch (Exception ex) {
                    // A read failure returns with no menu pushed, so gameMode stays 0.
                    return;
                }
            }
            this.loadConfig(value);
        }
        else {
            this.loadConfig("lang.dat");
        }
        showMainMenu();
    }

    public final void loadConfig(final String langFile) {
        // The leading slash makes the name an absolute resource path.
        loadStrings("/" + langFile);
        final String version = getAppProperty("MIDlet-Version");
        int index;
        // Only the first '^' in string 25 is replaced by the MIDlet-Version property: with version
        // V, "a^b" becomes "aVb"; a missing property inserts the text "null".
        if ((index = Engine.strings[25].indexOf('^')) != -1) {
            Engine.strings[25] = Engine.strings[25].substring(0, index) + version + Engine.strings[25].substring(index + 1);
        }
        try {
            GameScreen.platformCommand(1, Engine.strings[0]);
        }
        catch (Exception ex) {}
        if (GameScreen.appFlag) {
            TextRenderer.loadFont(2);
        }
        // Menus are built last because they read the string table just loaded.
        this.initMenus();
    }

    private static void resetMenus() {
        if (Engine.cachedStrings != null) {
            Engine.cachedStrings = null;
        }
        // Enters loading state 1, the level loading screen.
        setMode(1);
    }

    private static void setMode(final int state) {
        // Stops audio, starts loading state state with an empty bar and picks the character for
        // the loading screen.
        audioCommand(1, null);
        Engine.screenState = state;
        Engine.screenTarget = 0;
        Engine.progressValue = 0;
        // randomInt(5) yields 0 to 4, matching the five icons.
        Engine.characterIndex = randomInt(5);
    }

    private static void setScreen(final int target) {
        setScreenState(target, false);
    }

    /**
     * Without immediate the bar restarts from the old target: after setMode leaves the target at
     * 0, setScreen(10) gives progressValue 0 and target 10; with immediate the bar is drawn full.
     * Either way the screen is repainted at once.
     */
    private static void setScreenState(final int target, final boolean immediate) {
        if (!immediate) {
            Engine.progressValue = Engine.screenTarget;
        }
        Engine.screenTarget = target;
        if (immediate) {
            Engine.progressValue = Engine.screenTarget;
        }
        repaintNow();
    }

    private static void updateMode() {
        if (Engine.screenState == 1) {
            // Each frame advances the level load by one call and repaints; the loop ends only once
            // progressValue reaches screenTarget, which this method never changes itself.
            if (Engine.progressValue < Engine.screenTarget) {
                Engine.gameState.advanceLoading();
                Level.needsRedraw = true;
                repaintNow();
                return;
            }
            // clearImages sets screenState to 0 before mode 100, so paint stops drawing the
            // loading screen and draws the level.
            clearImages();
            Engine.gameMode = 100;
            playLevelMusic();
        }
        else if (Engine.screenState == 2) {
            if (Engine.progressValue < Engine.screenTarget) {
                // Unloading repeats releaseGame each frame until the bar is full.
                releaseGame();
                repaintNow();
                return;
            }
            clearImages();
            Engine.currentMenu.selectedIndex = 0;
            // Menu art is loaded before the main menu is rebuilt and pushed, so it exists when the
            // menu is first painted.
            loadImages();
            buildMainMenu();
            pushMenu(Engine.mainMenu);
        }
    }

    /**
     * Frees the loading screen art and ends the loading state; clearInput drops keys pressed while
     * loading.
     */
    private static void clearImages() {
        Engine.titleBanner = null;
        Engine.characterIcon0 = null;
        Engine.characterIcon2 = null;
        Engine.characterIcon1 = null;
        Engine.characterIcon4 = null;
        Engine.characterIcon3 = null;
        Engine.mainLogo = null;
        Engine.screenState = 0;
        clearInput();
    }

    private static void paintLoading(final Graphics graphics) {
        fillScreen(graphics, 1133966);
        // The top 3/10 of the screen is a vertical gradient: each row adds 256 times its row
        // number to the base colour, raising the middle (green) byte by one per row.
        for (int i = 0; i < GameScreen.screenHeight * 3 / 10; ++i) {
            graphics.setColor(4299224 + 256 * i);
            graphics.drawLine(0, i, GameScreen.screenWidth, i);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, GameScreen.screenHeight * 3 / 10, GameScreen.screenWidth, GameScreen.screenHeight * 7 / 10);
        // The banner is drawn at x 0, 95 and 190 to tile across the width.
        Engine.titleBanner.draw(graphics, 0, GameScreen.screenHeight * 3 / 12);
        Engine.titleBanner.draw(graphics, 95, GameScreen.screenHeight * 3 / 12);
        Engine.titleBanner.draw(graphics, 190, GameScreen.screenHeight * 3 / 12);
        Engine.mainLogo.draw(graphics, GameScreen.screenWidth / 4, GameScreen.screenHeight * 2 / 10);
        // Draws the icon chosen by characterIndex with its caption; captions 40 to 44 are the
        // strings initMenus also puts in MenuScreen.slotNames.
        switch (Engine.characterIndex) {
            case 0: {
                Engine.characterIcon0.draw(graphics, GameScreen.screenWidth / 17, GameScreen.screenHeight / 16);
                TextRenderer.drawText(2, graphics, getString(40), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 5, 17);
                break;
            }
            case 1: {
                Engine.characterIcon1.draw(graphics, GameScreen.screenWidth * 2 / 5, GameScreen.screenHeight / 15);
                TextRenderer.drawText(2, graphics, getString(41), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 5, 17);
                break;
            }
            case 2: {
                Engine.characterIcon2.draw(graphics, GameScreen.screenWidth * 16 / 25 + 3, GameScreen.screenHeight / 6);
                TextRenderer.drawText(2, graphics, getString(42), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 5, 17);
                break;
            }
            case 3: {
                Engine.characterIcon3.draw(graphics, GameScreen.screenWidth / 3, GameScreen.screenHeight * 2 / 5);
                TextRenderer.drawText(2, graphics, getString(43), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 5, 17);
                break;
            }
            case 4: {
                Engine.characterIcon4.draw(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight / 3);
                TextRenderer.drawText(2, graphics, getString(44), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 5, 17);
                break;
            }
        }
        // Loading a level shows its name; unloading shows string 38, which mode 40 also shows.
        if (Engine.screenState == 1) {
            TextRenderer.drawText(2, graphics, Engine.levelNames[Level.levelIndex], GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 4, 17);
        }
        else if (Engine.screenState == 2) {
            TextRenderer.drawText(2, graphics, getString(38), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 4, 17);
        }
        graphics.setColor(3162987);
        graphics.drawRect(GameScreen.screenWidth / 6, GameScreen.screenHeight * 9 / 10, GameScreen.screenWidth * 2 / 3, 6);
        graphics.setColor(10206716);
        // Filled width is (2*screenWidth / (3*screenTarget)) * progressValue - 1 with integer
        // division: screenWidth 240, target 10 and progress 5 give 16*5-1 = 79 pixels inside an
        // outline 160 wide; nothing is filled at progress 0.
        if (Engine.progressValue != 0) {
            graphics.fillRect(GameScreen.screenWidth / 6 + 1, GameScreen.screenHeight * 9 / 10 + 1, 2 * GameScreen.screenWidth / (3 * Engine.screenTarget) * Engine.progressValue - 1, 5);
        }
    }

    /**
     * Limits the magnitude of value to limit and keeps its sign: clamp(-15, 8) is -8, clamp(5, 8)
     * is 5, clamp(0, 8) is 0.
     */
    public static int clamp(final int value, final int limit) {
        if (value < 0) {
            return Math.max(value, -limit);
        }
        if (value > 0) {
            return Math.min(value, limit);
        }
        return value;
    }

    public static void paintFrame(final Graphics graphics, final int keys) {
        paintSoftKeys(graphics, keys, 0, 0);
    }

    /**
     * Bit 1 uses one corner; bits 2 and 4 use the other, and bit 4 is drawn only without bit 1.
     * softKeysSwapped mirrors both.
     */
    public static void paintSoftKeys(final Graphics graphics, final int keys, final int offsetX, final int offsetY) {
        // Icons sit one pixel in from the bottom corners, and the offsets move them inward and
        // upward; all three frames are placed using frame 0's size.
        final int leftX = 1 + offsetX;
        final int rightX = GameScreen.screenWidth - Engine.softKeyImages[0].width - 1 - offsetX;
        final int y = GameScreen.screenHeight - Engine.softKeyImages[0].height - 1 - offsetY;
        if ((keys & 0x1) != 0x0) {
            Engine.softKeyImages[2].draw(graphics, Engine.softKeysSwapped ? leftX : rightX, y);
        }
        else if ((keys & 0x4) != 0x0) {
            Engine.softKeyImages[1].draw(graphics, Engine.softKeysSwapped ? rightX : leftX, y);
        }
        if ((keys & 0x2) != 0x0) {
            Engine.softKeyImages[0].draw(graphics, Engine.softKeysSwapped ? rightX : leftX, y);
        }
    }

    /**
     * Labels take the same sides as bits 1 and 2 in paintSoftKeys; fontId is left at 1 for later
     * drawing.
     */
    public static void drawSoftKeyLabels(final Graphics graphics, final int keys, final String firstLabel, final String secondLabel) {
        Engine.fontId = 1;
        final int y = GameScreen.screenHeight - TextRenderer.lineHeights[Engine.fontId] - 1;
        if ((keys & 0x1) != 0x0) {
            TextRenderer.drawText(Engine.fontId, graphics, firstLabel, Engine.softKeysSwapped ? 1 : (GameScreen.screenWidth - TextRenderer.stringWidth(Engine.fontId, firstLabel) - 1), y, 4 | 16);
        }
        if ((keys & 0x2) != 0x0) {
            TextRenderer.drawText(Engine.fontId, graphics, secondLabel, Engine.softKeysSwapped ? (GameScreen.screenWidth - TextRenderer.stringWidth(Engine.fontId, secondLabel) - 1) : 1, y, 4 | 16);
        }
    }

    private static void updateIntro() {
        // Intro images are loaded on the first intro frame, which also starts the page timer.
        if (Engine.introImage0 == null) {
            Engine.introImage0 = new ImageSet(65570);
            Engine.introImage1 = new ImageSet(65571);
            Engine.introImage2 = new ImageSet(65572);
            Engine.splashStartFrame = Engine.frameCount;
        }
        // A page advances after 100 frames (5 s), or after 10 frames when key bit 16 or 64 is
        // held; held bits are not consumed, so the 10-frame floor keeps one held key from skipping
        // every page at once.
        if (Engine.frameCount - Engine.splashStartFrame > 100 || (Engine.frameCount - Engine.splashStartFrame > 10 && (isKeyHeld(16) || isKeyHeld(64)))) {
            if (Engine.introStage < 2) {
                ++Engine.introStage;
                Engine.splashStartFrame = Engine.frameCount;
                beginTransition(false, 0);
            }
            else {
                // After the last page the images are freed and the main menu is built, loaded and
                // shown.
                Engine.introImage0 = null;
                Engine.introImage1 = null;
                Engine.introImage2 = null;
                buildMainMenu();
                loadImages();
                pushMenu(Engine.mainMenu);
                Engine.currentMenu.selectedIndex = 0;
            }
        }
    }

    private static void paintIntro(final Graphics graphics) {
        Engine.fontId = 1;
        fillScreen(graphics, 0);
        // Each page draws its image centred horizontally and its caption string, 82 to 84.
        switch (Engine.introStage) {
            case 0: {
                Engine.introImage0.draw(graphics, GameScreen.screenWidth - Engine.introImage0.width >> 1, GameScreen.introImageY);
                TextRenderer.drawText(Engine.fontId, graphics, Engine.strings[82], GameScreen.screenWidth / 2, GameScreen.introTextY, 200, 20, 17);
                break;
            }
            case 1: {
                Engine.introImage1.draw(graphics, GameScreen.screenWidth - Engine.introImage1.width >> 1, GameScreen.introImageY);
                TextRenderer.drawText(Engine.fontId, graphics, Engine.strings[83], GameScreen.screenWidth / 2, GameScreen.introTextY, 200, 20, 17);
                break;
            }
            case 2: {
                Engine.introImage2.draw(graphics, GameScreen.screenWidth - Engine.introImage2.width >> 1, GameScreen.introImageY);
                TextRenderer.drawText(Engine.fontId, graphics, Engine.strings[84], GameScreen.screenWidth / 2, GameScreen.introTextY, 200, 20, 17);
                break;
            }
        }
        paintFrame(graphics, 2);
    }

    private static void playLevelMusic() {
        // Levels share three tracks by levelIndex modulo 3: 0, 3 and 6 one track, 1, 4 and 7
        // another, 2, 5 and 8 the third; index 9 or above starts no music.
        switch (Level.levelIndex) {
            case 3:
            case 6:
            case 0: {
                SoundPlayer.play(131076);
                break;
            }
            case 4:
            case 7:
            case 1: {
                SoundPlayer.play(131077);
                break;
            }
            case 5:
            case 8:
            case 2: {
                SoundPlayer.play(131074);
                break;
            }
        }
    }

    private void initMenus() {
        // soundOn is cleared before initOptionsMenu runs, so from here the sound entry starts as
        // string 22.
        Engine.soundOn = false;
        Engine.fontId = 2;
        // This two-entry list is shared by several menus built below.
        final String[] array = { getString(17), getString(18) };
        Engine.upSellMode = 0;
        String value;
        if ((value = getAppProperty("ms-upSell")) != null) {
            // Integer.valueOf throws on a non-numeric property, which ends menu setup early;
            // ms-demoMode below behaves the same.
            Engine.upSellMode = Integer.valueOf(value);
        }
        // Any nonzero mode turns the feature on and reads its URL property, which is null when
        // absent.
        if (Engine.upSellMode != 0) {
            Engine.upSellEnabled = true;
            Engine.upSellUrl = getAppProperty("ms-upSellUrl");
        }
        if ((value = getAppProperty("ms-demoMode")) != null) {
            Engine.demoMode = Integer.valueOf(value);
        }
        if (Engine.demoMode != 0) {
            Engine.demoEnabled = true;
            Engine.demoUrl = getAppProperty("ms-demoUrl");
        }
        final Vector vector;
        (vector = new Vector<String>()).addElement(getString(12));
        buildMainMenu();
        vector.addElement(getString(13));
        vector.addElement(getString(6));
        vector.addElement(getString(7));
        vector.addElement(getString(2));
        Engine.pauseMenu = new MenuScreen(Engine.strings[11], toStringArray(vector), 0);
        vector.removeAllElements();
        Engine.newGameMenu = new MenuScreen(Engine.strings[4], array, 1);
        Engine.shopMenu = new MenuScreen(getString(9), array, 1);
        initOptionsMenu();
        Engine.helpMenu = new MenuScreen(getString(7), new String[] { getString(26) }, 1);
        Engine.creditsMenu = new MenuScreen(getString(8), new String[] { getString(25) }, 1);
        Engine.exitMenu = new MenuScreen(getString(10), array, 1);
        Engine.soundPromptMenu = new MenuScreen(Engine.strings[14], array, 1);
        Engine.confirmRestartMenu = new MenuScreen(Engine.strings[15], array, 1);
        Engine.confirmQuitMenu = new MenuScreen(Engine.strings[16], array, 1);
        // Slot names reuse the loading screen captions 40 to 44.
        MenuScreen.slotNames[0] = getString(40);
        MenuScreen.slotNames[1] = getString(41);
        MenuScreen.slotNames[2] = getString(42);
        MenuScreen.slotNames[3] = getString(43);
        MenuScreen.slotNames[4] = getString(44);
        MenuScreen.slotDescriptions[0] = getString(29);
        MenuScreen.slotDescriptions[1] = getString(30);
        MenuScreen.slotDescriptions[2] = getString(31);
        MenuScreen.slotDescriptions[3] = getString(32);
        MenuScreen.slotDescriptions[4] = getString(33);
    }

    private static void initOptionsMenu() {
        final Vector<String> vector = new Vector<String>();
        // Labels are fixed when the menu is built: string 21 or 22 for sound and 23 or 24 for
        // vibration, from the current settings.
        vector.addElement(getString(Engine.soundOn ? 21 : 22));
        vector.addElement(getString(Engine.vibrationOn ? 23 : 24));
        Engine.optionsMenu = new MenuScreen(getString(6), toStringArray(vector), 1);
    }

    public static void loadImages() {
        // resetGame frees the title, background, frame, logo, thumbnail and icon images loaded
        // here but keeps the rest.
        Engine.titleImage = new ImageSet(65594);
        Engine.backgroundImage = new ImageSet(65593);
        Engine.frameImage = new ImageSet(65592);
        Engine.mainLogo = new ImageSet(65587);
        Engine.bottomImage = new ImageSet(65569);
        Engine.cornerImage = new ImageSet(65568);
        Engine.thumbnailsA[0] = new ImageSet(65580);
        Engine.thumbnailsA[1] = new ImageSet(65584);
        Engine.thumbnailsA[2] = new ImageSet(65582);
        Engine.thumbnailsA[3] = new ImageSet(65583);
        Engine.thumbnailsA[4] = new ImageSet(65581);
        Engine.thumbnailsB[0] = new ImageSet(65575);
        Engine.thumbnailsB[1] = new ImageSet(65579);
        Engine.thumbnailsB[2] = new ImageSet(65577);
        Engine.thumbnailsB[3] = new ImageSet(65578);
        Engine.thumbnailsB[4] = new ImageSet(65576);
        Engine.iconImage = new ImageSet(65573);
        Engine.iconAltImage = new ImageSet(65574);
        Engine.scrollDown = new ImageSet(65596);
        // scrollUp is derived from scrollDown with argument 1 rather than loaded as a separate
        // resource.
        Engine.scrollUp = new ImageSet(Engine.scrollDown, 1);
        TextRenderer.loadFont(0);
        TextRenderer.loadFont(1);
        TextRenderer.loadFont(2);
        ResourceReader.advance();
    }

    public static void buildMainMenu() {
        final Vector<String> vector = new Vector<String>();
        if (Engine.mainMenu != null) {
            Engine.mainMenu = null;
        }
        // Entries, and so their positions, depend on flags: demo mode lists 92, 86 and optionally
        // 93; otherwise optionally 93, then 3 only when maxLevelReached is above 0, then 4 and 9;
        // strings 6, 7, 8 and 10 end every list.
        if (Engine.demoEnabled) {
            vector.addElement(getString(92));
            vector.addElement(getString(86));
            if (Engine.upSellEnabled) {
                vector.addElement(getString(93));
            }
        }
        else {
            if (Engine.upSellEnabled) {
                vector.addElement(getString(93));
            }
            if (Level.maxLevelReached > 0) {
                vector.addElement(getString(3));
            }
            vector.addElement(getString(4));
            vector.addElement(getString(9));
        }
        vector.addElement(getString(6));
        vector.addElement(getString(7));
        vector.addElement(getString(8));
        vector.addElement(getString(10));
        Engine.mainMenu = new MenuScreen(LicenseChecker.isTrial() ? getString(85) : getString(2), toStringArray(vector), 0);
        if (Engine.levelNames == null) {
            // Level names are built once by wrapping string 28 to 250 pixels in font 2; each
            // resulting line is one level's name.
            Engine.levelNames = wrapText(getString(28), 250, 2);
        }
        if (Engine.upSellEnabled) {
            Engine.upSellMenu = new MenuScreen(getString(93), new String[] { getString(94) }, 1);
        }
        if (Engine.demoEnabled) {
            Engine.demoUrlMenu = new MenuScreen(getString(92), new String[] { getString(88) }, 1);
            Engine.demoBuyMenu = new MenuScreen(getString(85), new String[] { getString(88) }, 1);
            Engine.demoExitMenu = new MenuScreen(getString(87), new String[] { getString(90) }, 1);
        }
        else {
            // The level menu lists names 0 to maxLevelReached, so maxLevelReached 2 gives three
            // entries; levelNames must hold at least that many lines.
            final String[] array = new String[Level.maxLevelReached + 1];
            for (int i = 0; i < array.length; ++i) {
                array[i] = Engine.levelNames[i];
            }
            Engine.levelMenu = new MenuScreen(getString(5), array, 1);
            vector.removeAllElements();
        }
    }

    public static void pushMenu(final MenuScreen menu) {
        // A null menu is ignored and nothing changes.
        if (menu == null) {
            return;
        }
        clearInput();
        // Kind 0 menus keep their parent as is; other kinds record the current menu as parent for
        // going back.
        if (menu.kind != 0) {
            menu.parent = Engine.currentMenu;
        }
        Engine.currentMenu = menu;
        // Every push sets mode 10, so a menu shown in mode 110 switches to 10.
        Engine.gameMode = 10;
    }

    public static void showMessage(final String message) {
        // A null message does nothing; otherwise audio stops, the platform gets the message and
        // the game loop is told to end, so the app exits after this frame.
        if (message != null) {
            audioCommand(1, null);
            try {
                GameScreen.platformCommand(0, message);
            }
            catch (Exception ex) {}
            stopLoop();
        }
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
    }

    /**
     * Opens with create set, so the store exists before the records are read; failures are
     * ignored.
     */
    private static void ensureRecordStore() {
        try {
            final RecordStore store;
            (store = RecordStore.openRecordStore("iceage2", true)).getNumRecords();
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public static void loadRecord(final int index) {
        final String storeName = "iceage2";
        RecordStore openRecordStore = null;
        try {
            // Slot index lives at record id index + 1 because record ids start at 1; a store with
            // index or fewer records leaves the fields unchanged.
            if ((openRecordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() > index) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(openRecordStore.getRecord(index + 1));
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                if (index == 0) {
                    Engine.vibrationOn = dataInputStream.readBoolean();
                }
                else if (index == 1) {
                    // read fills as many bytes as the record holds, up to the array length; a
                    // shorter record leaves the trailing bytes as they were.
                    dataInputStream.read(Engine.savedFlags);
                }
                else if (index == 2) {
                    dataInputStream.read(Engine.ownedSlots);
                }
                dataInputStream.close();
                byteArrayInputStream.close();
                System.gc();
            }
        }
        catch (Exception ex) {}
        // Also closed after an empty or unreadable record.
        try {
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Serialises one slot and adds or overwrites its record; returns false when any step throws,
     * true otherwise.
     */
    public static boolean saveRecord(final int index) {
        final String storeName = "iceage2";
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(storeName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (index == 0) {
                dataOutputStream.writeBoolean(Engine.vibrationOn);
            }
            else if (index == 1) {
                dataOutputStream.write(Engine.savedFlags);
            }
            else if (index == 2) {
                dataOutputStream.write(Engine.ownedSlots);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            if (openRecordStore.getNumRecords() <= index) {
                // Pad with empty records so the slot lands on record id index + 1.
                for (int numRecords = openRecordStore.getNumRecords(); numRecords <= index; ++numRecords) {
                    // With one record stored, saving index 2 first adds an empty record as id 2
                    // and then the data as id 3.
                    if (numRecords == index) {
                        openRecordStore.addRecord(byteArray, 0, byteArray.length);
                    }
                    else {
                        openRecordStore.addRecord(new byte[0], 0, 0);
                    }
                }
            }
            else {
                // An existing slot is overwritten in place.
                openRecordStore.setRecord(index + 1, byteArray, 0, byteArray.length);
            }
            openRecordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads a count and then that many UTF strings; on a read error the table keeps the entries
     * read so far with the rest null, and if the stream cannot be read at all the old table stays.
     */
    private static void loadStrings(final String path) {
        DataInputStream dataInputStream = null;
        try {
            Engine.strings = new String[(dataInputStream = new DataInputStream(Engine.instance.getClass().getResourceAsStream(path))).readInt()];
            for (int i = 0; i < Engine.strings.length; ++i) {
                Engine.strings[i] = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {}
        try {
            // Close is attempted even after a failure; a null stream raises an exception here that
            // is ignored.
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * An index past the table gives null; a negative index throws.
     */
    public static String getString(final int index) {
        if (index < Engine.strings.length) {
            return Engine.strings[index];
        }
        return null;
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font, breaking after spaces,
     * before chars in isCjkChar's ranges and at newlines. For a width that fits "ab cd" but not
     * "ab cd ef", the units "ab ", "cd " and "ef" are added in turn; the third overflows, so the
     * line falls back to "ab cd" and "ef" starts the next line. Null or empty text gives one empty
     * line.
     */
    public static String[] wrapText(final String text, final int maxWidth, final int font) {
        if (text == null || text.length() == 0) {
            return new String[] { "" };
        }
        final Vector vector = new Vector();
        int lineStart = 0;
        final int length = text.length();
        String line = null;
        int pos;
        do {
            pos = lineStart;
            final int newlineIndex = text.indexOf('\n', pos);
            do {
                final int prevPos = pos;
                final String prevLine = line;
                pos = findWrapPoint(text, pos);
                // A newline before the next break point ends the line there.
                if (newlineIndex > -1 && newlineIndex < pos) {
                    pos = newlineIndex;
                }
                line = text.substring(lineStart, pos).trim();
                if (TextRenderer.stringWidth(font, line) > maxWidth) {
                    if (prevPos == lineStart) {
                        // A single word is too wide: cut it at the widest prefix that fits.
                        for (int cut = line.length() - 1; cut > 0; --cut) {
                            final String substring;
                            if (TextRenderer.stringWidth(font, substring = line.substring(0, cut)) <= maxWidth) {
                                pos = prevPos + cut;
                                line = substring;
                                break;
                            }
                        }
                        break;
                    }
                    // The unit that overflowed is dropped from this line and starts the next one.
                    pos = prevPos;
                    line = prevLine;
                    break;
                }
                else {
                    // The line fits and did not stop at a newline, so the next unit is tried.
                    if (pos != newlineIndex) {
                        continue;
                    }
                    // The newline is skipped so it does not begin the next line.
                    ++pos;
                    break;
                }
            } while (pos < length);
            vector.addElement(line);
            // Each line consumes at least one char, since findWrapPoint returns an index past its
            // start and a fallback returns to a point after lineStart, so both loops end.
            lineStart = pos;
        } while (pos < length);
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Returns the index just past the next wrap unit from startIndex: one char when it is in
     * isCjkChar's ranges, otherwise up to and including the next space or to the text end, cut
     * short before the first such char; in "ab cd", starting at 0 it returns 3.
     */
    private static int findWrapPoint(final String text, final int startIndex) {
        if (isCjkChar(text.charAt(startIndex))) {
            return startIndex + 1;
        }
        int index;
        int spaceIndex;
        // Only a space at index 0 is stepped over, so a leading space does not end the unit.
        for (index = startIndex; (spaceIndex = text.indexOf(' ', index)) == 0; ++index) {}
        int end = spaceIndex;
        if (end == -1) {
            end = text.length();
        }
        else {
            ++end;
        }
        for (int i = index + 1; i < end; ++i) {
            if (isCjkChar(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    /**
     * Tests three half-open ranges of char codes; chars inside them are wrapped one at a time.
     */
    private static boolean isCjkChar(final int ch) {
        return (ch >= 11904 && ch < 44032) || (ch >= 63744 && ch < 64256) || (ch >= 65280 && ch < 65504);
    }

    private static String getAppProperty(final String key) {
        String value;
        // Properties are trimmed; an absent key gives null.
        if ((value = Engine.midlet.getAppProperty(key)) != null) {
            return value.trim();
        }
        return null;
    }

    public static int randomInt(final int bound) {
        // nextInt() % bound lies in -(bound-1) to bound-1, and abs folds it into 0 to bound-1 for
        // a positive bound; randomInt(5) yields 0 to 4.
        return Math.abs(Engine.random.nextInt() % bound);
    }

    public static boolean isKeyHeld(final int mask) {
        if ((Engine.heldKeyBits & mask) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyJustPressed(final int mask) {
        // Once keyRepeating is set, this stays true while the key is held; otherwise it is true,
        // and sets keyRepeating, when the same key bits were released fewer than 7 frames (under
        // 350 ms) ago and are held again. keyReleased clears keyRepeating.
        if (Engine.keyRepeating && isKeyHeld(mask)) {
            return true;
        }
        if (Engine.keyHoldFrames < 7 && Engine.lastKeyReleased == mask && isKeyHeld(mask)) {
            Engine.keyRepeating = true;
            return true;
        }
        return false;
    }

    public static boolean tryKeyRepeat(final int mask) {
        // Auto-repeat for a held key: true when the cooldown is zero and the key is held, then 400
        // ms before the first repeat after a press and 80 ms between later ones; counting down 50
        // per frame, that fires on the 8th frame and then every 2nd.
        if (Engine.inputCooldown == 0) {
            final boolean keyHeld;
            if (keyHeld = isKeyHeld(mask)) {
                if (Engine.firstPress) {
                    Engine.inputCooldown = 400;
                    Engine.firstPress = false;
                }
                else {
                    Engine.inputCooldown = 80;
                }
            }
            return keyHeld;
        }
        return false;
    }

    public static boolean consumeKeyBits(final int mask) {
        // Any match clears every pressed bit, not only mask, so one press satisfies only one
        // check.
        if ((Engine.keyPressedBits & mask) != 0x0) {
            Engine.keyPressedBits = 0;
            return true;
        }
        return false;
    }

    public static boolean consumeAnyKey() {
        // Clears all held bits: a key still down counts as released until it is pressed again.
        if (Engine.heldKeyBits != 0) {
            Engine.heldKeyBits = 0;
            return true;
        }
        return false;
    }

    private static void clearSoftKeyBits() {
        Engine.keyPressedBits = 0;
    }

    public static void clearInput() {
        // Resets all per-press state, so a press made on one screen does not act on the next.
        Engine.heldKeyBits = 0;
        Engine.keyPressedBits = 0;
        Engine.inputCooldown = 0;
        Engine.firstPress = false;
    }

    /**
     * Runs on the UI thread while update reads these fields on the game thread; mapKeyCode gives
     * the key's bit.
     */
    public final synchronized void keyPressed(final int keyCode) {
        try {
            final int mapKeyCode = this.mapKeyCode(keyCode);
            Engine.heldKeyBits |= mapKeyCode;
            Engine.lastKeyCode = mapKeyCode;
            Engine.keyPressedBits |= mapKeyCode;
            Engine.firstPress = true;
        }
        catch (Exception ex) {}
    }

    /**
     * Release clears only that key's held bits but resets cooldown and repeat state for all keys
     * and restarts keyHoldFrames.
     */
    public final synchronized void keyReleased(final int keyCode) {
        try {
            final int mapKeyCode = this.mapKeyCode(keyCode);
            Engine.heldKeyBits &= ~mapKeyCode;
            Engine.inputCooldown = 0;
            Engine.firstPress = false;
            Engine.lastKeyReleased = mapKeyCode;
            Engine.keyHoldFrames = 0;
            Engine.keyRepeating = false;
        }
        catch (Exception ex) {}
    }

    @Override
    public final void pointerPressed(final int x, final int y) {
        super.pointerPressed(x, y);
    }

    @Override
    public final void pointerDragged(final int x, final int y) {
        super.pointerDragged(x, y);
    }

    @Override
    public final void pointerReleased(final int x, final int y) {
        super.pointerReleased(x, y);
    }

    public static void repaintNow() {
        Engine.instance.repaint();
        // serviceRepaints waits until the pending paint has run, so the caller continues only
        // after the screen is drawn.
        Engine.instance.serviceRepaints();
    }

    private static void handlePause() {
        Engine.pauseRequested = false;
        clearSoftKeyBits();
        // Nothing happens when the pause screen is already up or a loading screen is active.
        if (Engine.gameMode != 4 && Engine.screenState == 0) {
            dispatchAudio(1);
            // Audio stops regardless, but the pause screen is entered only when strings exist,
            // since it draws strings[39]; the previous mode goes to returnMode and the camera
            // stays frozen until mode 4 is dismissed.
            if (Engine.strings != null) {
                Engine.returnMode = Engine.gameMode;
                Engine.gameMode = 4;
                if (Engine.gameState != null) {
                    Engine.gameState.cameraFrozen = true;
                }
            }
        }
    }

    // Replaces the PNG "PLTE" chunk (length, type, data and CRC) with the given chunk bytes.
    public static byte[] patchBytes(final byte[] png, final byte[] chunk) {
        if (chunk == null) {
            // A null chunk returns the input array itself.
            return png;
        }
        int plteIndex = 37;
        for (int i = 0; i < png.length - 4; ++i) {
            if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
                plteIndex = i;
                break;
            }
        }
        final int lengthIndex = plteIndex - 4;
        // Size of the whole old chunk: the 4-byte big-endian length just before the type, plus 12
        // for the length, type and CRC fields; a 6-byte palette gives 18, so the result is
        // png.length - 18 + chunk.length bytes.
        final int chunkSize = ((png[lengthIndex] & 0xFF) << 24 | (png[lengthIndex + 1] & 0xFF) << 16 | (png[lengthIndex + 2] & 0xFF) << 8 | (png[lengthIndex + 3] & 0xFF)) + 12;
        final byte[] result = new byte[png.length - chunkSize + chunk.length];
        System.arraycopy(png, 0, result, 0, lengthIndex);
        System.arraycopy(chunk, 0, result, lengthIndex, chunk.length);
        // Bytes after the old chunk are copied unchanged behind the new one.
        System.arraycopy(png, lengthIndex + chunkSize, result, lengthIndex + chunk.length, png.length - (lengthIndex + chunkSize));
        return result;
    }

    public static int[] toIntArray(final Vector vector) {
        final int[] array = new int[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            // Each element must be an Integer; anything else throws ClassCastException.
            array[i] = (Integer)vector.elementAt(i);
        }
        return array;
    }

    private static String[] toStringArray(final Vector vector) {
        final String[] array = new String[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        return array;
    }

    public static int indexOfByte(final byte[] array, final int value) {
        // -1 counts as not found without a search; values are compared with sign-extended bytes,
        // so only -128 to 127 can match.
        if (value == -1) {
            return -1;
        }
        for (int i = 0; i < array.length; ++i) {
            if (value == array[i]) {
                return i;
            }
        }
        return -1;
    }

    public static void stopLoop() {
        // run finishes the current frame, leaves its loop and calls exitApp.
        Engine.running = false;
    }

    public static void beginTransition(final boolean immediate, final int mode) {
        // Without immediate, state 2 runs 3 frames, then state 1 runs 3 more, then the transition
        // is idle, about 8 frames (400 ms) in all; with immediate the screen goes black in state
        // 3, which updateTransition never leaves, so it stays until beginFade is called.
        if (immediate) {
            Engine.transitionState = 3;
        }
        else {
            Engine.transitionFrames = 0;
            Engine.transitionState = 2;
        }
    }

    public static void beginFade(final boolean immediate) {
        // Immediate ends any transition at once; otherwise only the second phase (state 1) runs,
        // for 3 frames.
        if (immediate) {
            Engine.transitionState = 0;
        }
        else {
            Engine.transitionFrames = 0;
            Engine.transitionState = 1;
        }
    }

    private static void updateTransition() {
        if (Engine.transitionState == 1 || Engine.transitionState == 2) {
            // transitionFrames rises to 3 over three frames and the phase ends on the fourth;
            // state 2 becomes 3 and beginFade replaces that with 1 straight away, so paint never
            // sees state 3 on this path.
            if (Engine.transitionFrames > 2) {
                if (Engine.transitionState == 1) {
                    Engine.transitionState = 0;
                }
                else if (Engine.transitionState == 2) {
                    Engine.transitionState = 3;
                    beginFade(false);
                }
                // Each phase end also releases the level's script when a level exists.
                if (Engine.gameState != null) {
                    Engine.gameState.releaseScript();
                    return;
                }
            }
            else {
                ++Engine.transitionFrames;
                if (Engine.gameState != null) {
                    // During a phase the level is flagged for a full redraw each frame.
                    Level.needsRedraw = true;
                }
            }
        }
    }

    /**
     * The canvas is shown again. Sounds asked for now are refused (GameScreen.showNotify clears
     * paused afterwards), so the music is restarted by update() through musicResumePending.
     */
    public static void onShow() {
        Engine.instance.musicResumePending = true;
        Level.needsRedraw = true;
    }

    private static boolean isTransitioning() {
        if (Engine.transitionState != 0) {
            return true;
        }
        return false;
    }

    private static void paintTransition(final Graphics graphics) {
        // The clip is widened to the whole screen so the black fill or background covers it, then
        // restored for super.paint.
        setClipRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (Engine.transitionState == 3) {
            fillScreen(graphics, 0);
        }
        else if (Engine.transitionState == 1 || Engine.transitionState == 2) {
            paintBackground(graphics);
        }
        restoreClip(graphics);
    }

    // Linear blend of two RGB colours, step out of steps.
    public static int blendColor(final int from, final int to, final int step, final int steps) {
        // Each channel moves step/steps of the way with integer division: red from 0 to 200 at
        // step 1 of 4 gives 50. step at or below 0 returns from and at or above steps returns to,
        // so steps 0 never reaches the division; + binds tighter than << below.
        if (step <= 0) {
            return from;
        }
        if (step >= steps) {
            return to;
        }
        final int fromRed = from >> 16 & 0xFF;
        final int fromGreen = from >> 8 & 0xFF;
        final int fromBlue = from & 0xFF;
        return ((to >> 16 & 0xFF) - fromRed) * step / steps + fromRed << 16 | ((to >> 8 & 0xFF) - fromGreen) * step / steps + fromGreen << 8 | ((to & 0xFF) - fromBlue) * step / steps + fromBlue;
    }

    public static void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Saves the old clip before replacing it; pair each call with restoreClip.
        saveClip(graphics);
        graphics.setClip(x, y, width, height);
    }

    private static void saveClip(final Graphics graphics) {
        Engine.savedClipX = graphics.getClipX();
        Engine.savedClipY = graphics.getClipY();
        Engine.savedClipWidth = graphics.getClipWidth();
        Engine.savedClipHeight = graphics.getClipHeight();
    }

    public static void restoreClip(final Graphics graphics) {
        graphics.setClip(Engine.savedClipX, Engine.savedClipY, Engine.savedClipWidth, Engine.savedClipHeight);
    }

    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Comparisons are strict, so rectangles that only share an edge do not overlap: x1 0 with
        // width 10 and x2 10 give false.
        return x2 + w2 > x1 && x2 < x1 + w1 && y2 + h2 > y1 && y2 < y1 + h1;
    }

    public static boolean pointInRect(final int px, final int py, final int x, final int y, final int width, final int height) {
        // Strict on every side: a point on the border counts as outside.
        return px > x && px < x + width && py > y && py < y + height;
    }

    /**
     * Moves the view origin in position toward (targetX, targetY), first kept within min and max
     * minus the view size. Without snap it covers half the remaining distance per call: from 0
     * toward 100 the step is 50, or 8 with maxStep 8; maxStep -2 jumps the whole way and -1 leaves
     * the half step unlimited.
     */
    public static void layoutElement(final int[] position, final int viewWidth, final int viewHeight, final int minX, final int minY, final int targetX, final int targetY, final int maxX, final int maxY, final boolean snap, final boolean centerX, final boolean centerY, final int maxStep) {
        final int clampedX = Math.min(Math.max(targetX, minX), maxX - viewWidth);
        final int clampedY = Math.min(Math.max(targetY, minY), maxY - viewHeight);
        if (snap) {
            position[0] = clampedX;
            position[1] = clampedY;
        }
        else {
            int stepX = (clampedX - position[0]) / 2;
            int stepY;
            // A vertical half step above 10 pixels flags a full redraw; this test fires only for
            // positive steps.
            if ((stepY = (clampedY - position[1]) / 2) > 10) {
                Level.needsRedraw = true;
            }
            if (maxStep == -2) {
                stepX = clampedX - position[0];
                stepY = clampedY - position[1];
            }
            else if (maxStep != -1) {
                stepX = clamp(stepX, maxStep);
                stepY = clamp(stepY, maxStep);
            }
            // When halving leaves 0 but the view is still a pixel away (1/2 is 0 in integer
            // division), it snaps to the target so it cannot stall.
            if (stepX == 0 && position[0] != clampedX) {
                position[0] = clampedX;
                Level.needsRedraw = true;
            }
            else {
                position[0] += stepX;
            }
            if (stepY == 0 && position[1] != clampedY) {
                position[1] = clampedY;
                Level.needsRedraw = true;
            }
            else {
                position[1] += stepY;
            }
        }
        // Final bounds check; the centring below overrides it on each axis where asked.
        if (position[0] < minX) {
            position[0] = minX;
        }
        else if (position[0] + GameScreen.screenWidth > maxX) {
            position[0] = maxX - GameScreen.screenWidth;
        }
        if (position[1] < minY) {
            position[1] = minY;
        }
        else if (position[1] + viewHeight > maxY) {
            position[1] = maxY - viewHeight;
        }
        if (centerX) {
            // Centring uses only maxX and viewWidth (maxY and viewHeight below), ignoring the
            // minimum and the target.
            position[0] = (maxX - viewWidth) / 2;
        }
        if (centerY) {
            position[1] = (maxY - viewHeight) / 2;
        }
    }

    static {
        final char[] array = { 'C', 'd', '\u0096' };
        // Sound and vibration default to on until settings load, no track is remembered, and
        // gameMode is -1 until run sets 0.
        cheatSequence = new int[] { 4, 8, 4, 4, 8, 8, 16384 };
        Engine.cheatActive = false;
        Engine.lastMusic = -1;
        Engine.vibrationOn = true;
        Engine.soundOn = true;
        Engine.random = new Random();
        Engine.thumbnailsA = new ImageSet[5];
        Engine.thumbnailsB = new ImageSet[5];
        Engine.gameMode = -1;
        // These sizes set how many bytes records 1 and 2 can fill.
        Engine.savedFlags = new byte[3];
        Engine.ownedSlots = new byte[5];
        Engine.lastKeyReleased = 0;
        Engine.keyHoldFrames = 0;
        Engine.keyRepeating = false;
    }
}
