/*
 * After a level has been saved, the new-game entry asks a question. The right soft key cancels it
 * and keeps the saved level; the left one resets it to level 1, saves that, and goes on to the
 * controls question and a game at level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void theQuestionResetsTheSavedLevelOnTheLeftSoftKeyAndCancelsOnTheRight() {
    Phone.boot();
    Phone.hold();
    Phone.secret();
    Phone.skipLevel(Phone.play(Phone.LEFT_SOFT));
    Phone.toMenu();
    // Entry 1 opens the question only because a saved level beyond 1 exists.
    Phone.choose(1);
    assertEquals(9, Phone.mode());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.stepUntil("the main menu", () -> Phone.mode() == 3 && Phone.screen().state == 2);
    assertEquals(2, GameUtil.lastLevel);

    Phone.choose(1);
    Phone.press(Phone.LEFT_SOFT);
    Phone.stepUntil("the controls question", () -> Phone.mode() == 8);
    assertEquals(1, GameUtil.lastLevel);
    // Reloading from the record store shows that the reset was saved, not just set in memory.
    GameUtil.loadState();
    assertEquals(1, GameUtil.lastLevel);
    Phone.press(Phone.LEFT_SOFT);
    Phone.stepUntil("the game", () -> Phone.game() != null);
    assertEquals(1, Phone.game().level);
  }
}
