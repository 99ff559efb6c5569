/*
 * Checks that '*' skips a level only after the hidden sequence. Before it the game stays in state
 * 2. After it, secretEntered is set, (88, 60) flashes white for one step, and '*' moves a new game
 * to state 4 with lastLevel 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkipLevelTest {
  @Test
  public void afterTheHiddenSequenceFlashesWhiteStarCompletesTheLevel() {
    BubbleGame game = Phone.inPlay();
    Phone.press('*');
    assertEquals("no skip before the sequence", 2, game.state);
    Phone.toMenu();
    Phone.secret();
    assertTrue(GameScreen.secretEntered);
    Phone.step();
    assertEquals(Phone.WHITE, Phone.rgb(88, 60));
    Phone.step();
    assertNotEquals(Phone.WHITE, Phone.rgb(88, 60));

    game = Phone.play(Phone.LEFT_SOFT);
    Phone.fight();
    Phone.press('*');
    assertEquals(4, game.state);
    assertEquals(2, GameUtil.lastLevel);
  }
}
