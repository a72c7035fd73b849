import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J10: exit asks first; yes ends the MIDlet and the phone goes back to its launcher. */
public class MenuExitTest {
    @Test
    public void yesEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.choose(10);
        assertSame(phone.menu("exitMenu"), phone.menu());
        // UP then FIRE answers yes.
        phone.press(Phone.UP, Phone.FIRE);
        // The MIDlet ends on the game thread, so the check waits for it.
        Thread.sleep(500);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
