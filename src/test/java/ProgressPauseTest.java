/*
 * Drives a running level through the MIDlet lifecycle calls themselves and checks that pauseApp
 * stops the music and startApp plus a key brings it back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** J22 as MicroEmulator's window does it: minimized, pauseApp; restored, startApp. */
public class ProgressPauseTest {
    @Test
    public void pausedLevelResumesWithMusic() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(true);
        phone.choose(4);
        phone.waitMode(100);
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        phone.waitMode(4);
        assertFalse(phone.musicPlaying());
        access.startApp();
        // The fire press after startApp is what the test expects to leave the pause and restart
        // the music.
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertEquals(100, phone.getInt("Engine", "gameMode"));
        assertTrue(phone.musicPlaying());
    }
}
