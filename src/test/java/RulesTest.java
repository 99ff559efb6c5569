/*
 * Tests single rules directly, mostly without playing. It covers text segments and wrapping,
 * string measuring and centring, saved progress, packed-image loading, the magazine and level
 * tables, city hits, and the hidden key sequence. A single booted MIDlet with the loop held serves
 * all the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
  /**
   * Boots once for the class; the tests then share its screen, record store and static state.
   */
  @BeforeClass
  public static void boot() {
    Phone.boot();
    Phone.hold();
  }

  static int alpha(Image image, int x, int y) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    // The top byte of an ARGB pixel is its alpha.
    return pixel[0] >>> 24;
  }

  @Test
  public void textEntriesStandBetweenSeparatorsAndWrapToTheWidth() {
    assertEquals("TASTEN 1-9", GameUtil.readSegment(23, "/k46.hex"));
    // A file that does not exist gives null, not an exception.
    assertNull(GameUtil.readSegment(0, "/k99.hex"));
    String text = "ONE TWO THREE FOUR FIVE SIX SEVEN\nEIGHT";
    String[] lines = GameUtil.wrapText(text, 60);
    // Every wrapped line must fit within 60 pixels as drawn.
    for (String line : lines) assertTrue(line, GameUtil.drawString(null, line, 0, 0) <= 60);
    assertEquals("EIGHT", lines[lines.length - 1]);
    // Joining the lines with spaces gives back the text with its newline as a space, so wrapping
    // drops no word and breaks only at spaces and newlines.
    assertEquals(text.replace('\n', ' '), String.join(" ", lines));
  }

  @Test
  public void drawStringMeasuresWhatItDrawsAndCentres() {
    Image image = Image.createImage(176, 10);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 176, 10);
    // Each character takes 6 pixels, spaces included, so "AB C" measures 24.
    assertEquals(4 * 6, GameUtil.drawString(g, "AB C", 0, 0));
    // An x of 10000 centres the text: (176 - 24) / 2 = 76, so the second string starts at x = 76
    // on row 5.
    assertEquals(24, GameUtil.drawString(g, "AB C", 10000, 5));
    int[] row = new int[176];
    image.getRGB(row, 0, 176, 0, 0, 176, 1);
    String drawn = "";
    for (int x = 0; x < 24; x++) drawn += (row[x] & 0xffffff) == Phone.WHITE ? '#' : '.';
    // Each glyph is 5 pixels followed by one blank, and the space is 6 blanks.
    assertEquals("#####.#####.......#####.", drawn);
    image.getRGB(row, 0, 176, 0, 5, 176, 1);
    // The centred string begins at 76, with 75 dark, and its last glyph ends at 98, since 76 + 23
    // is the trailing blank.
    assertTrue((row[76] & 0xffffff) == Phone.WHITE && (row[75] & 0xffffff) == 0 && (row[98] & 0xffffff) == Phone.WHITE);
  }

  @Test
  public void savedProgressKeepsUnlockedStagesBetweenTheLastLevelAndTheStageCount() {
    GameUtil.lastLevel = 7;
    GameUtil.unlockedLevel = 1;
    GameUtil.saveState();
    // The unlocked level is raised to the last level but capped at stageCount + 1, so a last level
    // of 7 unlocks only that far.
    assertEquals(GameCanvas.stageCount + 1, GameUtil.unlockedLevel);
    GameUtil.lastLevel = 2;
    GameUtil.bestScore = 325;
    GameUtil.unlockedLevel = 1;
    GameUtil.saveState();
    GameUtil.lastLevel = GameUtil.unlockedLevel = GameUtil.bestScore = 0;
    GameUtil.loadState();
    // Here the last level 2 lifts the unlocked level from 1 to 2, and all three values survive a
    // save and load.
    assertArrayEquals(new int[] {2, 325, 2}, new int[] {GameUtil.lastLevel, GameUtil.bestScore, GameUtil.unlockedLevel});
    GameUtil.writeRecord("rms_data", new byte[5]);
    // A 5-byte record is too short to read, so loading falls back to level 1, best score 0 and
    // unlocked level 1.
    GameUtil.loadState();
    assertArrayEquals(new int[] {1, 0, 1}, new int[] {GameUtil.lastLevel, GameUtil.bestScore, GameUtil.unlockedLevel});
  }

  @Test
  public void packedImagesLoadMirroredOnlyWhereAskedAndMissingOnesHaveNoFrames() {
    Font missing = new Font(0, "/k99.hex");
    // A missing file gives no frames, and drawing from it must not throw.
    assertEquals(0, missing.getFrameCount());
    Graphics g = Image.createImage(10, 10).getGraphics();
    missing.draw(g, 0, 0, 0);
    Image plain = new Font(0, "/k81.hex").getFrame(0), turned = new Font(1056, "/k81.hex").getFrame(0);
    assertTrue(alpha(plain, 10, 10) > 0 && alpha(plain, 100, 150) == 0);
    // A picture built with 1056 is mirrored: it is opaque at (100, 150) and clear at (10, 10), the
    // reverse of the plain load.
    assertTrue(alpha(turned, 10, 10) == 0 && alpha(turned, 100, 150) > 0);
    Font grey = new Font(512, "/k13.hex");
    int[] pixel = new int[1];
    grey.getFrame(0).getRGB(pixel, 0, 1, 1, 1, 1, 1);
    // Built with 512, the picture's pixel at (1, 1) comes out grey.
    assertEquals(Phone.GREY, pixel[0] & 0xffffff);
    // Drawing a frame index equal to the count, one past the last frame, must not throw.
    grey.draw(g, grey.getFrameCount(), 0, 0);
    Font sheet = new Font(0, "/k20.hex"), greySheet = new Font(512, "/k20.hex");
    assertEquals(sheet.getFrameCount(), greySheet.getFrameCount());
    // The grey load of a sheet keeps its frame count and frame widths.
    assertEquals(sheet.getFrameWidth(11), greySheet.getFrameWidth(11));
  }

  @Test
  public void aFullMagazineRefusesShotsAndLevelsPastTheTablesReuseTheLastEntry() {
    BubbleGame game = new BubbleGame();
    int shots = game.shotsLeft;
    // Nine shots at distinct cells, but only as many as there are bullets use up a shot.
    for (int i = 0; i < 9; i++) game.fireBullet(10 + 20 * i, 50, 0);
    assertEquals(shots - game.bullets.length, game.shotsLeft);
    game.level = 40;
    // Level 40 lies past the table, so the table's last entry is used.
    assertEquals(BubbleGame.timeTable[BubbleGame.timeTable.length - 1], game.pickByLevel(BubbleGame.timeTable));
  }

  @Test
  public void onlyTheFirstBubbleToReachAStandingCityDestroysIt() {
    Graphics g = Image.createImage(176, 208).getGraphics();
    int[] cities = new int[5];
    Bubble first = new Bubble(), second = new Bubble(), beside = new Bubble();
    for (Bubble bubble : new Bubble[] {first, second, beside}) {
      bubble.state = 2;
      bubble.y = 180;
      bubble.x = 20;
    }
    beside.x = 5;
    // All three bubbles are falling at row 180; first and second share x = 20, and beside is at x
    // = 5.
    first.drawTrace(g, cities);
    second.drawTrace(g, cities);
    beside.drawTrace(g, cities);
    assertArrayEquals(new int[] {3, 2, 2}, new int[] {first.state, second.state, beside.state});
    // Only the first bubble is stopped (state 3) and only city 0 is marked; the later bubbles keep
    // falling because the city has already fallen.
    assertArrayEquals(new int[] {1, 0, 0, 0, 0}, cities);
  }

  @Test
  public void aWrongKeyRestartsTheHiddenSequence() {
    GameScreen menu = new GameScreen(3);
    // The wrong key '5' ends the attempt, so the flag stays off.
    for (int key : new int[] {'*', '6', '9', '5'}) menu.handleKey(key, 0);
    assertFalse(GameScreen.secretEntered);
    // Typing the full sequence after the wrong key must still work, so the sequence starts over
    // rather than locking.
    for (int key : new int[] {'*', '6', '9', '6', '9', '*'}) menu.handleKey(key, 0);
    assertTrue(GameScreen.secretEntered);
  }
}
