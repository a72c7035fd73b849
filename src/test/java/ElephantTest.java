import static org.junit.Assert.*;

import org.junit.Test;

/** J12: the elephant pushes a stone into the mud, where it sinks, and pulls the pull stone. */
public class ElephantTest {
    @Test
    public void pushIntoTheMudAndPull() throws Exception {
        Play play = Play.level(0);
        Object elephant = play.actor("elephantActor");
        Object stone = play.kind(5);
        play.place(elephant, 4, 6, 4);
        // The elephant pushes the stone down into the mud of row 7.
        play.phone.hold(Phone.DOWN, 1200);   // the stone reaches the mud of row 7
        play.phone.frames(2);
        // Two frames later the stone plays its sinking sequence, 6.
        assertEquals(6, play.sequence(stone));
        play.phone.frames(20);
        // After 20 more frames no kind-5 actor is left.
        assertNull(play.kind(5));

        Object pull = play.kind(36);
        play.place(elephant, 9, 4, 6);
        int before = play.x(pull);
        play.phone.press(Phone.FIRE);
        play.phone.frames(10);
        // The pull stone must have moved more than 8 pixels to the right.
        assertTrue(play.x(pull) > before + 8);
    }
}
