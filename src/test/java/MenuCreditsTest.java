import static org.junit.Assert.*;

import org.junit.Test;

/** J8: the credits show the MIDlet-Version in place of ^ and scroll by themselves. */
public class MenuCreditsTest {
    @Test
    public void creditsScrollWithVersion() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        phone.choose(8);
        String text = ((String[]) phone.get(phone.menu("creditsMenu"), "items"))[0];
        // The version comes from the descriptor through getAppProperty.
        assertTrue(text.contains((String) phone.call("Engine", "getAppProperty", "MIDlet-Version")));
        assertEquals(-1, text.indexOf('^'));
        phone.frames(10);
        // The credits text has been split into lines.
        assertTrue(phone.getInt("MenuScreen", "lineCount") > 0);
        // The text rises one pixel a frame from the tick the credits opened.
        assertTrue(phone.getInt("Engine", "frameCount") - phone.getInt("MenuScreen", "lastTick") >= 10);
    }
}
