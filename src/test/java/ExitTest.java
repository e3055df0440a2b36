import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** "Exit" in the main menu ends the MIDlet; a class of its own, as nothing runs after it. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		Emulator.start();
		Object game = MIDletBridge.getCurrentMIDlet();
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor(() -> Game.MenuState == 1);
		Emulator.release(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// Destroying the MIDlet changes the emulator's current MIDlet.
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
		assertFalse(Game.running);
	}
}
