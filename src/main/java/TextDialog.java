/*
 * Shows a blocking text box in one of ten display types (0 to 9) and returns a code for the key
 * that closed it. show and prompt set the softkey mode and call runLoop. runLoop wraps the text,
 * sizes and places the box, plays an opening animation or timed effect, then polls keys every 50
 * ms, calling canvas.refresh, until an exit code is set. paint, drawRows and drawList draw from
 * the fields runLoop and layoutRows leave behind. Text can carry '&' plus a digit to switch colour
 * and '*' to reset it. Types 6 to 9 add a two-digit amount picker capped at game.maxAmount.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDialog
{
    private Canvas canvas;
    private Game game;

    /**
     * Wrapped text of the current box; static, and cleared by reset and at the end of runLoop.
     */
    public static String[] lines;
    /**
     * Display type of the running box, read by paint and drawRows to choose the layout.
     */
    private static byte type;

    /**
     * Set to 1 by a confirm key and 2 by a cancel key, even when the flags keep that key from
     * closing the box.
     */
    public static byte keyKind;

    /**
     * Amount picked in types 6 to 9, recomputed as tens * 10 + units on every paint.
     */
    protected static int selectedValue = 0;
    /**
     * Picker digit under the cursor: 0 is tens, 1 is units.
     */
    private byte cursorDigit = 0;

    private byte tens = 0;
    private byte units = 0;
    private byte savedSoftkeyMode = 0;
    /**
     * Set by prompt for display type 1; paint then draws two border layers over the whole screen
     * and leaves out the prompt sprite.
     */
    private boolean overlay;

    /**
     * When non-null, paint lists these under the text and runLoop packs the selected index into
     * the exit code.
     */
    private String[] options = null;

    private short width;
    private short height;
    /**
     * Panel height; for types 1 and 6 to 9 it is at least three text lines plus padding.
     */
    private short boxHeight;
    private short top;
    /**
     * Key flags from runLoop: bit 1 lets confirm return 1, bit 2 lets cancel return 2, bit 4 makes
     * either key return 4, and bit 8 asks for a full redraw when the box closes.
     */
    private byte flags;
    /**
     * Highlighted option index, reset to 0 each time runLoop starts.
     */
    private byte selected;

    private short[] icon = null;

    /**
     * Fade amount for type 5: a positive value fades with colour 0 and a negative value with
     * 16777215 (see paint).
     */
    private static  int fadeLevel = 0;

    public String title = "";

    /**
     * Newest row revealed by layoutRows; drawRows shows the window of rows that ends here.
     */
    private int lastIndex = 0;
    /**
     * Sum of revealed row lengths plus one per row, counted for types 1, 2, 6, 7 and 8.
     */
    private short totalLength = 0;
    /**
     * Copy of lines in which a colour tag left open at a row break is repeated at the start of the
     * next row.
     */
    private String[] rows = null;

    /**
     * Opening width of the panel in percent: runLoop steps it 40, 60, 80, 100, and rows are drawn
     * only at 100.
     */
    private byte progress;

    private TextDialog(Game hostRef)
    {
        game = hostRef;
        canvas = game.canvas;
        overlay = false;
    }

    private static TextDialog instance;

    /**
     * Creates the single instance on first use; on later calls hostRef is ignored.
     */
    public static TextDialog getInstance(Game hostRef)
    {
        if (instance == null)
        {
            instance = new TextDialog(hostRef);
        }
        return instance;
    }

    public final void reset()
    {
        icon = null;
        options = null;

        lines = null;
        rows = null;
    }

    /**
     * Shows a message. Key flags 8 set none of bits 1 to 4, so any confirm or cancel key returns
     * 4, and the result is dropped. Unless the softkeys are locked, types below 6 use softkey mode
     * 5 and the rest use 27.
     */
    final void show(String textLine, short[] iconData, int displayType)
    {
        canvas.backgroundActive = false;
        overlay = false;

        if (!canvas.softkeysLocked)
        {
            if (displayType < 6)
            {
                canvas.softkeyMode = 5;
            }
            else
            {
                canvas.softkeyMode = 27;
            }
        }

        // Kept so that paint can put the softkey mode back on every frame.
        savedSoftkeyMode = canvas.softkeyMode;
        runLoop(textLine, 8, 0, null, iconData, displayType);
        canvas.backgroundActive = true;

        // On platform 101, outside map 33, marks dirty bit 1 and redraws once the background is
        // active again.
        if (Canvas.platform == 101 && game.mapId != 33)
        {
            game.dirtyFlags |= 1;
            canvas.refresh();
        }
    }

    /**
     * Asks a yes/no question. Flags 11 set bits 1, 2 and 8, so confirm returns 1 (true) and cancel
     * returns 2 (false). Type 1 also turns on the overlay.
     */
    final boolean prompt(String textLine, int displayType)
    {
        overlay = false;
        if (displayType == 1)
        {
            overlay = true;
        }

        if (!canvas.softkeysLocked)
        {
            canvas.softkeyMode = 6;
        }

        savedSoftkeyMode = canvas.softkeyMode;
        canvas.backgroundActive = false;
        boolean answer = runLoop(textLine, 11, 0, null, null, displayType) == 1;
        canvas.backgroundActive = true;
        return answer;
    }

    /**
     * Runs one box to its end and returns the exit code: 1 for confirm, 2 for cancel, 4 for a
     * dismissal, with the option index in bits 8 and up when options are set. Types 3, 4 and 5 can
     * end during their animation without reading a key.
     */
    private int runLoop(String text, int keyFlags, int dismissKey, String[] extra, short[] iconRef, int displayType)
    {
        int exitCode = 0;
        type = (byte) displayType;
        // The picker starts at 01 with the cursor on the units digit.
        tens = 0;
        units = 1;
        cursorDigit = 1;

        width = (short) (Canvas.width - 16);
        icon = iconRef;

        flags = (byte) keyFlags;

        switch (displayType)
        {
            case 0:
            case 5:
                // With 3 lines and a 12 px font, height is 36 and boxHeight is 44; the max then
                // makes height 44 as well.
                width = (short) (Canvas.width - 36);
                lines = canvas.wrapText(text, width, true, 0, true);
                height = (short) (lines.length * canvas.fontHeight);
                boxHeight = (short) (height + 8);
                height = (short) Math.max(height, boxHeight);
                break;
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
                // With a 12 px font, boxHeight is 46. The width is 80% of the screen (240 gives
                // 192), and the text wraps 40 px narrower to leave room for a portrait.
                boxHeight = (short) (canvas.fontHeight * 3 + 4 + 6);
                width = (short) ((Canvas.width << 3) / 10);
                lines = canvas.wrapText(text, width - 40, true, 0, true);
                height = (short) (lines.length * canvas.fontHeight + 8);
                height = (short) Math.max(height, boxHeight);
                break;
            case 2:
                // Type 2 adds a title line only when showTitle is on and title is set. It is
                // capped at three lines, and boxHeight then shrinks to fit: one line at 12 px
                // gives 22, not 44.
                boxHeight = (short) (canvas.fontHeight * 3 + 4 + 4);
                width = (short) ((Canvas.width << 3) / 10);
                lines = canvas.wrapText(text, width - 40, true, 0, true);

                if (game.showTitle)
                {
                    if (title.equals(""))
                    {
                        height = (short) (lines.length * canvas.fontHeight + 10);
                    }
                    else
                    {
                        height = (short) (lines.length * canvas.fontHeight + 10 + canvas.fontHeight);
                    }
                }
                else
                {
                    height = (short) (lines.length * canvas.fontHeight + 10);
                }

                if (height > boxHeight)
                {
                    height = boxHeight;
                }

                boxHeight = height;
                break;
            case 3:
                width = (short) (Canvas.width - 16);
                lines = canvas.wrapText(text, width, true, 0, true);

                height = (short) (lines.length * canvas.fontHeight);
                break;
            case 4:
                width = (short) (Canvas.width - 6);
                lines = canvas.wrapText(text, width, true, 0, true);

                height = (short) (lines.length * canvas.fontHeight);
                break;
        }

        // Any of bits 1 to 4 adds half a line of room for the softkey hint.
        if ((flags & 7) != 0)
        {
            height += canvas.fontHeight / 2;
        }

        // Limit the box to two thirds of the screen and scroll the rest
        if (height > (Canvas.height << 1) / 3)
        {
            // Counts overflowing lines to scroll. With a 320 px screen the limit is 213; a 260 px
            // box at 12 px per line gives (260 - 213) / 12 = 3, plus 2 when key flags are set.
            canvas.scrollMax = (height - (Canvas.height << 1) / 3) / canvas.fontHeight;
            height = (short) ((Canvas.height << 1) / 3);

            if ((flags & 7) != 0)
            {
                canvas.scrollMax += 2;
            }
        }
        else
        {
            canvas.scrollMax = 0;
        }

        canvas.scrollPos = 0;
        selected = 0;

        // By default the box sits 4 px above the screen bottom; some types below override this.
        top = (short) (Canvas.height - height - 4);

        switch (displayType)
        {
            // Type 1 is anchored to the bottom by boxHeight. Its panel opens over three 10 ms
            // frames before layoutRows pages through the text.
            case 1:
                top = (short) (Canvas.height - boxHeight);
                progress = 40;

                while (progress < 100)
                {
                    progress += 20;
                    canvas.refresh();
                    Canvas.sleep(10);
                }

                layoutRows(lines, boxHeight, width, top, displayType);
                break;
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                // Types 2 and 6 to 9 are centred vertically and open the same way.
                top = (short) (Canvas.height / 2 - height / 2);
                progress = 40;

                while (progress < 100)
                {
                    progress += 20;
                    canvas.refresh();
                    Canvas.sleep(10);
                }

                layoutRows(lines, height, width, top, displayType);
                break;
            case 3:
                // Banner: bannerStep grows one step per frame up to half the font height, then
                // shrinks back to 0. On maps 39 and 40 each step reads a key, and '#' cuts both
                // phases short.
                top = (short) (Canvas.height - Canvas.height / 4);

                while (game.bannerStep < canvas.fontHeight / 2 && (game.mapId != 39 && game.mapId != 40 || !isSkipKey(canvas.readKey())))
                {
                    game.bannerStep++;
                    canvas.refresh();
                    Canvas.sleep(10);
                }

                while (game.bannerStep > 0 && !game.skipped && (game.mapId != 39 && game.mapId != 40 || !isSkipKey(canvas.readKey())))
                {
                    game.bannerStep--;
                    canvas.refresh();
                    Canvas.sleep(10);
                }

                game.bannerStep = 0;

                // A skipped banner returns 1 at once; otherwise the key loop below waits for a
                // key.
                if (game.skipped)
                {
                    exitCode = 1;
                }

                break;
            case 4:
                // Type 4 keeps half its height in top so that paint can centre the lines
                // vertically. It shows for 5 s and returns 1 without reading keys.
                top = (short) (height / 2);

                fadeLevel = 0;
                canvas.refresh();
                Canvas.sleep(5000);

                exitCode = 1;
                break;
            case 5:
                fadeLevel = 0;

                // Type 5 is a 3 s caption. At 500 ms fadeLevel is 127, and at 2500 ms it is -127.
                // Between 1 s and 2 s it keeps the last value from the first second.
                game.startTime = System.currentTimeMillis();

                // Fade in during the first second and out during the last one
                while (System.currentTimeMillis() - game.startTime < 3000L && (game.mapId != 39 && game.mapId != 40 || !isSkipKey(canvas.readKey())))
                {
                    if (System.currentTimeMillis() - game.startTime < 1000L)
                    {
                        fadeLevel = (int) (255L * (System.currentTimeMillis() - game.startTime) / 1000L);
                    }
                    else if (System.currentTimeMillis() - game.startTime > 2000L)
                    {
                        fadeLevel = -(int) (255L * (System.currentTimeMillis() - game.startTime - 2000L) / 1000L);
                    }

                    canvas.refresh();
                    Canvas.sleep(20);
                }

                exitCode = 1;
                fadeLevel = 0;
                break;
        }

        // Drops keys pressed during the animation so they cannot close the box at once.
        canvas.clearKeys();

        while (exitCode == 0)
        {
            int key;

            if ((key = canvas.readKey()) != 0)
            {
                if (canvas.scrollMax > 0)
                {
                    // Scrolling runs before the key switch, so the same key can both scroll and be
                    // handled below.
                    canvas.scrollPos = Canvas.scrollIndex(canvas.scrollPos, canvas.scrollMax, key, 2);
                }

                if (displayType < 6)
                {
                    switch (key)
                    {
                        case -6:
                        case -5:
                        case Canvas.KEY_STAR:
                        case Canvas.KEY_NUM5:
                            keyKind = 1;

                            // With none of bits 1 to 4 set, confirm dismisses with 4. Bit 4 is
                            // tested after bit 1, so with both set confirm returns 4.
                            if ((flags & 7) == 0)
                            {
                                exitCode = 4;
                            }

                            if ((flags & 1) == 1)
                            {
                                exitCode = 1;
                            }

                            if ((flags & 4) == 4)
                            {
                                exitCode = 4;
                            }

                            break;
                        case -8:
                        case -7:
                            keyKind = 2;

                            if ((flags & 7) == 0)
                            {
                                exitCode = 4;
                            }

                            // For cancel, bit 2 takes precedence over bit 4.
                            if ((flags & 2) == 2)
                            {
                                exitCode = 2;
                            }
                            else if ((flags & 4) == 4)
                            {
                                exitCode = 4;
                            }

                            break;
                    }
                }
                else
                {
                    // Two-digit amount entry: left/right pick the digit, up/down change it
                    switch (key)
                    {
                        // In picker mode, confirm always returns 1 and cancel always returns 2,
                        // whatever the flags.
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            keyKind = 1;
                            exitCode = 1;
                            break;
                        case -7:
                        case -8:
                            keyKind = 2;
                            exitCode = 2;
                            break;
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM8:
                            if (key == -2 || key == Canvas.KEY_NUM8)
                            {
                                // Lowering tens below zero wraps to the top tens digit: with
                                // maxAmount 37 it becomes 3.
                                if (cursorDigit == 0)
                                {
                                    tens = (byte) (tens - 1);

                                    if (tens < 0)
                                    {
                                        tens = (byte) (game.maxAmount / 10);
                                    }
                                }
                                else
                                {
                                    units = (byte) (units - 1);

                                    // When units falls to 0 with tens at 0, the amount wraps to
                                    // maxAmount (3 and 7 for 37). With tens above 0 a negative
                                    // units borrows, so 20 becomes 19. Units at exactly 0 stays,
                                    // so 21 becomes 20.
                                    if (units <= 0)
                                    {
                                        if (tens == 0)
                                        {
                                            tens = (byte) (game.maxAmount / 10);
                                            units = (byte) (game.maxAmount % 10);
                                        }
                                        else if (units < 0)
                                        {
                                            units = 9;
                                            tens = (byte) (tens - 1);

                                            if (tens * 10 + units > game.maxAmount)
                                            {
                                                units = (byte) (game.maxAmount % 10);
                                            }
                                        }
                                    }
                                }

                                // Keeps the amount within maxAmount: with max 37, moving tens down
                                // from 09 wraps to 39, which clamps to 37.
                                if (tens * 10 + units > game.maxAmount)
                                {
                                    tens = (byte) (game.maxAmount / 10);
                                    units = (byte) (game.maxAmount % 10);
                                }
                            }
                            else if (key == -1 || key == Canvas.KEY_NUM2)
                            {
                                if (cursorDigit == 0)
                                {
                                    tens = (byte) (tens + 1);
                                }
                                else
                                {
                                    units = (byte) (units + 1);

                                    if (units > 9)
                                    {
                                        units = 0;
                                        tens = (byte) (tens + 1);
                                    }
                                }

                                // Going above maxAmount wraps round to 01: with max 37, raising
                                // units on 37 gives 38, then 01.
                                if (tens * 10 + units > game.maxAmount)
                                {
                                    tens = 0;
                                    units = 1;
                                }
                            }
                            else
                            {
                                // The other direction keys move the cursor between the two digits.
                                cursorDigit = (byte) (cursorDigit == 0 ? 1 : 0);
                            }

                            // 00 is never kept: lowering tens on 10 gives 00, which becomes 01.
                            if (tens * 10 + units == 0)
                            {
                                tens = 0;
                                units = 1;
                            }

                            break;
                    }

                    // Clearing keys here makes each press change the amount only once.
                    canvas.clearKeys();
                }
            }

            // Each 50 ms frame marks dirty bit 1, bumps the frame counter and redraws.
            game.dirtyFlags |= 1;
            game.frameCounter[0]++;
            canvas.refresh();
            Canvas.sleep(50);

            if (displayType < 6)
            {
                // The animation tick advances only for types below 6.
                canvas.animTick++;
            }
        }

        canvas.clearKeys();

        icon = null;

        if (options != null)
        {
            // Option index goes into bits 8 and up: selected 2 with confirm gives 2 * 256 + 1 =
            // 513.
            exitCode |= selected << 8;
        }

        lines = null;
        rows = null;

        title = "";
        options = null;
        fadeLevel = 0;

        // Only bit 8 of the caller's flags asks for a full redraw (dirtyFlags 127) on platform 101
        // outside map 33.
        if ((keyFlags & 8) != 0)
        {
            if (Canvas.platform == 101 && game.mapId != 33)
            {
                game.dirtyFlags = 127;
                canvas.refresh();
            }
        }

        return exitCode;
    }

    /**
     * Only on maps 39 and 40 does '#' count as skip. It sets game.skipped, which also stops the
     * banner's shrink loop and makes runLoop return 1.
     */
    private boolean isSkipKey(int key)
    {
        if (game.mapId == 39 || game.mapId == 40)
        {
            if (key == '#')
            {
                game.skipped = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Copies segments into rows, carries open colour tags across rows, then reveals the rows two
     * at a time. Before rows 2, 4 and so on it blocks, redrawing every 50 ms, until a key is read,
     * so lastIndex = 1 shows rows 0 and 1 while it waits. It returns once every row is revealed,
     * leaving lastIndex on the last one.
     */
    private void layoutRows(String[] segments, int blockHeight, int blockWidth, int topPos, int displayType)
    {
        lastIndex = 0;
        totalLength = 0;
        rows = null;

        canvas.clearKeys();

        height = (short) blockHeight;
        width = (short) blockWidth;
        top = (short) topPos;
        rows = new String[segments.length];
        rows[0] = "";

        for (int i = 0; i < segments.length; i++)
        {
            rows[i] = segments[i];
        }

        // Carry a colour tag left open at the end of a row over to the next row
        for (int i = 0; i < segments.length; i++)
        {
            int index = 0;
            int j = 0;
            int color = 0;

            while (j < rows[i].length())
            {
                // '&' opens a tag whose digit is at j + 1, and '*' closes it; a tag still open at
                // the row end is repeated on the next row. For example, "a &3red" followed by
                // "text* b" makes the next row "&3text* b".
                if (rows[i].charAt(j) == '&')
                {
                    color = 1;
                    index = j + 1;
                }

                if (color != 0 && rows[i].charAt(j) == '*')
                {
                    color = 0;
                }

                j++;
            }

            if (color != 0 && i + 1 < segments.length)
            {
                rows[i + 1] = "&" + rows[i].charAt(index) + rows[i + 1];
            }
        }

        for (int i = 0; i < segments.length; i++)
        {
            // Waiting before each even row after the first gives two rows per page.
            if (i % 2 == 0 && i > 0)
            {
                while (canvas.readKey() == 0)
                {
                    canvas.animTick++;
                    game.frameCounter[0]++;
                    game.dirtyFlags |= 1;
                    canvas.refresh();
                    Canvas.sleep(50);
                }

                canvas.clearKeys();
            }

            lastIndex = i;

            switch (displayType)
            {
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                    canvas.animTick++;
                    totalLength += rows[i].length() + 1;
                    break;
            }
        }

        canvas.clearKeys();
    }

    /**
     * Draws up to maxRows rows ending at lastIndex, one character at a time so colour tags can
     * change the colour mid-row. It first draws a title line for type 1 (with a colon, at x 32)
     * and for type 2 when showTitle is on.
     */
    private void drawRows(Graphics g, int startX, int startY, int maxRows)
    {
        g.setFont(canvas.font);

        int i;
        int y = startY + 4;

        switch (type)
        {
            case 1:
                if (!title.equals(""))
                {
                    g.setColor(16207359);
                    g.drawString(title + ":", 32, y + 2, 0);
                    y += canvas.fontHeight + 1;
                }

                break;
            case 2:
                if (!title.equals(""))
                {
                    if (game.showTitle)
                    {
                        g.setColor(9129459);
                        g.drawString(title, Canvas.width / 2 - canvas.font.stringWidth(title) / 2, y, 0);
                        y += canvas.fontHeight;
                    }
                }

                break;
        }

        // Clips to the box height so text does not spill outside it.
        g.setClip(startX, startY, Canvas.width, height);
        g.setFont(canvas.font);

        int rowEnd = rows.length;

        if (rowEnd > maxRows)
        {
            rowEnd = maxRows;
        }

        // With lastIndex 3 and maxRows 2, rowStart is 2, so rows 2 and 3 are drawn.
        int rowStart = lastIndex - rowEnd + 1;

        if (rowStart < 0)
        {
            rowStart = 0;
        }

        // '&n' switches to colour n, '*' goes back to the default colour
        int currentColor = 0;

        for (i = 0; i < rowEnd; i++)
        {
            // The modulo keeps the index within rows.
            int lineIndex = (i + rowStart) % rows.length;

            if (rows[lineIndex] == null)
            {
                break;
            }

            int cursorX = 0;
            int j = 0;

            while (j < rows[lineIndex].length())
            {
                if (rows[lineIndex].charAt(j) == '&')
                {
                    // Reads the digit after '&'; the next pass skips that digit because the
                    // character before it is '&'. The colour carries over into following rows.
                    currentColor = (byte) Integer.parseInt(rows[lineIndex].substring(j + 1, j + 2));
                }
                else if (rows[lineIndex].charAt(j) == '*')
                {
                    currentColor = 0;
                }
                else if (j <= 0 || !(rows[lineIndex].charAt(j - 1) == '&'))
                {
                    setTextColor(g, (byte) currentColor, true);

                    if (type == 2 || type == 6 || type == 7 || type == 8)
                    {
                        // Centred types start each row half its canvas.markupWidth left of the box
                        // centre.
                        g.drawString(String.valueOf(rows[lineIndex].charAt(j)), startX + 1 + cursorX + width / 2 - canvas.markupWidth(rows[lineIndex]) / 2, y, 0);
                    }
                    else
                    {
                        g.drawString(String.valueOf(rows[lineIndex].charAt(j)), startX + 1 + cursorX, y, 0);
                    }

                    // Moves the pen by the width of the character just drawn.
                    cursorX += canvas.font.stringWidth(String.valueOf(rows[lineIndex].charAt(j)));
                }

                j++;
            }

            y += canvas.fontHeight;
        }

        g.setClip(0, 0, Canvas.width, Canvas.height);
    }

    /**
     * Draws markup text the same way drawRows does. With inline set, all segments run on one line;
     * otherwise each segment starts a new line one font height lower. The colour carries across
     * segments, and highlight chooses the default colour.
     */
    final void drawText(Graphics g, String[] segments, int x, int y, boolean inline, boolean highlight)
    {
        int currentColor = 0;
        int cursorX = 0;
        int offsetY = 0;

        for (int i = 0; i < segments.length; i++)
        {
            if (!inline)
            {
                cursorX = 0;
            }

            int j = 0;

            while (j < segments[i].length())
            {
                if (segments[i].charAt(j) == '&')
                {
                    currentColor = (byte) Integer.parseInt(segments[i].substring(j + 1, j + 2));
                }
                else if (segments[i].charAt(j) == '*')
                {
                    currentColor = 0;
                }
                else if (j <= 0 || !(segments[i].charAt(j - 1) == '&'))
                {
                    setTextColor(g, (byte) currentColor, highlight);
                    g.drawString(String.valueOf(segments[i].charAt(j)), x + 1 + cursorX, y + offsetY, 0);
                    cursorX += canvas.font.stringWidth(String.valueOf(segments[i].charAt(j)));
                }

                j++;
            }

            if (!inline)
            {
                offsetY += canvas.fontHeight;
            }
        }
    }

    /**
     * Indices 1 to 5 map to fixed colours. Any other index gives a default colour that depends on
     * highlight.
     */
    private static void setTextColor(Graphics g, byte colorIndex, boolean highlight)
    {
        switch (colorIndex)
        {
            case 1:
                g.setColor(16207359);
                break;
            case 2:
                g.setColor(7087984);
                break;
            case 3:
                g.setColor(16739110);
                break;
            case 4:
                g.setColor(9196371);
                break;
            case 5:
                g.setColor(12139008);
                break;
            default:
                if (highlight)
                {
                    g.setColor(6897999);
                }
                else
                {
                    g.setColor(1004410);
                }

                break;
        }
    }

    /**
     * Draws list items from offset for as many rows as fit in height, after an optional icon that
     * pushes the text right by the icon's width. Items that start with '#' are headings: they drop
     * the '#', add a pixel above and below, and use another fill colour. Scroll arrows follow the
     * shared canvas.scrollPos and scrollMax.
     */
    final void drawList(Graphics g, int left, int top, int width, int height, String[] items, int offset, short[] iconRef)
    {
        int count;
        int iconWidth = 0;

        if (iconRef != null)
        {
            short[] frame = new short[4];

            // The code uses frame[0] and frame[1] as the icon's bounds offsets and frame[2] -
            // frame[0] as its width.
            canvas.saveManager.unionBounds(0, 0, iconRef[0], frame, -1);
            canvas.drawSprite(g, iconRef, left - frame[0], top - frame[1], canvas.animTick, -1, null);
            iconWidth += frame[2] - frame[0];
        }

        g.setClip(left, top, width, height);

        count = height / canvas.fontHeight;

        int rowCount = 0;
        int drawY = top + 1;

        while (rowCount < count)
        {
            int itemIndex = rowCount + offset;

            // The loop stops when items run out or the next row would cross the bottom, which the
            // 2 px extra for headings can cause sooner.
            if (itemIndex >= items.length || drawY + canvas.fontHeight > top + height)
            {
                break;
            }

            // Rows starting with '#' are headings
            if (items[itemIndex].length() > 0 && items[itemIndex].charAt(0) == '#')
            {
                drawY += 1;
                Canvas.drawOutlinedText(items[itemIndex].substring(1), left + iconWidth + 1, drawY, g, 16739110, 12887695);
                drawY += 1;
            }
            else
            {
                Canvas.drawOutlinedText(items[itemIndex], left + iconWidth + 1, drawY, g, 6897999, 12887695);
            }

            drawY += canvas.fontHeight;
            rowCount++;
        }

        g.setClip(0, 0, Canvas.width, Canvas.height);

        // Arrow frame 2 shows when scrolled past the start, and frame 3 when more rows lie below.
        if (canvas.scrollPos > 0)
        {
            canvas.drawSprite(g, canvas.arrowSprites, Canvas.width / 2 - 5, top + height, 4, 2, null);
        }

        if (canvas.scrollPos + 1 < canvas.scrollMax)
        {
            canvas.drawSprite(g, canvas.arrowSprites, Canvas.width / 2 + 5, top + height, 4, 3, null);
        }
    }

    /**
     * Draws the box from the state runLoop leaves: it centres the box horizontally, puts the
     * softkey mode back, draws the type-specific body, then any options list and the type 1 prompt
     * sprite.
     */
    final void paint(Graphics g)
    {
        int count;
        int left;
        int top;
        int bottom;
        selectedValue = tens * 10 + units;

        left = (Canvas.width - width) / 2;
        top = this.top;
        bottom = top + height;

        int listWidth = Canvas.width;

        if (type == 2 || type == 6 || type == 7 || type == 8)
        {
            listWidth = width;
        }

        canvas.softkeyMode = savedSoftkeyMode;

        switch (type)
        {
            case 0:
                canvas.saveManager.drawWindow(g, left, top, width, boxHeight, 1248525, 17, 16, 1, 2, null);

                drawList(g, left + 4, top + 2, width, height, lines, canvas.scrollPos, icon);
                break;
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                // Panel width follows progress: a listWidth of 192 at 60% gives 115 px, centred
                // and drawn 30 px above top.
                canvas.drawPanel(g, 2, type == 1 ? 0 : 2, Canvas.width / 2 - listWidth * progress / 100 / 2, top - 30, listWidth * progress / 100, boxHeight, null);

                if (progress >= 100)
                {
                    if (rows != null)
                    {
                        if (type == 2)
                        {
                            // Type 2 shows at most two rows, starting one line above top, and then
                            // puts top back.
                            count = lines.length;
                            if (count > 2)
                            {
                                count = 2;
                            }

                            int rowTop = top - canvas.fontHeight;
                            drawRows(g, left, rowTop + 1, count);
                            top = rowTop + canvas.fontHeight;
                        }
                        else
                        {
                            if (icon != null)
                            {
                                // The portrait goes at x 0 or at the screen width, depending on
                                // portraitLeft.
                                canvas.drawSprite(g, icon, canvas.portraitLeft ? 0 : Canvas.width, top, canvas.animTick / 3, -1, null);
                            }

                            drawRows(g, left + 8, top + 2 - (canvas.fontHeight >> 1), 2);
                        }
                    }
                }

                if (overlay)
                {
                    canvas.drawBorderLayer(g, 1, 1, 0, 0, Canvas.width, Canvas.height);
                    canvas.drawBorderLayer(g, 0, 0, 0, 0, Canvas.width, Canvas.height);
                }

                // Picker: draws the label text, the total (unitPrice * selectedValue) 40 px higher
                // with its sprite, the two digits, and cursor sprites above and below the chosen
                // digit.
                if (type >= 6 && progress >= 100)
                {
                    int leftNum = Canvas.width / 2 - 1 - canvas.digitWidth;
                    int rightNum = Canvas.width / 2 + 1;

                    g.setColor(6897999);
                    g.drawString(game.texts[128], leftNum - 2, top + 2 + canvas.fontHeight + 6, 24);

                    top -= 40;
                    canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.unitPrice * selectedValue, Canvas.width / 2 + listWidth / 2 - 20 - 15, top + 2 + canvas.fontHeight + 6, 4, 1, 0, null);
                    canvas.drawSprite(g, canvas.iconSheet, Canvas.width / 2 + listWidth / 2 - 19 - 15, top + 2 + canvas.fontHeight + 6 - 3, 5, 2, null);
                    top += 40;

                    g.setColor(16711680);
                    g.drawString(String.valueOf(tens), leftNum + canvas.digitWidth / 4, top + 2 + canvas.fontHeight + 6, 20);
                    g.drawString(String.valueOf(units), rightNum + canvas.digitWidth / 4, top + 2 + canvas.fontHeight + 6, 20);

                    int cursorNum = (cursorDigit == 0 ? leftNum : rightNum) + (canvas.digitWidth - 7) / 2;
                    canvas.drawSprite(g, canvas.iconSheet, cursorNum, top + 2 + canvas.fontHeight + 6 - 7, 5, 6, null);
                    canvas.drawSprite(g, canvas.iconSheet, cursorNum, top + 2 + canvas.fontHeight + 6 + canvas.fontHeight + 2, 5, 10, null);
                }

                // Gives the options list 2 more pixels of room.
                bottom += 2;

                break;
            case 3:
                game.drawBanner(g, Canvas.width / 2 - canvas.font.stringWidth(lines[0]) / 2 - 8, Canvas.height - Canvas.height / 4, Canvas.width / 2 + canvas.font.stringWidth(lines[0]) / 2 + 8);

                // The banner text shows only once bannerStep has returned to 0.
                if (game.bannerStep == 0)
                {
                    g.setColor(13948116);
                    g.drawString(lines[0], Canvas.width / 2 - canvas.font.stringWidth(lines[0]) / 2, Canvas.height - Canvas.height / 4, 0);
                }

                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, Canvas.width, Canvas.height);

                // With letterbox on, fills the bars; from mode 2 upward they also cover the top
                // bar and footer heights.
                if (game.mapRenderer != null && game.mapRenderer.letterbox)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, Canvas.width, game.mapRenderer.barHeight + (game.mode < 2 ? 0 : Game.topBarHeight));
                    g.fillRect(0, Canvas.height - game.mapRenderer.barHeight - (game.mode < 2 ? 0 : Game.footerHeight), Canvas.width, game.mapRenderer.barHeight);
                }

                g.setColor(16777215);

                for (int i = 0; i < lines.length; i++)
                {
                    // Anchor 17 is HCENTER | TOP. With top = height / 2, three 12 px lines start
                    // 18 px above the screen centre.
                    g.drawString(lines[i], Canvas.width / 2, Canvas.height / 2 - this.top + i * canvas.fontHeight, 17);
                }

                break;
            case 5:
                // The sign of fadeLevel picks the fade colour, and its size is passed to
                // Canvas.fade.
                if (fadeLevel < 0)
                {
                    Canvas.fade(g, 16777215, fadeLevel);
                }
                else
                {
                    Canvas.fade(g, 0, fadeLevel);
                }

                for (int i = 0; i < lines.length; i++)
                {
                    // Lines are 20 px apart, and the block is raised 10 px per line to centre it
                    // around its baseline.
                    g.drawString(lines[i], Canvas.width / 2 - canvas.font.stringWidth(lines[i]) / 2, Canvas.height - (Canvas.height - 90) / 4 - lines.length * 10 + i * 20, 0);
                }

                // A negative bottom keeps the options list from drawing for type 5.
                bottom = -20;
                break;
        }

        g.setClip(left, top, width, height);

        if (options != null)
        {
            // Options go under the text, centred, one per line, until they reach bottom; the
            // selected option is framed by two sprites.
            top += lines.length * canvas.fontHeight + 2;

            int x = left + width / 2;

            int i = 0;

            while (i < options.length && top < bottom)
            {
                int halfWidth = canvas.font.stringWidth(options[i]) / 2;
                Canvas.drawOutlinedText(options[i], x - halfWidth, top, g, i == selected ? 9568433 : 7340168, 13619151);

                if (i == selected)
                {
                    canvas.drawSprite(g, canvas.iconSheet, x - halfWidth - 2, top + canvas.fontHeight / 2, 2, 0, null);
                    canvas.drawSprite(g, canvas.iconSheet, x + halfWidth + 2, top + canvas.fontHeight / 2, 2, 1, null);
                }

                top += canvas.fontHeight;
                i++;
            }
        }

        g.setClip(0, 0, Canvas.width, Canvas.height);

        // For a type 1 box without overlay, the prompt sprite sits 33 px in from the right edge of
        // the opened panel.
        if (type == 1 && progress >= 100 && !overlay)
        {
            canvas.drawSprite(g, canvas.promptSprites, Canvas.width / 2 - listWidth * progress / 100 / 2 + listWidth * progress / 100 - 33, top + boxHeight - 15, canvas.animTick, -1, null);
        }
    }
}
