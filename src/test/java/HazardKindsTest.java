import static org.junit.Assert.*;

import org.junit.Test;

/** J18, level 1: the stones falling in the discovery area and the fire wall both cost health. */
public class HazardKindsTest {
    @Test
    public void fallingStonesAndFire() throws Exception {
        Play play = Play.level(1);
        Object tiger = play.actor("tigerActor");
        play.place(tiger, 2, 12, 2);   // inside the area of rows 1-3, columns 10-14
        // Waits up to 40 x 5 frames for the first hit and stops as soon as health leaves 8.
        for (int i = 0; i < 40 && play.health(tiger) == 8; i++) {
            play.phone.frames(5);
        }
        assertEquals(7, play.health(tiger));

        // Lets the stun from the stone end before the next hazard.
        play.phone.frames(20);
        play.place(tiger, 7, 10, 2);
        int health = play.health(tiger);
        play.phone.hold(Phone.RIGHT, 400);   // into the fire wall of column 11
        play.phone.frames(25);
        assertTrue(play.health(tiger) < health);
    }
}
