import static org.junit.Assert.*;

import org.junit.Test;

/** J16: # hands the view to the pointer, the d-pad moves it over the map, # gives it back. */
public class ObserveTest {
    @Test
    public void poundTogglesThePointer() throws Exception {
        Play play = Play.level(3);
        Object leader = play.phone.get("Level", "activeActor");
        Object pointer = play.phone.get("Level", "pointerActor");
        // # hands the view to the pointer.
        play.phone.press(Phone.POUND);
        assertEquals(true, play.phone.get("Level", "possessing"));
        // The camera now follows the pointer.
        assertSame(pointer, play.actor("cameraTarget"));
        int x = play.x(pointer);
        play.phone.hold(Phone.RIGHT, 500);
        assertTrue(play.x(pointer) > x);
        // An owned script whose area condition fails with a message waits while the pointer is out.
        int[][] found = ((int[][][]) play.phone.get(play.level, "scriptTable"))[1];
        found[0][2] = 100;
        found[1][6] = 58;
        found[1][7] = 1;
        play.phone.frames(5);
        play.phone.press(Phone.POUND);
        // # again gives the view back to the leader.
        assertEquals(false, play.phone.get("Level", "possessing"));
        assertSame(leader, play.phone.get("Level", "activeActor"));
    }
}
