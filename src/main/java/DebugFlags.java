/**
 * Switches for looking at a level without its overlays.
 */
public final class DebugFlags {

    /**
     * True hides the HUD strip (Level.render draws it only while this is false).
     */
    public static boolean hudHidden = false;
}
