/*
 * Starts level 4, checks its limit and a falling clock, then spends the limit and expects a
 * failed, not completed, end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J19: level 4's clock counts down from its levelTimes entry; at 0 the level fails. */
public class TimeLimitTest {
    @Test
    public void theClockRunsOut() throws Exception {
        Play play = Play.level(4);
        assertEquals(1200, play.phone.getInt("Level", "timeLimit"));
        int left = play.phone.getInt("Level", "timeLeft");
        play.phone.frames(10);
        assertTrue(play.phone.getInt("Level", "timeLeft") < left);

        // Moving timeStart back by the whole 1200 limit makes timeLeft run out within a few frames
        // instead of waiting.
        play.phone.set("Level", "timeStart", play.phone.getInt("Level", "timeStart") - 1200);
        play.phone.frames(3);
        assertTrue(play.phone.getInt("Level", "endTick") != -1);
        assertEquals(false, play.phone.get("Level", "completed"));
        play.phone.waitMode(20);
        play.phone.waitMode(100);
        assertEquals(1, play.phone.getInt("Level", "failCount"));
    }
}
