import static org.junit.Assert.*;

import org.junit.Test;

/** J5: the level select lists levels 0 to the highest reached and plays the one chosen. */
public class LevelSelectTest {
    @Test
    public void choosingALevelPlaysIt() throws Exception {
        Play play = Play.level(2);
        String[] items = (String[]) play.phone.get(play.phone.menu("levelMenu"), "items");
        // Reaching level 2 lists levels 0, 1 and 2.
        assertEquals(3, items.length);
        assertEquals(2, play.phone.getInt("Level", "levelIndex"));
        // Level 2 starts with Sid as the leader.
        assertSame(play.actor("sidActor"), play.phone.get("Level", "activeActor"));
    }
}
