import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas, hands it to Music, shows it and starts its thread.
 */
public final class NET_Lizard extends MIDlet {

    static NET_Lizard instance;
    GameScreen screen;

    public NET_Lizard() {
        instance = this;
    }

    protected void startApp() {
        // A resume after pauseApp keeps the running canvas.
        if (screen == null) {
            screen = new GameScreen();
            Music.init(screen);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Music.stopAll();
        notifyDestroyed();
    }
}
