import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J6: sound on/off stops and plays the music and flips its label; the vibration label flips too
 * (kept after a restart: ProgressKeptTest).
 */
public class MenuOptionsTest {
    @Test
    public void soundAndVibrationFlip() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.frames(5);
        assertTrue(phone.musicPlaying());
        phone.choose(6);
        String[] items = (String[]) phone.get(phone.menu(), "items");
        // Strings 21 and 22 are the two labels of the sound item.
        assertEquals(phone.text(21), items[0]);
        phone.press(Phone.FIRE);
        phone.frames(2);
        // items is the array read before FIRE; the label changed in that same array.
        assertEquals(phone.text(22), items[0]);
        assertFalse(phone.musicPlaying());
        // FIRE turns sound back on and SOFT_RIGHT leaves the options; the music plays again.
        phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        phone.frames(5);
        assertTrue(phone.musicPlaying());
        phone.choose(6);
        phone.press(Phone.DOWN, Phone.FIRE);
        // The vibration item now shows string 24.
        assertEquals(phone.text(24), items[1]);
    }
}
