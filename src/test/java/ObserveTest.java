import static org.junit.Assert.*;

import org.junit.Test;

/** J16: # hands the view to the pointer, the d-pad moves it over the map, # gives it back. */
public class ObserveTest {
    @Test
    public void poundTogglesThePointer() throws Exception {
        Play play = Play.level(3);
        Object leader = play.phone.get("Level", "activeActor");
        Object pointer = play.phone.get("Level", "pointerActor");
        play.phone.press(Phone.POUND);
        assertEquals(true, play.phone.get("Level", "possessing"));
        assertSame(pointer, play.actor("cameraTarget"));
        int x = play.x(pointer);
        play.phone.hold(Phone.RIGHT, 500);
        assertTrue(play.x(pointer) > x);
        play.phone.press(Phone.POUND);
        assertEquals(false, play.phone.get("Level", "possessing"));
        assertSame(leader, play.phone.get("Level", "activeActor"));
    }
}
