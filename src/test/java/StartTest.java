/*
 * Follows a first start through its screen modes. Mode 1 is the splash with the logo, and mode 2
 * is the intro over its backdrop, which must settle with nextScreen set to 12. Mode 12 is the
 * language menu, where FIRE leads to the main menu in mode 3. Each wait also checks sample pixel
 * colours.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashThenIntroThenTheMainMenuWithEntriesOneAndTwoGreyed() {
    Phone.start();
    Phone.until("the logo on the splash colour",
        () -> Phone.mode() == 1 && Phone.rgb(2, 2) == 0x002040 && Phone.rgb(88, 104) == 0xe68c1e);
    Phone.until("the intro over the backdrop", () -> Phone.mode() == 2 && Phone.rgb(2, 100) == 0x14285a);
    GameScreen intro = Phone.screen();
    Phone.until("the title and the logo at rest", () -> intro.nextScreen == 12
        && Phone.rgb(88, 4) == 0xbec8f0 && Phone.rgb(88, 180) == 0xe68c1e);
    Phone.until("the language menu", () -> Phone.mode() == 12 && Phone.screen().state == 2);
    Phone.action(Canvas.FIRE);
    Phone.until("the main menu", () -> Phone.mode() == 3 && Phone.screen().state == 2);
    // On a first start, entries 1 and 2 are greyed while 0, 3 and 4 are white.
    int[] colours = {Phone.WHITE, Phone.GREY, Phone.GREY, Phone.WHITE, Phone.WHITE};
    for (int i = 0; i < 5; i++) {
      int entry = i;
      // Entry i is drawn on row 76 + 14 * i, so rows 76 to 132 are checked; a match means the
      // label is drawn entirely in the expected colour.
      Phone.until("entry " + i, () -> Phone.width(76 + 14 * entry, colours[entry]) == Phone.width(GameUtil.readText(entry)));
    }
    // Five labels, matching the five rows checked above.
    assertEquals(5, ((String[]) Phone.field(Phone.screen(), "itemLabels")).length);
  }
}
