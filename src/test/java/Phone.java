import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet headless in MicroEmulator, as the emulator's own headless app does, and drives
 * it as a player would: keys in, pixels of the 176x208 game area out. Each test class gets a JVM
 * of its own, as a phone starts the MIDlet in a fresh VM.
 */
public final class Phone {
  /**
   * Raw key codes, passed straight to keyPressed.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int WHITE = 0xffffff, GREY = 0x606060;
  /** Centres of the nine cells on each axis of the 9x9 grid. */
  static final int[] CENTRES = {10, 29, 49, 69, 88, 108, 128, 147, 167};
  static final DisplayComponent display = new NoUiDisplayComponent();
  static Common emulator;
  static Image frame;

  /** Starts the MIDlet; a second start, as the launcher does, keeps the emulator's record stores. */
  static void start() {
    if (emulator != null) {
      emulator.initMIDlet(true);
      return;
    }
    emulator = new Common(new EmulatorContext() {
      final InputMethod input = new J2SEInputMethod();
      final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      final FontManager fonts = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fonts; }
      // Resources load through the current MIDlet's class, so this needs a MIDlet to be current.
      public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) { return false; }
    });
    // Record stores kept in memory last only for this JVM. The resizable 240x320 device lets
    // LandscapeTest turn the screen.
    emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
        "--resizableDevice", "240", "320", "GameUtil")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    emulator.initMIDlet(true);
  }

  /** Starts the MIDlet and picks the first language: the main menu then waits for keys. */
  static GameScreen boot() {
    start();
    until("the language menu", () -> mode() == 12 && screen().state == 2);
    action(Canvas.FIRE);
    until("the main menu", () -> mode() == 3 && screen().state == 2);
    return screen();
  }

  static void until(String what, BooleanSupplier condition) {
    // A wait gives up after 20 seconds, naming the condition in the error.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      sleep(5);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void press(int keyCode) {
    // A press is always paired with its release, so no key stays held between calls.
    GameUtil.screen.keyPressed(keyCode);
    GameUtil.screen.keyReleased(keyCode);
  }

  static void action(int gameAction) {
    press(GameUtil.screen.getKeyCode(gameAction));
  }

  static Object field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static GameScreen screen() {
    // Reads the private field by reflection; null once the canvas is gone.
    return GameUtil.screen == null ? null : (GameScreen) field(GameUtil.screen, "gameScreen");
  }

  static BubbleGame game() {
    return GameUtil.screen == null ? null : (BubbleGame) field(GameUtil.screen, "bubbleGame");
  }

  static int mode() {
    // 5 stands for the game and 0 for neither. Other values are GameScreen modes.
    return screen() != null ? screen().mode : game() != null ? 5 : 0;
  }

  /** Shows another screen, so that the game loop stops painting and the test paints each frame. */
  static void hold() {
    Display.getDisplay(GameUtil.midlet).setCurrent(new Form(""));
    until("the canvas to hide", () -> !GameUtil.screen.isShown());
    // 320x320 covers the screen in both orientations, 240x320 and 320x240.
    frame = Image.createImage(320, 320);
  }

  /** The last six positions of each falling bubble, one a frame. */
  static final Map<Bubble, int[][]> trails = new HashMap<Bubble, int[][]>();

  /** Paints one frame; in play it advances the game by a tenth of a second. */
  static void step() {
    BubbleGame game = game();
    // Backdating lastTime makes each paint see about 100 ms elapsed, so frames have a fixed length
    // however slowly the test runs.
    if (game != null) game.lastTime = System.currentTimeMillis() - 100;
    GameUtil.screen.paint(frame.getGraphics());
    for (int i = 0; game != null && i < game.bubbles.length; i++) {
      Bubble bubble = game.bubbles[i];
      if (bubble.state != 2) {
        trails.remove(bubble);
      } else {
        // Trails are keyed by the Bubble object. A bubble that leaves state 2 loses its trail, so
        // a reused bubble starts afresh.
        int[][] trail = trails.computeIfAbsent(bubble, b -> new int[6][]);
        // The oldest position drops out and slot 5 holds the newest. trail[0] stays null until six
        // frames are recorded.
        System.arraycopy(trail, 1, trail, 0, 5);
        trail[5] = new int[] {bubble.x, bubble.y};
      }
    }
  }

  static void step(int frames) {
    for (int i = 0; i < frames; i++) step();
  }

  static void stepUntil(String what, BooleanSupplier condition) {
    // Allows at most 5000 frames. The millisecond sleep lets the emulator's threads run between
    // them.
    for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
      step();
      sleep(1);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("no frame brought " + what);
  }

  /** Moves the main menu's selection to entry and fires; the list slides out to its screen. */
  static void choose(int entry) {
    GameScreen menu = screen();
    while (menu.selectedIndex != entry) action(menu.selectedIndex < entry ? Canvas.DOWN : Canvas.UP);
    action(Canvas.FIRE);
    // Before hold() the game loop paints by itself, so this waits in real time. After hold() the
    // test must paint each frame.
    BooleanSupplier next = () -> GameUtil.screen == null || mode() != 3 && mode() != 0;
    if (frame == null) until("the next screen", next);
    else stepUntil("the next screen", next);
  }

  /** From the main menu: play, answer the controls question, and wait for the level intro. */
  static BubbleGame play(int controlsKey) {
    // A seeded generator makes bubble falls repeat from run to run.
    GameUtil.rng = new Random(1);
    choose(0);
    press(controlsKey);
    if (frame == null) until("the game", () -> game() != null);
    else stepUntil("the game", () -> game() != null);
    return game();
  }

  /** From the level intro, with the loop held: fire, and step into play. */
  static BubbleGame fight() {
    BubbleGame game = game();
    action(Canvas.FIRE);
    stepUntil("play", () -> game.state == 2);
    return game;
  }

  /** Boots to the main menu, holds the loop and starts level 1 with cursor keys, in play. */
  static BubbleGame inPlay() {
    boot();
    hold();
    play(LEFT_SOFT);
    return fight();
  }

  /** The colour at (x, y) of the 176x208 game area, centred on the 240x320 screen. */
  static int rgb(int x, int y) {
    if (frame == null) {
      // Without hold(), this reads the emulator's own display image.
      return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(32 + x, 56 + y) & 0xffffff;
    }
    int[] pixel = new int[1];
    // The game area sits at (32, 56), which is (240 - 176) / 2 and (320 - 208) / 2.
    frame.getRGB(pixel, 0, 1, 32 + x, 56 + y, 1, 1);
    return pixel[0] & 0xffffff;
  }

  /** How wide the run of colour on row y of the game area is, first pixel to last; 0 if none. */
  static int width(int y, int colour) {
    int first = -1, last = -1;
    for (int x = 0; x < 176; x++) {
      if (rgb(x, y) == colour) {
        if (first < 0) first = x;
        last = x;
      }
    }
    return first < 0 ? 0 : last - first + 1;
  }

  /** How wide a drawn string is: the font leaves one blank pixel after the last glyph. */
  static int width(String text) {
    // Given a null Graphics, drawString only returns the advance.
    return GameUtil.drawString(null, text, 0, 0) - 1;
  }

  /** Moves the cursor, in cursor-key mode, to the cell. */
  static void aim(int col, int row) {
    BubbleGame game = game();
    while (game.cursorCol != col) action(game.cursorCol < col ? Canvas.RIGHT : Canvas.LEFT);
    while (game.cursorRow != row) action(game.cursorRow < row ? Canvas.DOWN : Canvas.UP);
  }

  static int nearest(double v) {
    int best = 0;
    for (int i = 1; i < 9; i++) if (Math.abs(CENTRES[i] - v) < Math.abs(CENTRES[best] - v)) best = i;
    return best;
  }

  /**
   * Fires, in cursor-key mode, at the cell where a bubble that has fallen for five frames will be
   * once the blast there is half grown; shots fly 7 pixels a frame from (88, targetY).
   */
  static boolean shootAt(Bubble bubble) {
    int[][] trail = trails.get(bubble);
    if (trail == null || trail[0] == null) return false;
    // Velocity in pixels per frame, averaged over the five frames between the oldest and newest
    // trail entries.
    double vx = (trail[5][0] - trail[0][0]) / 5.0, vy = (trail[5][1] - trail[0][1]) / 5.0, frames = 0;
    int col = 0, row = 0;
    // Each round predicts the cell after `frames`, then recomputes the flight time to that cell
    // plus five frames of blast. For a cell at (88, targetY), frames becomes 5.
    for (int i = 0; i < 4; i++) {
      col = nearest(bubble.x + vx * frames);
      row = nearest(bubble.y + vy * frames);
      frames = Math.hypot(CENTRES[col] - 88, CENTRES[row] - Bubble.targetY) / 7 + 5;
    }
    aim(col, row);
    action(Canvas.FIRE);
    return true;
  }

  /** Shoots at falling bubbles, one shot at a time, until one is hit; returns it. */
  static Bubble hitABubble(BubbleGame game) {
    for (int i = 0; i < 3000; i++) {
      boolean flying = false;
      // Only one shot flies at a time, so a hit is traced to a single aim.
      for (Bubble shot : game.bullets) flying |= shot.state != 0;
      for (Bubble bubble : game.bubbles) {
        // A bubble in state 3 with a level of 0 or more is taken as hit.
        if (bubble.state == 3 && bubble.level >= 0) return bubble;
        if (!flying && bubble.state == 2) flying = shootAt(bubble);
      }
      step();
    }
    throw new AssertionError("no shot hit a bubble");
  }

  /** The hidden key sequence, typed in the main menu. */
  static void secret() {
    for (int key : new int[] {'*', '6', '9', '6', '9', '*'}) press(key);
  }

  /** Once the sequence is known: * completes the level, and fire twice leads to the next one. */
  static void skipLevel(BubbleGame game) {
    int level = game.level;
    press('*');
    action(Canvas.FIRE);
    step();
    action(Canvas.FIRE);
    stepUntil("the next level", () -> game.level == level + 1 && game.state == 0);
  }

  /** From a level: the pause menu, then its right soft key, back to the main menu. */
  static GameScreen toMenu() {
    // The first right soft key opens the pause menu. The step paints it before the second press
    // leaves for the main menu.
    press(RIGHT_SOFT);
    step();
    press(RIGHT_SOFT);
    stepUntil("the main menu", () -> mode() == 3 && screen().state == 2);
    return screen();
  }
}
