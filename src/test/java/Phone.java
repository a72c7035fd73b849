import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game as the phone runs it: MicroEmulator without a display, a 240x320 device, the
 * game's descriptor, and the MIDlet class named in it. The game's classes are loaded by the
 * emulator's MIDlet class loader, so tests read them through that loader. The record store lives
 * in memory as long as this Phone, so a MIDlet restarted on it finds what the last run saved.
 */
final class Phone {
    /**
     * Negative key codes as MicroEmulator delivers them for the d-pad and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Character codes of '*', '#' and '0'.
     */
    static final int STAR = 42, POUND = 35, KEY0 = 48;

    private final Common emulator;
    private final List<String> args;
    private MIDlet midlet;

    /** jadLines are descriptor properties added to the game's own, such as "ms-demoMode: 1". */
    Phone(String... jadLines) throws Exception {
        // Keeps the emulator's log out of the test output.
        org.microemu.log.Logger.removeAllAppenders();
        Headless headless = new Headless();
        // Headless keeps its Common in a private field; reflection reaches it so the tests can
        // drive the MIDlet.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        // A temporary descriptor: the game's own lines, then the extra lines.
        java.io.File jad = java.io.File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        List<String> lines = new ArrayList<String>(java.nio.file.Files.readAllLines(new java.io.File("target/game.jad").toPath()));
        lines.addAll(Arrays.asList(jadLines));
        java.nio.file.Files.write(jad.toPath(), lines);
        // "--rms memory" keeps the record store in memory, so it lives as long as this Phone.
        args = Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "Main");
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(new ArrayList<String>(args), device, J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet (again), with fresh classes and the same record store. */
    void start() throws Exception {
        emulator.initMIDlet(true);
        // Waits up to 100 x 50 ms = 5 s for the MIDlet to exist.
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        // Waits up to 10 s for the Engine canvas.
        waitFor("Engine", "instance");
    }

    Class<?> game(String className) throws Exception {
        // The game's classes must come from the MIDlet's loader; the test's own loader would give
        // separate copies with their own statics.
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String name) throws Exception {
        Field field = game(className).getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only; pass null as the target.
        return field.get(null);
    }

    Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Calls a method of one of the game's objects. */
    Object invoke(Object target, String name, Object... args) throws Exception {
        // Takes the first method with this name and argument count; getDeclaredMethods gives no
        // set order among overloads of equal count.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception {
        Field field = game(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    Object call(String className, String name, Object... args) throws Exception {
        for (Method m : game(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The string the game shows for a strings-table index. */
    String text(int index) throws Exception {
        return ((String[]) get("Engine", "strings"))[index];
    }

    /** The current menu, or null. */
    Object menu() throws Exception {
        return get("Engine", "currentMenu");
    }

    Object menu(String name) throws Exception {
        return get("Engine", name);
    }

    /** A key press as the phone delivers it: pressed, held for two frames, released. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is held 120 ms and followed by a 150 ms gap, so two presses of the same key
            // stay apart.
            hold(key, 120);
            Thread.sleep(150);
        }
    }

    void hold(int key, int ms) throws Exception {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
    }

    void frames(int count) throws Exception {
        int end = getInt("Engine", "frameCount") + count;
        // Waits at most count x 4 x 50 ms and returns without failing if the frames never come.
        for (int i = 0; i < count * 4 && getInt("Engine", "frameCount") < end; i++) {
            Thread.sleep(50);
        }
    }

    void waitFor(String className, String name) throws Exception {
        // Waits up to 200 x 50 ms = 10 s and returns silently if the field stays null.
        for (int i = 0; i < 200 && get(className, name) == null; i++) {
            Thread.sleep(50);
        }
    }

    /** Waits up to 30 s for the game mode. */
    void waitMode(int mode) throws Exception {
        // Returns silently on a timeout; the caller's assertions then report the wrong state.
        for (int i = 0; i < 600 && getInt("Engine", "gameMode") != mode; i++) {
            Thread.sleep(50);
        }
    }

    /** From a fresh start: answers the sound question, passes the splash, opens the main menu. */
    void toMainMenu(boolean sound) throws Exception {
        waitMode(10);
        // UP answers yes to sound and DOWN answers no.
        press(sound ? UP : DOWN, FIRE);
        waitMode(5);
        // Mode 5 is the splash; FIRE is pressed until it moves on.
        while (getInt("Engine", "gameMode") == 5) {
            press(FIRE);
            frames(5);
        }
    }

    /** Selects the main-menu item with this strings index. */
    void choose(int textIndex) throws Exception {
        String[] items = (String[]) get(menu(), "items");
        // The match is by exact text, so it depends on the current language.
        int target = Arrays.asList(items).indexOf(text(textIndex));
        if (target < 0) {
            throw new AssertionError("no item " + text(textIndex) + " in " + Arrays.toString(items));
        }
        // Only DOWN is pressed, relying on the cursor wrapping past the last item.
        while (((Integer) get(menu(), "selectedIndex")) != target) {
            press(DOWN);
        }
        press(FIRE);
        frames(3);
    }

    /** The phone hides the MIDlet (another screen to the front) or shows it again. */
    void hide(boolean hidden) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        // A Form in front hides the canvas; the Engine instance is the canvas to show again.
        display.setCurrent(hidden ? new javax.microedition.lcdui.Form("") : (javax.microedition.lcdui.Displayable) get("Engine", "instance"));
        Thread.sleep(300);
    }

    /**
     * Ends the MIDlet as the phone does and starts it again once its game thread is over. start
     * alone races that thread, whose closing notifyDestroyed can end the new MIDlet.
     */
    void restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Finds the thread running Engine.run by its stack and joins it for up to 5 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("Engine") && frame.getMethodName().equals("run")) {
                    thread.join(5000);
                }
            }
        }
        start();
    }

    /** Whether the game's music player is playing. */
    boolean musicPlaying() throws Exception {
        javax.microedition.media.Player music = (javax.microedition.media.Player) get("SoundPlayer", "midiPlayer");
        return music != null && music.getState() == javax.microedition.media.Player.STARTED;
    }

    void stop() {
        // Common.dispose is static and ends the emulator for every Phone.
        Common.dispose();
    }
}
