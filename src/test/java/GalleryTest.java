/*
 * Unlocks a second stage by skipping two levels, then opens the gallery. It checks that the soft
 * key and both arrows step through the two stage pictures, wrapping at each end, and that the left
 * soft key goes back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GalleryTest {
  /**
   * Colours sampled at (88, 100) of the first and second stage pictures.
   */
  static final int STAGE_1 = 0x14285a, STAGE_2 = 0x145028;

  static void shows(int colour) {
    Phone.step();
    assertEquals(colour, Phone.rgb(88, 100));
  }

  @Test
  public void unlockedStagesShowInTurnWrappingAtBothEnds() {
    Phone.boot();
    Phone.hold();
    Phone.secret();
    BubbleGame game = Phone.play(Phone.LEFT_SOFT);
    // Each skip completes a level, so after two skips level 3 is reached and stage 2 is unlocked.
    Phone.skipLevel(game);
    Phone.skipLevel(game);
    Phone.toMenu();
    Phone.choose(2);
    assertEquals(6, Phone.mode());
    shows(STAGE_1);
    Phone.press(Phone.RIGHT_SOFT);
    shows(STAGE_2);
    // With only two stages, moving right from stage 2 wraps back to stage 1, and moving left from
    // stage 1 wraps to stage 2.
    Phone.action(Canvas.RIGHT);
    shows(STAGE_1);
    Phone.action(Canvas.LEFT);
    shows(STAGE_2);
    Phone.press(Phone.LEFT_SOFT);
    Phone.stepUntil("the main menu", () -> Phone.mode() == 3);
  }
}
