/*
 * Drives the MIDlet lifecycle. The first startApp shows a splash canvas, and its thread later
 * calls setupGame and resumeGame to build and show the game canvas. Later startApp calls, such as
 * one after pauseApp, just reshow that canvas and restart its thread. The static flags make
 * destroyApp act once and keep showGameScreen from running after destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class OpalQuest extends MIDlet
{
	public MainCanvas gameScreen;
	private static boolean destroyed = false;
	private static boolean running = true;
	public static int startCount = 0;


	public final void startApp()
	{
		if (startCount==0)
		{
			(new SplashCanvas(this)).startThread();
			startCount++;
		}
		else showGameScreen();
	}


	public final void pauseApp()
	{
		MainCanvas.stopGameThread();
	}


	public final void destroyApp(boolean unconditional)
	{
		if (!destroyed)
		{
			destroyed = true;
			MainCanvas.stopGameThread();
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
			running = false;
		}
	}


	public void createGameScreen() {gameScreen = new MainCanvas(this);}

	public void showGameScreen()
	{
        if (running)
        {
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.startGameThread();
        }
	}


	public void setupGame() {createGameScreen();}
	public void resumeGame() {showGameScreen();}
}
