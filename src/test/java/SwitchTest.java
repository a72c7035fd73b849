import static org.junit.Assert.*;

import org.junit.Test;

/** J15: on levels 3 and up, * hands the lead to the next friend, and a bubble names it. */
public class SwitchTest {
    @Test
    public void starCyclesTheLeader() throws Exception {
        Play play = Play.level(3);
        Object[] order = {play.actor("sidActor"), play.actor("elephantActor"), play.actor("tigerActor")};
        int[] bubble = {47, 45, 46};
        assertSame(order[2], play.phone.get("Level", "activeActor"));
        for (int i = 0; i < 3; i++) {
            play.phone.press(Phone.STAR);
            assertSame(order[i], play.phone.get("Level", "activeActor"));
            String[][] text = (String[][]) play.phone.get(play.actor("chaseActor"), "texts");
            assertEquals(play.phone.text(bubble[i]), text[0][0]);
            play.phone.frames(25);
        }
    }
}
