/*
 * Puts money into savedFlags, buys one item and is refused another in the shop. It then restarts
 * the MIDlet on the same in-memory record store to see that the money and the owned slot were
 * saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J9: buy with enough money, refuse with too little, and keep both after a restart. */
public class MenuShopTest {
    @Test
    public void buyRefuseAndKeep() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        byte[] money = (byte[]) phone.get("Engine", "savedFlags");
        money[1] = 30;
        money[2] = 1;
        phone.choose(9);
        phone.press(Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(1, ((byte[]) phone.get("Engine", "ownedSlots"))[1]);
        // Byte 2 holds hundreds and byte 1 units: 1*100+30 = 130 before and 70 after, so the item
        // in slot 1 cost 60.
        assertEquals(70, money[2] * 100 + money[1]);
        phone.press(Phone.LEFT, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue((Boolean) phone.get("MenuScreen", "lowCashShown"));
        assertEquals(0, ((byte[]) phone.get("Engine", "ownedSlots"))[0]);
        phone.press(Phone.SOFT_RIGHT);
        phone.restart();
        phone.toMainMenu(false);
        phone.choose(9);
        money = (byte[]) phone.get("Engine", "savedFlags");
        assertEquals(70, money[2] * 100 + money[1]);
        assertEquals(1, ((byte[]) phone.get("Engine", "ownedSlots"))[1]);
    }
}
