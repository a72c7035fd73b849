/*
 * Starts a new game with sound on, then works each item of the pause menu by key presses. Resume
 * must bring back the same gameState with the music playing again, and restart must put a new
 * gameState in its place. Options and help open their menus, and the right soft key leaves them.
 * Quit, answered yes, ends on the main menu with gameState null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J21: the left soft key in a level opens the in-game menu, and each of its items works. */
public class MenuInGameTest {
    @Test
    public void resumeRestartOptionsHelpQuit() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(4);
        phone.waitMode(100);
        // Kept to tell a resumed level (the same object) from a restarted one (a new object).
        Object level = phone.get("Engine", "gameState");
        phone.press(Phone.SOFT_LEFT);
        assertSame(phone.menu("pauseMenu"), phone.menu());
        assertFalse(phone.musicPlaying());
        phone.press(Phone.FIRE); // resume
        assertEquals(100, phone.getInt("Engine", "gameMode"));
        assertSame(level, phone.get("Engine", "gameState"));
        assertTrue(phone.musicPlaying());
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE); // restart, yes
        phone.waitMode(100);
        assertNotSame(level, phone.get("Engine", "gameState"));
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertSame(phone.menu("optionsMenu"), phone.menu());
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertSame(phone.menu("helpMenu"), phone.menu());
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE); // quit, yes
        phone.frames(5);
        assertSame(phone.menu("mainMenu"), phone.menu());
        assertNull(phone.get("Engine", "gameState"));
    }
}
