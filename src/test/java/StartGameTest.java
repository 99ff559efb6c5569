/*
 * Starts a game from menu entry 0: mode 8 shows, the left soft key leaves keypadMode off, and the
 * level intro stays in state 0 until FIRE moves it to state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartGameTest {
  @Test
  public void theLeftSoftKeyPicksCursorKeysAndTheLevelIntroWaitsForFire() {
    Phone.boot();
    Phone.hold();
    Phone.choose(0);
    assertEquals(8, Phone.mode());
    BubbleGame game = Phone.play(Phone.LEFT_SOFT);
    assertFalse(BubbleGame.keypadMode);
    Phone.step(10);
    assertEquals(0, game.state);
    // A white width equal to the text width means rows 88 and 102 show the whole "level 1" and
    // "score 0" lines, built from texts 6 and 11.
    assertEquals(Phone.width(GameUtil.readText(6) + " 1"), Phone.width(88, Phone.WHITE));
    assertEquals(Phone.width(GameUtil.readText(11) + " 0"), Phone.width(102, Phone.WHITE));
    Phone.action(Canvas.FIRE);
    Phone.step(2);
    assertEquals(2, game.state);
  }
}
