/*
 * Runs a MIDP game on a full-screen canvas: the constructor starts a thread whose run loop calls
 * tick, which advances the Minefield logic at 15 ticks per second, then repaints and waits for
 * paint. paint draws the current screen through drawScreen, which keeps static backgrounds in a
 * back buffer and builds menus and dialogs from immediate-mode buttons that share focus and press
 * state between beginFrame, doButton and endFrame. Screen changes are requested while drawing and
 * applied when paint ends. Key and pointer callbacks only record state for the next tick or paint,
 * text is drawn from sprite-sheet glyphs via layoutText then drawLayoutText, and progress is kept
 * as one record in the PREFS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: splash screens, menus, level play and drawing.
 */
public final class LevelCanvas extends Canvas implements CommandListener, Runnable {

    // UI state ids
    private final static int STATE_SPLASH = 1;
    /**
     * Play states run from STATE_PLAYING to STATE_GAME_OVER; drawScreen treats every id from 2 to
     * 99 as a game screen and draws the board, HUD and sprites under it, so a new game state needs
     * an id in that range.
     */
    private final static int STATE_PLAYING = 2;
    private final static int STATE_TURN_LOST = 3;
    private final static int STATE_LEVEL_COMPLETE = 4;
    private final static int STATE_INFO = 5;
    private final static int STATE_PICTURE = 6;
    private final static int STATE_LEVELSELECT = 7;
    private final static int STATE_GAME_OVER = 8;

    /**
     * Menu states start at 100: drawScreen gives every id from 100 up the title background, and
     * drawMessageBox centres its box on the menu area instead of the board for them.
     */
    private final static int STATE_MAINMENU = 100;
    private final static int STATE_ABOUT = 101;
    private final static int STATE_LANGUAGE = 102;
    private final static int STATE_CONFIRM_NEW_GAME = 103;
    private final static int STATE_QUIT = 104;
    private final static int STATE_ALL_DONE = 105;

    // Control state
    public static boolean pointerDown = false;
    /**
     * Pointer position is static and read by hitTest; pointerPressed and pointerDragged update it,
     * while only a press adds a board cell to touchQueue.
     */
    public static int pointerX = 0, pointerY = 0;

    // Sprite ids.
    private final static int SPRITE_ICON_PHASE = 25;
    /**
     * Tile indices in interfaceSet used by drawHud; each icon is placed by the offsets stored with
     * its tile, relative to the board origin.
     */
    private final static int SPRITE_ICON_TURNS = 26;
    private final static int SPRITE_PROGRESS_BAR = 24;
    private final static int SPRITE_PROGRESS_FILL = 23;

    /** Solved levels flags */
    public boolean[] levelSolved = new boolean[10];
    /** Loadable levels count */
    public int levelCount = 0;

    /** Touch input points */
    public Vector touchQueue = new Vector();

    /**
     * Screen drawn by paint; it changes only at the end of paint, when a different nonzero
     * requestedScreen is pending.
     */
    public int screenState = STATE_SPLASH;

    // splash screens
    public String[] splashNames = {"logo", "vm", "splash"};
    public Image splashImage = null;
    public int splashIndex = 0;
    /**
     * -1 means the next splash image is due now; otherwise it is the frameTime in milliseconds at
     * which the shown image expires.
     */
    public long splashUntil = -1;
    /**
     * Each splash stays 2000 ms unless skipped by a tap, Fire or the right soft key.
     */
    public long splashDelay = 2000;

    // texture images
    /** fonts */
    public SpriteSheetLoader fontSet = null;
    /** animation frames */
    public SpriteSheetLoader animSet = null;
    /** player animation */
    public Animation playerSprite = null;
    /** mover animation */
    public Animation moverSprite = null;
    /** animation of land-only movers */
    public Animation landMoverSprite = null;
    /** static interface parts */
    public SpriteSheetLoader interfaceSet = null;

    // back buffer
    public Image backBuffer = null;
    // images of the loaded level
    public static Image[] levelImages = null;

    // time of the current frame
    public long frameTime;
    // control keys bitmask
    public int keyFlags;

    private Command exitCommand;    // exit command
    /**
     * Once set, run leaves its loop and asks the MIDlet to quit.
     */
    public boolean quitRequested;
    /**
     * Held direction, each -1, 0 or 1, derived from keyFlags at the end of tick and read by the
     * next updateGame; a touch point consumed by pollSteer replaces it for that frame.
     */
    public int dirX, dirY;

    /**
     * Switches to full screen before paint measures the layout; an exception from registering the
     * command listener is ignored.
     */
    public LevelCanvas() {
        setFullScreenMode(true);
        try {
            setCommandListener(this);
        } catch (Exception _e) {
        }
        // The game loop starts at once, but tick returns early until paint has run initLayout and
        // set initialized.
        new Thread(this).start();
    }
    /** Frames skipped before the layout is set up */
    public int introFrames = 2;
    /** Layout initialized */
    public boolean initialized = false;
    /** Saved progress exists */
    public boolean hasSavedProgress = false;

    // Layout
    public int boardX, boardY;
    public int screenWidth, screenHeight;
    public int boardWidth, boardHeight;
    public int panelX, panelY;
    public int buttonWidth, buttonHeight;
    public int mapX, mapY;
    public int mapViewWidth, mapViewHeight;
    public int buttonX, buttonY;
    public int dialogWidth, dialogHeight;
    public int dialogX, dialogY;
    public int dialogDrawWidth, dialogDrawHeight;
    public int mapCols, mapRows;
    public int cellSize;
    public int lineSpacing;
    public int textOffset;
    public int textGap;

    /** Pick offsets and dimensions */
    private void initLayout() {
        // Called from the first drawing paint, when getWidth and getHeight report the full-screen
        // size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Values are consumed strictly in this order through ofs, so inserting or reordering an
        // entry shifts every field read after it.
        int[] layoutInfo = {
            240, 320, 16, 32, // board size, map offset
            210, 260, // map view size
            5, // cell size
            200, 250, // button size
            45, 90, // button offset
            150, 165, // dialog size
            10, 9, // line spacing, text offset
            4 // text gap
        };
        int ofs = 0;
        boardWidth = layoutInfo[ofs++];
        boardHeight = layoutInfo[ofs++];
        // The fixed 240 by 320 board is centred on the screen; on a 176 by 208 screen boardX is 88
        // - 120 = -32, so the board overhangs the edges and drawing is cropped.
        boardX = screenWidth / 2 - boardWidth / 2;
        boardY = screenHeight / 2 - boardHeight / 2;
        mapX = boardX + layoutInfo[ofs++];
        mapY = boardY + layoutInfo[ofs++];
        mapViewWidth = layoutInfo[ofs++];
        mapViewHeight = layoutInfo[ofs++];
        cellSize = layoutInfo[ofs++];
        // With a 210 by 260 view and 5-pixel cells the grid is 42 columns by 52 rows.
        mapCols = mapViewWidth / cellSize;
        mapRows = mapViewHeight / cellSize;

        // The panel starts one cell inside the map, which lines the level picture up with column
        // and row 1; drawBoardCell skips the outer ring of cells.
        panelX = mapX + cellSize;
        panelY = mapY + cellSize;

        buttonWidth = layoutInfo[ofs++];
        buttonHeight = layoutInfo[ofs++];
        buttonX = boardX + layoutInfo[ofs++];
        buttonY = boardY + layoutInfo[ofs++];
        dialogWidth = layoutInfo[ofs++];
        dialogHeight = layoutInfo[ofs++];
        lineSpacing = layoutInfo[ofs++];
        textOffset = layoutInfo[ofs++];
        textGap = layoutInfo[ofs++];
        // The picture area takes the button size, 200 by 250; drawBackdrop splits the same size
        // into four 100 by 125 quarters.
        dialogDrawWidth = buttonWidth;
        dialogDrawHeight = buttonHeight;
        // Centres the picture area in the board: with board width 240 and width 200 it sits 20
        // pixels in from boardX.
        dialogX = boardX + boardWidth / 2 - buttonWidth / 2;
        dialogY = boardY + boardHeight / 2 - buttonHeight / 2;
        // Screen-sized buffer holding each screen's static background, rebuilt only when a screen
        // is entered or forceRepaint is set.
        backBuffer = Image.createImage(screenWidth, screenHeight);

        // loadImages is static and reads resources through this class.
        resourceClass = this.getClass();
    }

    public Minefield minefield = null;

    /** After splash screen we can do this */
    private void initGameData(Graphics graphics) {
        // Runs once, from the splash state after the last splash image has expired.
        interfaceSet = new SpriteSheetLoader("interface", null, 0, true, false);
        fontSet = new SpriteSheetLoader("font", null, 0, true, false);
        animSet = new SpriteSheetLoader("anims", null, 0, true, false);
        playerSprite = new Animation(animSet, 0, 0, 0, true);
        moverSprite = new Animation(animSet, 0, 0, 1, true);
        landMoverSprite = new Animation(animSet, 0, 0, 2, true);
        // All three animations keep the Graphics passed in here, the one paint received during the
        // splash.
        playerSprite.graphics = graphics;
        moverSprite.graphics = graphics;
        landMoverSprite.graphics = graphics;

        // The menu icon goes 3 pixels from the right and 2 from the bottom of the screen, or of
        // the board when the screen is wider or taller; on a 320-wide screen boardX is 40, so
        // menuX = 40 + 240 - width - 3.
        menuButtonWidth = getTileWidth(interfaceSet, 8);
        menuButtonHeight = getTileHeight(interfaceSet, 8);
        menuX = screenWidth - menuButtonWidth - 3;
        menuY = screenHeight - menuButtonHeight - 2;
        if (screenWidth > boardWidth) {
            menuX = boardX + boardWidth - menuButtonWidth - 3;
        }
        if (screenHeight > boardHeight) {
            menuY = boardY + boardHeight - menuButtonHeight - 2;
        }

        keyFlags = 0;
        dirY = 0;
        dirX = 0;
        quitRequested = false;

        int levels = 0;
        try {
            for (levels = 1; levels < 10; ++levels) {
                getClass().getResourceAsStream("/" + levels + ".bin");
            }
        } catch (Exception _e) {
        }
        levelCount = levels;

        // The minefield receives this canvas and the grid size computed by initLayout.
        minefield = new Minefield(this, mapCols, mapRows, cellSize);
        minefield.phase = 0;
        // Phase and language are cleared first so a missing or unreadable record leaves defaults;
        // loadProgress may then restore phase, turnsLeft, levelSolved and languageCode.
        languageCode = null;
        loadProgress();
        // A saved phase other than 0 enables the continue entry of the main menu.
        if (minefield.phase != 0) {
            hasSavedProgress = true;
        }
        // A saved phase beyond the levels found is clamped so loadLevel accepts it.
        if (minefield.phase > levelCount) {
            minefield.phase = levelCount;
        }

        // Style 0 is the full font; drawNumberedIcon switches to style 1 only for its digits and
        // then back.
        selectTextStyle(0);

    }

