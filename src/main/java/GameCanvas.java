/*
 * Runs the game on a full-screen canvas. A loop thread repaints at a fixed frame delay, and each
 * paint either advances the live screen or swaps it for another. At most one screen object is live
 * at a time: a BubbleGame for mode 5, or a GameScreen for any other non-zero mode. Paint polls
 * that object's getNextScreen, and switchScreen replaces it. Drawing is translated into a 176×208
 * area, framed by corner border images, and key events are forwarded to the live screen. A
 * landscape size shows a full-screen text warning and blocks key presses.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full canvas entry point that coordinates intro and main gameplay screens.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  private int screenMode;
  private BubbleGame bubbleGame = null;
  private GameScreen gameScreen = null;
  private long lastFrameTime = 0L;
  private long lastPaintTime = 0L;
  private boolean layoutPending = true;
  private int canvasWidth = 0;
  private int canvasHeight = 0;
  /**
   * Counts the upcoming frames that still redraw the border images. switchScreen adds 2,
   * sizeChanged adds 3, and each paint that draws the border uses one.
   */
  public int frameCounter = 1;
  private boolean firstPaint = true;
  public static final int backdropNumber = GameCanvas.readConfigByte(29);
  public static final int stageCount = GameCanvas.readConfigByte(30);
  private static int frameDelay = 25;
  /**
   * readConfigByte returns a signed byte, so both offsets are masked to 0–255; a stored -56
   * becomes 200.
   */
  public static final int configOffsetX = GameCanvas.readConfigByte(34) & 255;
  public static final int configOffsetY = GameCanvas.readConfigByte(35) & 255;
  /**
   * Set on the first paint when either config offset is positive. Both the border offsets and the
   * drawing offset then take the config values.
   */
  public static boolean offsetFromConfig;
  /**
   * True when the first corner file has frames, so that each corner comes from its own file.
   */
  public static boolean separateCorners;
  /**
   * These defaults equal the centring offsets of the 176×208 area on the assumed 240×320 canvas:
   * (240-176)/2 = 32 and (320-208)/2 = 56.
   */
  public static int bgOffsetX = 32;
  public static int bgOffsetY = 56;
  public int drawOffsetX = 0;
  public int drawOffsetY = 0;
  public Font bgTopLeft;
  public Font bgTopRight;
  public Font bgBottomLeft;
  public Font bgBottomRight;
  /**
   * run loops only while it executes on this thread. Nulling it in stop, or replacing it in start,
   * ends the old loop on its next check.
   */
  private volatile Thread loopThread = null;
  public static boolean landscapeWarning = false;
  /**
   * The language the warning lines were built for. The initial 255 forces a build on the first
   * landscape size.
   */
  public static int warningLanguage = 255;
  public static String[] warningLines = null;
  public static int screenHeightPx;
  public static int screenWidthPx;
  public static byte[] configBytes;

  public GameCanvas(int startMode) {
    screenMode = startMode;
  }

  private void notifyKey(boolean pressed, int keyCode, int keyAction) {
    if (bubbleGame != null) {
      if (pressed) {
        bubbleGame.handleKey(keyCode, keyAction);
      } else {
        bubbleGame.keyReleased(keyCode, keyAction);
      }
    }

    if (gameScreen != null) {
      if (pressed) {
        gameScreen.handleKey(keyCode, keyAction);
      } else {
        gameScreen.handleKeyRelease(keyCode, keyAction);
      }
    }
  }

  public static final int getFrameDelay() {
    return frameDelay;
  }

  /**
   * Loads the config bytes on the first call, which can come from the static initializers above.
   * An index past the end yields 0.
   */
  public static final int readConfigByte(int index) {
    if (configBytes == null) {
      configBytes = GameUtil.readConfig();
    }
    if (index < configBytes.length) {
      return configBytes[index];
    }
    return 0;
  }

  /**
   * Key presses are dropped while the landscape warning is up, but releases still pass through so
   * no key stays held. A failing getGameAction is treated as action 0.
   */
  private void dispatchKey(boolean pressed, int keyCode) {
    int action = 0;
    if (pressed && landscapeWarning) {
      return;
    }

    try {
      action = getGameAction(keyCode);
    } catch (Exception e) {
      action = 0;
    }

    notifyKey(pressed, keyCode, action);
  }

  /**
   * The corners come from separate files only if the first file has frames. Otherwise the other
   * three fields keep their earlier values.
   */
  private void loadTitleImages() {
    bgTopLeft = new Font(0, "/k78.hex");
    if (bgTopLeft.getFrameCount() > 0) {
      separateCorners = true;
      bgTopRight = new Font(0, "/k79.hex");
      bgBottomLeft = new Font(0, "/k80.hex");
      bgBottomRight = new Font(0, "/k81.hex");
    }
  }

  /**
   * Draws nothing until the top-left piece has a first frame. With separate corners or config
   * offsets, the pieces tile a 2×2 grid sized by the top-left piece and shifted by the border
   * offset. Otherwise each piece draws frames 0 and 1 at fixed positions.
   */
  public final void drawBorderImages(Graphics gfx) {
    if (bgTopLeft.getFrame(0) != null) {
      if (separateCorners || offsetFromConfig) {
        bgTopLeft.draw(gfx, 0, 0 - bgOffsetX, 0 - bgOffsetY);
        bgTopRight.draw(gfx, 0, bgTopLeft.getWidth() - bgOffsetX, 0 - bgOffsetY);
        bgBottomLeft.draw(gfx, 0, 0 - bgOffsetX, bgTopLeft.getHeight() - bgOffsetY);
        bgBottomRight.draw(
            gfx, 0, bgTopLeft.getWidth() - bgOffsetX, bgTopLeft.getHeight() - bgOffsetY);
      } else {
        bgTopLeft.draw(gfx, 0, -bgOffsetX, -bgOffsetY);
        bgTopLeft.draw(gfx, 1, -bgOffsetX, -bgOffsetY);
        bgTopRight.draw(gfx, 0, 88, -bgOffsetY);
        bgTopRight.draw(gfx, 1, 88, -bgOffsetY);
        bgBottomLeft.draw(gfx, 0, -bgOffsetX, 104);
        bgBottomLeft.draw(gfx, 1, -bgOffsetX, 104);
        bgBottomRight.draw(gfx, 0, 88, 104);
        bgBottomRight.draw(gfx, 1, 88, 104);
      }
    }
  }

  public static final void setFrameDelay(int delay) {
    frameDelay = delay;
  }

  /**
   * Mode 0 means stay. Both screens are dropped and collected before the new one is built. The
   * frame delay returns to 25 ms because some screens raise it, and the borders get two more
   * redraws.
   */
  protected final void switchScreen(int nextMode) {
    if (nextMode != 0) {
      bubbleGame = null;
      gameScreen = null;
      System.gc();
      setFrameDelay(25);
      screenMode = nextMode;
      if (screenMode == 5) {
        bubbleGame = new BubbleGame();
      } else {
        gameScreen = new GameScreen(screenMode);
      }
      lastFrameTime = System.currentTimeMillis();
      frameCounter += 2;
    }
  }

  protected final void hideNotify() {
    GameUtil.pause();
  }

  protected final void keyPressed(int keyCode) {
    dispatchKey(true, keyCode);
  }

  protected final void keyReleased(int keyCode) {
    dispatchKey(false, keyCode);
  }

  protected final void paint(Graphics gfx) {
    if (firstPaint) {
      firstPaint = false;
      gfx.setColor(0);
      gfx.fillRect(0, 0, 1024, 1024);
    }
    // Runs once, on the first paint. The canvas is assumed to be 240×320, sizeChanged gets the
    // real size, the border pieces are chosen, the first screen is built, and the drawing offset
    // is set.
    if (layoutPending) {
      layoutPending = false;
      canvasWidth = 240;
      canvasHeight = 320;
      sizeChanged(getWidth(), getHeight());

      if (configOffsetX > 0 || configOffsetY > 0) {
        offsetFromConfig = true;
        bgOffsetX = configOffsetX;
        bgOffsetY = configOffsetY;
        loadTitleImages();
      } else {
        loadTitleImages();
        if (!separateCorners) {
          // The four corner pieces are read from one file at offsets 0, 32, 1024 and 1056.
          bgTopLeft = new Font(0, "/k81.hex");
          bgTopRight = new Font(32, "/k81.hex");
          bgBottomLeft = new Font(1024, "/k81.hex");
          bgBottomRight = new Font(1056, "/k81.hex");
        }
      }

      switchScreen(screenMode);
      if (offsetFromConfig) {
        drawOffsetX = configOffsetX;
        drawOffsetY = configOffsetY;
      } else {
        // Shift binds looser than minus, so this gives (240-176)>>1 = 32 and (320-208)>>1 = 56.
        drawOffsetX = canvasWidth - 176 >> 1;
        drawOffsetY = canvasHeight - 208 >> 1;
      }
    }

    // Everything up to the matching translate draws in the 176×208 area's coordinates. The try
    // keeps a failing screen from skipping that undo.
    gfx.translate(drawOffsetX, drawOffsetY);
    try {
      int nextMode = 0;
      if (gameScreen != null) {
        gameScreen.tick++;
      }
      if (gameScreen != null) {
        nextMode = gameScreen.getNextScreen();
      }
      if (bubbleGame != null) {
        nextMode = bubbleGame.getNextScreen();
      }
      switchScreen(nextMode);

      // In translated coordinates the whole assumed canvas starts at minus the draw offset, so
      // this clip covers it all.
      if (frameCounter > 0) {
        frameCounter--;
        gfx.setClip(-drawOffsetX, -drawOffsetY, canvasWidth, canvasHeight);
        drawBorderImages(gfx);
      }

      gfx.setClip(0, 0, 176, 208);
      if (gameScreen != null) {
        gameScreen.paint(gfx);
      }
      if (bubbleGame != null) {
        bubbleGame.render(gfx);
      }
    } catch (Exception e) {
    }

    gfx.translate(-drawOffsetX, -drawOffsetY);

    // Drawn untranslated over everything. Lines are centred horizontally, using drawString's
    // null-graphics result as the width, and vertically as a block of rowStep-high rows.
    if (landscapeWarning && warningLines != null) {
      gfx.setClip(0, 0, screenWidthPx, screenHeightPx);
      gfx.setColor(4210752);
      gfx.fillRect(0, 0, screenWidthPx, screenHeightPx);
      int top = screenHeightPx - GameScreen.rowStep * warningLines.length >> 1;
      for (int i = 0; i < warningLines.length; i++) {
        GameUtil.drawString(
            gfx,
            warningLines[i],
            screenWidthPx - GameUtil.drawString(null, warningLines[i], 0, 0) >> 1,
            top + i * GameScreen.rowStep);
      }
    }
  }

  /**
   * Each pass records the frame start, repaints and waits for that paint to finish, then sleeps
   * for the rest of frameDelay. With 25 ms and a 10 ms frame it waits 15 ms; a late frame waits 2
   * ms. A gap over 2.5 s between passes pauses the game.
   */
  public final void run() {
    boolean ranLoop = false;
    try {
      while (Thread.currentThread() == loopThread) {
        ranLoop = true;

        lastFrameTime = System.currentTimeMillis();
        if (lastPaintTime != 0L && lastFrameTime - lastPaintTime > 2500L) {
          GameUtil.pause();
        }
        lastPaintTime = lastFrameTime;

        if (loopThread != null) {
          repaint();
          serviceRepaints();
        }

        long waitTime = lastFrameTime + frameDelay - System.currentTimeMillis();
        if (waitTime <= 0L) {
          waitTime = 2L;
        }

        synchronized (this) {
          this.wait(waitTime);
        }
      }
    } catch (Exception e) {
    }

    // Any exception also ends the loop. quit runs only if at least one pass happened.
    if (ranLoop) {
      GameUtil.quit();
    }
  }

  /**
   * Height below width counts as landscape. The warning text is segment language×2+1 (language 2
   * gives 5), re-wrapped only after a language change. The game pauses only if warning lines
   * exist.
   */
  protected final void sizeChanged(int width, int height) {
    frameCounter += 3;
    if (height < width) {
      landscapeWarning = true;
      screenWidthPx = width;
      screenHeightPx = height;
      if (warningLanguage != GameUtil.language) {
        String warningText = GameUtil.readSegment((GameUtil.language << 1) + 1, "/k49.hex");
        if (warningText != null) {
          warningLines = GameUtil.wrapText(warningText, GameUtil.getDisplayWidth());
        }
        warningLanguage = GameUtil.language;
      }
      if (warningLines != null) {
        GameUtil.pause();
      }
    } else {
      landscapeWarning = false;
    }
  }

  public final synchronized void start() {
    loopThread = new Thread(this);
    loopThread.start();
  }

  /**
   * Calls BubbleGame.onHide first, ignoring any failure. Nulling loopThread then ends run's loop,
   * which calls GameUtil.quit.
   */
  public final synchronized void stop() {
    try {
      if (bubbleGame != null) {
        bubbleGame.onHide();
      }
    } catch (Exception e) {
    }
    loopThread = null;
  }
}
