import static org.junit.Assert.*;

import org.junit.Test;

/** J23: the highest level and the vibration option come back after a restart (shop: MenuShopTest). */
public class ProgressKeptTest {
    @Test
    public void progressSurvivesRestart() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        ((byte[]) phone.get("Engine", "savedFlags"))[0] = 2;
        phone.choose(9); // leaving the shop saves it, as a level load does
        phone.press(Phone.SOFT_RIGHT);
        phone.choose(6);
        // DOWN then FIRE in this menu turns vibration off, which must outlive the restart.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.restart();
        phone.toMainMenu(false);
        assertFalse((Boolean) phone.get("Engine", "vibrationOn"));
        phone.choose(3);
        assertEquals(3, ((String[]) phone.get(phone.menu("levelMenu"), "items")).length);
    }
}
