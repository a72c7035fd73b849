import static org.junit.Assert.*;

import org.junit.Test;

/** J7: the help text scrolls down and up with the keys, and back returns to the main menu. */
public class MenuHelpTest {
    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        phone.choose(7);
        phone.hold(Phone.DOWN, 400);
        phone.frames(2);
        // scrollY goes below 0 as the text moves up.
        assertTrue(phone.getInt("MenuScreen", "scrollY") < 0);
        phone.hold(Phone.UP, 400);
        phone.frames(2);
        // Scrolling up stops at 0, even when the key is held longer than needed.
        assertEquals(0, phone.getInt("MenuScreen", "scrollY"));
        phone.press(Phone.SOFT_RIGHT);
        assertSame(phone.menu("mainMenu"), phone.menu());
    }
}
