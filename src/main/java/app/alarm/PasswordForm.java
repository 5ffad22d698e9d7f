/*
 * Lets the user change the three-digit code kept in record 1 of the shared record store. On OK it
 * checks the current code against the digits SplashCanvas last read and checks that both new
 * entries agree. It then writes the new text over record 1 and returns to the main screen;
 * otherwise one of three alerts is shown, which returns to this form once dismissed. The store is
 * opened just before the write and closed right after, through the static handle in SplashCanvas.
 */
package app.alarm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class PasswordForm extends Form implements CommandListener
{
	private TextField currentField = null, newField = null, repeatField = null;
	private Alert errorEmpty, errorWrongCurrent, errorWrongNew;
	byte[] newPassword = new byte[3];
	
	public PasswordForm() {
		super("Password");

		try {	
			buildForm();	   
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the record's whole content. Errors are ignored, so the caller goes on to close the
	 * store and leave the form either way.
	 */
	public void writeRecord(byte[] recData, int recordNumber) {
		
		try	{	
			SplashCanvas.store.setRecord(recordNumber, recData, 0, recData.length);			
		} catch (Exception error)	{}
	}
	
	public void closeStore() {

		try {	
			SplashCanvas.store.closeRecordStore();
		} catch (Exception error) {}   
	}

	public void commandAction(Command command, Displayable d) {
		
        if (command.getCommandType() == Command.OK) {          
            // Concatenating the digits gives text such as "012" for 0, 1, 2.
            String password = ""+SplashCanvas.passDigit1+SplashCanvas.passDigit2+SplashCanvas.passDigit3;
            
        	// Each field takes at most 3 characters, so a length of 2 or less means it is not a
        	// full code, and neither is a new code with a minus sign, which no key can enter.
        	if (currentField.getString().length() <= 2 | newField.getString().length() <= 2 | repeatField.getString().length() <= 2 | newField.getString().indexOf('-') >= 0) {
        		Display.getDisplay(AlarmMidlet.instance).setCurrent(errorEmpty, this);           
        	}
        	else {
        		// Compared as numbers, so the field "012" matches that code because both sides
        		// parse to 12.
        		if (Integer.parseInt(currentField.getString()) == Integer.parseInt(password)) {
        			if (Integer.parseInt(newField.getString()) == Integer.parseInt(repeatField.getString())) {	            		
        				openStore();
        				
        				// Stores the typed text rather than the parsed number, so a leading zero
        				// stays and readRecord gets three digit characters back.
        				newPassword = newField.getString().getBytes();            		
        				writeRecord(newPassword,1);

        				closeStore();
        				
        				// The new digits take effect only when SplashCanvas reloads record 1, at
        				// its next command.
        				Display.getDisplay(AlarmMidlet.instance).setCurrent(SplashCanvas.mainScreen);
        			}
        			else {
        				Display.getDisplay(AlarmMidlet.instance).setCurrent(errorWrongNew, this);
        			}
        		}
        		else {
        			Display.getDisplay(AlarmMidlet.instance).setCurrent(errorWrongCurrent, this);
        		}    
        	}	        	
        }
        else
        {       
            if (command.getCommandType() == Command.BACK) {
            	Display.getDisplay(AlarmMidlet.instance).setCurrent(SplashCanvas.mainScreen);          	
            }
            
            if (command.getCommandType() == Command.EXIT) {
         	   AlarmMidlet.exit();
            }  
        }
    }

	private void buildForm() throws Exception {

		// NUMERIC limits entry to digits and an optional minus sign. The maximum size of 3 is what
		// the length check in commandAction relies on.
		currentField = new TextField("Password actual", "", 3, TextField.NUMERIC);
		newField = new TextField("Nuevo password", "", 3, TextField.NUMERIC | TextField.PASSWORD);
		repeatField = new TextField("Repetir password", "", 3, TextField.NUMERIC | TextField.PASSWORD);
		
		errorEmpty = new Alert("");
		errorEmpty.setTitle("ERROR");
		errorEmpty.setString(" El password introducido debe ser de 3 digitos.");
		errorEmpty.setType(AlertType.ERROR);
		errorEmpty.setTimeout(Alert.FOREVER);
		
		errorWrongCurrent = new Alert("");
		errorWrongCurrent.setTitle("ERROR");
		errorWrongCurrent.setString(" Password actual erróneo.");
		errorWrongCurrent.setType(AlertType.ALARM);
		errorWrongCurrent.setTimeout(Alert.FOREVER);
		
		errorWrongNew = new Alert("");
		errorWrongNew.setTitle("ERROR");
		errorWrongNew.setString(" Nuevo password erróneo.");
		errorWrongNew.setType(AlertType.ALARM);
		errorWrongNew.setTimeout(Alert.FOREVER);
		
		append(currentField);
		append(newField);
		append(repeatField);

		setCommandListener(this);

		addCommand(new Command("Aceptar", Command.OK, 0));
		addCommand(new Command("Atrás", Command.BACK, 1));
		addCommand(new Command("Salir", Command.EXIT, 1));
	}

	/**
	 * Passes false, so only an existing store is opened. On failure SplashCanvas.store keeps
	 * whatever it held before.
	 */
	public void openStore() {
		
		try {
			SplashCanvas.store = RecordStore.openRecordStore(SplashCanvas.RECORD_STORE_NAME, false);
		}
		catch (Exception error) {}
	}
}
