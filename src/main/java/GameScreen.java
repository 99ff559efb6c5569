/*
 * Drives every non-game screen through one object whose int mode selects how setMode loads and
 * lays out, how handleKey reacts and how paint animates. The canvas calls paint once per frame.
 * Paint moves a small per-mode state machine and eventually sets nextScreen, which the canvas
 * reads through getNextScreen to build a fresh GameScreen. Positions are mostly fixed point with 5
 * fraction bits (<<5, so 32 is one pixel), eased by a fraction of the remaining distance each
 * frame. Static fields such as waiting, nextFlipTime, startY, startingIntro and savedSelection
 * carry timing, positions and the menu choice across those fresh instances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen manager and renderers for bootstrap, menu, level intro, and auxiliary screens.
 */
public final class GameScreen {
  public static final int screenWidth = GameUtil.getDisplayWidth();
  public static final int screenHeight = GameUtil.getDisplayHeight();

  /**
   * Incremented by the canvas before each paint; drives blinking and the highlight wobble.
   */
  public int tick = 0;
  /**
   * Set when the key sequence completes; the next paint that reaches its common tail fills the
   * screen white once.
   */
  public boolean needsClear;

  public Font mainImage;
  public Font sideImage;
  public Font footerImage;
  public Font[] panelImages = new Font[2];
  public Font arrows;
  public Font enabledFont;
  public Font disabledFont;

  public int mode;
  public boolean firstRun = true;
  public int selectedIndex = 0;
  public int dialogIndex = 0;
  public int scrollOffset = 0;
  public int selTop = 1000;
  public int selBottom;

  public int curX;
  public int curY;
  public int targetX;
  public int targetY;

