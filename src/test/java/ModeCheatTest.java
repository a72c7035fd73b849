import static org.junit.Assert.*;

import org.junit.Test;

/** J27: the cheat sequence stays locked behind the licence check, which answers trial. */
public class ModeCheatTest {
    @Test
    public void cheatSequenceDoesNothingOnATrialCopy() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        // The cheat key sequence, entered on the main menu.
        phone.press(Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.KEY0);
        phone.frames(3);
        assertFalse((Boolean) phone.get("Engine", "cheatActive"));
        // The main menu keeps its title, string 85.
        assertEquals(phone.text(85), phone.get(phone.menu("mainMenu"), "title"));
    }
}
