package app.alarm;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AlarmCanvas extends Canvas {

	private Display display;
	private int width;
	private int height;
	private boolean alarming = false;
	private boolean flashOn = false;
	private Timer alarmTimer;
	private Timer resetTimer;
	private RepaintTask repaintTask;
	private ResetTask resetTask;
	private boolean armed = false;
	private boolean confirmed = false;
	private int key;

	Player player = null;

	public AlarmCanvas() {

		display = Display.getDisplay(AlarmMidlet.instance); 

		try {
			initScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repeated triggers do not restart the sound or the timer, but any trigger clears the entered
	 * progress and cancels its reset timer.
	 */
	private synchronized void startAlarm() {

		if (!alarming) {

			alarming = true;

			playSound("/res/alarma.amr");

			alarmTimer = new Timer();
			repaintTask = new RepaintTask(this);
			// Each tick repaints, and paint toggles flashOn, so the colour flips every 500 ms.
			alarmTimer.scheduleAtFixedRate(repaintTask, 500L, 500L);
		}

		armed=false;
		confirmed=false;
		if (resetTimer != null) {
			resetTimer.cancel();
			resetTimer = null;
		}
	}

	private void initScreen() throws Exception {
		setFullScreenMode(true);
	}

	/**
	 * The key code minus 48 gives the digit, for example '5' has code 53, so key is 5. Digits are
	 * checked in order 1, 2, 3; when the code repeats a digit, a key that matches a digit already
	 * entered and also a later one goes on to the later digit's check.
	 */
	protected synchronized void keyPressed(int keyCode) {

		key = keyCode-48;

		if (key==SplashCanvas.passDigit1 & (!armed | key!=SplashCanvas.passDigit2 & key!=SplashCanvas.passDigit3)) { // Digito 1 correcto
			if(armed) {           
				startAlarm();
			}
			else {
				armed=true;
				resetTimer = new Timer();
				resetTask = new ResetTask(this);
				// Three seconds after the first correct digit, ResetTask clears armed and
				// confirmed, so the whole code must be entered in that window.
				resetTimer.scheduleAtFixedRate(resetTask, 3000L, 3000L);	
			}	
		}
		else if (key==SplashCanvas.passDigit2 & (!confirmed | key!=SplashCanvas.passDigit3)) { // Digito 2 correcto      
			if(armed & !confirmed) { // 1 y 2 correctos     
				confirmed =true;		
			} 
			else { 
				startAlarm();
			} 
		}  
		else if (key==SplashCanvas.passDigit3) { // Digito 3 correcto        	
			// Disarming needs digit 1, then digit 2, then digit 3. Any other key or order starts
			// the alarm.
			if(armed & confirmed) { // 1, 2 y 3 correctos
				try {
					if (player != null) {
						player.stop();
					}
				} catch (MediaException e) {		
				} finally {              					
					// resetTimer is non-null here because armed was set only when the timer was
					// created.
					resetTimer.cancel();
					resetTimer = null;
					AlarmMidlet.exit();
				}
			}
			else {
				startAlarm();
			}
		}
		else {
			startAlarm();
		}

	}

	/**
	 * Holding any key down sets off the alarm.
	 */
	protected void keyRepeated(int keyCode) {
		startAlarm();
	}

	protected void paint(Graphics g) {

		width = getWidth();
		height = getHeight();

		if (alarming) {
			if (flashOn) {
				g.setColor(0, 0, 0);
				display.flashBacklight(0);
				display.vibrate(0);                  
			}
			else {
				g.setColor(255, 0, 0);
				display.flashBacklight(200);
				display.vibrate(200);                
			}

			g.fillRect(0, 0, width, height);
			flashOn = !flashOn;
		}
		else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);
		}
	}

	private void playSound(String fileName) {

		try {            

			player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), "audio/amr");
			player.prefetch();
			// A loop count of -1 makes the sound repeat until stop() is called.
			player.setLoopCount(-1);

			((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
			player.start();
		}
		catch (Exception e) {}                  
	}

	static class RepaintTask extends TimerTask {
		private final AlarmCanvas owner;
		RepaintTask(AlarmCanvas owner) {
			this.owner = owner;
		}
		public void run() {
			owner.repaint();
		}
	}

	static class ResetTask extends TimerTask {

		private final AlarmCanvas owner;
		ResetTask(AlarmCanvas owner) {
			this.owner = owner;
		}
		/**
		 * Runs once and then cancels its own timer, unless a key already cancelled it while this
		 * run was starting.
		 */
		public void run() {
			synchronized (owner) {
				owner.armed=false;
				owner.confirmed=false;
				if (owner.resetTimer != null) {
					owner.resetTimer.cancel();
					owner.resetTimer = null; 
				}
			}
		}
	}
}
