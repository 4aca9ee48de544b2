/*
 * Runs the game as a MIDlet: the constructor builds the canvas and starts its thread at once,
 * startApp shows the canvas and calls showNotify after a pause, and the paused flag lets pauseApp
 * call hideNotify only once per pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	
	private Display display;
	private boolean paused;

	private GameCanvas canvas;
	private Thread gameThread;

	public Main(){
		display=Display.getDisplay(this);
		canvas=new GameCanvas(this, display);
		gameThread=new Thread(canvas);
		gameThread.start();
		paused=false;
	}

	protected void startApp(){
		display.setCurrent(canvas);
		if(paused){
			canvas.showNotify();
			paused=false;
		}
	}

	protected void destroyApp(boolean unconditional){
		notifyDestroyed();
	}

	protected void pauseApp(){
		if(!paused){
			canvas.hideNotify();
			paused=true;
		}
	}
}
