/*
 * Turns the resizable device to landscape during play. This must show a warning with wrapped text,
 * pause the game and ignore keys. Turning it back to portrait must remove the warning, leaving the
 * pause menu to resume play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class LandscapeTest {
  /** Resizes the resizable device, as the emulator's Resize button does. */
  static void turn(int width, int height) {
    ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
    // Tells the MIDlet's display that its size changed, as a real resize would.
    MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
  }

  @Test
  public void aWideScreenShowsTheWarningIgnoresKeysAndPausesTheGame() {
    Phone.boot();
    BubbleGame game = Phone.play(Phone.LEFT_SOFT);
    // Game action 8 is Canvas.FIRE; it ends the level intro.
    Phone.press(GameUtil.screen.getKeyCode(8));
    Phone.until("play", () -> game.state == 2);

    turn(320, 240);
    // The point (-30, -50) is screen pixel (2, 6), which lies outside the game area, so only the
    // warning's backdrop colours it.
    Phone.until("the warning", () -> GameCanvas.landscapeWarning && Phone.rgb(-30, -50) == 0x404040);
    Phone.until("the pause menu", () -> game.state == 3);
    String[] lines = GameUtil.wrapText(GameUtil.readSegment(1, "/k49.hex"), 176);
    assertEquals(lines.length, GameCanvas.warningLines.length);
    // The text block is centred on the 240-pixel height, then 56 is subtracted because rgb() adds
    // the game area's top offset back.
    int top = (240 - GameScreen.rowStep * lines.length >> 1) - 56;
    for (int i = 0; i < lines.length; i++) {
      int row = top + GameScreen.rowStep * i + 3;
      // Three rows into each text line, some white must appear.
      Phone.until("the warning's text", () -> Phone.width(row, Phone.WHITE) > 0);
    }
    Phone.press(Phone.LEFT_SOFT);
    // Gives the game time to react, so an unchanged state shows that the key was ignored.
    Phone.sleep(200);
    assertEquals("keys are ignored", 3, game.state);

    turn(240, 320);
    // The game's own backdrop colour at (88, 190) returns once the warning is gone.
    Phone.until("the game", () -> !GameCanvas.landscapeWarning && Phone.rgb(88, 190) == 0x3c3c48);
    Phone.press(Phone.LEFT_SOFT);
    Phone.until("play", () -> game.state == 2);
  }
}
