/*
 * Checks that progress survives a restart of the MIDlet: it plays level 1 to the game-over state 8
 * and skips to level 2. It then leaves through main-menu entry 4 and waits until the emulator's
 * current MIDlet is no longer a GameUtil. After that it resets GameUtil's statics to their
 * starting values and boots again, so the asserted level, best score and unlocked stage cannot
 * come from values left over in memory.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedProgressTest {
  @Test(timeout = 60000)
  public void levelBestScoreAndUnlockedStagesSurviveARestart() {
    Phone.boot();
    Phone.hold();
    Phone.secret();
    BubbleGame game = Phone.play(Phone.LEFT_SOFT);
    Phone.fight();
    Phone.hitABubble(game);
    Phone.stepUntil("the game-over screen", () -> game.state == 8);
    // The score is read at game over, before the level skip, because this is the value the reboot
    // must report as the best score.
    int best = game.score;
    Phone.action(Canvas.FIRE);
    Phone.step();
    Phone.skipLevel(game);
    Phone.toMenu();
    Phone.choose(4);
    Phone.until("the emulator's launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameUtil));

    // A phone restarts the MIDlet in a fresh VM: the game's statics start over.
    GameUtil.firstRun = true;
    GameUtil.lastLevel = 1;
    GameUtil.bestScore = 0;
    GameUtil.unlockedLevel = 1;
    Phone.frame = null;
    Phone.boot();
    assertEquals(2, GameUtil.lastLevel);
    assertEquals(best, GameUtil.bestScore);
    assertEquals(2, GameUtil.unlockedLevel);
    for (int i = 1; i < 3; i++) {
      int entry = i;
      // Entry 1 sits on row 76 + 14 = 90 and entry 2 on row 104; a white pixel width equal to the
      // label's text width means the whole label is drawn white, unlike the grey entries StartTest
      // sees on a first start.
      Phone.until("entry " + i + " enabled", () -> Phone.width(76 + 14 * entry, Phone.WHITE) == Phone.width(GameUtil.readText(entry)));
    }
    Phone.hold();
    // A new game after the reboot must begin at the unlocked level 2, not at level 1.
    assertEquals(2, Phone.play(Phone.LEFT_SOFT).level);
  }
}
