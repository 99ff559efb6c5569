/*
 * Checks that one ad line is printed before each level starts. Standard output goes into a buffer
 * while the game starts level 1 and then skips to level 2, and the count of ad lines in that
 * buffer must go from one to two.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AdTest {
  static int ads(ByteArrayOutputStream log) {
    // The limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the number
    // of matches: "a X b X" splits into 3 pieces, which gives 2.
    return log.toString().split("AdService: Show-Ad 0", -1).length - 1;
  }

  @Test
  public void theAdServiceGetsShowAdBeforeEveryLevel() {
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try {
      Phone.boot();
      Phone.hold();
      Phone.secret();
      BubbleGame game = Phone.play(Phone.LEFT_SOFT);
      assertEquals(1, ads(log));
      Phone.skipLevel(game);
      assertEquals(2, ads(log));
    } finally {
      // The real stream is put back even when an assertion fails, so later output is not lost.
      System.setOut(out);
    }
  }
}
