/*
 * Plays level 1 to the end by shooting at every falling bubble. It then checks the bonus for
 * unused shots, the saved progress, the reward picture, and the intro to level 2 with its score
 * text.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ClearLevelTest {
  @Test(timeout = 120000)
  public void unusedShotsAddFiftyThenTheRewardPictureAndTheNextLevel() throws IOException {
    BubbleGame game = Phone.inPlay();
    Map<Bubble, Integer> shotAt = new HashMap<Bubble, Integer>();
    int score = 0, shots = 0;
    // State 2 is play; the loop ends as soon as the level leaves play.
    for (int frame = 0; game.state == 2; frame++) {
      // Score and shots are read before each step, so once the loop ends they hold the values from
      // the last frame of play.
      score = game.score;
      shots = game.shotsLeft;
      for (Bubble bubble : game.bubbles) {
        Integer last = shotAt.get(bubble);
        // A bubble gets a shot at most once every 30 frames; shootAt returns false until the
        // bubble has six frames of trail.
        if (bubble.state == 2 && (last == null || frame - last > 30) && Phone.shootAt(bubble)) shotAt.put(bubble, frame);
      }
      Phone.step();
    }
    assertEquals("the level is complete", 4, game.state);
    assertEquals(0, game.bubblesLeft);
    // Each unused shot adds 50, so 3 shots left add 150.
    assertEquals(score + 50 * shots, game.score);
    Phone.step();
    assertEquals(Phone.width(GameUtil.readText(8)), Phone.width(95, Phone.WHITE));
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameUtil.readRecord("rms_data")));
    // The record starts with the last level, then the best score (skipped here), then the unlocked
    // level.
    assertEquals(2, saved.readInt());
    saved.readInt();
    assertEquals(2, saved.readInt());

    Phone.action(Canvas.FIRE);
    Phone.step();
    // The first stage picture's colour shows that the reward picture is on screen.
    assertEquals(0x14285a, Phone.rgb(88, 60));
    Phone.action(Canvas.FIRE);
    Phone.step();
    assertEquals(Phone.width(GameUtil.readText(10)), Phone.width(98, Phone.WHITE));
    Phone.step(2);
    assertEquals(0, game.state);
    assertEquals(2, game.level);
    // Level 2's intro shows text 12 followed by the running score.
    assertEquals(Phone.width(GameUtil.readText(12) + " " + game.score), Phone.width(102, Phone.WHITE));
  }
}
