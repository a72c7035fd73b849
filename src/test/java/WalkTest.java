import static org.junit.Assert.*;

import org.junit.Test;

/** J11: the leader walks with the d-pad, walls stop it, the camera follows, the HUD is drawn. */
public class WalkTest {
    @Test
    public void walkingTurnsMovesStopsAtWallsAndTheCameraFollows() throws Exception {
        Play play = Play.level(0);
        Object elephant = play.actor("elephantActor");
        play.place(elephant, 2, 2, 4);
        int camera = ((int[]) play.phone.get("Level", "cameraOffset"))[0];

        play.phone.hold(Phone.RIGHT, 1500);
        assertEquals(2, ((byte[]) play.phone.get(elephant, "flags"))[1]);
        // 140 pixels is more than 80 pixels right of the start at 60.
        assertTrue(play.x(elephant) > 2 * 24 + 12 + 80);
        assertTrue(((int[]) play.phone.get("Level", "cameraOffset"))[0] > camera);

        play.phone.hold(Phone.UP, 1500);
        play.phone.frames(2);
        int y = play.y(elephant);
        // Between 24 and 48 pixels is row 1, just under the wall of row 0.
        assertTrue("stopped under the wall of row 0, at " + y, y > 24 && y < 24 + 24);
        assertEquals(0, play.sequence(elephant));   // standing, facing up

        play.phone.set("Level", "needsRedraw", true);
        play.phone.frames(3);
        assertEquals(false, play.phone.get("Level", "needsRedraw"));   // drawHud drew the strip

        short[] tiles = (short[]) play.phone.get("Level", "tileIds");   // a hole in the map
        // Clears the tile under the elephant; the frame counter must still advance afterwards.
        tiles[(y / 24) * play.phone.getInt("Level", "mapWidthTiles") + play.x(elephant) / 24] = -1;
        int frame = play.phone.getInt("Engine", "frameCount");
        play.phone.frames(3);
        assertTrue(play.phone.getInt("Engine", "frameCount") > frame);
    }
}
