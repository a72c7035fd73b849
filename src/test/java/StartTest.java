/*
 * Checks that launch stops at the sound question, and that answering it opens the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionSplashThenMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.waitMode(10);
        assertSame(phone.menu("soundPromptMenu"), phone.menu());
        phone.toMainMenu(true);
        assertSame(phone.menu("mainMenu"), phone.menu());
    }
}
