/*
 * Checks that the main menu's cursor wraps from the first item to the last with UP and back to 0
 * with DOWN. It also checks that help opens helpMenu and that the right soft key returns the same
 * menu object.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J3: the main menu's cursor wraps both ways, select opens the item's screen, back returns. */
public class MenuTest {
    @Test
    public void cursorWrapsSelectOpensBackReturns() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        Object main = phone.menu("mainMenu");
        int last = ((String[]) phone.get(main, "items")).length - 1;
        phone.press(Phone.UP);
        assertEquals(last, phone.get(main, "selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get(main, "selectedIndex"));
        phone.choose(7);
        assertSame(phone.menu("helpMenu"), phone.menu());
        phone.press(Phone.SOFT_RIGHT);
        assertSame(main, phone.menu());
        // Strings entry 3 must not be among the main menu's items.
        assertFalse(java.util.Arrays.asList((String[]) phone.get(main, "items")).contains(phone.text(3)));
    }
}
