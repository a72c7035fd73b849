import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J25: with ms-demoMode 1 the demo menu starts the demo at level 0, and its last level ends on
 * the end-of-demo screen.
 */
public class ModeDemoTest {
    @Test
    public void demoMenuPlaysFromLevelZeroAndEndsOnTheEndOfDemoScreen() throws Exception {
        // The added descriptor properties turn on the demo mode.
        Phone phone = new Phone("ms-demoMode: 1", "ms-demoUrl: http://example.com/full");
        phone.toMainMenu(false);
        String[] items = (String[]) phone.get(phone.menu(), "items");
        // In demo mode the main menu starts with strings 92 and 86.
        assertEquals(phone.text(92), items[0]);
        assertEquals(phone.text(86), items[1]);
        phone.choose(86);
        phone.press(Phone.FIRE);
        phone.waitMode(100);
        assertEquals(0, phone.getInt("Level", "levelIndex"));
        // Winning the demo's last level, level 2, ends the demo.
        phone.set("Level", "levelIndex", 2);
        Object level = phone.get("Engine", "gameState");
        // Collecting everything wins the level.
        phone.set(level, "collectedCount", phone.get(level, "collectedTotal"));
        phone.frames(30);
        // FIRE leaves the results screen.
        phone.press(Phone.FIRE);
        phone.frames(5);
        assertSame(phone.menu("demoBuyMenu"), phone.menu());
    }
}
