/*
 * Moves the main-menu band up and down, checking that it stops at the first and last entries.
 * Firing on a disabled entry must leave the menu open, while firing on the help entry must slide
 * the menu out to the help screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
  static final int BAND = 0x89782d;

  @Test
  public void upAndDownMoveTheBandClampedAndOnlyEnabledEntriesOpen() {
    GameScreen menu = Phone.boot();
    Phone.hold();
    Phone.action(Canvas.UP);
    // Up from the first entry stays there; the band shows in entry 0's row, 5 pixels below its top
    // at 73.
    Phone.step(2);
    assertEquals(0, menu.selectedIndex);
    assertEquals(BAND, Phone.rgb(24, 73 + 5));
    // Six downs from entry 0 stop at entry 4, the last one.
    for (int i = 0; i < 6; i++) Phone.action(Canvas.DOWN);
    Phone.step(2);
    assertEquals(4, menu.selectedIndex);
    assertEquals(BAND, Phone.rgb(24, 73 + 4 * 14 + 5));
    // Entry 0's row has lost the band.
    assertEquals(0x131313, Phone.rgb(24, 73 + 5));

    Phone.action(Canvas.UP);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);
    // From 4, three ups reach entry 1, which is disabled on a fresh start, so the menu stays open
    // in state 2 even ten frames after firing.
    Phone.step(10);
    assertEquals(1, menu.selectedIndex);
    assertEquals(2, menu.state);

    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.DOWN);
    // Two downs from 1 reach entry 3, help; state 1 is the menu sliding out.
    Phone.action(Canvas.FIRE);
    Phone.step();
    assertEquals(1, menu.state);
    Phone.stepUntil("the help screen", () -> Phone.mode() == 7);
  }
}
