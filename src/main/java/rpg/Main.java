/*
 * MIDlet entry point that, on first start, builds the game canvas, shows it and runs it on its own
 * thread; destroyApp clears the same references.
 */
package rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    Display display;
    GameCanvas game = null;
    static Main instance = null;

    protected void startApp() {
        // The null check keeps a resume after pauseApp from creating a second canvas and a second
        // game thread.
        if (this.game == null) {
            instance = this;
            this.game = new GameCanvas();
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.game);
            new Thread(this.game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.game = null;
        instance = null;
        this.display.setCurrent(null);
        notifyDestroyed();
    }
}
