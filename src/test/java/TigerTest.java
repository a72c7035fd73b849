import static org.junit.Assert.*;

import org.junit.Test;

/** J13: the tiger jumps the river from its take-off tile, runs on a double press, strikes the rhino. */
public class TigerTest {
    @Test
    public void jumpRunAndStrike() throws Exception {
        Play play = Play.level(1);
        Object tiger = play.actor("tigerActor");
        play.place(tiger, 5, 6, 2);
        play.phone.hold(Phone.RIGHT, 300);   // onto the take-off tile at column 7
        play.phone.frames(12);
        // 9 * 24 pixels or more puts the tiger past the river of column 8.
        assertEquals(9, play.x(tiger) / 24);   // over the river of column 8

        // Two presses in a row make the double press that starts the run.
        play.phone.hold(Phone.RIGHT, 80);
        play.phone.hold(Phone.RIGHT, 200);
        // 1792 >> 8 is 7 pixels a tick.
        assertEquals(1792, play.phone.get(tiger, "velX"));   // 7 px a tick, the run
        assertEquals(13, play.sequence(tiger));

        Object rhino = play.kind(22);
        play.place(tiger, 5, 12, 2);
        play.place(rhino, 5, 13, 6);
        play.phone.press(Phone.FIRE);
        play.phone.frames(2);
        // Any hit counts as a strike, since the check is only that health is below 3.
        assertTrue(play.health(rhino) < 3);
    }
}
