/*
 * Pauses a level with the left soft key. The pause menu's corner labels blink and the falling
 * bubbles stop; the left key resumes and the right key leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PauseMenuTest {
  @Test
  public void theLeftSoftKeyPausesAndResumesAndTheRightOneLeavesForTheMainMenu() {
    BubbleGame game = Phone.inPlay();
    int y = game.bubbles[0].y;
    Phone.press(Phone.LEFT_SOFT);
    Phone.step();
    assertEquals(3, game.state);
    int shown = Phone.width(200, Phone.WHITE);
    Phone.step();
    assertNotEquals("the labels blink", shown, Phone.width(200, Phone.WHITE));
    // In the frame with both labels drawn, the white run on row 200 spans 173 pixels, from one
    // corner label to the other.
    assertEquals("both labels, at the corners", 173, Math.max(shown, Phone.width(200, Phone.WHITE)));
    Phone.step(20);
    // Twenty paused frames must leave the first bubble where it was.
    assertEquals("the game stands still", y, game.bubbles[0].y);

    Phone.press(Phone.LEFT_SOFT);
    assertEquals(2, game.state);
    // Pauses again so that the right soft key can act on the pause menu.
    Phone.press(Phone.LEFT_SOFT);
    Phone.step();
    Phone.press(Phone.RIGHT_SOFT);
    Phone.stepUntil("the main menu", () -> Phone.mode() == 3);
  }
}
