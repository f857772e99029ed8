/*
 * Runs a paged, animated menu that is drawn onto an lcdui Graphics. It has two variants chosen by
 * screenId: "st1" copies its texts from game.stateTexts, and other ids copy from
 * game.startMenuTexts. Each page is one row of items. The page field selects the page, and the
 * value LAYOUT_TEXT_VIEW turns the screen into a scrolling text reader that wrapLines fills. The
 * input methods change cursor, page and scroll state, and onSelect returns an action string for
 * the caller to act on. paint is called each frame to advance animations and scrolling, then
 * draws. All frames come from one sheet image, cut out through the rectangle table decoded from
 * "cm.png".
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Page number that switches paint, moveUp, moveDown and onSelect from list handling to the
     * scrolling text reader.
     */
    private static final short LAYOUT_TEXT_VIEW = 30;
    /**
     * Upper limit on the number of list rows shown at once; the constructor may lower visibleRows
     * further to fit the screen height.
     */
    private static final short VISIBLE_ROWS = 4;
    // Marks a menu entry that is hidden on this device or in this state
    private static final String MENU_NOT_AVAILABLE = "!!!";

    /**
     * Name of the text resource that wrapLines loads; the value "hb" also gets game.siteUrl
     * appended.
     */
    String pendingAction;
    /**
     * Per-page copy of topIndex, written by storeState(true) when leaving a page and read back by
     * storeState(false) when returning to it.
     */
    byte[] savedTopIndex;
    byte[] savedCursor;
    private String title;
    boolean textMode;
    public String screenId;
    public short cursor;
    public short page;
    /**
     * items[page][row] holds menu labels; some rows hold extra strings such as separators, on/off
     * words and suffixes that paint looks up by fixed index.
     */
    String[][] items;
    /**
     * Pixel offset of the text reader, kept between 0 and maxScroll by paint.
     */
    short scrollPos;
    private short textTop;
    private short screenH;
    private short lineHeight;
    private short marginX;
    private String[] lines;
    short viewHeight;
    private byte animDelay;
    Image frameImage;
    Image bottomImage;
    private byte highlightOffset;
    private short visibleLines;
    private short rowGap;
    private short textWidth;
    /**
     * Row the cursor just left, drawn with the "pressed" border shift; selectRow sets it and -1
     * clears it.
     */
    private byte selectedIndex;
    /**
     * Rectangle table for the sheet image: row 0 is source x, row 1 source y, row 2 width and row
     * 3 height, indexed by frame id.
     */
    short[][] spriteData;
    short viewX;
    short viewY;
    short viewBottom;
    private short screenW;
    private short rowsTop;
    short maxScroll;
    private byte animTick;
    private short itemCount;
    /**
     * Index of the first list entry in the visible window; updateWindow keeps the cursor inside
     * it.
     */
    short firstRow = 0;
    private byte slideOffset;
    short maxFirstRow;
    short visibleRows = VISIBLE_ROWS;
    /**
     * Entry index where drawing of a page starts; paint moves it past hidden entries while drawing
     * and then restores it.
     */
    short topIndex;
    private GameScreen game;
    /**
     * Pixels scrolled per unit of halved velocity in the text reader.
     */
    short scrollStep = 2;
    /**
     * Signed scroll speed of the text reader; moveDown and moveUp add to it, and paint decays it
     * toward zero by 1 each frame and clamps it to plus or minus 15.
     */
    short scrollVelocity = 0;
    private Font font;
    byte prevCursor;
    byte prevPage;

    /**
     * Copies the texts, loads both images and the frame table, sizes the list layout and puts the
     * cursor on a visible entry. If bottomImage cannot be loaded, game.running is set to false.
     */
    public MenuScreen(short w, short h, String screenId, GameScreen game) {
        slideOffset = 5;
        selectedIndex = -1;
        animDelay = 1;
        animTick = 0;
        viewX = 0;
        prevPage = 0;
        prevCursor = 0;

        this.screenId = screenId;
        this.game = game;
        font = this.game.font;
        screenW = w;
        screenH = h;

        rebuildItems();

        frameImage = null;
        bottomImage = null;
        // Makes up to three attempts at loading the images; after a failed attempt it runs the
        // garbage collector and waits briefly. Errors, including OutOfMemoryError, are caught so
        // that a later attempt can still succeed.
        for (byte i = 0; i < 3; ++i) {
            if (frameImage == null || bottomImage == null) {
                try {
                    if (frameImage == null) {
                        frameImage = ResourceLoader.loadImage("/c9.png");
                    }
                    if (bottomImage == null) {
                        bottomImage = ResourceLoader.loadImage("/nl.png");
                    }
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
                if (frameImage == null || bottomImage == null) {
                    System.gc();
                    try {
                        Thread.sleep(77L);
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (bottomImage == null) {
            this.game.running = false;
        }

        // The byte count divided by four gives the frame count, and decodeLevel fills four rows of
        // that length into spriteData; a failure only sets a status message.
        byte[] data = ResourceLoader.loader.readBytes("cm.png", -1);
        int frameCount = data.length / 4;
        spriteData = new short[4][frameCount];
        if (!GameScreen.decodeLevel(4, frameCount, data, spriteData, 0)) {
            this.game.statusText = "Error read Level!!!";
        }

        // Both save arrays have one slot per page, so storeState ignores page numbers that are not
        // below items.length.
        savedCursor = new byte[items.length];
        savedTopIndex = new byte[items.length];
        marginX = (short) this.game.margin;
        // Height of frame 0, used again later by wrapLines as the text area's top inset.
        textTop = spriteData[3][0];
        cursor = 0;
        page = 0;
        topIndex = firstRow = 0;
        lineHeight = (short) font.getHeight();
        // screenId is compared by reference with the literal, as it is throughout this class.
        // itemCount counts the entries on the first page that is used that are not marked hidden.
        if (this.screenId == "st1") {
            viewX = 0;
            itemCount = (short) items[0].length;
            for (byte i = 0; i < items[0].length; ++i) {
                if (items[0][i] == MENU_NOT_AVAILABLE) {
                    --itemCount;
                }
            }
        } else {
            // Other screens start on page 1 with the cursor on row 1, which skipDisabled moves on
            // if that row is hidden.
            cursor = 1;
            itemCount = (short) items[1].length;
            for (byte i = 0; i < items[1].length; ++i) {
                if (items[1][i] == MENU_NOT_AVAILABLE) {
                    --itemCount;
                }
            }
        }
        // The gap between rows is one and a half font heights. For example, with a font height of
        // 12 the gap is 18, and a 160-pixel screen fits (160-18)/(18+12) = 4 rows.
        rowGap = (short) (3 * (font.getHeight() >> 1));
        visibleRows = (short) Math.min(visibleRows, (h - rowGap) / (rowGap + lineHeight));
        // The shift binds last, so the whole leftover height is halved to centre the rows.
        // Example: (160 - 18*4 - 12*4) >> 1 = 20.
        rowsTop = (short) (screenH - rowGap * visibleRows - lineHeight * visibleRows >> 1);
        viewX = 0;
        viewY = 0;
        viewBottom = screenH;
        // When game.finished is set, the text reader scrolls by itself and ignores up and down
        // input.
        textMode = this.game.finished;
        skipDisabled();
    }

    /**
     * Marks the given row as the pressed row and restarts the row animation: the highlight slide
     * starts again from 0 and the wobble from 3.
     */
    private void selectRow(short row) {
        highlightOffset = 0;
        selectedIndex = (byte) row;
        slideOffset = 3;
    }

    /**
     * Draws the border under a row as repeated frame 0 tiles ending in a cap, frame 6 for the
     * cursor row and frame 5 otherwise. The cap is nudged one pixel in the direction of
     * slideOffset's sign, which makes it wobble while the animation runs.
     */
    private void drawRowBorder(int x, int y, int width, boolean selected, boolean pressed, Graphics g) {
        int shift = 0;
        int amount;
        if (pressed) {
            amount = Math.abs(this.slideOffset);

            if (amount > 1) {
                if (this.slideOffset < 0) {
                    shift = -1;
                } else {
                    shift = 1;
                }
            } else {
                shift = 0;
            }
        }

        // The cursor row's rule is checked second and overrides the pressed row's rule. It shifts
        // for any nonzero slideOffset, while the pressed row only shifts when the magnitude is
        // above 1.
        if (selected) {
            amount = Math.abs(this.slideOffset);

            if (amount > 0) {
                if (this.slideOffset < 0) {
                    shift = -1;
                } else {
                    shift = 1;
                }
            } else {
                shift = 0;
            }
        }

        // Tiles advance by the width of frame 0 and stop half a frame-0 height short of the end,
        // leaving room for the cap.
        for (int partX = x; partX < x + width - (this.spriteData[3][0] >> 1); partX += this.spriteData[2][0]) {
            drawFrame(g, 0, partX, y, this.spriteData, this.frameImage);
        }

        if (selected) {
            drawFrame(g, 6, x + width - this.spriteData[2][0] + shift, y, this.spriteData, this.frameImage);
        } else {
            drawFrame(g, 5, x + width - (this.spriteData[2][6] - this.spriteData[2][5]) + shift, y, this.spriteData, this.frameImage);
        }

    }

    /**
     * Copies the source texts into new arrays, so the edits below leave the game's tables
     * unchanged. It then marks entries that are unavailable, rebuilds the level list and measures
     * the widest label to set textWidth.
     */
    public final void rebuildItems() {
        String[][] source = screenId == "st1" ? game.stateTexts : game.startMenuTexts;
        items = new String[source.length][];

        for (int i = 0; i < source.length; ++i) {
            items[i] = new String[source[i].length];

            for (int j = 0; j < source[i].length; ++j) {
                items[i][j] = source[i][j];
            }
        }

        // Each hidden entry on page 1 lowers this further, since those rows are not drawn.
        maxFirstRow = (short) (items[0].length - visibleRows);

        if (this.screenId == "st0") {
            String levelPrefix = items[3][0];
            String backLabel = items[3][1];
            items[3] = null;
            // The level page is rebuilt with one label per unlocked level plus a back entry. With
            // unlockedLevel 3 it becomes prefix+"1", prefix+"2", prefix+"3", then the back label;
            // with 0 it holds only the back label.
            items[3] = new String[game.unlockedLevel + 1];

            for (byte level = 1; level < game.unlockedLevel + 1; ++level) {
                items[3][level - 1] = new StringBuffer().append(levelPrefix).append(level).toString();
            }

            items[3][game.unlockedLevel] = backLabel;
        }

        // Entries are replaced by MENU_NOT_AVAILABLE, which the rest of the class finds by
        // reference comparison and skips during navigation and drawing.
        if (this.screenId == "st0") {
            if (!this.game.vibrationAvailable) {
                items[2][1] = MENU_NOT_AVAILABLE;
            }

            if (this.game.unlockedLevel == 0 || this.game.freeMode) {
                items[1][1] = MENU_NOT_AVAILABLE;
                --maxFirstRow;
            }

            if (!this.game.levelLoaded) {
                items[1][2] = MENU_NOT_AVAILABLE;
                --maxFirstRow;
            }

            if (!this.game.hasUrl) {
                items[1][3] = MENU_NOT_AVAILABLE;
                --maxFirstRow;
            }

            if (!this.game.musicAvailable) {
                items[2][0] = MENU_NOT_AVAILABLE;
            }

            if (!this.game.dialogsAvailable) {
                items[2][2] = MENU_NOT_AVAILABLE;
            }
        } else {
            if (!this.game.vibrationAvailable) {
                items[0][2] = MENU_NOT_AVAILABLE;
            }

            if (!this.game.musicAvailable) {
                items[0][1] = MENU_NOT_AVAILABLE;
            }

            if (!this.game.dialogsAvailable) {
                items[0][3] = MENU_NOT_AVAILABLE;
            }
        }

        // textWidth ends up as the widest label plus twice game.margin, plus the width of one
        // sample string per screen type; it sets the row border width and the centre for labels.
        font.spacing = 0;
        textWidth = screenW;
        short widest = 0;
        short padding = (short) (game.margin * 2);

        for (byte i = 0; i < items.length; ++i) {
            for (byte j = 0; j < items[i].length; ++j) {
                if (font.stringWidth(items[i][j]) + padding > widest) {
                    widest = (short) (font.stringWidth(items[i][j]) + padding);
                }
            }
        }

        textWidth = widest;
        if (screenId != "st1") {
            textWidth += font.stringWidth("?");
        } else {
            textWidth += font.stringWidth("вкл");
        }

    }

    /**
     * Loads the resource named by pendingAction, wraps it to the width left of the scroll bar
     * panel, and sets up the text area's geometry and scroll limits.
     */
    private void wrapLines() {
        String text = ResourceLoader.loader.readText(pendingAction);
        if (pendingAction == "hb") {
            text = new StringBuffer().append(text).append(game.siteUrl).toString();
        }

        String[] wrapped = ResourceLoader.wrapText(text, font, screenW - marginX * 2 - panelWidth(), true);
        if (textMode) {
            // Blank lines before and after so the auto-scroll starts and ends on an empty view
            int padding = (320 * game.scaleTable[font.getHeight()] >> 16) - 2;
            // The padding count comes from the font height through game.scaleTable, shifted right
            // 16, and is used on both ends, so the array grows by twice that count.
            lines = new String[wrapped.length + padding * 2];

            for (short i = 0; i < padding; ++i) {
                lines[i] = " ";
            }

            for (int i = padding; i < lines.length - padding; ++i) {
                lines[i] = wrapped[i - padding];
            }

            for (int i = lines.length - padding; i < lines.length; ++i) {
                lines[i] = " ";
            }
        } else {
            lines = new String[wrapped.length];

            for (short i = 0; i < lines.length; ++i) {
                lines[i] = wrapped[i];
            }
        }

        // textTop starts as the frame 0 height and is then pushed down to centre visibleLines rows
        // of text between the top and bottom bars.
        textTop = spriteData[3][0];
        visibleLines = (short) ((screenH - textTop * 2) * game.scaleTable[font.getHeight()] >> 16);
        textTop += screenH - visibleLines * font.getHeight() - spriteData[2][0] * 2 >> 1;
        viewHeight = (short) (visibleLines * font.getHeight());
        scrollPos = 0;
        // maxScroll is the full text height less the visible height. paint uses it as both the
        // upper clamp and the divisor for the thumb position.
        maxScroll = (short) (lines.length * font.getHeight() - viewHeight);
    }

    /**
     * Moves the cursor forward, wrapping to 0 after the last entry, until it rests on an entry
     * that is not hidden. The page must hold at least one visible entry for the loop to end.
     */
    private void skipDisabled() {
        while (items[page][cursor] == MENU_NOT_AVAILABLE) {
            if (cursor < items[page].length - 1) {
                ++cursor;
            } else {
                cursor = 0;
            }
        }

    }

    /**
     * Draws one frame. In the text reader it applies scroll momentum, draws the bars, title,
     * scroll bar and visible lines, then returns. Otherwise it runs the row animation and draws
     * the visible list rows with state labels, scroll arrows and borders.
     */
    public final void paint(Graphics g) {
        if (page == LAYOUT_TEXT_VIEW) {
            if (lines == null) {
                return;
            }

            // Momentum example: moveDown from rest gives velocity 4; successive frames decay it to
            // 3, 2, 1, 0 and add (3>>1)*2 = 2, then 2, then 0, so the text moves 4 pixels in
            // total.
            if (!textMode) {
                if (scrollVelocity != 0) {
                    scrollVelocity += scrollVelocity < 0 ? 1 : -1;
                }
                if (scrollVelocity < -15) {
                    scrollVelocity = -15;
                }
                if (scrollVelocity > 15) {
                    scrollVelocity = 15;
                }
                // The shift is arithmetic, so negative velocities round down: -3 >> 1 is -2.
                scrollPos += (scrollVelocity >> 1) * scrollStep;
                if (scrollPos < 0) {
                    scrollPos = 0;
                    scrollVelocity = 0;
                }
                if (scrollPos > maxScroll) {
                    scrollPos = maxScroll;
                    scrollVelocity = 0;
                }
            }

            g.setColor(0xffffff);
            game.drawBackground((short) 0, (short) 0, (short) (screenW - panelWidth()), screenH, g);
            if (slideOffset < 100) {
                ++slideOffset;
            }

            // slideOffset climbs by one per frame up to 100, and each step shows one more tile.
            // The top bar grows from the left with frame 5, and the bottom bar from the right with
            // frame 4.
            for (short x = 0; x < (slideOffset + 2) * spriteData[2][0] && x < screenW + spriteData[2][0]; x += spriteData[2][0]) {
                drawFrame(g, 5, x, 0, spriteData, frameImage);
                drawFrame(g, 4, screenW - x - spriteData[2][0], screenH - spriteData[3][0], spriteData, frameImage);
            }

            g.setClip(0, 0, screenW, screenH);
            font.drawString(g, title, (screenW >> 1) - (font.stringWidth(title) >> 1), (spriteData[2][0] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            font.drawString(g, items[4][0], game.margin, screenH - (spriteData[2][0] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            short thumbPos = 0;
            if (maxScroll != 0) {
                // The thumb offset scales scrollPos against maxScroll across the track length: the
                // bar height less the arrow space and the thumb height. The maxScroll check avoids
                // dividing by zero.
                thumbPos = (short) (scrollPos * (screenH - (spriteData[3][0] + spriteData[3][1] + (spriteData[3][1] >> 1)) * 2 - spriteData[3][2]) / maxScroll);
            }

            drawScrollBar(maxScroll > 0, (short) (screenW - panelWidth()), spriteData[3][0], (short) (screenH - spriteData[3][0] * 2), thumbPos, g);
            // The clip limits the text lines to the area between the bars.
            g.setClip(0, textTop, screenW, viewHeight);

            // The first line index comes from scrollPos through game.scaleTable, shifted right 16.
            // Negative indices are stepped up to 0, and the y offset is computed from the
            // unadjusted index.
            int line = scrollPos * game.scaleTable[font.getHeight()] >> 16;
            int skipped = 0;

            for (; line < 0; ++line) {
                ++skipped;
            }

            // Lines are drawn one font height apart until the view height or the end of lines is
            // passed; an exception on one line is caught so drawing carries on.
            for (int y = (line - skipped) * font.getHeight() - scrollPos; y <= viewHeight && line < lines.length; y += font.getHeight()) {
                try {
                    font.drawString(g, lines[line], marginX, textTop + y, Graphics.TOP | Graphics.LEFT);
                    ++line;
                } catch (Exception e) {
                }
            }

            // In auto mode the text moves 2 pixels per frame and stops at maxScroll.
            if (textMode) {
                scrollPos += 2;
                if (scrollPos > maxScroll) {
                    scrollPos = maxScroll;
                    scrollVelocity = 0;
                }
            }
            return;
        }

        // maxFirstRow is recomputed for the current page, so the down arrow check below matches
        // the page being shown.
        maxFirstRow = (short) (items[page].length - this.visibleRows);
        // While slideOffset is nonzero, the cursor label slides right 2 pixels per frame up to 10,
        // and the wobble steps once every animDelay+1 frames.
        if (slideOffset != 0) {
            if (this.highlightOffset < 10) {
                this.highlightOffset += 2;
            }

            if (this.animTick < this.animDelay) {
                ++this.animTick;
            } else {
                this.animTick = 0;
                // Each step flips the sign and cuts the magnitude by one. After selectRow sets 3,
                // the values run 3, -2, 1, 0 and the animation stops.
                if (this.slideOffset < 0) {
                    this.slideOffset -= this.slideOffset * 2 + 1;
                } else if (this.slideOffset > 0) {
                    this.slideOffset -= this.slideOffset * 2 - 1;
                }
            }
        }

        try {
            g.setClip(0, 0, screenW, screenH);
            // Screens other than "st1" draw the game background behind the menu; "st1" only tints
            // the screen, and only when showHud is set.
            if (this.screenId != "st1") {
                this.game.drawBackground(viewX, viewY, screenW, (short) (viewBottom - viewY), g);
            } else if (GameScreen.showHud) {
                GameScreen.drawTint(g, 0, 0, screenW, screenH, 0, 80);
            }

            if (this.screenId != "st1") {
                try {
                    if (GameScreen.showHud) {
                        GameScreen.drawTint(g, 0, this.screenH - this.bottomImage.getHeight() - this.game.margin, this.screenW, this.screenH, 12582810, 80);
                    }

                    g.drawImage(this.bottomImage, (this.screenW >> 1) - (this.bottomImage.getWidth() >> 1), this.screenH - this.bottomImage.getHeight() - (this.game.margin >> 1), Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    // A failure while drawing the bottom image stops the game.
                    this.game.running = false;
                }
            }

            // Only as many rows as the page holds are drawn when it is shorter than visibleRows,
            // and the block is recentred for that count.
            short rows = (short) (this.visibleRows < this.items[this.page].length ? this.visibleRows : this.items[this.page].length);
            this.rowsTop = (short) (this.screenH - this.rowGap * rows - this.lineHeight * rows >> 1);
            byte skipped = 0;
            g.setClip(this.viewX, 0, this.screenW, this.screenH);
            // topIndex is moved past hidden entries as rows are drawn, so the rows below shift up.
            // skipped counts these moves so they can be undone after the loop.
            this.topIndex = this.firstRow;

            for (short row = 0; row < rows; ++row) {
                while (this.items[this.page][this.topIndex + row] == MENU_NOT_AVAILABLE && this.items[this.page].length > this.topIndex + row) {
                    ++this.topIndex;
                    ++skipped;
                }

                // On/off state shown after the toggle entries
                String label = "";
                // On the "st1" first page, rows 1 to 3 take an on/off word from items[2]. On page
                // 2 of other screens, rows 0 to 2 take it from items[5]. Index 0 is used when the
                // setting is on and 1 when it is off.
                if (this.screenId == "st1") {
                    if (this.page == 0) {
                        if (this.topIndex + row == 1) {
                            label = new StringBuffer().append("").append(this.items[2][GameScreen.soundEnabled ? 0 : 1]).toString();
                        }

                        if (this.topIndex + row == 2) {
                            label = new StringBuffer().append("").append(this.items[2][GameScreen.vibrateEnabled ? 0 : 1]).toString();
                        }

                        if (this.topIndex + row == 3) {
                            label = new StringBuffer().append("").append(this.items[2][this.game.dialogEnabled ? 0 : 1]).toString();
                        }
                    }
                } else if (this.page == 2) {
                    if (this.topIndex + row == 2) {
                        label = new StringBuffer().append("").append(this.items[5][this.game.dialogEnabled ? 0 : 1]).toString();
                    }

                    if (this.topIndex + row == 1) {
                        label = new StringBuffer().append("").append(this.items[5][GameScreen.vibrateEnabled ? 0 : 1]).toString();
                    }

                    if (this.topIndex + row == 0) {
                        label = new StringBuffer().append("").append(this.items[5][GameScreen.soundEnabled ? 0 : 1]).toString();
                    }
                }

                // A state word shorter than 5 characters is joined to the row label with a
                // separator string. An empty label becomes the row label itself, and a label of 5
                // or more characters is drawn as it is.
                if (label.length() < 5) {
                    if (label != "") {
                        label = new StringBuffer().append(this.items[this.page][this.topIndex + row]).append(this.screenId == "st1" ? this.items[4][0] : this.items[9][0])
                                .append(label).toString();
                    } else {
                        label = this.items[this.page][this.topIndex + row];
                    }
                }

                short textX = (short) (this.viewX + (this.textWidth >> 1) - (this.font.stringWidth(label) >> 1));
                // Each row slot is rowGap+lineHeight high; the text is centred within its slot and
                // offset by half a gap.
                short textY = (short) (this.viewY + (this.rowGap >> 1) + this.rowsTop + (this.rowGap + this.lineHeight) * row + (this.lineHeight >> 1) - (this.font.getHeight() >> 1));
                short arrowY;
                // The up arrow (frame 9) appears above the first row only when earlier entries are
                // scrolled out of view.
                if (row == 0 && this.firstRow > 0) {
                    arrowY = (short) (textY - (this.spriteData[3][0] >> 1) + (this.font.getHeight() >> 1));
                    drawFrame(g, 9, (this.textWidth >> 1) - (this.spriteData[2][9] >> 1), arrowY - this.game.margin - this.spriteData[3][9], this.spriteData, this.frameImage);
                }

                // The down arrow (frame 8) appears below the last slot while firstRow can still
                // advance.
                if (row == this.visibleRows - 1 && this.firstRow < this.maxFirstRow) {
                    arrowY = (short) (textY + (this.spriteData[3][0] >> 1) + this.font.getHeight() - (this.font.getHeight() >> 1));
                    drawFrame(g, 8, (this.textWidth >> 1) - (this.spriteData[2][8] >> 1), arrowY + this.game.margin, this.spriteData, this.frameImage);
                }

                // The border is marked selected for the cursor row and pressed for the row
                // selectRow recorded, which sets its cap shift.
                this.drawRowBorder(0, textY + this.font.getHeight() - (this.font.getHeight() >> 1) - this.spriteData[3][0] + (this.spriteData[3][0] >> 1), this.textWidth, this.topIndex + row == this.cursor, this.topIndex + row == this.selectedIndex, g);
                // Single-character entries are headings showing the current title
                if (this.items[this.page][this.topIndex + row].length() != 1) {
                    g.setClip(0, 0, this.screenW, this.screenH);
                    // The cursor row's label is drawn highlightOffset pixels to the right,
                    // producing the slide-in effect.
                    this.font.drawString(g, label, textX + (this.topIndex + row == this.cursor ? this.highlightOffset : (byte) 0), textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(0, 0, this.screenW, this.screenH);
                    String heading = new StringBuffer().append(this.title).append(this.screenId == "st1" ? this.items[5][0] : this.items[10][0]).toString();
                    this.font.drawString(g, heading, this.viewX + (this.textWidth >> 1) - (this.font.stringWidth(heading) >> 1), textY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Undoing the skips returns topIndex to firstRow for the next frame and for the
            // navigation methods.
            this.topIndex -= skipped;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the scroll panel: a tinted or black column with the up arrow (frame 1), the down arrow
     * (frame 3) and, when showThumb is true, the thumb (frame 2) placed thumbPos pixels down the
     * track.
     */
    private void drawScrollBar(boolean showThumb, short x, short y, short h, short thumbPos, Graphics g) {
        short width = panelWidth();
        int topShift = 0;
        int bottomShift = 0;
        // While scrolling, the arrow in the direction of motion moves outward by half the
        // velocity, up to half the frame 1 height. At velocity -6 with a 10-pixel-high frame 1,
        // the top arrow rises by min(3, 5) = 3 pixels.
        if (scrollVelocity < 0) {
            topShift = Math.min(-scrollVelocity >> 1, spriteData[3][1] >> 1);
        }

        if (scrollVelocity > 0) {
            bottomShift = Math.min(scrollVelocity >> 1, spriteData[3][1] >> 1);
        }

        g.setClip(x, y, width, h);
        if (GameScreen.showHud) {
            GameScreen.drawTint(g, x, y, width, h, 0, 65);
        } else {
            g.setColor(0);
            g.fillRect(x, y, width, h);
        }

        drawFrame(g, 1, x + (width >> 1) - (spriteData[2][1] >> 1), y + (spriteData[3][1] >> 1) - topShift, spriteData, frameImage);
        drawFrame(g, 3, x + (width >> 1) - (spriteData[2][3] >> 1), y + h - spriteData[3][3] - (spriteData[3][1] >> 1) + bottomShift, spriteData, frameImage);
        if (showThumb) {
            drawFrame(g, 2, x + (width >> 1) - (spriteData[2][2] >> 1), y + thumbPos + spriteData[3][1] + (spriteData[3][1] >> 1), spriteData, frameImage);
        }

    }

    /**
     * Moves firstRow just far enough to keep the cursor inside the visible window.
     */
    private void updateWindow() {
        int shifted = 0;

        while (cursor < firstRow) {
            --firstRow;
        }

        while (cursor >= firstRow + visibleRows) {
            ++firstRow;
            ++shifted;
        }

        int row = cursor;
        // After scrolling down, each hidden entry between firstRow and the cursor pulls the window
        // back one row, since paint does not draw those entries.
        if (shifted > 0) {
            for (; row >= firstRow && firstRow > 0; --row) {
                if (items[page][row] == MENU_NOT_AVAILABLE) {
                    --firstRow;
                }
            }
        }

    }

    /**
     * In the text reader it adds downward velocity: 4 from rest, then 2 per repeat. In a list it
     * moves the cursor down with wrap-around, skipping hidden entries and one-character headings,
     * then updates the window.
     */
    public final void moveDown() {
        if (page == LAYOUT_TEXT_VIEW) {
            if (textMode) {
                return;
            }

            if (scrollVelocity == 0) {
                scrollVelocity += 2;
            }

            scrollVelocity += 2;
        } else {
            // The row being left is recorded so that paint draws it as pressed.
            selectRow(cursor);
            // shown is the smaller of the visible item count and the page length; it sets how far
            // topIndex must follow the cursor.
            short shown = (short) (itemCount < items[page].length ? itemCount : items[page].length);
            // Past the last entry the cursor wraps to 0.
            cursor = (short) (cursor + 1 == items[page].length ? 0 : cursor + 1);
            byte skipped = 0;

            while (items[page][cursor] == MENU_NOT_AVAILABLE && items[page].length > cursor) {
                ++cursor;
            }

            // skipped counts the hidden entries before the cursor, so the cursor is compared with
            // topIndex in terms of drawn rows.
            for (byte i = 0; i < cursor; ++i) {
                if (items[page][i] == MENU_NOT_AVAILABLE) {
                    ++skipped;
                }
            }

            if (cursor == 0) {
                topIndex = firstRow = 0;
            } else if (cursor - skipped > topIndex + (shown - 1)) {
                topIndex = (short) (cursor - skipped - (shown - 1));
            }

            // A one-character entry is a heading drawn as the title, so the cursor steps over it.
            if (items[page][cursor].length() == 1) {
                ++cursor;
            }

            updateWindow();
        }
    }

    /**
     * Acts on the entry under the cursor and returns an action string for the caller, or "" when
     * the change stays inside this menu. The "st0" branch handles the start menu's pages; the code
     * after it handles the "st1" pages.
     */
    public final String onSelect() {
        topIndex = firstRow;
        game.modeCode = true;
        if (screenId == "st0") {
            selectRow((short) -1);
            // Start menu pages: 0 opens the menu, 1 is the main list, 2 the options, 3 the levels,
            // 7 a confirmation, 11 a follow-up choice, 20 jumps through pageDown, and
            // LAYOUT_TEXT_VIEW closes the reader.
            switch (page) {
                case 0: {
                    page = 1;
                    GameScreen.soundEnabled = true;
                    // Row 1 hands "muz_on_of" to the caller; any other row plays music here. Both
                    // then go to page 1 and land on row 1 if it is visible.
                    String action = cursor == 1 ? "muz_on_of" : "";
                    if (action == "") {
                        GameScreen.playMusic();
                    }

                    cursor = 0;
                    if (items[1][1] != MENU_NOT_AVAILABLE) {
                        cursor = 1;
                    }

                    return action;
                }
                case 1:
                    // Row 0 opens confirmation page 7 and records the page and row that opened it,
                    // so page 7 can tell what is being confirmed. The cursor starts on row 2 once
                    // a level is unlocked.
                    if (cursor == 0) {
                        storeState(true);
                        title = items[page][cursor];
                        topIndex = firstRow = 0;
                        prevCursor = (byte) cursor;
                        prevPage = (byte) page;
                        page = 7;
                        cursor = 1;
                        if (game.unlockedLevel > 0) {
                            cursor = 2;
                        }

                        return "";
                    }
                    if (cursor == 1) {
                        storeState(true);
                        topIndex = firstRow = 0;
                        page = 3;
                        // The level list opens on the current level; levelNo counts from 1 and the
                        // rows from 0.
                        cursor = (short) (game.levelNo - 1);
                        return "UpDown";
                    }
                    if (cursor == 2) {
                        resumeGame();
                        return "";
                    }
                    if (cursor == 4) {
                        storeState(true);
                        topIndex = firstRow = 0;
                        page = 2;
                        cursor = 0;
                        if (!game.musicAvailable) {
                            return "UpDown";
                        }

                        return "";
                    }
                    // Rows 3, 5 and 6 open the reader with resources "hb", "hl" and "cr", using
                    // the row label as the title. Row 3 first tries to open game.siteUrl and opens
                    // the reader only when that attempt throws.
                    if (cursor == 5 || cursor == 6 || cursor == 3) {
                        if (cursor == 5) {
                            pendingAction = "hl";
                            title = items[1][5];
                        }

                        if (cursor == 6) {
                            pendingAction = "cr";
                            title = items[1][6];
                        }

                        if (cursor == 3) {
                            if (!requestPlatform()) {
                                return "";
                            }

                            pendingAction = "hb";
                            title = items[1][3];
                        }

                        // The order matters: the state must be saved while page still names the
                        // list page, and wrapLines has to run before page switches to the reader.
                        scrollVelocity = 0;
                        game.loadPanel(true);
                        slideOffset = 0;
                        storeState(true);
                        wrapLines();
                        topIndex = firstRow = 0;
                        page = LAYOUT_TEXT_VIEW;
                        return "";
                    }
                    if (cursor == 7) {
                        storeState(true);
                        title = items[page][cursor];
                        topIndex = firstRow = 0;
                        prevCursor = (byte) cursor;
                        prevPage = (byte) page;
                        page = 7;
                        cursor = 1;
                        return "";
                    }
                    // Any other row is handled like the options page
                case 2:
                    // Rows 0 to 2 hand toggle actions to the caller, and row 3 returns to page 1.
                    // storeState(false) then restores the cursor and window saved for page 1,
                    // replacing the cursor set just before it.
                    switch (cursor) {
                        case 0:
                            return "muz_on_of_m";
                        case 1:
                            return "vibrator_on_of";
                        case 2:
                            return "dialog_on_of";
                        case 3:
                            topIndex = firstRow = 0;
                            page = 1;
                            cursor = 0;
                            if (items[1][1] != MENU_NOT_AVAILABLE) {
                                cursor = 1;
                            }

                            storeState(false);
                            return "";
                        default:
                            return "";
                    }
                case 3:
                    // Any row except the last picks level cursor+1 and opens page 7, returning
                    // "start_game". The last row is the back entry.
                    if (cursor + 1 < items[3].length) {
                        game.levelNo = (byte) (cursor + 1);
                        storeState(true);
                        title = items[page][cursor];
                        topIndex = firstRow = 0;
                        prevCursor = (byte) cursor;
                        prevPage = (byte) page;
                        page = 7;
                        cursor = 1;
                        return "start_game";
                    }

                    topIndex = firstRow = 0;
                    page = 1;
                    if (items[1][1] != MENU_NOT_AVAILABLE) {
                        cursor = 1;
                    }
                    // The restore below replaces this cursor with the one saved for page 1.
                    cursor = 0;

                    title = null;
                    storeState(false);
                    return "";
                case 4:
                    switch (cursor) {
                        case 0:
                            return "";
                        case 2:
                            topIndex = firstRow = 0;
                            page = 3;
                            cursor = 0;
                            storeState(false);
                            return "";
                        default:
                            return "";
                    }
                case 20:
                    return pageDown();
                // Leaving the reader turns the panel off, drops the wrapped lines, leaves
                // auto-scroll mode, clears game.finished and restores page 1.
                case LAYOUT_TEXT_VIEW:
                    game.loadPanel(false);
                    slideOffset = 0;
                    topIndex = firstRow = 0;
                    lines = null;
                    page = 1;
                    cursor = 0;
                    title = null;
                    storeState(false);
                    textMode = false;
                    game.finished = false;
                    return "";
                case 7:
                    switch (cursor) {
                        case 1:
                            title = null;
                            // Row 1 confirms according to the page and row that opened page 7. A
                            // new game from page 1 row 0 goes on to page 11 and returns "sel_fire"
                            // when game.endingTexts is null. Page 1 row 1 returns "continue", page
                            // 1 row 7 returns "end", and page 20 goes to page 4 row 2.
                            if (prevCursor == 0 && prevPage == 1) {
                                storeState(true);
                                title = items[page][cursor];
                                topIndex = firstRow = 0;
                                prevCursor = (byte) cursor;
                                prevPage = (byte) page;
                                page = 11;
                                cursor = 0;
                                if (game.endingTexts == null) {
                                    return "sel_fire";
                                }

                                return "";
                            }
                            if (prevCursor == 1 && prevPage == 1) {
                                return "continue";
                            }
                            if (prevCursor == 7 && prevPage == 1) {
                                return "end";
                            }
                            if (prevPage == 20) {
                                title = null;
                                topIndex = firstRow = 0;
                                page = 4;
                                cursor = 2;
                                storeState(false);
                            }

                            return "";
                        // Row 2 returns to the page that opened page 7, except when that was page
                        // 20.
                        case 2:
                            if (prevPage == 20) {
                                return "";
                            }

                            topIndex = firstRow = 0;
                            page = prevPage;
                            cursor = 0;
                            title = null;
                            storeState(false);
                            return "";
                        default:
                            break;
                    }
                    // Other rows start the game like the page below
                case 11:
                    // Row 0 starts unpaused and any other row starts paused; the game always
                    // restarts at level 1, the unlocked level is raised to at least 1, and
                    // progress is saved.
                    game.setPaused(cursor == 0);
                    game.levelNo = 1;
                    if (game.levelNo > game.unlockedLevel) {
                        game.unlockedLevel = game.levelNo;
                    }

                    game.saveProgress();
                    return "start_game";
                default:
                    return "";
            }
        }

        // In-game menu, first page: rows 0 to 3 hand actions to the caller, and rows 4 to 6 open
        // confirmation page 3 after recording the page and row.
        if (page == 0) {
            if (cursor == 0) {
                return "exit_menu";
            }

            if (cursor == 1) {
                return "muz_on_of";
            }

            if (cursor == 2) {
                return "vibrator_on_of";
            }

            if (cursor == 3) {
                return "dialog_on_of";
            }

            if (cursor == 4) {
                storeState(true);
                title = items[page][cursor];
                topIndex = firstRow = 0;
                prevPage = (byte) page;
                page = 3;
                prevCursor = (byte) cursor;
                cursor = 2;
                return "";
            }

            if (cursor == 5) {
                storeState(true);
                title = items[page][cursor];
                topIndex = firstRow = 0;
                prevPage = (byte) page;
                page = 3;
                prevCursor = (byte) cursor;
                cursor = 1;
                return "";
            }

            if (cursor == 6) {
                storeState(true);
                title = items[page][cursor];
                topIndex = firstRow = 0;
                prevPage = (byte) page;
                page = 3;
                prevCursor = (byte) cursor;
                cursor = 1;
                return "";
            }
        }

        // Confirmation page: row 1 confirms according to the stored row; row 5 leads to
        // "open_start_menu", row 4 to "start_game" and the page's last row to "end". Row 2, or a
        // confirmation that matches none of these, returns to the stored page.
        if (page == 3) {
            switch (cursor) {
                case 1:
                    if (prevCursor == 5 && prevPage == 0) {
                        storeState(false);
                        if (GameScreen.soundEnabled) {
                            GameScreen.playMusic();
                        }

                        return "open_start_menu";
                    }

                    if (prevCursor == 4 && prevPage == 0) {
                        storeState(false);
                        return "start_game";
                    }

                    if (prevCursor == items[prevPage].length - 1 && prevPage == 0) {
                        storeState(false);
                        return "end";
                    }
                    break;
                case 2:
                    break;
                default:
                    return "";
            }

            topIndex = firstRow = 0;
            page = prevPage;
            cursor = 0;
            storeState(false);
            return "";
        }

        return "";
    }

    /**
     * In most list pages it moves the cursor to the last visible entry and returns
     * "SelectedEnter". On the first page that is the last entry for "st0" and row 0 otherwise;
     * page 20 opens page 7 titled from items[8][0].
     */
    public final String jumpToLast() {
        switch (page) {
            case 0:
                if (screenId == "st0") {
                    cursor = (short) (items[0].length - 1);
                } else {
                    cursor = 0;
                }

                return "SelectedEnter";
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                // moveUp then moveDown runs the normal skip and window logic from the last entry,
                // so a hidden last entry is stepped over and the window lines up.
                cursor = (short) (items[page].length - 1);
                moveUp();
                moveDown();
                return "SelectedEnter";
            case 20:
                title = items[8][0];
                topIndex = firstRow = 0;
                prevPage = (byte) page;
                page = 7;
                cursor = 1;
                return "";
            case LAYOUT_TEXT_VIEW:
                return "";
            default:
                return "";
        }
    }

    /**
     * In the text reader three upward pushes add velocity -4, then -2, then -2, so -8 from rest.
     * The case falls through, so "" is returned on every page.
     */
    public final String pageUp() {
        switch (page) {
            case LAYOUT_TEXT_VIEW:
                moveUp();
                moveUp();
                moveUp();
            default:
                return "";
        }
    }

    /**
     * Three downward pushes add velocity 8 from rest. Other pages do nothing and return "".
     */
    public final String pageDown() {
        switch (page) {
            case LAYOUT_TEXT_VIEW:
                moveDown();
                moveDown();
                moveDown();
            default:
                return "";
        }
    }

    /**
     * Mirror of moveDown: in the reader it adds upward velocity; in a list it moves the cursor up,
     * wrapping to the last entry and skipping hidden ones, then updates the window.
     */
    public final void moveUp() {
        if (page == LAYOUT_TEXT_VIEW) {
            if (textMode) {
                return;
            }

            if (scrollVelocity == 0) {
                scrollVelocity -= 2;
            }

            scrollVelocity -= 2;
        } else {
            selectRow(cursor);
            short shown = (short) (itemCount < items[page].length ? itemCount : items[page].length);
            // Wrap happens at row 1 when the page begins with a one-character heading, so the
            // heading is never selected; otherwise it happens at row 0.
            cursor = (short) ((items[page][0].length() == 1 ? cursor == 1 : cursor == 0) ? items[page].length - 1 : cursor - 1);

            // Going below 0 while skipping hidden entries wraps to the last entry.
            while (items[page][cursor] == MENU_NOT_AVAILABLE && items[page].length > cursor) {
                --cursor;
                if (cursor < 0) {
                    cursor = (short) (items[page].length - 1);
                }
            }

            byte skipped = 0;

            for (byte i = 0; i < cursor; ++i) {
                if (items[page][i] == MENU_NOT_AVAILABLE) {
                    ++skipped;
                }
            }

            // When the cursor wraps to the end, topIndex is set so that the final shown rows fill
            // the window; hidden entries before the cursor are taken into account.
            if (cursor == items[page].length - 1) {
                topIndex = (short) (items[page].length - shown - skipped);
            } else if (cursor < topIndex) {
                topIndex = cursor;
            }

            updateWindow();
        }
    }

    /**
     * With true it saves the current page's cursor and topIndex; with false it restores both and
     * sets firstRow to match. Values are stored as bytes, and pages not below items.length, such
     * as the reader, are ignored.
     */
    private void storeState(boolean save) {
        if (page < items.length) {
            if (save) {
                savedCursor[page] = (byte) cursor;
                savedTopIndex[page] = (byte) topIndex;
            } else {
                cursor = savedCursor[page];
                topIndex = firstRow = savedTopIndex[page];
            }

        }
    }

    /**
     * The panel is as wide as the wider of the thumb frame and the down arrow frame, plus
     * game.margin on each side.
     */
    private short panelWidth() {
        return (short) (Math.max(spriteData[2][2], spriteData[2][3]) + game.margin * 2);
    }

    /**
     * Clears the game's message lines and sets menuTimer and state so that play resumes.
     */
    private void resumeGame() {
        game.messageLines = null;
        game.menuTimer = 1L;
        game.state = 1;
    }

    /**
     * Returns false after asking the platform to open game.siteUrl, stopping the game; returns
     * true when that request throws, and the caller then shows the link text instead.
     */
    private boolean requestPlatform() {
        try {
            NET_Lizard.instance.platformRequest(game.siteUrl);
            game.running = false;
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Draws frame id of the sheet at posX, posY. Drawing is clipped to that frame's rectangle
     * within the screen, and frames wholly off screen are skipped. A null sheet draws nothing.
     */
    private void drawFrame(Graphics gr, int id, int posX, int posY, short[][] rects, Image spriteSheet) {
        if (spriteSheet != null) {
            short right = (short) (posX + rects[2][id]);
            short bottom = (short) (posY + rects[3][id]);
            if (posX <= screenW && posY <= screenH && right >= 0 && bottom >= 0) {
                if (right > screenW) {
                    right = screenW;
                }

                if (bottom > screenH) {
                    bottom = screenH;
                }

                // Negative positions are clamped to 0, and the far edge is reduced by the overhang
                // so the clip width stays the visible part. Example: posX -4 with width 10 gives
                // right 6, then 2; the clip starts at 0 with width 2-(-4) = 6.
                short cx = (short) posX;
                short cy = (short) posY;
                if (cx < 0) {
                    right = (short) (right + cx);
                    cx = 0;
                }

                if (cy < 0) {
                    bottom = (short) (bottom + cy);
                    cy = 0;
                }

                gr.setClip(cx, cy, right - posX, bottom - posY);
                // The whole sheet is drawn shifted so that the frame's source offset lands at
                // posX, posY.
                gr.drawImage(spriteSheet, posX - rects[0][id], posY - rects[1][id], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
