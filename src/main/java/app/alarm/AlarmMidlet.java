/*
 * Shows the splash screen at start and keeps a static reference to itself, which the other screens
 * use to reach the Display and to end the app through exit().
 */
package app.alarm;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AlarmMidlet extends MIDlet {
	
	public static AlarmMidlet instance;
	
	private SplashCanvas canvas = new SplashCanvas();
	
	public AlarmMidlet() {
		instance = this;
	}

	public void destroyApp(boolean unconditional) {
		
	}

	public void pauseApp() {
		
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null; 
	}

	public void startApp() {
		
		Display.getDisplay(this).setCurrent(canvas);
		
	}

}