  /**
   * The highlight's x and y read this table at phases two steps apart. At tick 0, for example, x
   * wobbles by 1 and y by 2, so the box pulses over eight frames.
   */
  public static final int[] wobbleOffsets = new int[] {1, 2, 2, 1, -1, -2, -2, -1};
  public int secretStep = 0;
  public static final int[] keySequence =
      new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR};

  public int topRow;
  private String[] itemLabels;
  private int[] itemWidths;
  private boolean[] itemEnabled;

  public String[] listItems;
  public int[] itemX;
  public int listHeight = 0;
  public int listOffset = 0;
  public int listSlide = 0;
  public int listScroll;
  public int slideStep = 32;
  public int listScrollTarget;
  public boolean scrollUp = false;
  public boolean scrollDownHeld = false;
  public boolean blinkOn = false;
  public int state;
  public String loadingMessage;
  public String leftLabel;
  public String rightLabel;
  public int nextScreen = 0;

  /**
   * Config byte 0 scaled to fixed point, so a byte of 10 gives 320, which is 10 px.
   */
  public static final int initialScrollY = GameCanvas.readConfigByte(0) << 5;
  public static final int leftInset = GameCanvas.readConfigByte(1);
  public static final int itemHeight = GameCanvas.readConfigByte(2);
  public static final int menuPadding = GameCanvas.readConfigByte(3);
  public static final int bottomGap = GameCanvas.readConfigByte(4);
  public static final int halfItemWidth = GameCanvas.readConfigByte(5);
  public static final int itemWidth = GameCanvas.readConfigByte(6);
  public static final int itemSpanX = halfItemWidth + halfItemWidth;
  public static final int rowSpacing = itemWidth + itemWidth;
  public static final int rightPad = GameCanvas.readConfigByte(7);
  public static final int bottomPadding = GameCanvas.readConfigByte(8);
  public static final int scrollStep = GameCanvas.readConfigByte(9);
  public static final int rowPadTop = GameCanvas.readConfigByte(10);
  /**
   * One text row's advance. rowHeightScaled is the same in fixed point and is the step of one
   * scroll key press in mode 7.
   */
  public static final int rowStep = scrollStep + rowPadTop;
  public static final int rowHeightScaled = rowStep << 5;
  public static final int titleBlockHeight = GameCanvas.readConfigByte(11);
  public static final int titleGap = GameCanvas.readConfigByte(12);
  public static final int footerMargin = GameCanvas.readConfigByte(13);
  public static final int rightMargin = GameCanvas.readConfigByte(14);
  /**
   * Packs config bytes 15, 16 and 17 as red, green and blue into one 0xRRGGBB value.
   */
  public static final int highlightColor =
      (GameCanvas.readConfigByte(15) << 16)
          + (GameCanvas.readConfigByte(16) << 8)
          + GameCanvas.readConfigByte(17);

  /**
   * Config bytes count tenths of a second; a byte of 15 gives 1500 ms.
   */
  public static final long transitionMs = GameCanvas.readConfigByte(18) * 100;
  public static final long fadeDelayMs = GameCanvas.readConfigByte(19) * 100;

  public static final int scrollLimit = GameCanvas.readConfigByte(28) << 5;

  /**
   * Fixed-point start position of the side image; initialScrollY, overwritten in mode 2 when
   * scrollLimit is non-zero. It is static, so the menu built after the intro starts from there.
   */
  public static int startY = initialScrollY;
  /**
   * True from the start of mode 2 until the next menu's setMode, which then starts its side image
   * at startY instead of above the screen.
   */
  public static boolean startingIntro = false;
  /**
   * Menu row chosen last in mode 3, restored when mode 3 is rebuilt.
   */
  public static int savedSelection = 0;
  public static boolean secretEntered = false;

  /**
   * Zero-pads backdropNumber to two digits, so 7 gives "/k07.hex" and 12 gives "/k12.hex".
   */
  public static final String hexPathPrefix =
      new StringBuffer()
          .append("/k")
          .append(GameCanvas.backdropNumber < 10 ? "0" : "")
          .append(GameCanvas.backdropNumber)
          .append(".hex")
          .toString();

  /**
   * A shared hold. When set, modes 1, 2, 3 and 12 skip drawing until nextFlipTime. Being static, a
   * hold set at the end of one screen also delays the first frames of the next one.
   */
  public static boolean waiting = false;
  public static long nextFlipTime = 0L;

  public GameScreen(int initialMode) {
    setMode(initialMode);
  }

  public static final void clipRect(Graphics gfx, int x, int y, int w, int h) {
    applyClip(gfx, x, y, w, h, false);
  }

  /**
   * The vertical layout stacks the side image at the top, an inner list area, then the main image
   * at the bottom. These helpers derive that area. For example, with screenHeight 208, main height
   * 40 and footerMargin 4, the bottom edge is 164. With leftInset 4, side height 30 and
   * rightMargin 2, the inner top is 36 and the inner height is 164-36-2 = 126. They need sideImage
   * and mainImage loaded.
   */
  public final int getScrollBottom() {
    return getInnerTop() + getInnerHeight() - bottomPadding;
  }

  /**
   * The addition happens before the shift, so this is (screenHeight + titleGap) in fixed point:
   * just below the screen.
   */
  public final int getBelowScreenY() {
    return screenHeight + titleGap << 5;
  }

  /**
   * A fixed-point y that puts the side image wholly above the screen, with titleGap to spare.
   */
  public final int getAboveScreenY() {
    return 0 - sideImage.getFrameHeight(0) - titleGap << 5;
  }

  public final int getBottomEdge() {
    return screenHeight - mainImage.getFrameHeight(0) - footerMargin;
  }

  public final int getInnerHeight() {
    return (getBottomEdge() - getInnerTop()) - rightMargin;
  }

  public final int getInnerTop() {
    return leftInset + sideImage.getFrameHeight(0) + rightMargin;
  }

  public final int getScrollTop() {
    return getInnerTop() + bottomPadding;
  }

  /**
   * With set the clip is replaced; otherwise it is intersected with the current clip.
   */
  public static final void applyClip(Graphics gfx, int x, int y, int w, int h, boolean set) {
    if (set) {
      gfx.setClip(x, y, w, h);
    } else {
      gfx.clipRect(x, y, w, h);
    }
  }

  public final void onBack() {
    if (GameUtil.screen != null) {
      GameUtil.screen.stop();
    }
  }

  /**
   * curX and curY are both y positions in fixed point: curX positions the side image and curY the
   * main image, as paint's common tail draws them. Each mode sets start and target values that
   * paint eases between.
   */
  public final void setMode(int newMode) {
    mode = newMode;
    scrollOffset = 0;
    switch (mode) {
      case 1:
        mainImage = new Font(0, "/k50.hex");
        // Falls back to the other file when the first one has no frames. Mode 2 repeats the same
        // fallback for both of its images.
        if (mainImage.getFrameCount() == 0) {
          mainImage = Font.load("/k14.hex");
        }
        break;
      case 2:
        startingIntro = true;
        sideImage = new Font(0, "/l16.hex");
        mainImage = new Font(0, "/l14.hex");
        if (sideImage.getFrameCount() == 0) {
          sideImage = Font.load("/k16.hex");
        }
        if (mainImage.getFrameCount() == 0) {
          mainImage = Font.load("/k14.hex");
        }
        footerImage = Font.load("/k12.hex");

        panelImages[0] = new Font(64, hexPathPrefix);
        // Segment 0 of this file holds the number of entries; each entry k then uses segments 2k+1
        // and 2k+2.
        String segment = GameUtil.readSegment(0, "/k60.hex");
        if (segment != null) {
          GameUtil.languageCount = Integer.parseInt(segment);
        }

        // Both images start at the screen bottom and rise. The main image settles at the bottom
        // edge, and the side image settles at startY.
        curY = screenHeight << 5;
        targetY = getBottomEdge() << 5;
        // startY puts the side image's bottom scrollLimit above the main image's top. The value
        // stays static, so the following menu can start from it.
        if (scrollLimit != 0) {
          startY = targetY - scrollLimit - (sideImage.getFrameHeight(0) << 5);
        }
        curX = screenHeight << 5;
        targetX = startY;
        break;
      default:
        break;
      case 3:
      case 12:
        state = 0;
        loadingMessage = GameUtil.readText(10);

        if (panelImages[0] == null) {
          panelImages[0] = Font.loadCached(hexPathPrefix, 80);
        }
        if (panelImages[1] == null) {
          panelImages[1] = loadBackground();
        }
        enabledFont = GameUtil.font;
        disabledFont = Font.loadCached("/k13.hex", 512);
        sideImage = Font.load("/k16.hex");
        mainImage = Font.load("/k14.hex");

        // Mode 3 always has five rows with text ids 0–4. Row 2 is disabled while unlockedLevel is
        // below 2, and row 1 while lastLevel is below 2.
        if (mode == 3) {
          selectedIndex = savedSelection;
          int count = 5;
          itemLabels = new String[count];
          itemWidths = new int[count];
          itemEnabled = new boolean[count];

          for (int i = 0; i < count; i++) {
            setItemLabel(i, i, null);
          }

          if (mode == 3) {
            if (GameUtil.unlockedLevel < 2) {
              itemEnabled[2] = false;
            }
            if (GameUtil.lastLevel < 2) {
              itemEnabled[1] = false;
            }
          }
        }

        // Each label uses segment 2k+1; choosing row k later reads segment 2k+2 as the text file.
        if (mode == 12) {
          itemLabels = new String[GameUtil.languageCount];
          itemWidths = new int[GameUtil.languageCount];
          itemEnabled = new boolean[GameUtil.languageCount];
          for (int k = 0; k < GameUtil.languageCount; k++) {
            setItemLabel(1 + (k << 1), k, "/k60.hex");
          }
        }

        // The rows and their gaps, minus the last gap, plus padding above and below. With 5 rows,
        // itemHeight 12, menuPadding 4 and bottomPadding 3 this gives 5×16-4+6 = 82; in a 126-high
        // inner area, topRow becomes scrollTop + 22.
        int menuHeight =
            (itemLabels.length * (itemHeight + menuPadding)) - menuPadding
                + bottomPadding
                + bottomPadding;
        if (menuHeight < getInnerHeight()) {
          topRow = getScrollTop() + ((getInnerHeight() - menuHeight) / 2);
        } else {
          topRow = getScrollTop();
        }

        // The distance from topRow to just below the screen, in fixed point. The list starts that
        // far down, and state 0 shrinks it to zero.
        listOffset = screenHeight - topRow + rightPad << 5;
        targetX = leftInset << 5;
        targetY = getBottomEdge() << 5;

        // Coming straight from the intro, the images continue from where mode 2 left them.
        // Otherwise both fly in from off screen, and the side image's target sits one pixel (32)
        // lower.
        if (startingIntro) {
          curX = startY;
          curY = getBottomEdge() << 5;
        } else {
          curX = getAboveScreenY();
          curY = getBelowScreenY();
          targetX += 32;
        }
        startingIntro = false;
        break;
      case 6:
        // The frame delay also paces the label blink here; switchScreen resets it to 25 ms.
        GameCanvas.setFrameDelay(200);
        dialogIndex = 1;
        panelImages[0] = Font.load(1, 64);
        panelImages[1] = null;
        leftLabel = GameUtil.readText(13);
        rightLabel = GameUtil.readText(14);
        break;
      case 7:
        state = 0;
        arrows = Font.load("/k15.hex");
        panelImages[1] = loadBackground();
        if (mode == 7) {
          // Lines are wrapped 8 px narrower than the screen, and each is centred using
          // drawString's null-graphics result as its width.
          listItems =
              GameUtil.wrapText(GameUtil.readText(20), screenWidth - 8);
        }

        itemX = new int[listItems.length];
        for (int i = 0; i < listItems.length; i++) {
          itemX[i] =
              (screenWidth - GameUtil.drawString(null, listItems[i], 0, 0)) / 2;
        }

        // How far the text overflows the visible band between the two titleBlockHeight margins.
        // With 10 rows of rowStep 14, rowPadTop 2, screenHeight 208 and margins of 20, this is
        // 138-168 = -30 px.
        listHeight =
            (listItems.length * rowStep)
                - rowPadTop
                - (screenHeight - titleBlockHeight - titleBlockHeight);
        listHeight <<= 5;
        // The text starts one screen width to the right and slides in.
        listSlide = screenWidth << 5;

        // Text that fits is centred instead: -960 fixed point gives listScroll 480 (15 px down).
        // listHeight 0 then disables scrolling and the arrows.
        if (listHeight < 0) {
          listScroll = 0 - (listHeight >> 1);
          listHeight = 0;
        } else {
          listScroll = 0;
        }
        break;
      case 8:
      case 9:
        GameCanvas.setFrameDelay(200);
        panelImages[1] = loadBackground();
        itemLabels = new String[2];
        itemLabels[0] = GameUtil.readText(16);
        itemLabels[1] = GameUtil.readText(17);

        // Mode 9 uses body text 18 with labels 16 and 17; mode 8 uses 21, 22 and 23.
        int textIndex = 18;
        if (mode == 8) {
          textIndex = 21;
          itemLabels[0] = GameUtil.readText(22);
          itemLabels[1] = GameUtil.readText(23);
        }

        switch (mode) {
          default:
            listItems =
                GameUtil.wrapText(GameUtil.readText(textIndex), screenWidth - 8);
            itemX = new int[listItems.length];
            for (int i = 0; i < listItems.length; i++) {
              itemX[i] =
                  screenWidth - GameUtil.drawString(null, listItems[i], 0, 0)
                      >> 1;
            }
            break;
        }
        break;
    }
  }

  public final void handleKey(int keyCode, int keyAction) {
    switch (mode) {
      case 3:
      case 12:
        // Track the hidden key sequence; completing it flashes the screen once.
        if (!secretEntered) {
          // A wrong key resets progress to zero, even when it matches the sequence's first key.
          // Once entered, the sequence is not tracked again during the run.
          if (keySequence[secretStep] == keyCode) {
            secretStep++;
            if (secretStep == keySequence.length) {
              secretEntered = true;
              needsClear = true;
            }
          } else {
            secretStep = 0;
          }
        }
        switch (keyAction) {
          case Canvas.UP:
            // Selection moves only while the list slides in or is idle. It clamps at both ends
            // rather than wrapping.
            if (state == 2 || state == 0) {
              selectedIndex--;
              if (selectedIndex < 0) {
                selectedIndex = 0;
              }
            }
            break;
          case Canvas.DOWN:
            if (state == 2 || state == 0) {
              selectedIndex++;
              if (selectedIndex > itemLabels.length - 1) {
                selectedIndex = itemLabels.length - 1;
              }
            }
            break;
          // Ignored during a hold and on disabled rows. State 1 slides the list out while both
          // images fly off screen.
          case Canvas.FIRE:
            if (!waiting && itemEnabled[selectedIndex]) {
              state = 1;
              // State 1 grows listOffset by a quarter of itself, so zero would never move; 32 is
              // one pixel.
              if (listOffset == 0) {
                listOffset = 32;
              }
              targetX = getAboveScreenY();
              targetY = getBelowScreenY();
            }
            break;
        }
        break;
      default:
        break;
      case 6:
        if (isBackKey(keyCode, keyAction)) {
          nextScreen = 3;
        } else {
          int redraw = 0;
          // Paging covers 1 to unlockedLevel-1 and wraps both ways. With unlockedLevel 4, forward
          // from 3 goes to 1 and back from 1 goes to 3.
          if (keyAction == Canvas.LEFT) {
            redraw++;
            dialogIndex--;
            if (dialogIndex < 1) {
              dialogIndex = GameUtil.unlockedLevel - 1;
            }
          }
          if (isSelectKey(keyCode, keyAction)) {
            redraw++;
            dialogIndex++;
            if (dialogIndex >= GameUtil.unlockedLevel) {
              dialogIndex = 1;
            }
          }
          // The new image waits in panelImages[1] until paint moves it into slot 0.
          if (redraw != 0) {
            panelImages[1] = Font.load(dialogIndex, 64);
          }
        }
        break;
      case 7:
        // From the idle state, back or select starts the slide-out.
        if (state == 2
            && (isBackKey(keyCode, keyAction)
                || isSelectKey(keyCode, keyAction))) {
          state = 1;
        }
        // Up and down only set held flags; paint turns them into scrolling each frame until
        // handleKeyRelease clears them.
        switch (keyAction) {
          case Canvas.UP:
            scrollUp = true;
            break;
          case Canvas.LEFT:
          case Canvas.FIRE:
            if (state == 2) {
              state = 1;
            }
            break;
          case Canvas.DOWN:
            scrollDownHeld = true;
            break;
        }
        break;
      case 8:
        // Both choices lead to mode 5 and differ only in the keypadMode flag.
        if (isBackKey(keyCode, keyAction)) {
          BubbleGame.keypadMode = false;
          nextScreen = 5;
        }
        if (isSelectKey(keyCode, keyAction)) {
          BubbleGame.keypadMode = true;
          nextScreen = 5;
        }
        break;
      case 9:
        // Back marks the run complete and moves to mode 8; select returns to the menu.
        if (isBackKey(keyCode, keyAction)) {
          markComplete();
          BubbleGame.keypadMode = false;
          nextScreen = 5;
          nextScreen = 8;
        }
        if (isSelectKey(keyCode, keyAction)) {
          nextScreen = 3;
        }
        break;
    }
  }

  /**
   * Key code -6 or the fire action counts as back, unless the code is -7. A fire press with code
   * -7 is therefore only a select.
   */
  public final boolean isBackKey(int keyCode, int keyAction) {
    return (keyCode == -6 || keyAction == Canvas.FIRE) && keyCode != -7;
  }

  public final boolean isSelectKey(int keyCode, int keyAction) {
    return keyCode == -7 || keyAction == Canvas.RIGHT;
  }

  public final void handleKeyRelease(int keyCode, int keyAction) {
    switch (mode) {
      case 7:
        switch (keyAction) {
          case Canvas.UP:
            scrollUp = false;
            break;
          case Canvas.DOWN:
            scrollDownHeld = false;
            break;
        }
        break;
    }
  }

  public final Font loadBackground() {
    return Font.loadCached(hexPathPrefix, 320);
  }

  /**
   * Modes 1, 6, 7, 8 and 9 return from inside the switch. Modes 2, 3 and 12 fall through to the
   * common tail, which eases and draws the side and main images.
   */
  public final void paint(Graphics gfx) {
    switch (mode) {
      case 1:
        gfx.setColor(highlightColor);
        if (waiting && System.currentTimeMillis() < nextFlipTime) {
          return;
        }
        waiting = false;
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        mainImage.draw(
            gfx,
            0,
            (screenWidth - mainImage.getFrameWidth(0)) / 2,
            (screenHeight - mainImage.getFrameHeight(0)) / 2);
        // While the canvas still has border redraws pending, the screen repeats without advancing.
        if (GameUtil.screen.frameCounter > 0) {
          return;
        }
        // On the first pass, if the second image has frames, checkIntroDone swaps it in and mode 1
        // stays to show it after transitionMs. The next pass moves to mode 2, and a missing image
        // moves there at once. Each pass also starts a hold.
        if (!checkIntroDone()) {
          nextScreen = 2;
        }
        waiting = true;
        nextFlipTime = System.currentTimeMillis() + transitionMs;
        return;
      case 2:
        break;
      case 3:
      case 12:
        if (waiting && System.currentTimeMillis() < nextFlipTime) {
          return;
        }
        waiting = false;
        panelImages[1].draw(gfx, 0, 0, 0);

        switch (state) {
          case 0:
            // Slide-in: listOffset loses a quarter per frame (3200 goes to 2400, then 1800, and so
            // on) until under one pixel, then the list goes idle.
            if (listOffset >> 5 > 0) {
              listOffset -= listOffset / 4;
            } else {
              listOffset = 0;
              state = 2;
            }
            break;
          case 1:
            // Slide-out grows the offset until the list top passes below the screen, then state 3
            // acts on the choice.
            if ((listOffset >> 5) < (screenHeight - topRow - (scrollOffset >> 5) + rightPad)) {
              listOffset += listOffset / 4;
            } else {
              state = 3;
            }
            break;
          case 2:
            // Keeps the selected row inside the scroll band by moving scrollOffset a fifth of the
            // overshoot each frame, using the row bounds from the previous frame.
            if (selTop < getScrollTop()) {
              scrollOffset += (getScrollTop() - selTop << 5) / 5;
            }
            if (selBottom > getScrollBottom()) {
              scrollOffset -= (selBottom - getScrollBottom() << 5) / 5;
            }
            break;
          case 3:
            // Rows 0–3 lead to other screens; row 4 calls onBack.
            if (mode == 3) {
              savedSelection = selectedIndex;
              switch (selectedIndex) {
                case 0:
                  nextScreen = 5;
                  nextScreen = 8;
                  break;
                case 1:
                  nextScreen = 9;
                  break;
                case 2:
                  nextScreen = 6;
                  break;
                case 3:
                  nextScreen = 7;
                  break;
                case 4:
                  onBack();
                  break;
              }
              if (nextScreen == 5) {
                int titleY = screenHeight - GameUtil.font.getHeight() >> 1;
                GameUtil.drawString(gfx, loadingMessage, 10000, titleY - (itemHeight >> 1));
              }
            }
            // Choosing a language row sets GameUtil.language and loads the matching text segment
            // before returning to the menu.
            if (mode == 12) {
              GameUtil.language = selectedIndex;
              nextScreen = 3;
              GameUtil.textFile =
                  GameUtil.readSegment(2 + (selectedIndex << 1), "/k60.hex");
            }
            break;
          default:
            break;
        }

        // Fixed-point y of the first row. Every row adds listOffset again, so row i is displaced
        // (i+1)×listOffset and the list spreads while sliding.
        int rowY = listOffset + (topRow << 5) + scrollOffset;
        setClip(gfx, 0, getInnerTop(), screenWidth, getInnerHeight());
        int wobbleX = wobbleOffsets[tick % wobbleOffsets.length];
        int wobbleY =
            wobbleOffsets[(tick + wobbleOffsets.length / 4) % wobbleOffsets.length];
        // Uses the selected row's y from the previous frame, since selTop is updated in the
        // loop below.
        int clipY = selTop - itemWidth - wobbleY;
        // Inside a wobbling box around the selected row, panelImages[0] is drawn over the
        // background. The inner clip is then restored for the labels.
        if (clipY < screenHeight) {
          clipRect(
              gfx,
              halfItemWidth - wobbleX,
              clipY,
              screenWidth - itemSpanX + wobbleX + wobbleX,
              itemHeight + rowSpacing + wobbleY + wobbleY);
          panelImages[0].draw(gfx, 0, 0, 0);
          setClip(gfx, 0, getInnerTop(), screenWidth, getInnerHeight());
        }

        for (int i = 0; i < itemLabels.length; i++) {
          String label = itemLabels[i];
          int labelY = rowY >> 5;
          if (selectedIndex == i) {
            selTop = labelY;
            selBottom = labelY + itemHeight;
          }
          // GameUtil.font is global. enabledFont was captured from it in setMode, so after this
          // loop it holds one of these two fonts.
          GameUtil.font = itemEnabled[i] ? enabledFont : disabledFont;
          GameUtil.drawString(gfx, label, (screenWidth - itemWidths[i]) / 2, labelY);
          rowY += listOffset + (itemHeight + menuPadding << 5);
        }

        setClip(gfx, 0, 0, screenWidth, screenHeight);
        break;
      case 6:
        // Swaps in an image queued by handleKey, so the change shows on the next frame.
        if (panelImages[1] != null) {
          panelImages[0] = panelImages[1];
          panelImages[1] = null;
        }
        panelImages[0].draw(gfx, 0, 0, 0);
        // Labels show on odd ticks. The right label appears only when more than one image can be
        // paged, that is, when unlockedLevel is above 2.
        if ((tick & 1) == 1) {
          GameUtil.drawString(gfx, leftLabel, 1, screenHeight - itemHeight - 1);
          if (GameUtil.unlockedLevel > 2) {
            GameUtil.drawString(
                gfx,
                rightLabel,
                screenWidth - GameUtil.drawString(null, rightLabel, 0, 0) - 1,
                screenHeight - itemHeight - 1);
          }
        }
        return;
      case 7:
        panelImages[1].draw(gfx, 0, 0, 0);
        // After a pause the held-scroll flags are cleared, so scrolling stops until a key is
        // pressed again.
        if (GameUtil.paused) {
          GameUtil.paused = false;
          scrollUp = false;
          scrollDownHeld = false;
        }
        switch (state) {
          case 0:
            if (listSlide >> 5 > 0) {
              listSlide -= listSlide / 5;
            } else {
              state = 2;
            }
            break;
          case 1:
            // Slide-out to the right speeds up each frame, with steps of 32, 65, 98 and so on,
            // until the text is off screen.
            if (listSlide < screenWidth << 5) {
              listSlide += slideStep;
              slideStep += 33;
            } else {
              nextScreen = 3;
            }
            break;
          case 2:
            // Eases listScroll toward its target by a quarter of the gap, rounded up, so it lands
            // exactly. A gap of 5 moves by 2.
            if (listHeight > 0) {
              if (listScroll < listScrollTarget) {
                listScroll += (listScrollTarget - listScroll + 3) / 4;
              }
              if (listScroll > listScrollTarget) {
                listScroll -= (listScroll - listScrollTarget + 3) / 4;
              }
            }
            break;
          default:
            break;
        }

        setClip(gfx, 0, titleBlockHeight, screenWidth, screenHeight - titleBlockHeight * 2);
        int itemIndex = 0;
        int rowOffset = listScroll >> 5;
        int slideX = listSlide >> 5;

        // Draws only rows inside the band: rows wholly above it are skipped, and the loop stops at
        // the first row below it.
        while (rowOffset < screenHeight - titleBlockHeight - titleBlockHeight
            && itemIndex < listItems.length) {
          if (rowOffset + scrollStep >= 0) {
            GameUtil.drawString(
                gfx, listItems[itemIndex], itemX[itemIndex] + slideX, titleBlockHeight + rowOffset);
          }
          rowOffset += rowStep;
          itemIndex++;
        }

        setClip(gfx, 0, 0, screenWidth, screenHeight);
        // Each held frame moves the target one row, clamped between 0 (top) and -listHeight
        // (bottom).
        if (state == 2 && listHeight > 0) {
          if (scrollUp) {
            listScrollTarget = Math.min(listScrollTarget + rowHeightScaled, 0);
          }
          if (scrollDownHeld) {
            listScrollTarget = Math.max(listScrollTarget - rowHeightScaled, -listHeight);
          }
          // The arrows blink on four of every eight ticks. The up arrow shows when not at the top
          // and the down arrow when not at the bottom.
          if ((tick & 7) > 3) {
            if (listScrollTarget >> 5 < 0) {
              arrows.draw(
                  gfx, 0, screenWidth - arrows.getWidth() >> 1, 3);
            }
            if (listScrollTarget > -listHeight) {
              arrows.draw(
                  gfx,
                  1,
                  screenWidth - arrows.getWidth() >> 1,
                  screenHeight - 3 - arrows.getHeight());
            }
          }
        }
        return;
      case 8:
      case 9:
        panelImages[1].draw(gfx, 0, 0, 0);
        // Centres the text block vertically.
        int startY = screenHeight - rowStep * listItems.length >> 1;
        for (int i = 0; i < listItems.length; i++) {
          GameUtil.drawString(gfx, listItems[i], itemX[i], startY);
          startY += rowStep;
        }
        if (blinkOn) {
          GameUtil.drawString(gfx, itemLabels[0], 1, screenHeight - itemHeight - 1);
          GameUtil.drawString(
              gfx,
              itemLabels[1],
              screenWidth - GameUtil.drawString(null, itemLabels[1], 0, 0) - 1,
              screenHeight - itemHeight - 1);
        }
        // blinkOn flips every frame, so with the 200 ms delay the labels blink at that rate.
        blinkOn = !blinkOn;
        return;
      default:
        return;
    }
    if (mode == 2) {
      if (waiting && System.currentTimeMillis() < nextFlipTime) {
        return;
      }
      waiting = false;
      panelImages[0].draw(gfx, 0, 0, 0);
      if (footerImage.getFrameCount() > 0) {
        footerImage.draw(gfx, 0, 0, 0);
      }
    }
    // Each frame covers a fifth of the remaining fixed-point distance; 640 away gives a 128 step.
    curX += (targetX - curX) / 5;
    curY += (targetY - curY) / 5;
    sideImage.draw(gfx, 0, (screenWidth - sideImage.getFrameWidth(0)) / 2, curX >> 5);
    mainImage.draw(gfx, 0, (screenWidth - mainImage.getFrameWidth(0)) / 2, curY >> 5);
    // Once both images reach their target pixel, the intro moves to the language menu if more than
    // one entry exists, otherwise to the main menu. A fadeDelayMs hold starts for that next
    // screen.
    if (mode == 2 && curX >> 5 == targetX >> 5 && curY >> 5 == targetY >> 5) {
      if (GameUtil.languageCount > 1) {
        nextScreen = 12;
      } else {
        nextScreen = 3;
      }
      waiting = true;
      nextFlipTime = System.currentTimeMillis() + fadeDelayMs;
    }
    if (needsClear) {
      needsClear = false;
      gfx.setColor(16777215);
      gfx.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Sets lastLevel to 1 and saves.
   */
  public final void markComplete() {
    GameUtil.lastLevel = 1;
    GameUtil.saveState();
  }

  /**
   * Reloads the second image on every call. It returns true only on the first call, and only if
   * that image has frames.
   */
  public final boolean checkIntroDone() {
    mainImage = new Font(0, "/k51.hex");
    if (firstRun && mainImage.getFrameCount() > 0) {
      firstRun = false;
      return true;
    }
    return false;
  }

  public static final void setClip(Graphics gfx, int x, int y, int w, int h) {
    applyClip(gfx, x, y, w, h, true);
  }

  /**
   * With no segment file the label comes from readText, otherwise from that file's segment. Its
   * width is cached for centring and the row starts enabled.
   */
  public final void setItemLabel(int textId, int index, String segmentName) {
    if (segmentName == null) {
      itemLabels[index] = GameUtil.readText(textId);
    } else {
      itemLabels[index] = GameUtil.readSegment(textId, segmentName);
    }
    itemWidths[index] = GameUtil.drawString(null, itemLabels[index], 0, 0);
    itemEnabled[index] = true;
  }

  /**
   * Zero means stay; the canvas's switchScreen ignores it.
   */
  public final int getNextScreen() {
    return nextScreen;
  }
}
