/*
 * Picks the second language on the language menu. The menu shows entries from the language list
 * file, and afterwards the main menu and later screens take their text from that language's file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {
  @Test
  public void theSecondLanguageGivesTheMainMenuAndLaterTextsInIt() {
    Phone.start();
    Phone.until("the language menu", () -> Phone.mode() == 12 && Phone.screen().state == 2);
    Phone.hold();
    Phone.step();
    // Rows 97 and 111 carry the language list's entries 1 and 3, checked by the width of their
    // drawn text.
    assertEquals(Phone.width(GameUtil.readSegment(1, "/k60.hex")), Phone.width(97, Phone.WHITE));
    assertEquals(Phone.width(GameUtil.readSegment(3, "/k60.hex")), Phone.width(111, Phone.WHITE));
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.FIRE);
    Phone.stepUntil("the main menu", () -> Phone.mode() == 3 && Phone.screen().state == 2);
    // The chosen language switches the text file that all later texts are read from.
    assertEquals("/k46.hex", GameUtil.textFile);
    for (int i = 0; i < 5; i++) {
      Phone.step();
      String entry = GameUtil.readSegment(i, "/k46.hex");
      // Menu rows are 14 pixels apart from row 76; entries 1 and 2 are drawn grey on a fresh
      // start, the others white.
      assertEquals(Phone.width(entry), Phone.width(76 + 14 * i, i == 1 || i == 2 ? Phone.GREY : Phone.WHITE));
    }
    Phone.choose(0);
    // The first entry's screen lists text 21 wrapped to 168 pixels.
    assertArrayEquals(GameUtil.wrapText(GameUtil.readSegment(21, "/k46.hex"), 168), Phone.screen().listItems);
  }
}
