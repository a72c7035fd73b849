import static org.junit.Assert.*;

import org.junit.Test;

/** J24: the title music plays in the menus, and a level's music plays each time the level starts. */
public class SoundTest {
    @Test
    public void levelMusicPlaysAgainAfterItEnded() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        assertTrue(phone.musicPlaying());
        // Stopping the effects keeps the music that started after the looping effect.
        phone.call("SoundPlayer", "play", 131086);
        phone.call("SoundPlayer", "play", 131075);
        phone.call("SoundPlayer", "stopPlayer", false);
        assertTrue(phone.musicPlaying());
        phone.choose(4);
        phone.waitMode(100);
        phone.frames(2);
        assertTrue(phone.musicPlaying());
        // The phone closes the short level track at its end; a restart of the level plays it again.
        for (int i = 0; i < 100 && phone.musicPlaying(); i++) {
            Thread.sleep(50);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.choose(13);
        phone.choose(17);
        phone.waitMode(100);
        phone.frames(2);
        assertTrue(phone.musicPlaying());
    }
}
