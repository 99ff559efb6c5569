/*
 * Lets bubbles fall until one hits a city. The game must stay in play while the cities stand and
 * end once one is hit. The game-over screen shows the score, a higher score is saved as the best,
 * and the next start is level 1 showing that best score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LoseTest {
  @Test(timeout = 60000)
  public void aBubbleOnACityEndsTheGameAndAHigherScoreBecomesTheBest() throws IOException {
    BubbleGame game = Phone.inPlay();
    Phone.hitABubble(game);
    int city = -1;
    while (city < 0) {
      Phone.step();
      // A drop timer that is positive and below the bound marks the slot whose city is being hit.
      for (int slot = 0; slot < 5; slot++) if (game.dropTimers[slot] > 0 && game.dropTimers[slot] < 0x1999) city = slot;
      assertEquals("no game over while the cities stand", 2, game.state);
    }
    // Cities sit 32 pixels apart from x = 11, so city 2 is sampled at x = 75 on row 183.
    assertEquals(0x783c28, Phone.rgb(11 + 32 * city, 183));
    Phone.stepUntil("the game-over screen", () -> game.state == 8);
    int score = game.score;
    assertTrue(score > 0);
    Phone.step();
    assertEquals(Phone.width(GameUtil.readText(9)), Phone.width(88, Phone.WHITE));
    // Text 12 is followed by the final score.
    assertEquals(Phone.width(GameUtil.readText(12) + " " + score), Phone.width(102, Phone.WHITE));
    assertEquals(score, GameUtil.bestScore);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameUtil.readRecord("rms_data")));
    assertEquals(1, saved.readInt());
    // The saved record holds last level 1, then the new best score.
    assertEquals(score, saved.readInt());

    Phone.action(Canvas.FIRE);
    Phone.step(2);
    assertEquals(0, game.state);
    assertEquals(0, game.score);
    assertEquals(1, game.level);
    // The new game's intro shows text 11 with the best score.
    assertEquals(Phone.width(GameUtil.readText(11) + " " + score), Phone.width(102, Phone.WHITE));
  }
}
