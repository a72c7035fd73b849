import static org.junit.Assert.*;

import org.junit.Test;

/** J20: finding the friend completes the level: results, money saved, then the ending after 8. */
public class LevelCompleteTest {
    @Test
    public void lastLevelEndsWithTheEndingAndTheMainMenu() throws Exception {
        Play play = Play.level(8);
        Object leader = play.phone.get("Level", "activeActor");
        Object bonus = play.kind(14);
        // Map pixels / 24 give the bonus's row and column; the leader stands one column to its
        // left.
        play.place(leader, play.y(bonus) / 24, play.x(bonus) / 24 - 1, 2);
        play.phone.hold(Phone.RIGHT, 300);   // takes the bonus
        play.phone.frames(30);
        assertEquals(1, play.phone.get(play.level, "bonusCount"));

        play.place(leader, 7, 10, 2);   // into the trigger area by the friend
        play.phone.press(Phone.FIRE);
        play.phone.frames(30);
        assertEquals(true, play.phone.get("Level", "completed"));
        assertEquals(true, play.phone.get("Level", "gameOver"));   // the results screen
        play.phone.press(Phone.FIRE);
        play.phone.frames(3);
        // savedFlags[1] holds the money, and the one bonus taken adds 1.
        assertEquals(1, ((byte[]) play.phone.get("Engine", "savedFlags"))[1]);   // the money
        play.phone.waitMode(6);
        // The ending has three screens, each closed with FIRE.
        for (int i = 0; i < 3; i++) {
            play.phone.frames(15);
            play.phone.press(Phone.FIRE);
        }
        play.phone.waitMode(10);
        assertSame(play.phone.menu("mainMenu"), play.phone.menu());
    }
}
