/*
 * Drives the aiming cursor with arrow keys. It checks that the cursor is clamped to the 9x9 grid,
 * that firing uses up a shot icon and launches a bullet from the centre of the chosen cell, and
 * that a player with no shots left cannot fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AimCursorTest {
  /**
   * The colour of an unused shot icon on row 203 of the game area.
   */
  static final int ICON = 0xf0f064;

  @Test
  public void arrowsMoveTheCursorClampedAndFireShootsAtTheCellCentre() {
    BubbleGame game = Phone.inPlay();
    assertEquals(4, game.cursorCol);
    assertEquals(4, game.cursorRow);
    // Six moves from cell (4, 4) would reach column 10 and row -2, so the cursor stopping at
    // column 8 and row 0 shows that it is clamped.
    for (int i = 0; i < 6; i++) {
      Phone.action(Canvas.RIGHT);
      Phone.action(Canvas.UP);
    }
    assertEquals(8, game.cursorCol);
    assertEquals(0, game.cursorRow);
    Phone.action(Canvas.DOWN);

    // Icons sit two pixels apart from x = 1, so with 10 shots the last icon is at x = 19.
    int shots = game.shotsLeft, lastIcon = 1 + 2 * (shots - 1);
    assertEquals(ICON, Phone.rgb(lastIcon, 203));
    Phone.action(Canvas.FIRE);
    Phone.step();
    assertEquals(shots - 1, game.shotsLeft);
    assertNotEquals(ICON, Phone.rgb(lastIcon, 203));
    assertEquals(ICON, Phone.rgb(lastIcon - 2, 203));
    Bubble shot = game.bullets[0];
    assertEquals(1, shot.state);
    // The cursor is at column 8, row 1, so the shot starts at CENTRES[8] = 167 and CENTRES[1] =
    // 29.
    assertEquals(167, shot.x);
    assertEquals(29, shot.y);
    // The shot's level is 8 minus the cursor row.
    assertEquals(8 - 1, shot.level);

    // With no shots left, firing must leave the second bullet idle.
    game.shotsLeft = 0;
    Phone.action(Canvas.FIRE);
    assertEquals(0, game.bullets[1].state);
  }
}
