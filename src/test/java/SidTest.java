import static org.junit.Assert.*;

import org.junit.Test;

/** J14: the sloth slides across the vines only it may pass, climbs down, and uses its action. */
public class SidTest {
    @Test
    public void slideClimbAndAction() throws Exception {
        Play play = Play.level(2);
        Object sid = play.actor("sidActor");
        play.place(sid, 4, 4, 2);
        play.phone.hold(Phone.RIGHT, 600);
        // Sequence 11 is the slide on the vines.
        assertEquals(11, play.sequence(sid));   // on the vines over the water
        play.phone.hold(Phone.RIGHT, 2000);
        // Past 192 pixels, the left edge of column 8.
        assertTrue(play.x(sid) > 8 * 24);

        play.place(sid, 7, 7, 4);
        play.phone.hold(Phone.DOWN, 1500);
        // Past 204 pixels, the middle of row 8.
        assertTrue(play.y(sid) > 8 * 24 + 12);   // through the climbing tile in the wall of row 8

        play.phone.press(Phone.FIRE);
        assertEquals(19, play.sequence(sid));

        short[] tiles = (short[]) play.phone.get("Level", "tileIds");   // ice on both sides of two vine cells
        for (int col : new int[] {2, 3, 4, 7, 8, 9}) {
            // The map is row-major: cell (4, col) is at 4 * width + col; columns 5 and 6 keep
            // their vines.
            tiles[4 * play.phone.getInt("Level", "mapWidthTiles") + col] = 4;
        }
        play.place(sid, 4, 9, 6);
        play.phone.hold(Phone.LEFT, 4000);   // off the vines onto the ice, the held key still steers
        assertTrue(play.x(sid) < 4 * 24);

        Object tiger = play.phone.call("Level", "spawnActor", 2, 0, 2, 4, 6);   // any other leader
        // Made the leader first, so the walkability check is made for the tiger.
        play.phone.set("Level", "activeActor", tiger);
        assertEquals(false, play.phone.call("Level", "isWalkable", tiger, 4, 6));
    }
}
