import static org.junit.Assert.*;

import org.junit.Test;

/** J17: level 0's script: bubbles paged with fire, the camera, a message box, a trigger area. */
public class ScriptTest {
    static String bubble(Phone phone, Object level) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : ((String[][]) phone.get(phone.get(level, "chaseActor"), "texts"))[0]) {
            // Joins the lines of the first page with single spaces; no lines give "".
            text.append(text.length() == 0 ? "" : " ").append(line);
        }
        return text.toString();
    }

    @Test
    public void levelZeroScriptRunsToTheFoundFriend() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        phone.choose(4);
        phone.waitMode(100);
        phone.frames(10);
        Object level = phone.get("Engine", "gameState");
        Object elephant = phone.get(level, "elephantActor");
        // 60 pixels is the middle of column 2.
        assertEquals(2 * 24 + 12, (Integer) phone.get(elephant, "posX") >> 8);   // placed by the script
        assertEquals(phone.text(55), bubble(phone, level));
        phone.press(Phone.FIRE);
        phone.frames(40);
        // The key must be an Integer for the Hashtable lookup; 100 is boxed.
        Object friend = ((java.util.Hashtable) phone.get("Level", "actorsById")).get(100);
        assertSame(friend, phone.get(level, "cameraTarget"));
        assertEquals(phone.text(58), bubble(phone, level));
        phone.press(Phone.FIRE);
        phone.frames(40);
        assertNotNull(phone.get(level, "bossActor"));   // the message box
        phone.press(Phone.FIRE);
        phone.frames(5);
        assertNull(phone.get(level, "bossActor"));

        // A failing area condition that carries a message shows it over the leader.
        int[][] found = ((int[][][]) phone.get(level, "scriptTable"))[1];
        // Gives the area condition a message for as long as the field is set; restored to -1 below
        // so the later steps run as the script was.
        found[1][6] = 58;
        phone.frames(5);
        assertSame(elephant, phone.get(level, "pendingActor"));
        found[1][6] = -1;
        phone.press(Phone.FIRE);

        // Compared as boxed Integers, so the field must hold an int.
        assertEquals(0, phone.get(level, "collectedCount"));
        phone.invoke(elephant, "setTile", 11, 12);   // into the trigger area by the friend
        phone.frames(5);
        assertEquals(phone.text(57), bubble(phone, level));
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertEquals(1, phone.get(level, "collectedCount"));

        // Deleting an area stops every script that waits on it, also two in a row.
        phone.invoke(elephant, "setTile", 2, 2);
        // Both scripts wait on the same area row, found[1], so deleting that area must stop both.
        int[][] first = {{2, 1, -1, 0, 0, -1, 0, 0}, found[1]}, second = {{2, 1, -1, 0, 0, -1, 0, 0}, found[1]};
        java.util.Vector scripts = (java.util.Vector) phone.get(level, "scripts");
        scripts.addAll(java.util.Arrays.asList(first, second, new int[][] {{3, 1, -1, 0, 0, -1, 0, 0}, {11, 1, 1, 0, 0, 0, 0}}));
        phone.frames(5);
        // contains compares arrays by identity, so this checks exactly these two scripts.
        assertFalse(scripts.contains(first) || scripts.contains(second));
    }
}