    /**
     * Process menu command
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Only the exit command is handled; any other command is ignored.
        if (command == exitCommand) {
            GameMIDlet.getMIDlet().quit();
            return;
        }
    }

    /** Reads into the buffer until it is full or the stream ends */
    public static void readFully(DataInputStream stream, byte[] data, int offset) {
        try {
            int read;
            // Each read fills from offset up to the end of the buffer; the loop repeats until the
            // buffer is full or read returns -1, and an IOException leaves the buffer partly
            // filled.
            do {
                read = stream.read(data, offset, data.length - offset);
                offset += read;
            } while (read != -1 && offset < data.length);
        } catch (IOException _e) {
        }
    }

    // ----
    private int keyToActionMask(int keyCode) {
        // Codes -6 and -7 bypass number keys and game actions and go straight to the soft-key
        // table; other codes are tried as keypad 2, 4, 6, 8 and 5, then through getGameAction, and
        // only then as soft keys. Anything unmatched yields 0.
        if (keyCode != -6 && keyCode != -7) {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    return ACTION_MASK_UP;
                case Canvas.KEY_NUM4:
                    return ACTION_MASK_LEFT;
                case Canvas.KEY_NUM6:
                    return ACTION_MASK_RIGHT;
                case Canvas.KEY_NUM8:
                    return ACTION_MASK_DOWN;
                case Canvas.KEY_NUM5:
                    return ACTION_MASK_FIRE;
                default:
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:
                            return ACTION_MASK_UP;
                        case Canvas.DOWN:
                            return ACTION_MASK_DOWN;
                        case Canvas.LEFT:
                            return ACTION_MASK_LEFT;
                        case Canvas.RIGHT:
                            return ACTION_MASK_RIGHT;
                        case Canvas.FIRE:
                            return ACTION_MASK_FIRE;
                    }
                    break;
            }
        }

        // soft keys of various handsets
        switch (keyCode) {
            case -10:
            case 21:
            case -21:
            case -6:
            case -1:
            case 105:
            case -202:
                return ACTION_MASK_SOFT_LEFT;
            case 22:
            case -22:
            case -7:
            case -4:
            case 106:
            case -8:
            case -203:
                return ACTION_MASK_SOFT_RIGHT;
        }
        return 0;
    }

    /**
     * keyFlags accumulates every held key as bits, but pendingKeyDown and releasedKeys hold only
     * the latest single mask, which doButton consumes during paint. A key that maps to 0 still
     * overwrites them with 0, dropping a pending press.
     */
    private void setKeyState(int key, boolean pressed) {
        if (pressed) {
            keyFlags |= key;
            pendingKeyDown = key;
        } else {
            keyFlags &= ~key;
            releasedKeys = key;
        }
    }

    /**
     * Taps count only while playing and inside the map view; they are converted to cell
     * coordinates, e.g. with cellSize 5 a tap 23 pixels right of mapX gives column 4. pollSteer
     * consumes one point per game update.
     */
    private void addTouchPoint(int x, int y) {
        if (screenState == STATE_PLAYING) {
            if (x >= mapX && x < mapX + mapViewWidth
                    && y >= mapY && y < mapY + mapViewHeight) {
                x = (x - mapX) / cellSize;
                y = (y - mapY) / cellSize;
                touchQueue.addElement(new Point(x, y));
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerX = x;
        pointerY = y;
        addTouchPoint(x, y);
    }

    /**
     * Release only clears the flag; doButton reports a click on the frame it sees the pointer up
     * over the widget that took the press.
     */
    public final void pointerReleased(int x, int y) {
        pointerDown = false;
    }

    /**
     * Dragging moves the hit point without queueing cells, so widgets follow the finger but
     * steering does not.
     */
    public final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    public final void keyPressed(int keyCode) {
        int mask = keyToActionMask(keyCode);
        setKeyState(mask, true);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToActionMask(keyCode);
        setKeyState(mask, false);
    }

    // Localized text drawing:
    public int textMaxLineWidth = 0;
    /**
     * Results of the last layoutText: widest line and total height in pixels, read by
     * drawLayoutText for centring and by drawMessageBox for sizing.
     */
    public int textTotalHeight = 0;
    public String characters;
    /** Pairs of upper and lower case letters */
    public String textUTFPairs;
    public int spaceWidth;
    public int lineHeight;
    public int lineGap;
    public int baselineOffset;

    /**
     * Glyph tile number = index of the character in characters + glyphIndexOffset, looked up in
     * activeFontSet.
     */
    public SpriteSheetLoader activeFontSet;
    public int glyphIndexOffset;

    /**
     * Text state is shared, so a caller that changes the style must restore style 0 before other
     * text is drawn. Style 1 draws only digits from interfaceSet tiles 28 upwards, with a baseline
     * offset of 2 and no line gap; style 0 uses the full font sheet and the layout's text metrics.
     */
    private void selectTextStyle(int fontNumber) {
        switch (fontNumber) {
            case 1:
                characters = "0123456789";
                textUTFPairs = "";
                spaceWidth = lineSpacing / 2;
                lineHeight = lineSpacing;
                baselineOffset = 2;
                lineGap = 0;
                activeFontSet = interfaceSet;
                glyphIndexOffset = 28;
                break;
            default:
                // The position of each character in this string is its tile index in fontSet.
                characters
                        = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`\u00a9\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f";
                // Read in pairs: a character at an odd index is drawn with the glyph of the
                // character just before it.
                textUTFPairs
                        = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz\u00c0\u00e0\u00c1\u00e1\u00c2\u00e2\u00c3\u00e3\u00c4\u00e4\u00c7\u00e7\u00c8\u00e8\u00c9\u00e9\u00ca\u00ea\u00cb\u00eb\u00cc\u00ec\u00cd\u00ed\u00ce\u00ee\u00cf\u00ef\u00d1\u00f1\u00d2\u00f2\u00d3\u00f3\u00d4\u00f4\u00d5\u00f5\u00d6\u00f6\u00d9\u00f9\u00da\u00fa\u00db\u00fb\u00dc\u00fc\u010c\u010d\u010e\u010f\u0114\u0115\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u016e\u016f\u00dd\u00fd\u017d\u017e\u0114\u011b\u0410\u0430\u0411\u0431\u0412\u0432\u0413\u0433\u0414\u0434\u0415\u0435\u0416\u0436\u0417\u0437\u0418\u0438\u0419\u0439\u041a\u043a\u041b\u043b\u041c\u043c\u041d\u043d\u041e\u043e\u041f\u043f\u0420\u0440\u0421\u0441\u0422\u0442\u0423\u0443\u0424\u0444\u0425\u0445\u0426\u0446\u0427\u0447\u0428\u0448\u0429\u0449\u042a\u044a\u042b\u044b\u042c\u044c\u042d\u044d\u042e\u044e\u042f\u044f\u0415\u0401\u0415\u0451";
                spaceWidth = lineSpacing / 2;
                lineHeight = lineSpacing;
                baselineOffset = textOffset;
                lineGap = textGap;
                activeFontSet = fontSet;
                glyphIndexOffset = 0;
                break;
        }
    }
    /**
     * Per-character cache filled by layoutText and read by drawLayoutText: a glyph tile number or
     * a negative token, and the pixel advance. A text of 1024 characters or more is laid out as
     * empty.
     */
    public int charGlyphCodes[] = new int[1024];
    public int charAdvances[] = new int[1024];
    public int textLength = 0;
    /**
     * Negative tokens mark characters without a glyph; drawTile ignores negative tiles, so they
     * draw nothing and only split words and lines.
     */
    public int spaceToken = -1;
    public int newlineToken = -2;
    public int wrapToken = -3;
    public int unknownToken = -4;

    /** Layout text on screen (pick lines and word wrap) */
    private void layoutText(String text, int startx, int starty, int wordWrap) {
        // Fillup cache with codes
        int length = text.length();
        // Too long for the caches: textLength 0 makes drawLayoutText draw nothing, and the
        // previous size results remain.
        if (length >= charGlyphCodes.length) {
            textLength = 0;
            return;
        }
        textLength = length;
        // Word widths in order; each separator stores the width of the word before it, and the
        // last slot gets the trailing word.
        final int wordsArray[] = new int[1024];
        int wordsArrayIndex = 0;
        int bulkWidth = 0;
        for (int i = 0; i < length; ++i) {
            int glyphCode = spaceToken;
            int glyphWidth = 0;
            char ch = text.charAt(i);
            // Looks the character up in the font; if absent, tries the pair table, where an odd
            // position is swapped for its partner and looked up again. A partner not in the font
            // gives -1 and becomes unknownToken.
            int nextIndex = characters.indexOf(ch);
            if (nextIndex < 0) {
                nextIndex = textUTFPairs.indexOf(ch);
                if (nextIndex >= 0) {
                    if ((nextIndex % 2) != 0) {
                        ch = textUTFPairs.charAt(nextIndex - 1);
                        nextIndex = characters.indexOf(ch);
                    }
                }
            }
            if (nextIndex >= 0) {
                glyphCode = nextIndex + glyphIndexOffset;
                // The advance is one pixel less than the glyph tile, so neighbouring glyphs
                // overlap by a pixel.
                glyphWidth = getTileWidth(activeFontSet, glyphCode) - 1;
                bulkWidth += glyphWidth;
            } else {
                // Unknown characters get zero width; a newline keeps zero width and a space gets
                // spaceWidth. Either way the current word ends here.
                glyphCode = unknownToken;
                if (ch == '\n') {
                    glyphCode = newlineToken;
                } else if (ch == ' ') {
                    glyphCode = spaceToken;
                    glyphWidth = spaceWidth;
                }
                wordsArray[wordsArrayIndex++] = bulkWidth;
                bulkWidth = 0;
            }
            charGlyphCodes[i] = glyphCode;
            charAdvances[i] = glyphWidth;
            // Stores the width of the word that runs to the end of the text.
            if (i == length - 1) {
                wordsArray[wordsArrayIndex] = bulkWidth;
            }
        }
        // layout text
        int currentWord = 0;
        int xx = startx;
        int yy = starty;
        int actualWidth = 0;
        for (int i = 0; i < length; ++i) {
            int charWidth = charAdvances[i];
            if (charGlyphCodes[i] < 0) {
                // currentWord now indexes the width of the word after this separator; with
                // wordWrap 100, xx at startx + 80 and a 25-pixel word, 105 >= 100, so the space
                // becomes a newline.
                ++currentWord;
                // wrapping
                if (wordWrap != 0) {
                    if (xx + wordsArray[currentWord] >= startx + wordWrap) {
                        if (charGlyphCodes[i] == spaceToken) {
                            charGlyphCodes[i] = newlineToken;
                        }
                    }
                }
            }
            // Measured before this character's advance is added, so a line's width excludes its
            // terminating character.
            if (xx - startx > actualWidth) {
                actualWidth = xx - startx;
            }
            // A line ends on a newline or at the last character. Every line adds lineHeight and
            // lineGap is added only between lines, so three lines with height 10 and gap 4 total
            // 38. Except at the last character, the breaking character's advance is set to 0 so it
            // doesn't widen the line.
            if (charGlyphCodes[i] == newlineToken
                    || charGlyphCodes[i] == wrapToken
                    || (i == length - 1)) {
                xx = startx;
                yy += lineHeight;
                if ((i != length - 1)) {
                    yy += lineGap;
                    charWidth = 0;
                }
            }
            charAdvances[i] = charWidth;
            xx += charWidth;
        }
        textMaxLineWidth = actualWidth;
        textTotalHeight = yy - starty;
    }

    /** Draws the laid out text; anchor bit 0x40 centers vertically, bit 0x08 centers each line */
    private void drawLayoutText(Graphics graphics, int startx, int starty, int width, int height, int anchor) {
        // Draws from the caches of the last layoutText, so the style and text must not change
        // between the two calls. Lines start baselineOffset above starty; with bit 0x40 the block
        // moves down by half the spare height, e.g. height 100 and total 38 add 31.
        int lineStart = 0;
        int length = textLength;
        int xx = startx;
        int yy = starty - baselineOffset;
        if ((anchor & 0x40) != 0) {
            yy += height / 2 - textTotalHeight / 2;
        }
        for (int i = 0; i < length; ++i) {
            int charWidth = charAdvances[i];
            // At each line end the line width is its pen position plus the last advance; bit 0x08
            // centres it in width, then the glyphs from lineStart to here are drawn.
            if (charGlyphCodes[i] == newlineToken || charGlyphCodes[i] == wrapToken || i == length - 1) {
                int lineWidth = xx - startx + charWidth;
                int lineX = startx;
                if ((anchor & 0x08) != 0) {
                    lineX = startx + width / 2 - lineWidth / 2;
                }
                for (int k = lineStart; k < i + 1; ++k) {
                    // Anchor 64 makes drawTile apply the glyph's stored y offset but not its x
                    // offset.
                    drawTile(graphics, activeFontSet, charGlyphCodes[k], lineX, yy, 64);
                    lineX += charAdvances[k];
                }
                lineStart = i + 1;
                yy += lineHeight + lineGap;
                xx = startx;
            }
            xx += charWidth;
        }
    }

    /**
     * Anchor 72 combines 0x40 and 0x08, centring the wrapped text both ways in the rectangle.
     */
    private void drawText(Graphics graphics, String text, int xx, int yy, int width, int height, int anchor) {
        layoutText(text, xx, yy, width);
        drawLayoutText(graphics, xx, yy, width, height, anchor);
    }

    /**
     * No wrapping, and anchor 2 has neither centring bit, so the text is drawn left-aligned from
     * xx, yy.
     */
    private void drawTextAt(Graphics graphics, String text, int xx, int yy) {
        layoutText(text, xx, yy, 0);
        drawLayoutText(graphics, xx, yy, 0, 0, 2);
    }

    /**
     * The zero-size check also keeps the loops from never advancing. The clip confines partial
     * tiles at the right and bottom edges; afterwards it is set to the board rectangle, not to
     * what it was before.
     */
    private void fillTiled(Graphics graphics, SpriteSheetLoader spriteSet, int tile, int xx, int yy, int width, int height) {
        int tileWidth = getTileWidth(spriteSet, tile);
        int tileHeight = getTileHeight(spriteSet, tile);
        if (tileWidth <= 0 || tileHeight <= 0) {
            return;
        }
        graphics.setClip(xx, yy, width, height);
        for (int v = 0; v < height; v += tileHeight) {
            for (int h = 0; h < width; h += tileWidth) {
                drawTile(graphics, spriteSet, tile, xx + h, yy + v, Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(boardX, boardY, boardWidth, boardHeight);
    }

    /**
     * extraData holds three bytes per frame, addressed backwards from frameCount * 3; byte 1 is
     * the x offset, read here as unsigned 0 to 255. For frameCount 40 and tile 25 the base is 45
     * and the offset is extraData[46].
     */
    private static int getTileOffsetX(SpriteSheetLoader spriteSet, int tile) {
        if (spriteSet == null || tile < 0 || spriteSet.frames.length <= tile) {
            return 0;
        }
        int dataDelta = spriteSet.frameCount * 3 - tile * 3;
        int tileOffset = spriteSet.extraData[dataDelta + 1];
        if (tileOffset < 0) {
            tileOffset &= 0xff;
        }
        return tileOffset;
    }

    /**
     * The y offset, byte 2 of the same record, stays signed, -128 to 127.
     */
    private static int getTileOffsetY(SpriteSheetLoader spriteSet, int tile) {
        if (spriteSet == null || tile < 0 || spriteSet.frames.length <= tile) {
            return 0;
        }
        int dataDelta = spriteSet.frameCount * 3 - tile * 3;
        return spriteSet.extraData[dataDelta + 2];
    }

    /**
     * A null sheet or an out-of-range tile gives 0; callers use that to skip missing tiles, e.g.
     * drawButtonFace testing tile 39.
     */
    private static int getTileWidth(SpriteSheetLoader spriteSet, int tile) {
        if (spriteSet == null || tile < 0 || spriteSet.frames.length <= tile) {
            return 0;
        }
        return spriteSet.frames[tile].getWidth();
    }

    private static int getTileHeight(SpriteSheetLoader spriteSet, int tile) {
        if (spriteSet == null || tile < 0 || spriteSet.frames.length <= tile) {
            return 0;
        }
        return spriteSet.frames[tile].getHeight();
    }

    /** Anchor 0 or one with bit 0x40 applies the tile's stored offsets */
    private static void drawTile(Graphics graphics, SpriteSheetLoader spriteSet, int tile, int xx, int yy, int actualAnchor) {
        // Invalid sheets or tiles, including the negative tokens of text, draw nothing.
        if (spriteSet == null || tile < 0 || spriteSet.frames.length <= tile) {
            return;
        }
        // Anchor 0 adds both stored offsets; an anchor with bit 0x40 adds only the y offset.
        // Either way the image is then drawn from its top-left corner.
        if (actualAnchor == 0 || (actualAnchor & 0x40) != 0) {
            int dataDelta = spriteSet.frameCount * 3 - tile * 3;
            byte xOffset = spriteSet.extraData[dataDelta + 1];
            byte yOffset = spriteSet.extraData[dataDelta + 2];
            xx += (actualAnchor == 0 ? xOffset : 0);
            yy += yOffset;
            actualAnchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawImage(spriteSet.frames[tile], xx, yy, actualAnchor);
    }

    /**
     * frameTiles holds a fill colour at index 0, then a 3 by 3 grid of tile indices: 1-3 top, 4-6
     * middle, 7-9 bottom, with 5 the centre. Entries of -1 have zero size and draw nothing, so
     * normalTiles draws just the top row: two corners joined by a tiled strip.
     */
    private void drawFrame(Graphics graphics, SpriteSheetLoader spriteSet, int frameTiles[], int xx, int yy, int width, int height) {
        int framePartCount = frameTiles.length;
        int tileWidth[] = new int[framePartCount];
        int tileHeight[] = new int[framePartCount];

        for (int i = 0; i < framePartCount; ++i) {
            tileWidth[i] = getTileWidth(spriteSet, frameTiles[i]);
            tileHeight[i] = getTileHeight(spriteSet, frameTiles[i]);
        }
        // Nothing to draw
        if (framePartCount < 5) {
            return;
        }
        // A centre tile of -1 means filling the inner area with the colour at index 0, unless that
        // is -1 too; the inner area is the rectangle minus the left, right, top and bottom border
        // sizes.
        if (frameTiles[5] == -1) {
            if (frameTiles[0] != -1) {
                graphics.setColor(frameTiles[0]);
                graphics.fillRect(xx + tileWidth[4], yy + tileHeight[2],
                        width - tileWidth[4] - tileWidth[6],
                        height - tileHeight[2] - tileHeight[8]);
            }
        } else {
            fillTiled(graphics, spriteSet, frameTiles[5],
                    xx + tileWidth[4], yy + tileHeight[2],
                    width - tileWidth[4] - tileWidth[6],
                    height - tileHeight[2] - tileHeight[8]);
        }
        // Nothing to draw
        if (framePartCount < 9) {
            return;
        }
        // corners
        drawTile(graphics, spriteSet, frameTiles[1], xx, yy, Graphics.TOP | Graphics.LEFT);
        drawTile(graphics, spriteSet, frameTiles[3], xx + width, yy, Graphics.TOP | Graphics.RIGHT);
        drawTile(graphics, spriteSet, frameTiles[7], xx, yy + height, Graphics.BOTTOM | Graphics.LEFT);
        drawTile(graphics, spriteSet, frameTiles[9], xx + width, yy + height, Graphics.BOTTOM | Graphics.RIGHT);
        // sides
        fillTiled(graphics, spriteSet, frameTiles[2],
                xx + tileWidth[1], yy,
                width - tileWidth[1] - tileWidth[3],
                tileHeight[2]);
        fillTiled(graphics, spriteSet, frameTiles[4],
                xx, yy + tileHeight[1],
                tileWidth[4],
                height - tileHeight[1] - tileHeight[7]);
        fillTiled(graphics, spriteSet, frameTiles[6],
                xx + width - tileWidth[6], yy + tileHeight[1],
                tileWidth[6],
                height - tileHeight[1] - tileHeight[7]);
        fillTiled(graphics, spriteSet, frameTiles[8],
                xx + tileWidth[7], yy + height - tileHeight[8],
                width - tileWidth[7] - tileWidth[9],
                tileHeight[8]);
    }
    /** Class used to look up resources */
    public static Class resourceClass;

    /**
     * The resource holds a signed byte count, count big-endian int lengths, then the encoded
     * images back to back. A missing resource makes readByte fail and the method return null,
     * which loadLevel treats as failure.
     */
    private static Image[] loadImages(String name) {
        Image[] answer = null;
        try {
            InputStream stream = resourceClass.getResourceAsStream("/" + name + ".bin");
            DataInputStream dataStream = new DataInputStream(stream);
            byte count = dataStream.readByte();
            int[] length = new int[count];
            answer = new Image[count];
            for (int i = 0; i < count; ++i) {
                length[i] = dataStream.readInt();
            }
            for (int i = 0; i < count; ++i) {
                byte[] data = new byte[length[i]];
                readFully(dataStream, data, 0);
                answer[i] = Image.createImage(data, 0, length[i]);
            }
            dataStream.close();
        } catch (Exception _e) {
        }
        return answer;
    }

    /** Draws the level image; with five images the four quarters are drawn where they meet the clip */
    private void drawBackdrop(Graphics graphics, int xx, int yy, int imageIndex) {
        // Nothing is drawn before a level's images are loaded.
        if (levelImages == null) {
            return;
        }
        // Image 0 is the board background; any other index draws the level picture.
        if (imageIndex == 0) {
            graphics.drawImage(levelImages[0], xx, yy, 0);
            return;
        }
        if (levelImages.length == 2) {
            graphics.drawImage(levelImages[1], xx, yy, 0);
        }
        // A five-image file stores the picture as four quarters of buttonWidth by buttonHeight
        // halves, e.g. 100 by 125 each; quarter i sits at column i % 2 and row i / 2. Only
        // quarters overlapping the current clip are drawn, so drawBoardCell, which clips to one
        // cell, usually draws just one.
        if (levelImages.length == 5) {
            int hw = buttonWidth / 2;
            int hh = buttonHeight / 2;
            int wx, wy, ww, wh;
            wx = graphics.getClipX();
            wy = graphics.getClipY();
            ww = graphics.getClipWidth();
            wh = graphics.getClipHeight();
            for (int i = 0; i < 4; ++i) {
                int px = xx + hw * (i % 2);
                int py = yy + hh * (i / 2);
                if (wx + ww > px
                        && wy + wh > py
                        && wx < px + hw
                        && wy < py + hh) {
                    graphics.drawImage(levelImages[i + 1], px, py, 0);
                }
            }
        }
    }

    /**
     * The frame is grown by the width of interface tile 3 on every side, so its border sits
     * outside the content rectangle.
     */
    private void drawDialogFrame(Graphics graphics, int xx, int yy, int width, int height) {
        int offset = getTileWidth(interfaceSet, 3);
        drawFrame(graphics, interfaceSet, frameTiles, xx - offset, yy - offset, width + offset * 2, height + offset * 2);
    }

    /**
     * Rejects phases past levelCount. The old images are dropped and collected before the new ones
     * load, so both sets are not held at once.
     */
    private boolean loadLevel(int phase) {
        if (phase > levelCount) {
            return false;
        }
        if (levelImages != null) {
            levelImages = null;
            System.gc();
        }
        levelImages = loadImages(String.valueOf(phase));
        if (levelImages == null) {
            return false;
        }
        // Per-level settings indexed by phase - 1; e.g. phase 5 gives moverCount 3, spawnCount 0
        // and winPercent 85. Level select also calls loadLevel to preview pictures, which
        // overwrites these values until the current phase is reloaded.
        int[] difficultSelection = {1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
        int[] moverSelection = {0, 0, 1, 2, 0, 1, 2, 0, 1, 2};
        int[] winSelection = {50, 60, 70, 80, 85, 85, 85, 85, 85, 85};
        --phase;
        if (phase <= difficultSelection.length) {
            minefield.moverCount = difficultSelection[phase];
            minefield.spawnCount = moverSelection[phase];
            minefield.winPercent = winSelection[phase];
        } else {
            minefield.winPercent = difficultSelection[winSelection.length - 1];
            minefield.moverCount = difficultSelection[difficultSelection.length - 1];
            minefield.spawnCount = moverSelection[moverSelection.length - 1];
        }
        return true;
    }
    public int steerX, steerY;

    /**
     * Consumes the oldest touch cell and turns it into a step relative to the cursor. A tap within
     * 5 rows of the cursor but more than 5 columns away steers left or right; the vertical case
     * mirrors it. E.g. cursor (20, 30) and tap (10, 32) give (-1, 0). Taps near the cursor or off
     * both bands give (0, 0) yet still return true, so keys are ignored that frame.
     */
    private boolean pollSteer() {
        if (touchQueue.size() != 0) {
            Point p = (Point) touchQueue.elementAt(0);
            int padWidth = 5;
            int rdx = 0;
            int rdy = 0;
            int vx, vy;
            vx = minefield.cursor.col;
            vy = minefield.cursor.row;
            if (p.y > vy - padWidth && p.y < vy + padWidth) {
                if (p.x < vx - padWidth) {
                    rdx = -1;
                }
                if (p.x > vx + padWidth) {
                    rdx = 1;
                }
            }
            if (p.x > vx - padWidth && p.x < vx + padWidth) {
                if (p.y < vy - padWidth) {
                    rdy = -1;
                }
                if (p.y > vy + padWidth) {
                    rdy = 1;
                }
            }
            touchQueue.removeElementAt(0);
            steerX = rdx;
            steerY = rdy;
            return true;
        }
        return false;
    }

    /**
     * Advances game time in fixed-point units and runs the game ticks that are due.
     */
    private void updateGame() {
        // Game time is measured from the first playing frame and converted to fixed point, 65536
        // units per second; tickLength is 65536 / 15 = 4369, so 200 ms gives 13107 units, exactly
        // three ticks. Movement input is applied once per frame before the ticks run.
        if (startTime == 0) {
            startTime = frameTime;
        }
        long elapsed = frameTime - startTime;
        long nextTime;
        long delta;
        nextTime = fixedPointOne * elapsed / 1000;
        delta = nextTime - lastFrameFixed;
        lastFrameFixed = nextTime;

        timeAccumulator += delta;
        int rdx = dirX;
        int rdy = dirY;
        if (pollSteer()) {
            rdx = steerX;
            rdy = steerY;
        }
        minefield.scroll(rdx, rdy);
        // Each tick restarts the frame count used for animProgress. A status change ends the
        // update at once and requests the matching screen: 2 resets and saves before game over, 3
        // marks the level solved, and 1 saves before the lost-turn message.
        while (timeAccumulator >= tickLength) {
            lastFrameCount = frameCount;
            frameCount = 0;
            minefield.tick();
            switch (minefield.status) {
                case 2:
                    resetGame();
                    saveProgress();
                    setRequestedScreen(STATE_GAME_OVER);
                    return;
                case 3:
                    // When a later level exists, the save is written with the next phase so
                    // continuing resumes there, then the phase is put back for the picture screen
                    // and advanceLevel.
                    levelSolved[minefield.phase - 1] = true;
                    if (minefield.phase < levelCount) {
                        minefield.phase++;
                        saveProgress();
                        minefield.phase--;
                    }
                    setRequestedScreen(STATE_LEVEL_COMPLETE);
                    return;
                case 1:
                    saveProgress();
                    setRequestedScreen(STATE_TURN_LOST);
                    return;
            }
            timeAccumulator -= tickLength;
        }
        // Fraction of the current tick already shown, in fixed point: with 4 frames in the last
        // tick and 2 so far, 2 * 65536 / 4 = 32768, halfway. drawScreen uses it to slide sprites
        // between cells.
        if (lastFrameCount == 0) {
            animProgress = fixedPointOne;
        } else {
            animProgress = (frameCount * fixedPointOne) / lastFrameCount;
        }
        ++frameCount;
    }
    public int animProgress;

    /** Runs the game logic, then reads the direction keys. */
    private void tick() {
        // The time stamp is taken on every loop, also before initialization, since the splash
        // timing reads it.
        frameTime = System.currentTimeMillis();
        if (!initialized) {
            return;
        }
        if (screenState == STATE_PLAYING) {
            updateGame();
        }
        // Left wins over right and up over down when both are held; the result is used by the next
        // updateGame.
        dirX = (keyFlags & ACTION_MASK_LEFT) != 0 ? -1 : (keyFlags & ACTION_MASK_RIGHT) != 0 ? 1 : 0;
        dirY = (keyFlags & ACTION_MASK_UP) != 0 ? -1 : (keyFlags & ACTION_MASK_DOWN) != 0 ? 1 : 0;
    }

    /**
     * The switch happens only at the end of paint, after the current screen has finished drawing.
     */
    private int setRequestedScreen(int screenId) {
        requestedScreen = screenId;
        return requestedScreen;
    }

    /**
     * Draws the current screen and switches to the requested one.
     */
    public final void paint(Graphics graphics) {
        // The first two paints draw nothing and the third only measures the layout, so drawing
        // starts with the fourth.
        if (introFrames > 0) {
            --introFrames;
            return;
        }

        if (!initialized) {
            initLayout();
            initialized = true;
            return;
        }

        beginFrame();
        // On entering a screen the previous screen's keyboard focus and pointer press are
        // forgotten.
        if (repaintAll) {
            hotWidgetId = 0;
            pressedWidgetId = 0;
        }
        drawScreen(graphics, screenState, repaintAll);
        endFrame();
        // Entering a new screen sets repaintAll so the next paint rebuilds that screen's
        // background; forceRepaint asks the same of the current screen.
        if (screenState != requestedScreen && requestedScreen != 0) {
            screenState = requestedScreen;
            repaintAll = true;
        } else {
            repaintAll = false;
        }
        if (forceRepaint) {
            forceRepaint = false;
            repaintAll = true;
        }
    }

    /**
     * Half-open rectangle test against the shared pointer position: x is inside when x <= pointerX
     * < x + width, and likewise for y.
     */
    private static boolean hitTest(int x, int y, int width, int height) {
        if (pointerX < x || pointerY < y
                || pointerX >= x + width || pointerY >= y + height) {
            return false;
        }
        return true;
    }
    /** Id counter for widgets without a fixed id */
    public static int nextWidgetId = 0x1000;

    /**
     * Resets the per-frame widget state.
     */
    private void beginFrame() {
        // Hover and active are recomputed each frame; resetting nextWidgetId gives automatically
        // numbered buttons the same ids every frame as long as they are drawn in the same order.
        hoverWidgetId = 0;
        activeWidgetId = 0;
        nextWidgetId = 0x1000;
    }

    /**
     * A press that lands on no widget is marked -1, so dragging onto a button afterwards can't
     * activate it.
     */
    private void endFrame() {
        if (!pointerDown) {
            pressedWidgetId = 0;
        } else {
            if (pressedWidgetId == 0) // pointer down on this frame
            {
                pressedWidgetId = -1;
            }
        }
        // A pending key stays pending while held and is cleared in the frame it is released;
        // releasedKeys lasts one frame only.
        if (releasedKeys == pendingKeyDown) {
            pendingKeyDown = 0;
        }
        releasedKeys = 0;
    }

    /**
     * A button with neither label nor icon is an invisible hit area. Labelled buttons get a frame
     * only while focused or pressed, normalTiles when focused and focusTiles when pressed; icon 8
     * shows tile 39 when pressed if that tile exists, and other icons shift down one pixel.
     */
    private void drawButtonFace(Graphics graphics, int x, int y, int width, int height, String label, int icon,
            boolean hot, boolean active) {
        if (label == null && icon < 0) {
            return;
        }
        if (hot || active) {
            if (label != null) {
                drawFrame(graphics, interfaceSet, active
                        ? focusTiles
                        : normalTiles, x, y, width, height);
            }
        }
        if (label != null) {
            drawText(graphics, label, x, y, width, height, 72);
        } else {
            if (icon == 8 && getTileWidth(interfaceSet, 39) != 0) {
                drawTile(graphics, interfaceSet, active ? 39 : 8, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                int offset = 0;
                if (active) {
                    offset = 1;
                }
                drawTile(graphics, interfaceSet, icon, x, y + offset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Id of the button drawn just before the current one; Up and Left move focus to it. It is not
     * reset between frames, so at the first button it names the last button of the previous frame,
     * which wraps focus to the bottom.
     */
    public int lastWidgetId = 0;
    public int pendingKeyDown = 0;
    public int releasedKeys = 0;
    /**
     * Keyboard focus; 0 lets the next button drawn claim it.
     */
    public int hotWidgetId = 0;
    public int activeWidgetId = 0;
    /**
     * Button the pointer went down on, 0 while the pointer is up, or -1 if the press missed every
     * button.
     */
    public int pressedWidgetId = 0;
    public int hoverWidgetId = 0;

    /**
     * Immediate-mode button: called every frame in drawing order, it hit-tests, updates focus,
     * draws and returns true once per click. Passing nextWidgetId as the id yields an automatic id
     * 0x1001, 0x1002 and so on.
     */
    private boolean doButton(Graphics graphics, int widgetId, int x, int y, int width, int height, String label, int icon, int keyId) {
        // check the hit point and update widget state
        if (widgetId == nextWidgetId) {
            widgetId = ++nextWidgetId;
        }
        boolean focusable = label != null;
        if (hitTest(x, y, width, height)) {
            hoverWidgetId = widgetId;
            // only the first widget under the pointer gets pressed
            if (pressedWidgetId == 0 && pointerDown) {
                pressedWidgetId = widgetId;
                hotWidgetId = widgetId;
            }
        }
        // With no focus yet, the first button drawn takes it; after Down or Right sets focus to 0
        // the next button drawn takes it, and past the last one the first button of the next frame
        // does.
        if (hotWidgetId == 0) {
            hotWidgetId = widgetId; // the first button is focused by default
        }
        // Unlabelled buttons can't be navigated to, but seize focus when their own key is pressed,
        // so an icon bound to the right soft key responds without being selected.
        if (!focusable && (pendingKeyDown & keyId) != 0) {
            hotWidgetId = widgetId;
        }
        // Active means the focused button's key is held; the button then draws pressed.
        if (hotWidgetId == widgetId && (pendingKeyDown & keyId) != 0) {
            activeWidgetId = widgetId;
        }
        boolean active = false;
        if (pressedWidgetId == widgetId && hoverWidgetId == widgetId
                || hotWidgetId == widgetId && activeWidgetId == widgetId) {
            active = true;
        }
        // redraw and process navigation
        drawButtonFace(graphics, x, y, width, height, label, icon, hotWidgetId == widgetId, active);
        if (hotWidgetId == widgetId
                && focusable) {
            // Ids below 100 are vertical lists moving with Up and Down; the rest, such as dialog
            // buttons 101 and 102, move with Left and Right. The key is consumed so only one
            // button moves per press.
            if (widgetId < 100) // vertical lists
            {
                switch (pendingKeyDown) {
                    case ACTION_MASK_UP:
                        hotWidgetId = lastWidgetId;
                        pendingKeyDown = 0;
                        break;
                    case ACTION_MASK_DOWN:
                        hotWidgetId = 0;
                        pendingKeyDown = 0;
                        break;
                }
            } else {
                // horizontal button rows
                switch (pendingKeyDown) {
                    case ACTION_MASK_LEFT:
                        hotWidgetId = lastWidgetId;
                        pendingKeyDown = 0;
                        break;
                    case ACTION_MASK_RIGHT:
                        hotWidgetId = 0;
                        pendingKeyDown = 0;
                        break;
                }
            }
        }
        lastWidgetId = widgetId;
        // A key click needs the key released while this button was both active and focused; the
        // key state is cleared so no later button sees the same release.
        if ((releasedKeys & keyId) != 0 && activeWidgetId == widgetId) {
            if (hotWidgetId == widgetId) {
                pendingKeyDown = 0;
                releasedKeys = 0;
                return true;
            }
        }
        // A pointer click needs the pointer released over the same button it went down on;
        // pressedWidgetId is only cleared afterwards, in endFrame.
        if (!pointerDown && hoverWidgetId == widgetId && pressedWidgetId == widgetId) {
            hotWidgetId = widgetId;
            return true;
        }
        return false;
    }

    /**
     * Message box with one (id 100) or two (ids 101, 102) buttons
     */
    private int drawMessageBox(Graphics graphics, int xx, int yy, int width, int height, String text, int buttonMode) {
        // Text is wrapped to the given width minus a margin of three spaces per side. Layout
        // positions are relative, so the text is measured once and drawn after the box is placed.
        int margin = spaceWidth * 3;
        int dialogLineSpacing = lineHeight;
        int buttonWidth = dialogWidth / 3;
        int buttonHeight = getTileHeight(interfaceSet, 10);
        int buttonMargin = dialogLineSpacing * 2 / 3;

        xx += margin;
        yy += dialogLineSpacing;
        width -= margin * 2;

        int boxWidth = 0;
        int boxHeight = 0;

        int minWidth = 0;
        layoutText(text, xx, yy, width);

        if (buttonMode == 1) {
            minWidth = buttonWidth;
        } else {
            minWidth = buttonWidth * 2;
        }
        // The box is at least one or two button widths wide; its height adds a line above, the
        // text, two-thirds of a line, the button and a line below, e.g. 10 + 38 + 6 + button
        // height + 10.
        int textWidth = textMaxLineWidth < minWidth ? minWidth : textMaxLineWidth;
        int textHeight = textTotalHeight;
        boxWidth = margin + textWidth + margin;
        boxHeight = dialogLineSpacing + textHeight + buttonMargin + buttonHeight + dialogLineSpacing;
        int boxX = boardX + boardWidth / 2 - boxWidth / 2;
        int boxY = boardY + boardHeight / 2 - boxHeight / 2;
        // Menu-state dialogs are centred on the menu area instead of the board.
        if (screenState >= STATE_MAINMENU) {
            boxY = buttonY + dialogHeight / 2 - boxHeight / 2;
        }
        xx = boxX + margin;
        yy = boxY + dialogLineSpacing;
        drawFrame(graphics, interfaceSet, panelTiles, boxX, boxY, boxWidth, boxHeight);
        drawLayoutText(graphics, xx, yy, textWidth, textHeight, 72);
        int buttonLeft = boxX + boxWidth / 2 - buttonWidth / 2;
        int buttonTop = yy + textHeight + buttonMargin;

        int changeResult = 0;

        // savedSelection carries focus across frames, since paint clears hotWidgetId on entering a
        // screen; two-button boxes default to button 102.
        if (buttonMode == 1) {
            savedSelection = 100;
        } else if (savedSelection != 101 && savedSelection != 102) {
            savedSelection = 102;
        }
        hotWidgetId = savedSelection;

        if (buttonMode == 1) {
            if (doButton(graphics, 100, buttonLeft, buttonTop, buttonWidth, buttonHeight, StringTable.strings[14], -1,
                    ACTION_MASK_FIRE)) {
                changeResult = 100;
            }
        } else {
            // The buttons sit half a width either side of the centre, so the pair together is
            // centred.
            if (doButton(graphics, 101, buttonLeft - buttonWidth / 2, buttonTop, buttonWidth, buttonHeight, StringTable.strings[15], -1,
                    ACTION_MASK_FIRE)) {
                changeResult = 101;
            }
            if (doButton(graphics, 102, buttonLeft + buttonWidth / 2, buttonTop, buttonWidth, buttonHeight, StringTable.strings[16], -1,
                    ACTION_MASK_FIRE)) {
                changeResult = 102;
            }
        }
        savedSelection = hotWidgetId;
        return changeResult;
    }

    /** Interface tiles of a filled panel frame */
    public int[] panelTiles = {-1, 0, 1, 2, 3, 13, 4, 5, 6, 7};
    /** Interface tiles of an empty frame */
    public int[] frameTiles = {-1, 0, 1, 2, 3, -1, 4, 5, 6, 7};
    /** Interface tiles of a focused button */
    public int[] normalTiles = {-1, 10, 11, 12, -1, -1, -1, -1, -1, -1};
    /** Interface tiles of a pressed button */
    public int[] focusTiles = {-1, 16, 17, 18, -1, -1, -1, -1, -1, -1};

    /**
     * Entries set to null are hidden, but every button keeps id index + 1, so callers can switch
     * on fixed ids. The visible buttons are centred in the space below the title tile, which is
     * drawn only when tile 9 is taller than one pixel.
     */
    private int drawMenuList(Graphics graphics, int xx, int yy, int width, int height, String[] buttons) {
        drawFrame(graphics, interfaceSet, panelTiles, xx, yy, width, height);
        int menuTitleWidth = getTileWidth(interfaceSet, 9);
        int menuTitleHeight = getTileHeight(interfaceSet, 9);
        int buttonMargin = spaceWidth * 2;
        int buttonWidth = dialogWidth - buttonMargin * 3;
        int buttonHeight = getTileHeight(interfaceSet, 10);
        int menuUpperSpace = 0;
        if (menuTitleHeight > 1) {
            drawTile(graphics, interfaceSet, 9, xx + width / 2 - menuTitleWidth / 2, yy + 5, Graphics.TOP | Graphics.LEFT);
            menuUpperSpace = buttonHeight / 2;
        }
        int itemsTop = yy + menuTitleHeight; // item lower than title
        int menuHeight = height - menuTitleHeight - menuUpperSpace;
        int listHeight = 0;
        for (int i = 0; i < buttons.length; ++i) {
            if (buttons[i] == null) {
                continue;
            }
            listHeight += buttonHeight;
        }
        int buttonLeft = xx + width / 2 - buttonWidth / 2;
        int buttonTop = itemsTop + menuHeight / 2 - listHeight / 2;
        // A nonzero menuSelection forces focus to that entry; afterwards menuSelection holds this
        // frame's click result, usually 0, so the forcing lasts one frame.
        if (menuSelection != 0) {
            hotWidgetId = menuSelection;
        }
        int result = 0;
        boolean selectionGone = true;
        int firstId = 0;
        for (int i = 0; i < buttons.length; ++i) {
            if (buttons[i] == null) {
                continue;
            }
            if (firstId == 0) {
                firstId = (i + 1);
            }
            if (menuSelection == (i + 1)) {
                selectionGone = false;
            }
            if (doButton(graphics, i + 1, buttonLeft, buttonTop, buttonWidth, buttonHeight, buttons[i], -1, ACTION_MASK_FIRE)) {
                result = i + 1;
            }
            buttonTop += buttonHeight;
        }

        // If the forced entry is hidden, focus moves to the first visible entry from the next
        // frame on.
        if (selectionGone && menuSelection != 0) {
            hotWidgetId = firstId;
        }
        menuSelection = result;
        return result;
    }

    /** Simple replace all */
    private static String replaceAll(String text, String target, String replacement) {
        // Replaces every non-overlapping occurrence from left to right; e.g. %s of %s with 3
        // becomes 3 of 3.
        StringBuffer sb = new StringBuffer();
        int found = text.indexOf(target);
        int start = 0;
        int targetLength = target.length();
        while (found != -1) {
            sb.append(text.substring(start, found)).append(replacement);
            start = found + targetLength;
            found = text.indexOf(target, start);
        }
        sb.append(text.substring(start, text.length()));
        return sb.toString();
    }

    /**
     * Both helpers fill every %s in a localized template with the value.
     */
    private static String formatInt(String template, int value) {
        return replaceAll(template, "%s", String.valueOf(value));
    }

    private static String formatString(String template, String value) {
        return replaceAll(template, "%s", value);
    }

    /**
     * Adds one zero for each power of ten from 10 upward that n is below, within toLength - 1
     * steps: (7, 2) gives 07, (5, 3) gives 005, and (123, 2) stays 123 because nothing is cut.
     */
    private static String padNumber(int n, int toLength) {
        String result;
        result = "";
        int limit = 10;
        for (int i = 0; i < toLength - 1; ++i) {
            if (n < limit) {
                result += "0";
            }
            limit *= 10;
        }
        result += String.valueOf(n);
        return result;
    }

    /**
     * Icon position comes from the tile's stored offsets relative to the board origin; the number
     * follows one pixel right of the icon and two pixels lower, in the digit style.
     */
    private void drawNumberedIcon(Graphics graphics, SpriteSheetLoader spriteSet, int tile, int value) {
        int xx = boardX + getTileOffsetX(spriteSet, tile);
        int yy = boardY + getTileOffsetY(spriteSet, tile);
        drawTile(graphics, spriteSet, tile, xx, yy, Graphics.TOP | Graphics.LEFT);
        xx += getTileWidth(spriteSet, tile) + 1;
        yy += 2;
        selectTextStyle(1);
        drawTextAt(graphics, padNumber(value, 2), xx, yy);
        selectTextStyle(0);
    }

    /**
     * The bar is drawn with its stored offsets, then the fill tile is clipped to value percent of
     * its width, e.g. 50 shows its left half; the clip ends at the board rectangle afterwards.
     */
    private void drawProgressBar(Graphics graphics, SpriteSheetLoader spriteSet, int barTile, int fillTile, int value) {
        drawTile(graphics, spriteSet, barTile, boardX, boardY, 0);
        int xx = boardX + getTileOffsetX(spriteSet, fillTile);
        int width = value * getTileWidth(spriteSet, fillTile) / 100;
        int yy = boardY;
        int height = boardHeight;
        graphics.setClip(xx, yy, width, height);
        drawTile(graphics, interfaceSet, fillTile, boardX, boardY, 0);
        graphics.setClip(boardX, boardY, boardWidth, boardHeight);
    }

    private void drawHud(Graphics graphics) {
        drawNumberedIcon(graphics, interfaceSet, SPRITE_ICON_PHASE, minefield.phase);
        drawNumberedIcon(graphics, interfaceSet, SPRITE_ICON_TURNS, minefield.turnsLeft);
        // Progress is scaled to the win target: progress 35 with winPercent 70 fills 50 percent.
        drawProgressBar(graphics, interfaceSet, SPRITE_PROGRESS_BAR, SPRITE_PROGRESS_FILL, (minefield.progress * 100) / minefield.winPercent);
    }

    /**
     * Clears the in-progress flag and sets phase 0; solved levels are kept.
     */
    private void resetGame() {
        hasSavedProgress = false;
        minefield.resetState();
        minefield.phase = 0;
    }

    /**
     * STATE_INFO passes straight to STATE_PLAYING on its first paint.
     */
    private void startNewGame() {
        resetGame();
        hasSavedProgress = true;
        minefield.phase = 1;
        loadLevel(minefield.phase);
        minefield.newGame();
        setRequestedScreen(STATE_INFO);
    }

    /**
     * Past the last level, or when the images fail to load, progress is reset and the all-done
     * message follows.
     */
    private void advanceLevel() {
        minefield.phase++;
        if (loadLevel(minefield.phase)) {
            saveProgress();
            minefield.newGame();
            setRequestedScreen(STATE_INFO);
        } else {
            resetGame();
            saveProgress();
            setRequestedScreen(STATE_ALL_DONE);
        }
    }
    /**
     * Level shown by the level-select screen, counted from 1.
     */
    public int currentLevel = 1;

    /**
     * Two strips, tiles 14 and 15, tiled across the board width so they meet at its vertical
     * centre.
     */
    private void drawTitle(Graphics graphics) {
        int height = getTileHeight(interfaceSet, 14);
        int width = boardWidth;
        int xx = boardX;
        int yy = boardY + boardHeight / 2 - height;
        fillTiled(graphics, interfaceSet, 14, xx, yy, width, height);
        fillTiled(graphics, interfaceSet, 15, xx, yy + height, width, height);
    }
    /**
     * Screen to switch to after the current paint; 0 means none.
     */
    public int requestedScreen;

    /**
     * Builds each frame in layers: the back buffer holds the static background, redrawn only when
     * nextScreen is true; game screens then draw board updates into it, copy it to the screen and
     * add the HUD and sprites; finally the state's own widgets are drawn on top.
     */
    private void drawScreen(Graphics graphics, int screenState, boolean nextScreen) {
        // Clips are reset because fillTiled and other helpers leave them at the board rectangle or
        // at one cell.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        backBuffer.getGraphics().setClip(0, 0, screenWidth, screenHeight);

        if (screenState >= STATE_MAINMENU) {
            if (nextScreen) {
                Graphics g = backBuffer.getGraphics();
                drawTitle(g);
                drawTile(g, interfaceSet, 38, boardX, boardY, 0);
            }
            graphics.drawImage(backBuffer, 0, 0, 0);
        } else if (screenState >= STATE_PLAYING) {
            // Also runs on returning to play from a message or the menu, so the whole board is
            // redrawn then.
            if (nextScreen && screenState == STATE_PLAYING) {
                Graphics g = backBuffer.getGraphics();
                drawTitle(g);
                drawBackdrop(g, panelX, panelY, 0);
                drawDialogFrame(g, panelX, panelY, buttonWidth, buttonHeight);
                minefield.needsRedraw = true;
                minefield.paint(g);
            }

            // The board is painted into the back buffer every frame before the copy, so the HUD
            // and sprites can go straight to the screen.
            minefield.paint(backBuffer.getGraphics());
            graphics.drawImage(backBuffer, 0, 0, 0);
            drawHud(graphics);

            // displays sprites
            if (screenState != STATE_PICTURE) {
                int xx, yy;

                // Sprites slide between the previous and current cell by animProgress: prevCol 10,
                // col 11, cellSize 5 and progress 32768 give mapX + 50 + 5 * 32768 / 65536 = mapX
                // + 52.
                xx = mapX + minefield.cursor.prevCol * minefield.cellSize + (minefield.cursor.col * minefield.cellSize - minefield.cursor.prevCol * minefield.cellSize) * animProgress / fixedPointOne;
                yy = mapY + minefield.cursor.prevRow * minefield.cellSize + (minefield.cursor.row * minefield.cellSize - minefield.cursor.prevRow * minefield.cellSize) * animProgress / fixedPointOne;

                playerSprite.setOrigin(xx, yy);
                playerSprite.update();

                // One Animation per mover kind is shared, so each mover moves its origin before
                // updating.
                for (int i = 0; i < minefield.movers.size(); ++i) {
                    Roamer mover = (Roamer) minefield.movers.elementAt(i);
                    int px = mapX + mover.prevX * minefield.cellSize + (mover.posX * minefield.cellSize - mover.prevX * minefield.cellSize) * animProgress / fixedPointOne;
                    int py = mapY + mover.prevY * minefield.cellSize + (mover.posY * minefield.cellSize - mover.prevY * minefield.cellSize) * animProgress / fixedPointOne;
                    if (!mover.landOnly) {
                        moverSprite.setOrigin(px, py);
                        moverSprite.update();
                    } else {
                        landMoverSprite.setOrigin(px, py);
                        landMoverSprite.update();
                    }
                }
            }
        }

        switch (screenState) {
            case STATE_SPLASH:
                // When the current image has expired, the next one is loaded as PNG or else JPEG
                // and drawn into the back buffer over a black screen, with a white board behind
                // the one named vm. The index advances even when neither loads, skipping that
                // name.
                if (splashUntil == -1 || splashUntil < frameTime) {
                    splashImage = null;
                    if (splashIndex < splashNames.length) {
                        String imageFileName = splashNames[splashIndex];
                        try {
                            splashImage = Image.createImage("/" + imageFileName + ".png");
                        } catch (Exception _e) {
                        }
                        if (splashImage == null) {
                            try {
                                splashImage = Image.createImage("/" + imageFileName + ".jpg");
                            } catch (Exception _e) {
                            }
                        }
                        if (splashImage != null) {
                            int color = 0;
                            if (imageFileName.equals("vm")) {
                                color = 0xffffff;
                            }
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(color);
                            graphics.fillRect(boardX, boardY, boardWidth, boardHeight);
                            Graphics g = backBuffer.getGraphics();
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(color);
                            g.fillRect(boardX, boardY, boardWidth, boardHeight);
                            g.drawImage(splashImage, boardX + boardWidth / 2, boardY + boardHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            splashUntil = frameTime + splashDelay;
                        }
                    }
                    ++splashIndex;
                }
                graphics.drawImage(backBuffer, 0, 0, 0);
                // The whole board is an invisible button; tapping it or pressing Fire or the right
                // soft key expires the current image.
                if (doButton(graphics, nextWidgetId, boardX, boardY, boardWidth, boardHeight, null, -1,
                        ACTION_MASK_FIRE | ACTION_MASK_SOFT_RIGHT)) {
                    splashUntil = -1;
                }
                // Only after the last image expires does the index pass the list length, so the
                // game data is loaded once, then the language is chosen.
                if (splashIndex > splashNames.length) {
                    splashImage = null;
                    System.gc();

                    initGameData(graphics);
                    // A locale containing a language code replaces the code restored by
                    // loadProgress, later codes winning; without a match the restored code stays.
                    // A code that fails to load falls back to the first entry.
                    if (languageCodes.length != 1) {
                        String lang = System.getProperty("microedition.locale");
                        for (int i = 0; i < languageCodes.length; ++i) {
                            if (lang == null || lang.indexOf(languageCodes[i]) < 0) {
                                continue;
                            }
                            languageCode = languageCodes[i];
                        }
                    }
                    if (languageCode == null) {
                        languageCode = languageCodes[0];
                    }
                    if (!loadLanguage(languageCode)) {
                        languageCode = languageCodes[0];
                        loadLanguage(languageCode);
                    }
                    setRequestedScreen(STATE_MAINMENU);
                }
                break;
            case STATE_PLAYING:
                // Icon button with fixed id 1024; being unlabelled, Fire or the right soft key
                // also activates it, suspending play and focusing the first menu entry.
                if (doButton(graphics, 1024, menuX, menuY, menuButtonWidth, menuButtonHeight, null, 8,
                        ACTION_MASK_FIRE | ACTION_MASK_SOFT_RIGHT)) {
                    minefield.suspend();
                    menuSelection = 1;
                    setRequestedScreen(STATE_MAINMENU);
                }
                break;
            case STATE_TURN_LOST: {
                String evaluation;
                int value = minefield.turnsLeft;
                // Different templates for more than one and for at most one remaining turn, each
                // with the count filled in.
                if (value > 1) {
                    evaluation = formatInt(StringTable.strings[7], value);
                } else {
                    evaluation = formatInt(StringTable.strings[6], value);
                }
                if (drawMessageBox(graphics, buttonX, buttonY, dialogWidth, dialogHeight, evaluation, 1) != 0) {
                    // Acknowledging returns to play and restarts it through startGame.
                    setRequestedScreen(STATE_PLAYING);
                    minefield.startGame();
                }
                break;
            }
            case STATE_LEVEL_COMPLETE:
                if (drawMessageBox(graphics, buttonX, buttonY, dialogWidth, dialogHeight, StringTable.strings[9], 1)
                        != 0) {
                    setRequestedScreen(STATE_PICTURE);
                }
                break;
            case STATE_INFO:
                setRequestedScreen(STATE_PLAYING);
                break;
            // The picture is drawn into the back buffer on entry and onto the screen every frame.
            // Tapping it, Fire, the menu icon or the right soft key all advance to the next level.
            case STATE_PICTURE:
                if (nextScreen) {
                    drawBackdrop(backBuffer.getGraphics(), panelX, panelY, 1);
                }
                drawBackdrop(graphics, panelX, panelY, 1);
                if (doButton(graphics, nextWidgetId, panelX, panelY, buttonWidth, buttonHeight, null, -1,
                        ACTION_MASK_FIRE)) {
                    advanceLevel();
                }
                if (doButton(graphics, nextWidgetId, menuX, menuY, menuButtonWidth, menuButtonHeight, null, 8,
                        ACTION_MASK_SOFT_RIGHT)) {
                    advanceLevel();
                }
                break;
            case STATE_LEVELSELECT: {
                if (nextScreen) {
                    Graphics g = backBuffer.getGraphics();
                    drawTitle(g);
                    drawBackdrop(g, dialogX, dialogY, 1);
                    drawDialogFrame(g, dialogX, dialogY, dialogDrawWidth, dialogDrawHeight);
                }
                graphics.drawImage(backBuffer, 0, 0, 0);

                // Arrows sit above and below the picture area, centred on the board, one and a
                // half cells away.
                int arrowWidth = getTileWidth(interfaceSet, 19);
                int arrowHeight = getTileHeight(interfaceSet, 19);
                int arrowMargin = cellSize * 3 / 2;

                int arrowX = boardX + boardWidth / 2 - arrowWidth / 2;
                int arrowY = dialogY - arrowHeight - arrowMargin;

                // Up is offered above level 1 only and down only below the highest solved level
                // number, so browsing covers levels 1 to that number. Each step loads that level's
                // images and sets forceRepaint to rebuild the background.
                if (currentLevel > 1
                        && doButton(graphics, nextWidgetId, arrowX, arrowY, arrowWidth, arrowHeight, null, 19,
                                ACTION_MASK_UP)) {
                    --currentLevel;
                    if (currentLevel < 1) {
                        currentLevel = levelCount;
                    }
                    loadLevel(currentLevel);
                    forceRepaint = true;
                }
                arrowY = dialogY + dialogDrawHeight + arrowMargin;
                if (currentLevel < countSolvedLevels()
                        && doButton(graphics, nextWidgetId, arrowX, arrowY, arrowWidth, arrowHeight, null, 20,
                                ACTION_MASK_DOWN)) {
                    ++currentLevel;
                    if (currentLevel > levelCount) {
                        currentLevel = 1;
                    }
                    loadLevel(currentLevel);
                    forceRepaint = true;
                }

                if (doButton(graphics, nextWidgetId, dialogX, dialogY, dialogDrawWidth, dialogDrawHeight, null, -1,
                        ACTION_MASK_FIRE)) {
                    // Leaving reloads the current phase, restoring its images and the difficulty
                    // values that the preview overwrote.
                    loadLevel(minefield.phase); // restore
                    setRequestedScreen(STATE_MAINMENU);
                }

                if (doButton(graphics, nextWidgetId, menuX, menuY, menuButtonWidth, menuButtonHeight, null, 8,
                        ACTION_MASK_SOFT_RIGHT)) {
                    loadLevel(minefield.phase); // restore
                    setRequestedScreen(STATE_MAINMENU);
                }
                break;
            }
            case STATE_GAME_OVER:
                if (drawMessageBox(graphics, buttonX, buttonY, dialogWidth, dialogHeight, StringTable.strings[8], 1)
                        != 0) {
                    setRequestedScreen(STATE_MAINMENU);
                }
                break;
            case STATE_MAINMENU: {
                String[] btext = {
                    StringTable.strings[1],
                    StringTable.strings[2],
                    StringTable.strings[5],
                    StringTable.strings[3],
                    StringTable.strings[4],
                    StringTable.strings[11]
                };
                // A running game counts as saved progress, so the continue entry stays.
                if (minefield.running) {
                    hasSavedProgress = true;
                }
                if (!hasSavedProgress) {
                    btext[0] = null; // continue
                }
                if (countSolvedLevels() == 0) {
                    btext[2] = null;
                }
                // Entry ids follow btext positions: 1 continue, 2 new game, 3 level select, 4
                // about, 5 quit, 6 language.
                switch (drawMenuList(graphics, buttonX, buttonY, dialogWidth, dialogHeight, btext)) {
                    case 1:
                        // A suspended game is resumed; otherwise the saved phase is loaded and a
                        // new round starts.
                        if (minefield.running) {
                            minefield.clearStatus();
                            setRequestedScreen(STATE_PLAYING);
                        } else {
                            loadLevel(minefield.phase);
                            minefield.newGame();
                            setRequestedScreen(STATE_INFO);
                        }
                        break;
                    case 2:
                        // Starting over with progress asks for confirmation first.
                        if (hasSavedProgress) {
                            setRequestedScreen(STATE_CONFIRM_NEW_GAME);
                        } else {
                            startNewGame();
                        }
                        break;
                    case 3:
                        currentLevel = 1;
                        loadLevel(currentLevel);
                        setRequestedScreen(STATE_LEVELSELECT);
                        break;
                    case 4:
                        setRequestedScreen(STATE_ABOUT);
                        break;
                    case 5:
                        // The quit dialog opens with its second button focused.
                        savedSelection = 102;
                        setRequestedScreen(STATE_QUIT);
                        break;
                    case 6:
                        setRequestedScreen(STATE_LANGUAGE);
                        break;
                }
                break;
            }
            case STATE_ABOUT:
                // The MIDlet-Version property is filled into the about text.
                if (drawMessageBox(graphics, this.mapX, mapY, mapViewWidth, mapViewHeight, formatString(StringTable.strings[13], GameMIDlet.getMIDlet().getAppProperty("MIDlet-Version")), 1)
                        != 0) {
                    setRequestedScreen(STATE_MAINMENU);
                }
                break;
            case STATE_LANGUAGE: {
                int languageChange = drawMenuList(graphics, this.buttonX, buttonY, dialogWidth, dialogHeight, languageNames);
                if (languageChange != 0) {
                    // The language names double as menu entries and the chosen position selects
                    // the code; a successful load is saved so it persists. If loading fails the
                    // menu stays.
                    if (loadLanguage(languageCodes[languageChange - 1])) {
                        saveProgress();
                        menuSelection = 1;
                        setRequestedScreen(STATE_MAINMENU);
                    }
                }
                break;
            }
            case STATE_CONFIRM_NEW_GAME:
                switch (drawMessageBox(graphics, this.buttonX, buttonY, dialogWidth, dialogHeight, StringTable.strings[12], 2)) {
                    case 101:
                        startNewGame();
                        break;
                    case 102:
                        setRequestedScreen(STATE_MAINMENU);
                        break;
                }
                break;

            case STATE_QUIT:
                switch (drawMessageBox(graphics, this.buttonX, this.buttonY, dialogWidth, dialogHeight, StringTable.strings[17], 2)) {
                    case 101:
                        // run sees the flag after this frame and quits the MIDlet.
                        quitRequested = true;
                        break;
                    case 102:
                        setRequestedScreen(STATE_MAINMENU);
                        break;
                }
                break;

            case STATE_ALL_DONE:
                if (drawMessageBox(graphics, buttonX, buttonY, dialogWidth, dialogHeight, StringTable.strings[10], 1)
                        != 0) {
                    saveProgress();
                    setRequestedScreen(STATE_MAINMENU);
                }
                break;
        }
    }

    /**
     * Draws one board cell at offset ax, ay within the map. The outer ring of cells is never
     * drawn. Bit 0x10 uncovers that cell's part of the level picture by clipping to the cell; bit
     * 4 adds interface tile 27 with its stored offsets.
     */
    public final void drawBoardCell(Graphics graphics, int col, int row, int ax, int ay) {
        final byte[][] cells = minefield.cells;
        final int size = minefield.cellSize;
        int xp = ax + mapX;
        int yp = ay + mapY;
        int wp = size; // cell width
        int hp = size; // cell height

        int cellX = xp + col * wp;
        int cellY = yp + row * hp;
        final byte tile = cells[col][row];
        if (col == 0 || row == 0 || col == Minefield.boardWidth - 1 || row == Minefield.boardHeight - 1) {
            return;
        }
        if ((tile & 0x10) > 0) {
            graphics.setClip(cellX, cellY, wp, hp);
            drawBackdrop(graphics, panelX, panelY, 1);
            graphics.setClip(boardX, boardY, boardWidth, boardHeight);
        }

        if ((tile & 4) > 0) {
            drawTile(graphics, interfaceSet, 27, cellX, cellY, 0);
        }
    }
    /**
     * Entry to force focus onto in the next drawMenuList call; 0 keeps the current focus.
     */
    public int menuSelection = 0;
    public int menuX, menuY;
    /**
     * Button focused in the current message box, kept across frames by drawMessageBox.
     */
    public int savedSelection = 0;

    /**
     * Has no effect outside play; otherwise pauses the game and opens the menu with its first
     * entry focused.
     */
    public final void showLevelMenu() {
        if (screenState == STATE_PLAYING) {
            minefield.suspend();
            menuSelection = 1;
            setRequestedScreen(STATE_MAINMENU);
        }
    }
    public int menuButtonHeight, menuButtonWidth;
    public String languageCode;
    /**
     * Parallel to languageNames: entry i of each is the same language, and entry 0 is the
     * fallback. Each code names a /code.lng resource.
     */
    public String[] languageCodes = {"en", "sp", "de", "fr", "ru"};
    public String[] languageNames = {"English", "Spanish", "German", "French",
        "Русский"};

    /**
     * languageCode changes only when the table loads; on any exception it keeps its value.
     */
    private boolean loadLanguage(String codeName) {
        try {
            StringTable.load("/" + codeName + ".lng");
            languageCode = codeName;
            return true;
        } catch (Exception _e) {
            return false;
        }
    }
    /**
     * Returns the number of the highest solved level, not a count: with only level 4 solved it
     * returns 4.
     */
    private int countSolvedLevels() {
        int game_progress = 0;
        for (int i = 0; i < 10; ++i) {
            if (levelSolved[i]) {
                game_progress = i + 1;
            }
        }
        return game_progress;
    }

    /**
     * Deletes the stored record and resets the game; levelSolved stays in memory.
     */
    private void resetProgress() {
        try {
            RecordStore.deleteRecordStore("PREFS");
        } catch (Exception _e) {
        }
        resetGame();
    }

    /**
     * serviceRepaints waits for the requested paint to finish, so each tick follows the previous
     * frame's drawing; the loop then pauses 5 ms.
     */
    public final void run() {
        while (!quitRequested) {
            try {
                tick();
                repaint();
                serviceRepaints();
                Thread.sleep(5);
            } catch (InterruptedException _e) {
            }
        }
        GameMIDlet.getMIDlet().quit();
    }

    /**
     * Record 1 holds, in order: a format number, the phase, turnsLeft, ten solved flags and the
     * language code. A missing store or record writes the current values; a format number other
     * than 18 resets progress and rewrites it.
     */
    private void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("PREFS", true);
            try {
                byte[] data = rs.getRecord(1);
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                int rs_version = is.readInt();
                minefield.phase = is.readInt();
                minefield.turnsLeft = is.readInt();
                for (int i = 0; i < 10; ++i) {
                    levelSolved[i] = is.readBoolean();
                }
                languageCode = is.readUTF();
                rs.closeRecordStore();
                if (rs_version != 18) {
                    resetProgress();
                    saveProgress();
                }
            } catch (Exception _e) {
                rs.closeRecordStore();
                saveProgress();
                return;
            }
        } catch (Exception _e) {
            saveProgress(); // no such record
        }
    }

    /**
     * The store is deleted and recreated so the new record is the first and only one, with id 1 as
     * loadProgress expects. Failures are ignored.
     */
    private void saveProgress() {
        try {
            RecordStore.deleteRecordStore("PREFS");
        } catch (Exception _e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("PREFS", true);
            ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
            DataOutputStream os = new DataOutputStream(buf);
            os.writeInt(18);
            os.writeInt(minefield.phase);
            os.writeInt(minefield.turnsLeft);
            for (int i = 0; i < 10; ++i) {
                os.writeBoolean(levelSolved[i]);
            }
            os.writeUTF(languageCode == null ? languageCodes[0] : languageCode);
            os.flush();
            os.close();
            byte[] data = buf.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception _e) {
        }
    }
    /** Key action masks */
    private final static int ACTION_MASK_UP = 0x02;
    /**
     * Each mask is a distinct bit, so keyFlags can hold several keys and doButton can accept any
     * key of an OR of masks.
     */
    private final static int ACTION_MASK_LEFT = 0x04;
    private final static int ACTION_MASK_RIGHT = 0x20;
    private final static int ACTION_MASK_DOWN = 0x40;
    private final static int ACTION_MASK_FIRE = 0x0100;
    private final static int ACTION_MASK_SOFT_LEFT = 0x0200;
    private final static int ACTION_MASK_SOFT_RIGHT = 0x0400;
    /** One unit of game time in fixed point */
    public int fixedPointOne = 65536;
    /** Ticks per second of game logic */
    public int ticksPerSecond = 15;
    /** Fixed-point units per tick */
    public int tickLength = fixedPointOne / ticksPerSecond;
    /** Sum of delta times in fixed-point units */
    public long timeAccumulator = 0;
    /** Last frame time in fixed-point units */
    public long lastFrameFixed = 0;
    /** Number of frames since last tick */
    public int frameCount = 0;
    /** Number of frames during previous tick */
    public int lastFrameCount = 0;
    /** Play time start */
    public long startTime = 0;
    /**
     * Set by the level-select screen so the next paint rebuilds its background.
     */
    public boolean forceRepaint = false;
    /**
     * Starts true so the first screen drawn builds its background.
     */
    public boolean repaintAll = true;
}
