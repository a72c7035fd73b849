import static org.junit.Assert.*;

import org.junit.Test;

/** J2: with ms-multiLang 1 the language menu lists multi.dat, and the start goes on in the chosen language. */
public class ModeLanguageTest {
    @Test
    public void languageMenuThenStartInTheChosenLanguage() throws Exception {
        Phone phone = new Phone("ms-multiLang: 1");
        phone.waitMode(10);
        assertSame(phone.get(phone.get("Engine", "instance"), "languageMenu"), phone.menu());
        // Gives the language menu time to draw before the keys come.
        phone.frames(10);
        // Chooses the second language.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.toMainMenu(false);
        assertSame(phone.menu("mainMenu"), phone.menu());
        // Strings now come from the chosen language.
        assertEquals("Neues Spiel", ((String[]) phone.get(phone.menu(), "items"))[0]);
    }
}
