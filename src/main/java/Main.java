import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet named in the descriptor. It creates the Engine canvas once; the Engine thread runs
 * the game from then on.
 */
public final class Main extends MIDlet {

    @Override
    protected void startApp() {
        // The phone calls startApp again after a pause, so the Engine is only created once.
        if (Engine.instance == null) {
            new Engine(this);
        } else {
            // Back from pauseApp (MicroEmulator's window restored): the showNotify path, so the
            // level's music comes back once a key leaves the "press any key" screen.
            Engine.onShow();
        }
    }

    @Override
    protected void pauseApp() {
        // Only a flag is set here; the Engine thread acts on it.
        Engine.pauseRequested = true;
    }

    /**
     * Public because Engine.exitApp calls it before notifyDestroyed.
     */
    @Override
    public void destroyApp(boolean unconditional) {
        // Ends the Engine loop; the thread then stops on its own.
        Engine.running = false;
    }
}
