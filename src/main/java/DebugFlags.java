/**
 * Switches for looking at a level without its overlays.
 */
public final class DebugFlags {

    /**
     * Despite the name, true hides the HUD strip (Level.render draws it only while this is false).
     */
    public static boolean hudVisible = false;
}
