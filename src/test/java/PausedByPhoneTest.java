/*
 * Pauses a game in three ways: by hiding its canvas, by the platform's pauseApp call, and by
 * stalling the game loop. Each one must open the pause menu, and the left soft key must resume
 * play after each.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PausedByPhoneTest {
  static void resume(BubbleGame game) {
    Phone.step();
    assertEquals("the pause menu", 3, game.state);
    Phone.press(Phone.LEFT_SOFT);
    Phone.step();
    assertEquals(2, game.state);
  }

  @Test
  public void pauseAppHideNotifyAndAStallOpenThePauseMenu() {
    Phone.boot();
    BubbleGame game = Phone.play(Phone.LEFT_SOFT);
    Phone.action(Canvas.FIRE);
    Phone.until("play", () -> game.state == 2);
    // Showing another screen hides the canvas, which is the first pause.
    Phone.hold();
    resume(game);

    MIDletBridge.getMIDletAccess(GameUtil.midlet).pauseApp();
    resume(game);

    // Holding the screen's lock for three seconds stalls the game loop, which must pause the game
    // once it can run again.
    synchronized (GameUtil.screen) {
      Phone.sleep(3000);
    }
    Phone.until("the stall to pause the game", () -> GameUtil.paused);
    resume(game);
  }
}
