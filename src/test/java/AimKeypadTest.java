/*
 * Checks keypad aiming. The right soft key picks keypad mode; one digit then highlights a 3x3
 * block, and a second digit fires at a cell inside that block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AimKeypadTest {
  @Test
  public void theRightSoftKeyPicksTheKeypadWhereTwoDigitsPickBlockThenCellAndFire() {
    Phone.boot();
    Phone.hold();
    BubbleGame game = Phone.play(Phone.RIGHT_SOFT);
    assertTrue(BubbleGame.keypadMode);
    Phone.fight();
    // Before any digit, the block's sample pixel is still dark.
    assertEquals(0x1e1e1e, Phone.rgb(137, 130));
    Phone.press('9');
    Phone.step();
    // After '9' the bottom-right block is lit, at two sample points.
    assertEquals(0x464646, Phone.rgb(137, 130));
    assertEquals(0x464646, Phone.rgb(130, 156));

    int shots = game.shotsLeft;
    Phone.press('1');
    assertEquals(shots - 1, game.shotsLeft);
    Bubble shot = game.bullets[0];
    assertEquals(1, shot.state);
    // Digit '1' is the first cell of the block, column 6 and row 6, so the shot starts at
    // CENTRES[6] = 128 on both axes and has level 8 - 6.
    assertEquals(128, shot.x);
    assertEquals(128, shot.y);
    assertEquals(8 - 6, shot.level);
  }
}
