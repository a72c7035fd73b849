import static org.junit.Assert.*;

import org.junit.Test;

/** J15: on levels 3 and up, * hands the lead to the next friend, and a bubble names it. */
public class SwitchTest {
    @Test
    public void starCyclesTheLeader() throws Exception {
        Play play = Play.level(3);
        Object[] order = {play.actor("sidActor"), play.actor("elephantActor"), play.actor("tigerActor")};
        // Text ids of the bubbles that name sid, the elephant and the tiger, in the order the star
        // gives.
        int[] bubble = {47, 45, 46};
        // The tiger leads at the start, so the first press wraps round to sid.
        assertSame(order[2], play.phone.get("Level", "activeActor"));
        for (int i = 0; i < 3; i++) {
            play.phone.press(Phone.STAR);
            assertSame(order[i], play.phone.get("Level", "activeActor"));
            String[][] text = (String[][]) play.phone.get(play.actor("chaseActor"), "texts");
            assertEquals(play.phone.text(bubble[i]), text[0][0]);
            play.phone.frames(25);
        }
        // The intro's bubble names the generic player: run again after a switch, it is the new leader's.
        play.phone.press(Phone.STAR);
        play.phone.frames(25);
        int[][] intro = ((int[][][]) play.phone.get(play.level, "scriptTable"))[0];
        for (int[] command : intro) {
            // Only commands of kind 6 are run again.
            if (command[0] == 6) {
                play.phone.invoke(play.level, "executeCommand", intro, command);
            }
        }
        assertSame(order[0], play.actor("pendingActor"));
    }
}
