/*
 * MIDlet entry point. It builds one GameCanvas on first start and forwards lifecycle calls to it;
 * quit destroys it, then notifies the platform.
 */
package Game;

import javax.microedition.midlet.MIDlet;

public final class TDF extends MIDlet {
	static GameCanvas game;

    protected final void startApp () {
    	if (game == null)
	        game = new GameCanvas (this);

    	game.onStart ();
    }

    protected final void pauseApp () { if (game != null) game.onPause (); }

    protected final void destroyApp (boolean unconditional) { if (unconditional) { game.onClose (); game = null; } }
    
    public final void quit ()
    {
    	destroyApp (true);
    	notifyDestroyed ();
    }
}
