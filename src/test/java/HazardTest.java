/*
 * Checks on level 3 that walking the tiger right over the hazard leaves it at 7 health. It then
 * checks that the same walk at 1 health empties it, ends the level as failed, and loads level 3
 * again with failCount raised to 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J18: hazards stun and cost health; at 0 health the level fails and restarts with a retry. */
public class HazardTest {
    @Test
    public void spikesCostHealthAndAnEmptyHeartRestartsTheLevel() throws Exception {
        Play play = Play.level(3);
        Object tiger = play.actor("tigerActor");
        play.place(tiger, 7, 5, 2);
        play.phone.hold(Phone.RIGHT, 400);   // over the spineball of column 6
        play.phone.hold(Phone.RIGHT, 400);
        play.phone.frames(25);
        assertEquals(7, play.health(tiger));

        // Zeroed first, so the check of 1 at the end counts only this failure.
        play.phone.set("Level", "failCount", 0);
        java.lang.reflect.Field health = tiger.getClass().getField("health");
        health.set(tiger, 1);
        play.place(tiger, 7, 5, 2);
        play.phone.hold(Phone.RIGHT, 800);
        // endTick stays -1 until the level ends; the loop stops after 20 frames, so the test
        // cannot hang.
        for (int i = 0; i < 20 && play.phone.getInt("Level", "endTick") == -1; i++) {
            play.phone.frames(1);
        }
        assertEquals(0, play.health(tiger));
        assertTrue(play.phone.getInt("Level", "endTick") != -1);   // "level failed" shows
        assertEquals(false, play.phone.get("Level", "completed"));
        // Waits for mode 20 and then 100; each wait gives up after 30 s, so a stall fails the
        // checks below.
        play.phone.waitMode(20);
        play.phone.waitMode(100);
        assertEquals(1, play.phone.getInt("Level", "failCount"));
        assertEquals(3, play.phone.getInt("Level", "levelIndex"));
    }
}
