/*
 * Builds a MatchGameCanvas in the constructor, shows it and starts it, so startApp and pauseApp
 * have nothing to do; quit stops the canvas, clears the display, then destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    Display display;
    MatchGameCanvas mainScreen;

    public MainMidlet ()
    {
        display = Display.getDisplay (this);
        mainScreen = new MatchGameCanvas(this);

        display.setCurrent (mainScreen);

        mainScreen.start ();
    }

    public void startApp ()
    {
    }

    public void pauseApp ()
    {
    }

    public void quit()
    {
        mainScreen.stop();
        Display.getDisplay(this).setCurrent(null);
        // mainScreen.stop() runs a second time inside destroyApp.
        destroyApp(true);
    }

    public void destroyApp (boolean unconditional)
    {
        mainScreen.stop();
        notifyDestroyed();
    }
}
