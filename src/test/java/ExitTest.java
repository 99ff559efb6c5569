/*
 * Choosing the last main-menu entry must end the MIDlet, so the emulator returns to its launcher
 * and the game's screen reference is cleared.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitDestroysTheMidlet() {
    Phone.boot();
    Phone.choose(4);
    // Waits until the current MIDlet is no longer the game, which means the launcher has taken its
    // place.
    Phone.until("the emulator's launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameUtil));
    assertNull(GameUtil.screen);
  }
}
