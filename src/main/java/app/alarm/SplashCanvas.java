/*
 * Shows the splash image as the first screen and owns the shared state: the record store handle
 * and the three code digits. On construction it opens the store, creating it if needed, and adds a
 * default code as the first record when the store is empty. Before handling any command it reloads
 * the digits from record 1, so the alarm screen and the password form see the latest saved code.
 * OK starts the alarm screen, HELP opens the password form and EXIT ends the app.
 */
package app.alarm;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SplashCanvas extends Canvas implements CommandListener {

	private Image splash;
	private int width;
	private int height;

	/**
	 * Set to this instance in the constructor so other screens can return here.
	 */
	static Displayable mainScreen = null;

	static final String RECORD_STORE_NAME = "db_1";
	static RecordStore store = null;
	static int passDigit1,passDigit2,passDigit3;

	public SplashCanvas() {

		width =  getWidth();
		height = getHeight();
		
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mainScreen = this;
	}

	public void closeStore() {

		try {	
			store.closeRecordStore();
		} catch (Exception error) {}   
	}

	public void commandAction(Command command, Displayable d) {
		
		// Reloading on every command lets a code saved in PasswordForm apply from the next command
		// chosen here.
		openStore();
		readRecord(1);
		closeStore();

		// Aceptar
		if (command.getCommandType() == Command.OK) {			
			Display.getDisplay(AlarmMidlet.instance).setCurrent(new AlarmCanvas());
		}
		
		// Password
		if (command.getCommandType() == Command.HELP) {
			Display.getDisplay(AlarmMidlet.instance).setCurrent(new PasswordForm());
		}
			   
		if (command.getCommandType() == Command.EXIT) {
			   AlarmMidlet.exit();
		}
	}

	private void init() throws Exception {

		try {	
			splash = Image.createImage("/res/splash.png");			
		} catch (IOException e) {}

		setCommandListener(this);

		addCommand(new Command("Aceptar", Command.OK, 0));
		addCommand(new Command("Password", Command.HELP, 1));
		addCommand(new Command("Salir", Command.EXIT, 1));
		
		openStore();

		try {
			if (store.getNumRecords() == 0) {
				saveRecord("159");
			}	
		}
		catch (RecordStoreNotOpenException e) {}
		
		closeStore();
	}

	public void openStore() {

		try {	
			store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

		} catch (Exception error) {}
	}

	protected void paint(Graphics g) {
		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		
		g.drawImage(splash,width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
	}

	public void readRecord(int recordNumber) {

		try {
			byte[] recData = new byte[3];
			// Grows the buffer when the record is longer than three bytes so getRecord has room
			// for it. Only the first three bytes become digits.
			if (store.getRecordSize(recordNumber) > recData.length) {
				recData = new byte[store.getRecordSize(recordNumber)];
			} 
			store.getRecord(recordNumber,recData,0);
			
			// The record holds ASCII digits; subtract '0' to get each value
			passDigit1 = recData[0]-48;
			passDigit2 = recData[1]-48;
			passDigit3 = recData[2]-48;
		}
		catch (Exception error) {}
	}

	public void saveRecord(String data) {

		byte[] record = data.getBytes();

		try {
			store.addRecord(record, 0, record.length);
		}
		catch (Exception error) {}
	}
}
