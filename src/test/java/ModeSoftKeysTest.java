import static org.junit.Assert.*;

import org.junit.Test;

/** J26: with ms-skPos 1 the soft keys swap sides, so the left one goes back. */
public class ModeSoftKeysTest {
    @Test
    public void mirroredSoftKeysMakeTheLeftOneGoBack() throws Exception {
        Phone phone = new Phone("ms-skPos: 1");
        phone.toMainMenu(false);
        phone.choose(7);
        assertSame(phone.menu("helpMenu"), phone.menu());
        // With ms-skPos 1 the left soft key goes back.
        phone.press(Phone.SOFT_LEFT);
        assertSame(phone.menu("mainMenu"), phone.menu());
    }
}
