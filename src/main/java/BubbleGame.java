/*
 * Runs one play session of a bubble-shooting game on a MIDP canvas. startLevel draws the level's
 * background, grid lines and shot icons into a shared off-screen image and refills the bubble and
 * bullet pools. handleKey turns soft keys, FIRE and grid keys into state changes or shots. render
 * is called each frame and steps a state machine through intro message, play, pause, level
 * complete, picture, loading, finish and game over. During play, updateAndDraw measures elapsed
 * time, moves bubbles and bullets, adds score, checks for a cleared or lost level, and paints over
 * the cached background.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleGame {
    /**
     * Grey ramp for the selection outline, indexed by flashTimer * 14 / EFFECTS_DURATION, so the
     * colour steps down from 0xd0d0d0 through white to 0x808080 as the timer runs out.
     */
    public static final int[] palette;
    /**
     * Left edges of the three 59-pixel block columns, filled in startLevel as 0, 59 and 118; index
     * 0 keeps the array default of 0.
     */
    public static final int[] colBaseX;
    public static final int[] rowBaseY;
    public static final int[] cellHeights;
    public static final int[] cellWidths;
    /**
     * Offsets of the cell divider lines inside a block, filled in startLevel as 0, 19 and 38 from
     * the cell sizes 20, 19 and 20.
     */
    public static final int[] colDeltaX;
    public static final int[] rowDeltaY;
    /**
     * Number of stage artworks; a level uses stage 1 + (level - 1) % STAGE_COUNT, so the art
     * repeats once levels pass this count.
     */
    public static final int STAGE_COUNT;
    /**
     * Per-level tables read through pickByLevel; timeTable sets bubblesLeft, slotTable sets
     * shotsLeft, and the other three supply the three arguments of Bubble.launch.
     */
    public static final int[] timeTable;
    public static final int[] slotTable;
    public static final int[] delayTable;
    public static final int[] ageTable;
    public static final int[] rateTable;
    public static final int screenHeight;
    public static final int screenWidth = GameUtil.getDisplayWidth();
    public static int PADDING;

    private static final int PLAY_FRAME_DELAY = 5;
    private static final int MESSAGE_FRAME_DELAY = 200;
    /**
     * Limit for each dropTimers entry; an active entry that reaches it sets cityLost.
     */
    private static final int BUBBLE_ELAPSED_MAX = 0x1999;
    /**
     * Points added per unused shot when a level is cleared.
     */
    private static final int BONUS_PER_CHARGE = 50;
    /**
     * Start value scale of flashTimer; a fresh flash is set to one less, which keeps the palette
     * index at 13 at most.
     */
    private static final int EFFECTS_DURATION = 0x1333;

    private static final int STATUS_INITIAL_LEVEL = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_PLAYING = 2;
    private static final int STATUS_PAUSED = 3;
    private static final int STATUS_LEVEL_COMPLETE = 4;
    private static final int STATUS_PICTURE = 5;
    private static final int STATUS_BREAK = 6;
    private static final int STATUS_LOADING = 7;
    private static final int STATUS_FINISH = 8;
    private static final int STATUS_GAME_OVER = 9;

    private static final int ANIM_NULL = 0;
    private static final int ANIM_START = 1;
    private static final int ANIM_END = 2;

    /**
     * Twice the selected block index, which is the slot of that block's first vertical strip in
     * shooterImages.
     */
    public int gridPos;
    /**
     * Top-left corner of the selected block, and the origin for the cell offsets in selectCell.
     */
    public int shooterX;
    public int shooterY;
    /**
     * Five counters that updateAndDraw draws and advances. Zero draws the idle frame, a positive
     * value grows by elapsed time each frame, and any value at or above BUBBLE_ELAPSED_MAX is
     * skipped.
     */
    public int[] dropTimers;
    /**
     * Cursor position in the 9x9 cell grid, kept in 0..8 by handleKey; used only with cursor keys.
     */
    public int cursorCol;
    public int cursorRow;
    public int flashTimer;
    public boolean cityLost;
    public Font overlay;
    /**
     * Block row * 3 plus the cell row, range 0..8; fireBullet passes 8 minus it to Bubble.aimAt.
     */
    public int gridIndex;
    public int level = GameUtil.lastLevel;
    public int bubbleSpeedA;
    public int bubbleSpeedB;
    public int bubbleSpeedC;
    public Bubble[] bubbles;
    public Bubble[] bullets;
    /**
     * Bubbles still waiting to be launched; every launch, including the six in startLevel, takes
     * one.
     */
    public int bubblesLeft;
    public int shotsLeft;
    public int state;
    public boolean blink;
    /**
     * Frame delay and state saved when pausing, restored by resumeFromMenu and quitToMenu.
     */
    public int savedTime;
    /**
     * Level whose background is already drawn in backImage; startLevel rebuilds only when this
     * differs.
     */
    public int cachedLevel;
    public int savedState;
    /**
     * Time of the previous playing frame, or 0 to make the next frame's elapsed time zero.
     */
    public long lastTime;
    public boolean needRepaint = true;
    public Font sheet;
    public int textY;
    public int score;
    public int bubbleH;
    public int bubbleW;
    public int bubbleX;
    public int bubbleY;
    public int hudY;
    public int hudX;
    public boolean flash;
    public int phase;
    public String resumeMessage;
    public String failedMessage;
    public String bestMessage;
    public String levelMessage;
    public String loadingMessage;
    public String clickToContinue;
    public String menuMessage;
    public String scoreMessage;
    public String levelCompleteMessage;
    public int nextScreen = 0;
    public boolean levelCleared;
    public static Graphics backBuffer;
    public static Image backImage;
    /**
     * Chooses between numeric-key aiming (block key, then cell key that fires) and cursor-key
     * aiming with a separate FIRE.
     */
    public static boolean keypadMode;
    /**
     * One-pixel strips copied from the tile art, used only in keypad mode to draw one block's cell
     * dividers on demand.
     */
    public static Graphics[] slices;
    public static Image[] shooterImages;
    public static int TOTAL_SHOOTER_FRAMES;
    /**
     * Copy of the empty HUD strip, drawn over the shot icons to erase the spent ones.
     */
    public static Graphics buffer;
    public static Image imgBuffer;

    static {
        screenHeight = GameUtil.getDisplayHeight();
        STAGE_COUNT = GameCanvas.stageCount;
        palette = new int[]{
                0x808080, 0x909090, 0xa0a0a0, 0xb0b0b0, 0xc0c0c0, 0xd0d0d0, 0xe0e0e0, 0xf0f0f0,
                0xffffff, 0xffffff, 0xffffff, 0xf0f0f0, 0xe0e0e0, 0xd0d0d0 };
        timeTable = new int[]{
                0x20, 0x22, 0x24, 0x26, 0x28, 0x2a, 0x2d, 0x2d, 0x2d, 0x32,
                0x37, 0x3c, 0x41, 0x46, 0x4b, 0x50, 0x5a, 0x64, 0x6e, 0x78,
                0x82, 0x8c, 0x96, 0xa0
        };
        slotTable = new int[]{
                0x57, 0x57, 0x50, 0x4b, 0x46, 0x41, 0x3c, 0x3c, 0x37, 0x32,
                0x37, 0x3c, 0x41, 0x46, 0x4b, 0x50, 0x57
        };
        delayTable = new int[]{16, 16, 15, 14, 13, 12, 11, 10, 9, 8, 8, 8};
        rateTable = new int[]{8, 6, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2};
        ageTable = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 6, 5, 4, 3, 2};
        colBaseX = new int[3];
        rowBaseY = new int[3];
        colDeltaX = new int[3];
        rowDeltaY = new int[3];
        cellWidths = new int[]{20, 19, 20};
        cellHeights = new int[]{20, 19, 20};
        PADDING = 1;
    }

    public BubbleGame() {
        // -1 matches no level, so the first startLevel always builds the background.
        cachedLevel = -1;
        showAd();
        startLevel(true);
    }

    public static final Image createBuffer (int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * Persists the best score only when beaten, but always ends the session in STATUS_FINISH.
     */
    public final void saveHighScore () {
        if (score > GameUtil.bestScore) {
            GameUtil.bestScore = score;
            GameUtil.saveState();
        }
        state = STATUS_FINISH;
    }

    /**
     * Maps level 1 to index 0 and clamps higher levels to the last entry; for example level 20
     * with the 12-entry delayTable reads index 11, giving 8. Level 0 or lower would index -1 and
     * throw.
     */
    public final int pickByLevel (int[] table) {
        return table[Math.min(level - 1, table.length - 1)];
    }

    /**
     * Restores the frame delay and state saved by showMenu or by the pause branch in render.
     */
    public final void resumeFromMenu () {
        GameCanvas.setFrameDelay(savedTime);
        state = savedState;
        requestRedraw();
    }

    /**
     * Selection is two selectCell calls: the first picks the block, the second the cell within it.
     * For example, cursor (4,4) gives times3col 1 and times3row 3, so block 4 is picked, then cell
     * 4 - 3 + (4 - 3) * 3 = 4, the centre. The first call needs phase ANIM_NULL, and in cursor
     * mode the second call restores it.
     */
    public final void moveCursor (int col, int row) {
        cursorCol = col;
        cursorRow = row;
        int times3col = cursorCol / 3;
        int times3row = cursorRow / 3 * 3;
        // first pick the 3x3 block, then the cell inside it
        selectCell(times3col + times3row);
        selectCell(cursorCol - times3col * 3 + (cursorRow - times3row) * 3);
    }

    /**
     * Takes a row-major index 0..8 and reads it as a block or as a cell, depending on phase. For
     * example, index 5 is row 1, col 2; as a cell it places the box at shooterX + 39, shooterY +
     * 20, 20 wide and 19 high, and adds 1 to gridIndex.
     */
    public final void selectCell (int index) {
        int row = index / 3;
        int col = index - row * 3;
        if (phase == ANIM_START) {
            bubbleX = shooterX + colDeltaX[col];
            bubbleY = shooterY + rowDeltaY[row];
            bubbleW = cellWidths[col];
            bubbleH = cellHeights[row];
            // The deltas point at the one-pixel divider. The +1 starts the cell just past it, so
            // the outline drawn at bubbleX - 1 sits on the divider.
            if (col > 0) {
                bubbleX++;
            }
            if (row > 0) {
                bubbleY++;
            }
            gridIndex += row;
            if (keypadMode) {
                // With keypad input the second key both picks the cell and fires at its centre
                // immediately, then ANIM_END lets the flash finish before the phase clears.
                fireBullet(bubbleX + (bubbleW >> 1), bubbleY + (bubbleH >> 1), gridIndex);
                phase = ANIM_END;
            } else {
                phase = ANIM_NULL;
            }
        } else {
            shooterX = colBaseX[col];
            shooterY = rowBaseY[row];
            // Each block owns two consecutive strip slots, matching the order in which startLevel
            // fills them.
            gridPos = index << 1;
            bubbleX = shooterX;
            bubbleY = shooterY;
            bubbleW = 59;
            bubbleH = 59;
            if (keypadMode) {
                // In keypad mode the block outline flashes as soon as the block is chosen.
                flashTimer = EFFECTS_DURATION - 1;
            }
            gridIndex = row * 3;
            phase = ANIM_START;
        }
    }

    /**
     * Leaves the session by setting screen 3, which the owner reads through getNextScreen.
     */
    public final void quitToMenu () {
        GameCanvas.setFrameDelay(savedTime);
        onHide();
        nextScreen = 3;
    }

    /**
     * fromScore true starts a new game with zero score; false carries the score into the next
     * level. Also resets per-level state, pools, timers and the HUD, and on a level change redraws
     * the cached background.
     */
    public final void startLevel (boolean fromScore) {
        state = STATUS_INITIAL_LEVEL;
        levelCleared = false;
        cityLost = false;
        lastTime = 0L;
        if (fromScore) {
            score = 0;
        }
        blink = true;
        phase = ANIM_NULL;
        bubblesLeft = pickByLevel(timeTable);
        shotsLeft = pickByLevel(slotTable);
        flash = false;
        colBaseX[1] = 59;
        colBaseX[2] = 118;
        rowBaseY[1] = 59;
        rowBaseY[2] = 118;
        colDeltaX[1] = cellWidths[0] - 1;
        colDeltaX[2] = cellWidths[0] + cellWidths[1] - 1;
        rowDeltaY[1] = cellHeights[0] - 1;
        rowDeltaY[2] = cellHeights[0] + cellHeights[1] - 1;
        // Cursor mode starts on the centre cell, which also leaves block 4 selected.
        if (!keypadMode) {
            cursorCol = 4;
            cursorRow = 4;
            moveCursor(cursorCol, cursorRow);
        }
        // Drops the picture image before the large level images are created.
        overlay = null;
        System.gc();
        if (backImage == null) {
            backImage = createBuffer(screenWidth, screenHeight);
            backBuffer = backImage.getGraphics();
        }
        if (sheet == null) {
            sheet = Font.load("/k20.hex");
        }
        // The sheet strip runs along the bottom edge, and the timer frames are drawn at this y.
        textY = screenHeight - sheet.getHeight();
        Bubble.init(sheet.getHeight());
        if (cachedLevel != level) {
            // The first image fills the whole background. The tile image is then drawn only
            // through one-pixel clip rectangles, so only the grid lines come from it.
            new Font(4160, 1 + (level - 1) % STAGE_COUNT).draw(backBuffer, 0, 0, 0);
            System.gc();
            Font tiles = new Font(8256, 1 + (level - 1) % STAGE_COUNT);
            int lineX = 0;
            int lineY = 0;
            // Each band draws its outer border one pixel before its start, plus the cell dividers
            // in cursor mode. For band 1 the border is at x 58 and the dividers at 78 and 97.
            for (int band = 0; band < 3; band++) {
                if (band > 0) {
                    setClipRect(backBuffer, lineX - 1, 0, 1, screenHeight);
                    tiles.draw(backBuffer, 0, 0, 0);
                    setClipRect(backBuffer, 0, lineY - 1, screenWidth, 1);
                    tiles.draw(backBuffer, 0, 0, 0);
                }
                if (!keypadMode) {
                    for (int side = 1; side < 3; side++) {
                        setClipRect(backBuffer, lineX + colDeltaX[side], 0, 1, screenHeight);
                        tiles.draw(backBuffer, 0, 0, 0);
                        setClipRect(backBuffer, 0, lineY + rowDeltaY[side], screenWidth, 1);
                        tiles.draw(backBuffer, 0, 0, 0);
                    }
                }
                lineX += 59;
                lineY += 59;
            }
            // Keypad mode keeps the dividers off the background and instead captures them into
            // strips. There are 18 vertical 1x58 strips, 18 horizontal 58x1 strips, and 3 more for
            // the line under the bottom row.
            if (keypadMode) {
                if (slices == null) {
                    int first = 0;
                    TOTAL_SHOOTER_FRAMES = 36;
                    shooterImages = new Image[TOTAL_SHOOTER_FRAMES + 3];
                    slices = new Graphics[TOTAL_SHOOTER_FRAMES + 3];
                    // vertical slices first, then horizontal ones
                    for (; first < TOTAL_SHOOTER_FRAMES >> 1; first++) {
                        shooterImages[first] = Image.createImage(1, 58);
                        slices[first] = shooterImages[first].getGraphics();
                    }
                    for (; first < TOTAL_SHOOTER_FRAMES + 3; first++) {
                        shooterImages[first] = Image.createImage(58, 1);
                        slices[first] = shooterImages[first].getGraphics();
                    }
                }
                int idx = 0;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        for (int side = 1; side < 3; side++) {
                            int x = colBaseX[col] + colDeltaX[side];
                            int y = rowBaseY[row];
                            // Drawing with the negated position copies the tile column at (x, y)
                            // into the strip's origin.
                            tiles.draw(slices[idx], 0, 0 - x, 0 - y);
                            int bx = colBaseX[col];
                            int by = rowBaseY[row] + rowDeltaY[side];
                            tiles.draw(slices[idx + (TOTAL_SHOOTER_FRAMES >> 1)], 0, 0 - bx, 0 - by);
                            idx++;
                        }
                    }
                }
                for (int k = 0; k < 3; k++) {
                    // y 176 is rowBaseY[2] + 58, the bottom border line, the same line drawn
                    // directly at the end of the other branch.
                    tiles.draw(slices[k + TOTAL_SHOOTER_FRAMES], 0, 0 - 59 * k, -176);
                }
            } else {
                setClipRect(backBuffer, 0, rowBaseY[2] + 59 - 1, screenWidth, 1);
                tiles.draw(backBuffer, 0, 0, 0);
            }
            // Resets the clip so later drawing into backBuffer is not limited to the last strip.
            setClipRect(backBuffer, 0, 0, screenWidth, screenHeight);
            cachedLevel = level;
        }
        bubbles = new Bubble[6];
        // A fixed pool of eight; fireBullet cannot fire while all eight are busy.
        bullets = new Bubble[8];
        dropTimers = new int[5];
        // On levels 1 and 2, entries 1 and 3 start at the limit, so updateAndDraw skips them and
        // only three remain in play.
        if (level < 3) {
            dropTimers[1] = BUBBLE_ELAPSED_MAX;
            dropTimers[3] = BUBBLE_ELAPSED_MAX;
        }
        bubbleSpeedA = pickByLevel(delayTable);
        bubbleSpeedC = pickByLevel(rateTable);
        bubbleSpeedB = pickByLevel(ageTable);
        // With level 1, bubblesLeft starts at 32 and these six launches leave 26.
        for (int bubble = 0; bubble < bubbles.length; bubble++) {
            bubbles[bubble] = new Bubble();
            if (level > 4) {
                bubbles[0].hostile = true;
            }
            bubbles[bubble].launch(bubbleSpeedA, bubbleSpeedC, bubbleSpeedB);
            bubblesLeft--;
        }
        for (int bullet = 0; bullet < bullets.length; bullet++) {
            bullets[bullet] = new Bubble();
        }
        sheet.draw(backBuffer, 0, 0, textY);
        hudX = sheet.getFrameWidth(11);
        hudY = sheet.getFrameHeight(11);
        // Built once; it copies the bottom of sheet frame 0 so updateAndDraw can erase spent shot
        // icons.
        if (imgBuffer == null) {
            imgBuffer = createBuffer(screenWidth - (PADDING << 1), hudY);
            buffer = imgBuffer.getGraphics();
            sheet.draw(buffer, 0, 0 - PADDING, hudY - sheet.getHeight() + PADDING);
        }
        // One icon per shot, hudX apart from the left, on the bottom row above the padding.
        for (int i = 0; i < shotsLeft; i++) {
            sheet.draw(backBuffer, 11, PADDING + i * hudX, screenHeight - hudY - PADDING);
        }
        // Text is read only on the first start; later levels reuse it.
        if (clickToContinue == null) {
            loadingMessage = GameUtil.readText(10);
            resumeMessage = GameUtil.readText(5);
            menuMessage = GameUtil.readText(15);
            clickToContinue = GameUtil.readText(7);
        }
        if (bestMessage == null) {
            levelMessage = GameUtil.readText(6);
            levelCompleteMessage = GameUtil.readText(8);
            failedMessage = GameUtil.readText(9);
            scoreMessage = GameUtil.readText(12);
            bestMessage = GameUtil.readText(11);
        }
        GameCanvas.setFrameDelay(PLAY_FRAME_DELAY);
    }

    /**
     * Soft keys pause the game or, when already paused, resume or quit; they do nothing on the
     * level-complete and picture screens. FIRE advances the message states first. Those changes
     * never reach STATUS_PLAYING, so the FIRE that leaves the intro does not also shoot.
     */
    public final void handleKey (int key, int action) {
        if (isLeftSoftKey(key)) {
            if (state != STATUS_LEVEL_COMPLETE && state != STATUS_PICTURE) {
                if (state == STATUS_PAUSED) {
                    resumeFromMenu();
                } else {
                    showMenu(true);
                }
            }
            return;
        }
        if (isRightSoftKey(key)) {
            if (state != STATUS_LEVEL_COMPLETE && state != STATUS_PICTURE) {
                if (state == STATUS_PAUSED) {
                    quitToMenu();
                } else {
                    showMenu(false);
                }
            }
            return;
        }
        switch (key) {
            case Canvas.KEY_STAR:
                if (GameScreen.secretEntered) {
                    nextLevel();
                }
                break;
            default:
                switch (action) {
                    case Canvas.FIRE:
                        switch (state) {
                            case STATUS_INITIAL_LEVEL:
                                state = STATUS_START;
                                break;
                            case STATUS_LEVEL_COMPLETE:
                                overlay = null;
                                System.gc();
                                // nextLevel has already raised level, so level - 2 picks the stage
                                // of the level just finished. Reaching level 3 loads stage 1 + 1 %
                                // STAGE_COUNT, the art used by level 2.
                                overlay = Font.load(1 + (level - 2) % STAGE_COUNT, 64);
                                state = STATUS_PICTURE;
                                break;
                            case STATUS_PICTURE:
                                state = STATUS_LOADING;
                                break;
                            case STATUS_FINISH:
                                state = STATUS_GAME_OVER;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }

        // Grid input is accepted only in the STATUS_PLAYING state.
        if (state == STATUS_PLAYING) {
            // Keys 1 to 9 map row-major to 0..8; the first press picks a block and the next picks
            // a cell and fires.
            if (keypadMode) {
                switch (key) {
                    case Canvas.KEY_NUM1:
                        selectCell(0);
                        break;
                    case Canvas.KEY_NUM2:
                        selectCell(1);
                        break;
                    case Canvas.KEY_NUM3:
                        selectCell(2);
                        break;
                    case Canvas.KEY_NUM4:
                        selectCell(3);
                        break;
                    case Canvas.KEY_NUM5:
                        selectCell(4);
                        break;
                    case Canvas.KEY_NUM6:
                        selectCell(5);
                        break;
                    case Canvas.KEY_NUM7:
                        selectCell(6);
                        break;
                    case Canvas.KEY_NUM8:
                        selectCell(7);
                        break;
                    case Canvas.KEY_NUM9:
                        selectCell(8);
                        break;
                    default:
                        break;
                }
            } else {
                // Moves stay inside 0..8, and FIRE aims at the centre of the selected cell.
                switch (action) {
                    case Canvas.UP:
                        if (cursorRow > 0) {
                            moveCursor(cursorCol, cursorRow - 1);
                        }
                        break;
                    case Canvas.LEFT:
                        if (cursorCol > 0) {
                            moveCursor(cursorCol - 1, cursorRow);
                        }
                        break;
                    case Canvas.RIGHT:
                        if (cursorCol < 8) {
                            moveCursor(cursorCol + 1, cursorRow);
                        }
                        break;
                    case Canvas.DOWN:
                        if (cursorRow < 8) {
                            moveCursor(cursorCol, cursorRow + 1);
                        }
                        break;
                    case Canvas.FIRE:
                        fireBullet(bubbleX + (bubbleW >> 1), bubbleY + (bubbleH >> 1), gridIndex);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final boolean isLeftSoftKey (int key) {
        return key == -6;
    }

    public final boolean isRightSoftKey (int key) {
        return key == -7;
    }

    public final void keyReleased (int i, int j) {
    }

    /**
     * Uses the first idle bullet (state 0). A shot is spent only when one is free, so with all
     * eight busy the press is ignored. gridIndex 0 aims with 8 and gridIndex 8 with 0. Setting
     * flash makes the next frame erase one HUD icon.
     */
    public final void fireBullet (int x, int y, int angle) {
        if (shotsLeft > 0) {
            for (int i = 0; i < bullets.length; ++i) {
                if (bullets[i].state == 0) {
                    bullets[i].aimAt(x, y, 8 - angle);
                    --shotsLeft;
                    flash = true;
                    flashTimer = EFFECTS_DURATION - 1;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Called every frame. It draws the playfield or picture, then overlays the text for the
     * current state and performs any pending transition.
     */
    public final void render(Graphics graphics2) {
        if (state == STATUS_LOADING) {
            overlay.draw(graphics2, 0, 0, 0);
            GameUtil.drawString(graphics2, loadingMessage, 10000, (screenHeight - GameUtil.font.getHeight() >> 1) - (GameScreen.itemHeight >> 1));
            // The loading screen is drawn once, then STATUS_BREAK moves on to the next level on the
            // following frame.
            state = STATUS_BREAK;
        } else {
            // STATUS_BREAK draws nothing, because startLevel runs in the switch below.
            if (state != STATUS_BREAK) {
                if (state == STATUS_PICTURE) {
                    overlay.draw(graphics2, 0, 0, 0);
                } else {
                    updateAndDraw(graphics2);
                }
            }
            switch (state) {
                case STATUS_INITIAL_LEVEL:
                    // The slow message delay sets the blink rate of the prompt.
                    GameCanvas.setFrameDelay(MESSAGE_FRAME_DELAY);
                    drawMessage(graphics2, new StringBuffer().append(levelMessage).append(" ").append(level).toString(),
                            score > 0 ? new StringBuffer().append(scoreMessage).append(" ").append(score).toString()
                            : new StringBuffer().append(bestMessage).append(" ").append(GameUtil.bestScore).toString(), false);
                    blink = !blink;
                    requestRedraw();
                    break;
                case STATUS_START:
                    // Clears any pending pause flag so the first playing frame does not pause at
                    // once.
                    GameCanvas.setFrameDelay(PLAY_FRAME_DELAY);
                    GameUtil.paused = false;
                    state = STATUS_PLAYING;
                    requestRedraw();
                    break;
                case STATUS_PLAYING:
                    // GameUtil.paused is set outside this class; seeing it turns play into the
                    // pause screen.
                    if (GameUtil.paused) {
                        GameUtil.paused = false;
                        // Always true inside this case; savedState records STATUS_PLAYING so
                        // resumeFromMenu returns to play.
                        if (state != STATUS_PAUSED) {
                            savedState = state;
                            savedTime = GameCanvas.getFrameDelay();
                        }
                        state = STATUS_PAUSED;
                    }
                    break;
                case STATUS_PAUSED:
                    GameCanvas.setFrameDelay(MESSAGE_FRAME_DELAY);
                    if (GameUtil.paused) {
                        GameUtil.paused = false;
                    }
                    if (blink) {
                        GameUtil.drawString(graphics2, resumeMessage, 1, screenHeight - GameScreen.itemHeight - 1);
                        // drawString called with null graphics returns a value used as the text
                        // width to right-align the menu label.
                        GameUtil.drawString(graphics2, menuMessage, screenWidth - GameUtil.drawString(null, menuMessage, 0, 0) - 1, screenHeight - GameScreen.itemHeight - 1);
                    }
                    blink = !blink;
                    requestRedraw();
                    break;
                case STATUS_LEVEL_COMPLETE:
                    GameCanvas.setFrameDelay(MESSAGE_FRAME_DELAY);
                    drawMessage(graphics2, levelCompleteMessage, null, false);
                    blink = !blink;
                    requestRedraw();
                    break;
                case STATUS_PICTURE:
                    drawMessage(graphics2, "", null, true);
                    blink = !blink;
                    break;
                case STATUS_BREAK:
                    showAd();
                    // false keeps the score across the level change, while STATUS_GAME_OVER below
                    // starts from zero.
                    startLevel(false);
                    break;
                case STATUS_FINISH:
                    GameCanvas.setFrameDelay(MESSAGE_FRAME_DELAY);
                    drawMessage(graphics2, failedMessage, new StringBuffer().append(scoreMessage).append(" ").append(score).toString(), false);
                    blink = !blink;
                    requestRedraw();
                    break;
                case STATUS_GAME_OVER:
                    showAd();
                    startLevel(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances and draws one frame. It uses the flags computed on the previous frame, blits the
     * cached background, draws the selection, moves bubbles and bullets, then recomputes
     * levelCleared and updates the timers.
     */
    public final void updateAndDraw(Graphics g) {
        long now = System.currentTimeMillis();
        // elapsed time in 1/16384 s units, capped
        long deltaTime = 0L;
        if (state != STATUS_PLAYING) {
            lastTime = 0L;
        } else {
            if (lastTime != 0L) {
                // For example, 50 ms gives (50 << 14) / 1000 = 819; the cap of 1638 limits one
                // step to about a tenth of a second.
                deltaTime = Math.min((now - lastTime << 14) / 1000L, 1638L);
            }
            lastTime = now;
        }
        if (state == STATUS_PLAYING) {
            // levelCleared comes from the previous frame. With 3 shots left this adds 150 before
            // nextLevel switches to the level-complete screen.
            if (levelCleared) {
                score += shotsLeft * BONUS_PER_CHARGE;
                nextLevel();
            }
            if (cityLost) {
                saveHighScore();
            }
        }
        // Paints the empty HUD over everything from the first spent icon rightwards; with PADDING
        // 1, hudX 10 and 5 shots left, erasing starts at x 51.
        if (flash) {
            flash = false;
            setClipRect(backBuffer, PADDING + hudX * shotsLeft, 0, screenWidth, screenHeight);
            backBuffer.drawImage(imgBuffer, PADDING, screenHeight - PADDING - hudY, Graphics.TOP | Graphics.LEFT);
            setClipRect(backBuffer, 0, 0, screenWidth, screenHeight);
        }
        g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (state == STATUS_PLAYING) {
            if (keypadMode) {
                // Strips and outline appear only while a block or cell is selected. When the flash
                // ends, ANIM_END returns to ANIM_NULL, hiding the block's dividers.
                if (phase != ANIM_NULL) {
                    drawSlices(g);
                }
                flashTimer = (int) (flashTimer - deltaTime);
                if (flashTimer <= 0) {
                    flashTimer = 0;
                    if (phase == ANIM_END) {
                        phase = ANIM_NULL;
                    }
                } else {
                    g.setColor(palette[flashTimer * palette.length / EFFECTS_DURATION]);
                    g.drawRect(bubbleX - 1, bubbleY - 1, bubbleW, bubbleH);
                }
            } else {
                flashTimer = (int) (flashTimer - deltaTime);
                if (flashTimer <= 0) {
                    flashTimer = 0;
                }
                // flashTimer is clamped to zero just above, so index 0 is used once it expires;
                // the rectangle is always drawn with cursor keys, unlike keypad mode.
                g.setColor(palette[flashTimer * palette.length / EFFECTS_DURATION]);
                g.drawRect(bubbleX - 1, bubbleY - 1, bubbleW, bubbleH);
            }
        }
        // A bubble whose drawStep returns true is relaunched only while bubblesLeft is positive.
        for (int bubble2 = 0; bubble2 < bubbles.length; ++bubble2) {
            if (bubbles[bubble2].drawStep(g, (int) deltaTime) && bubblesLeft > 0) {
                --bubblesLeft;
                bubbles[bubble2].launch(bubbleSpeedA, bubbleSpeedC, bubbleSpeedB);
            }
        }
        for (int bullet = 0; bullet < bullets.length; ++bullet) {
            // Bullet.update returns the points scored this frame.
            score += bullets[bullet].update(g, bubbles, (int) deltaTime);
        }
        // Stays true only if no bubble trace and no blast reports activity; it is acted on next
        // frame.
        levelCleared = true;
        for (int bubble2 = 0; bubble2 < bubbles.length; ++bubble2) {
            if (bubbles[bubble2].drawTrace(g, dropTimers)) {
                levelCleared = false;
            }
        }
        for (int bullet = 0; bullet < bullets.length; ++bullet) {
            if (bullets[bullet].drawBlast(g)) {
                levelCleared = false;
            }
        }
        for (int bubble3 = 0; bubble3 < 5; ++bubble3) {
            if (dropTimers[bubble3] < BUBBLE_ELAPSED_MAX) {
                if (dropTimers[bubble3] > 0) {
                    dropTimers[bubble3] = (int) (dropTimers[bubble3] + deltaTime);
                }
                // Frame 6 + index for a running timer, 1 + index while idle.
                sheet.draw(g, bubble3 + (dropTimers[bubble3] > 0 ? 6 : 1), 0, textY);
                if (dropTimers[bubble3] >= BUBBLE_ELAPSED_MAX) {
                    cityLost = true;
                }
            }
        }
        // While paused the shot icons are covered by the empty HUD strip.
        if (state == STATUS_PAUSED) {
            g.drawImage(imgBuffer, PADDING, screenHeight - PADDING - hudY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the two vertical and two horizontal dividers of the selected block from their strips.
     * For block 4, gridPos 8 uses vertical strips 8 and 9 and horizontal strips 26 and 27. A
     * bottom-row block (6 to 8) also redraws its part of the line at y 176.
     */
    public final void drawSlices (Graphics g) {
        for (int i = 1; i < 3; i++) {
            g.drawImage(shooterImages[gridPos + i - 1], shooterX + colDeltaX[i], shooterY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(shooterImages[gridPos + i - 1 + (TOTAL_SHOOTER_FRAMES >> 1)], shooterX, shooterY + rowDeltaY[i], Graphics.TOP | Graphics.LEFT);
        }
        int half = gridPos >> 1;
        if (half > 5) {
            half -= 6;
            g.drawImage(shooterImages[TOTAL_SHOOTER_FRAMES + half], 59 * half, 176, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The offset is a full line when a second line is shown and half a line otherwise. The
     * blinking prompt goes below the text, or at the screen bottom when showTopOnly is set. For
     * example, itemHeight 20 and padding 4 with no bottom line give an offset of 12.
     */
    public final void drawMessage(Graphics g, String top, String bottom, boolean showTopOnly) {
        int offset = (GameScreen.itemHeight + GameScreen.menuPadding) / (bottom == null ? 2 : 1);
        int card = screenHeight - GameScreen.itemHeight >> 1;
        GameUtil.drawString(g, top, 10000, card - offset);
        if (bottom != null) {
            GameUtil.drawString(g, bottom, 10000, card);
        }
        if (blink) {
            int y = card + offset;
            if (showTopOnly) {
                y = screenHeight - GameScreen.itemHeight - 1;
            }
            GameUtil.drawString(g, clickToContinue, 10000, y);
        }
    }

    public final void requestRedraw () {
        needRepaint = true;
    }

    public final void onHide () {
    }

    public static final void setClipRect (Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Saves the state only when not already paused, so a second press does not overwrite it with
     * STATUS_PAUSED; the picture screen ignores it.
     */
    public final void showMenu (boolean left) {
        if (state == STATUS_PICTURE) {
            return;
        }
        if (state != STATUS_PAUSED) {
            savedState = state;
            savedTime = GameCanvas.getFrameDelay();
        }
        state = STATUS_PAUSED;
    }

    public final void showAd () {
        // Runs before every startLevel, including the one in the constructor.
        GameUtil.sendEvent("Show-Ad", 0);
    }

    /**
     * Screen 3 is set by quitToMenu; reading it resets Bubble's shared state.
     */
    public final int getNextScreen () {
        if (nextScreen == 3) {
            Bubble.releaseSprites();
        }
        return nextScreen;
    }

    /**
     * Raises both the stored and the current level and saves at once. The new level is built only
     * after FIRE moves through the picture and loading screens to STATUS_BREAK.
     */
    public final void nextLevel () {
        GameUtil.lastLevel++;
        level++;
        GameUtil.saveState();
        state = STATUS_LEVEL_COMPLETE;
    }
}
