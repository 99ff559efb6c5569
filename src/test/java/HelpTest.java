/*
 * Opens the help text and follows it through sliding in, scrolling down and up while a key is
 * held, clamping at both ends, and sliding out to the main menu. The blinking arrows at the top
 * and bottom show which way more text lies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {
  /** Whether an arrow blinks at y within eight frames. */
  static boolean arrow(int y) {
    boolean seen = false;
    for (int i = 0; i < 8; i++) {
      Phone.step();
      // The arrow blinks, so a white pixel in any of the eight frames counts as seen.
      seen |= Phone.rgb(88, y) == Phone.WHITE;
    }
    return seen;
  }

  @Test
  public void theTextSlidesInScrollsWhileHeldClampedAndSlidesOut() {
    Phone.boot();
    Phone.hold();
    Phone.choose(3);
    GameScreen help = Phone.screen();
    assertEquals(7, help.mode);
    Phone.stepUntil("the text in place", () -> help.state == 2);
    assertTrue(help.listHeight > 0);
    // At the top of the text only the lower arrow, at row 197, may show.
    assertTrue("more below", arrow(197) && !arrow(10));

    // keyPressed and keyReleased are called separately so the key stays down over several frames.
    int down = GameUtil.screen.getKeyCode(Canvas.DOWN), up = GameUtil.screen.getKeyCode(Canvas.UP);
    GameUtil.screen.keyPressed(down);
    Phone.step(3);
    // After three frames held, the text has scrolled part of the way but not to the end.
    assertTrue(help.listScrollTarget < 0 && help.listScrollTarget > -help.listHeight);
    Phone.stepUntil("the end of the text", () -> help.listScrollTarget == -help.listHeight);
    // Holding on past the end must keep the target at -listHeight.
    Phone.step(3);
    assertEquals(-help.listHeight, help.listScrollTarget);
    GameUtil.screen.keyReleased(down);
    assertTrue("more above", arrow(10) && !arrow(197));

    GameUtil.screen.keyPressed(up);
    // Both the target and the current scroll must return to 0.
    Phone.stepUntil("the top of the text", () -> help.listScrollTarget == 0 && help.listScroll == 0);
    GameUtil.screen.keyReleased(up);
    Phone.action(Canvas.FIRE);
    Phone.step();
    // State 1 is the text sliding out.
    assertEquals(1, help.state);
    Phone.stepUntil("the main menu", () -> Phone.mode() == 3);
  }
}
