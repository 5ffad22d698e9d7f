/*
 * Tests start the alarm MIDlet in a headless emulator and drive it from outside. They fire bare
 * commands of a chosen type through the current screen's listener and press keys directly on the
 * canvas. They judge the result by the screen on display, record 1 of store "db_1", and the
 * top-left pixel of a painted canvas. Screen changes are checked by polling with await, either for
 * a given screen or for the MIDlet to clear AlarmMidlet.instance. Every helper goes through that
 * static field, so it must be non-null while a test drives the MIDlet.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless host, one fresh MIDlet (and in-memory record
 * store) a test.
 */
public class AlarmMidletTest {

	@Before
	public void start() throws Exception {
		// Clearing the static field first stops the await below from accepting an instance left
		// over from an earlier test.
		AlarmMidlet.instance = null;
		Headless.main(new String[] {"--usesystemclassloader", "app.alarm.AlarmMidlet"});
		await(() -> AlarmMidlet.instance != null && current() instanceof SplashCanvas);
	}

	@Test
	public void startShowsSplashAndWritesDefaultCodeOnce() throws Exception {
		assertEquals("159", record());
		writeRecord("482");
		// A SplashCanvas built after the record was rewritten must leave "482" in place, and the
		// store must still hold exactly one record.
		new SplashCanvas();
		assertEquals("482", record());
		RecordStore store = RecordStore.openRecordStore("db_1", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void acceptArmsAndCodeDisarms() throws Exception {
		AlarmCanvas alarm = arm();
		assertFalse(alarming(alarm));
		keys(alarm, "159");
		await(() -> AlarmMidlet.instance == null);
	}

	@Test
	public void wrongKeyOutOfOrderDigitAndHeldKeyTriggerButCodeStillDisarms() throws Exception {
		for (String trigger : new String[] {"10", "5", "held"}) {
			// A successful disarm ends the MIDlet, so each later trigger starts a fresh one, while
			// the first pass uses the one from the @Before method.
			if (AlarmMidlet.instance == null) {
				start();
			}
			AlarmCanvas alarm = arm();
			if (trigger.equals("held")) {
				alarm.keyRepeated('1');
			} else {
				keys(alarm, trigger);
			}
			assertTrue(trigger, alarming(alarm));
			// Here the gaps between digits are 1.5 s and then 2 s, and the code still disarms. In
			// slowEntryTriggersInsteadOfDisarming a single 4.5 s gap leaves the alarm sounding.
			Thread.sleep(1500);
			keys(alarm, "15");
			Thread.sleep(2000);
			keys(alarm, "9");
			await(() -> AlarmMidlet.instance == null);
		}
	}

	@Test
	public void slowEntryTriggersInsteadOfDisarming() throws Exception {
		AlarmCanvas alarm = arm();
		keys(alarm, "15");
		Thread.sleep(4500);
		keys(alarm, "9");
		assertTrue(alarming(alarm));
		assertNotNull(AlarmMidlet.instance);
	}

	@Test
	public void passwordErrorsKeepRecordAndValidChangeTakesEffect() throws Exception {
		// Each row holds the current code, the new code, the confirmation and the expected alert
		// text. The stored code must stay "159" after every row.
		String[][] errors = {
			{"15", "482", "482", " El password introducido debe ser de 3 digitos."},
			{"111", "482", "482", " Password actual erróneo."},
			{"159", "482", "483", " Nuevo password erróneo."},
			{"159", "-12", "-12", " El password introducido debe ser de 3 digitos."},
		};
		PasswordForm form = openForm();
		for (String[] error : errors) {
			fill(form, error[0], error[1], error[2]);
			command(Command.OK);
			await(() -> current() instanceof Alert);
			assertEquals(error[3], ((Alert) current()).getString());
			assertEquals("159", record());
			// The alert has taken the form's place, so the form is put back before the next row is
			// tried.
			Display.getDisplay(AlarmMidlet.instance).setCurrent(form);
			await(() -> current() == form);
		}
		fill(form, "159", "448", "448");
		command(Command.OK);
		await(() -> current() instanceof SplashCanvas);
		assertEquals("448", record());

		AlarmCanvas alarm = arm();
		keys(alarm, "159");
		// After the change the old code "159" only sets the alarm off, and the new code "448"
		// disarms it.
		assertTrue(alarming(alarm));
		keys(alarm, "448");
		await(() -> AlarmMidlet.instance == null);
	}

	@Test
	public void backReturnsToSplashAndExitLeavesFromSplashAndForm() throws Exception {
		openForm();
		command(Command.BACK);
		await(() -> current() instanceof SplashCanvas);
		command(Command.EXIT);
		// No await comes before this check, so EXIT is expected to clear the instance at once.
		assertNull(AlarmMidlet.instance);

		start();
		openForm();
		command(Command.EXIT);
		assertNull(AlarmMidlet.instance);
	}

	private static Displayable current() {
		return Display.getDisplay(AlarmMidlet.instance).getCurrent();
	}

	private static void command(int type) {
		// A new Command with an empty label and priority 0 is sent, so the listener has to act on
		// the command type alone.
		Displayable screen = current();
		((CommandListener) screen).commandAction(new Command("", type, 0), screen);
	}

	private static AlarmCanvas arm() throws Exception {
		command(Command.OK);
		await(() -> current() instanceof AlarmCanvas);
		return (AlarmCanvas) current();
	}

	private static PasswordForm openForm() throws Exception {
		command(Command.HELP);
		await(() -> current() instanceof PasswordForm);
		return (PasswordForm) current();
	}

	private static void fill(PasswordForm form, String... values) {
		// Values fill the form's items by index, so they must follow the form's field order.
		for (int i = 0; i < values.length; i++) {
			((TextField) form.get(i)).setString(values[i]);
		}
	}

	private static void keys(AlarmCanvas alarm, String digits) {
		for (int i = 0; i < digits.length(); i++) {
			alarm.keyPressed(digits.charAt(i));
		}
	}

	/** Paints the canvas twice, as two ticks would: an alarming screen is red in one of them. */
	private static boolean alarming(AlarmCanvas alarm) {
		Image image = Image.createImage(alarm.getWidth(), alarm.getHeight());
		int[] pixel = new int[1];
		boolean red = false;
		for (int i = 0; i < 2; i++) {
			alarm.paint(image.getGraphics());
			// Only the pixel at (0,0) is read, and masking off alpha means only an exact 0xFF0000
			// counts as red.
			image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
			red |= (pixel[0] & 0xFFFFFF) == 0xFF0000;
		}
		return red;
	}

	private static String record() throws Exception {
		// Passing false means the store is never created here: it must already exist from MIDlet
		// start-up.
		RecordStore store = RecordStore.openRecordStore("db_1", false);
		String value = new String(store.getRecord(1));
		store.closeRecordStore();
		return value;
	}

	private static void writeRecord(String value) throws Exception {
		RecordStore store = RecordStore.openRecordStore("db_1", false);
		// The byte count is taken from value.length(), which equals the encoded length only when
		// each character encodes to one byte, as digits do.
		store.setRecord(1, value.getBytes(), 0, value.length());
		store.closeRecordStore();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The loop polls up to 100 times at 50 ms, about 5 s in all, then checks once more so that
		// a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
