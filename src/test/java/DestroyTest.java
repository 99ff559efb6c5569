/*
 * Hits one bubble and follows its blast. Each bubble the blast stops must add its score-table
 * entry exactly once, and the hit bubble stays in place while its score text rises from it. In the
 * end one fewer bubble is left in the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DestroyTest {
  @Test(timeout = 60000)
  public void aBlastStopsTheBubblesItReachesScoresOnceForEachAndNewBubblesFall() {
    BubbleGame game = Phone.inPlay();
    Bubble hit = Phone.hitABubble(game);
    int x = hit.x, y = hit.y, left = game.bubblesLeft, scored = 0, frames = 0;
    int[] tops = new int[2];
    Set<Bubble> stopped = new HashSet<Bubble>();
    // Loops until the hit bubble returns to state 1.
    while (hit.state != 1) {
      for (Bubble bubble : game.bubbles) {
        // The set counts each stopped bubble only once, however many frames it stays in state 3.
        if (bubble.state == 3 && bubble.level >= 0 && stopped.add(bubble)) scored += Bubble.scoreTable[bubble.level];
      }
      assertEquals(scored, game.score);
      Phone.step();
      // Only the first four frames in state 4 are sampled: frames 0 to 2 overwrite tops[0], and
      // frame 3 fills tops[1].
      if (hit.state == 4 && frames < 4) {
        assertEquals(x, hit.x);
        assertEquals(y, hit.y);
        int top = y - 10;
        while (Phone.width(top, Phone.WHITE) < 8 && top < y + 5) top++;
        tops[frames++ / 3] = top;
      }
    }
    // A smaller y is higher on screen, so the text has risen and started no lower than the bubble.
    assertTrue("the score rises from the bubble", tops[1] < tops[0] && tops[0] <= y);
    assertEquals(left - 1, game.bubblesLeft);
  }
}
