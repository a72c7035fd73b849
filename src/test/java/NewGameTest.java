/*
 * Checks that New game with no progress goes straight to the loading screen (screenState 1) and
 * then to level 0 with music 4. It then forces maxLevelReached to 3, and New game must first ask
 * in newGameMenu; yes resets progress to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J4: New game starts level 0 at once; with progress the erase confirm asks first. */
public class NewGameTest {
    @Test
    public void newGameLoadsLevelZeroAfterTheEraseConfirm() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(4);
        assertEquals(1, phone.getInt("Engine", "screenState"));   // the loading screen
        phone.waitMode(100);
        assertEquals(0, phone.getInt("Level", "levelIndex"));
        assertEquals(1, phone.get(phone.get("Level", "activeActor"), "kind"));
        assertEquals(4, phone.getInt("Engine", "lastMusic"));   // level 0's music
        assertNotNull(phone.get("Level", "tileIds"));

        phone.press(Phone.SOFT_LEFT);
        phone.choose(2);
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitMode(10);
        // The main menu is rebuilt and pushed again, so that it is made from the new
        // maxLevelReached value.
        phone.set("Level", "maxLevelReached", 3);
        phone.call("Engine", "buildMainMenu");
        phone.call("Engine", "pushMenu", phone.menu("mainMenu"));
        phone.choose(4);
        assertSame(phone.menu("newGameMenu"), phone.menu());
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitMode(100);
        assertEquals(0, phone.getInt("Level", "levelIndex"));
        assertEquals(0, phone.getInt("Level", "maxLevelReached"));
    }
}
