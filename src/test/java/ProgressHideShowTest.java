import static org.junit.Assert.*;

import org.junit.Test;

/** J22: hidden, the level pauses on "press any key"; shown again, a key resumes it with music. */
public class ProgressHideShowTest {
    @Test
    public void hiddenLevelPausesAndResumesWithMusic() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(4);
        phone.waitMode(100);
        // Gameplay mode 100 must drop to mode 4, the paused "press any key" state.
        phone.hide(true);
        phone.waitMode(4);
        assertEquals(4, phone.getInt("Engine", "gameMode"));
        assertFalse(phone.musicPlaying());
        phone.hide(false);
        // Being shown again must not resume by itself; only the key below returns to mode 100.
        phone.frames(5);
        assertEquals(4, phone.getInt("Engine", "gameMode"));
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertEquals(100, phone.getInt("Engine", "gameMode"));
        assertTrue(phone.musicPlaying());
    }
}
