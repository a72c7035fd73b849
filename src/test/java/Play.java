import java.util.Vector;

/**
 * Level helpers for the gameplay tests: opens a level through the level-select menu, as a player
 * with that much progress does, and reads the actors of the running level.
 */
final class Play {
    final Phone phone;
    final Object level;

    /**
     * Read once here, so a Play belongs to the level that was running when it was built.
     */
    private Play(Phone phone) throws Exception {
        this.phone = phone;
        this.level = phone.get("Engine", "gameState");
    }

    /**
     * Starts the MIDlet and reaches level n, level 0 by New Game and the others from the level
     * select, then pages through the level's intro.
     */
    static Play level(int n) throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(false);
        if (n == 0) {
            phone.choose(4);
        } else {
            // Raised before the main menu is rebuilt and pushed again, so the menus built
            // afterwards reflect level n.
            phone.set("Level", "maxLevelReached", n);
            phone.call("Engine", "buildMainMenu");
            phone.call("Engine", "pushMenu", phone.menu("mainMenu"));
            phone.choose(3);
            // n must be an entry the level menu offers, or this loop never ends.
            while ((Integer) phone.get(phone.menu(), "selectedIndex") != n) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.FIRE);
        }
        phone.waitMode(100);
        Play play = new Play(phone);
        play.skipTalk();
        return play;
    }

    /** Pages speech bubbles and message boxes with fire until the intro script has run out. */
    void skipTalk() throws Exception {
        // At most 40 rounds of 10 frames; fire is pressed only while a bubble or message box
        // shows.
        for (int i = 0; i < 40 && ((Vector) phone.get(level, "scripts")).size() > 1; i++) {
            phone.frames(10);
            if (phone.get(level, "chaseActor") != null || phone.get(level, "bossActor") != null) {
                phone.press(Phone.FIRE);
            }
        }
        phone.frames(5);
    }

    Object actor(String field) throws Exception {
        return phone.get(level, field);
    }

    /** The first live actor of a sprite kind. */
    Object kind(int kind) throws Exception {
        // Gives null when no actor of that kind is in the list.
        for (Object a : (Vector) phone.get(level, "actors")) {
            if ((Integer) phone.get(a, "kind") == kind) {
                return a;
            }
        }
        return null;
    }

    int x(Object actor) throws Exception {
        // Positions carry 8 fraction bits: posX 15360 >> 8 is pixel 60, the middle of column 2
        // with 24-pixel cells.
        return (Integer) phone.get(actor, "posX") >> 8;
    }

    int y(Object actor) throws Exception {
        return (Integer) phone.get(actor, "posY") >> 8;
    }

    int sequence(Object actor) throws Exception {
        return (Integer) phone.get(phone.get(actor, "animation"), "sequence");
    }

    int health(Object actor) throws Exception {
        return (Integer) phone.get(actor, "health");
    }

    /** Puts an actor on a cell (row, col) facing 0 up, 2 right, 4 down or 6 left. */
    void place(Object actor, int row, int col, int facing) throws Exception {
        // The facing goes into flags[1] and takes effect only through updateFacing.
        phone.invoke(actor, "setTile", row, col);
        ((byte[]) phone.get(actor, "flags"))[1] = (byte) facing;
        phone.invoke(actor, "updateFacing");
        phone.frames(2);
    }
}
