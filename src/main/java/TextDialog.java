import javax.microedition.lcdui.Graphics;

public final class TextDialog
{
    private Canvas screen;
    private Game host;

    public static String[] lines;
    private static byte type;

    public static byte keyKind;

    protected static int selectedValue = 0;
    private byte cursorDigit = 0;

    private byte tens = 0;
    private byte units = 0;
    private byte savedFlag = 0;
    private boolean overlay;

    private String[] options = null;

    private short width;
    private short height;
    private short buttonHeight;
    private short top;
    private byte flags;
    private byte selected;

    private short[] icon = null;

    private static  int shake = 0;

    public String title = "";

    private int lastIndex = 0;
    private short totalLength = 0;
    private String[] rows = null;

    private byte progress;

    private TextDialog(Game hostRef)
    {
        host = hostRef;
        screen = host.canvas;
        overlay = false;
    }

    private static TextDialog instance;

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

    final void show(String textLine, short[] iconData, int displayType)
    {
        screen.backgroundActive = false;
        overlay = false;

        if (!screen.softkeysLocked)
        {
            if (displayType < 6)
            {
                screen.mode = 5;
            }
            else
            {
                screen.mode = 27;
            }
        }

        savedFlag = screen.mode;
        runLoop(textLine, 8, 0, null, iconData, displayType);
        screen.backgroundActive = true;

        byte currentMode = Canvas.platform;
        if (currentMode == 101 && host.mapId != 33)
        {
            host.dirtyFlags |= 1;
            screen.refresh();
        }
    }

    final boolean prompt(String textLine, int displayType)
    {
        overlay = false;
        if (displayType == 1)
        {
            overlay = true;
        }

        if (!screen.softkeysLocked)
        {
            screen.mode = 6;
        }

        savedFlag = screen.mode;
        screen.backgroundActive = false;
        boolean answer = runLoop(textLine, 11, 0, null, null, displayType) == 1;
        screen.backgroundActive = true;
        return answer;
    }

    private int runLoop(String text, int keyFlags, int dismissKey, String[] extra, short[] iconRef, int displayType)
    {
        int exitCode = 0;
        type = (byte) displayType;
        tens = (byte) 0;
        units = (byte) 1;
        cursorDigit = 1;

        width = (short) (Canvas.width - 16);
        icon = iconRef;

        flags = (byte) keyFlags;

        switch (displayType)
        {
            case 0:
            case 5:
                width = (short) (Canvas.width - 36);
                lines = screen.wrapText(text, width, true, 0, true);
                height = (short) (lines.length * screen.fontHeight);
                buttonHeight = (short) (height + 8);
                height = (short) Math.max(height, buttonHeight);
                break;
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
                buttonHeight = (short) (screen.fontHeight * 3 + 4 + 6);
                width = (short) ((Canvas.width << 3) / 10);
                lines = screen.wrapText(text, width - 40, true, 0, true);
                height = (short) (lines.length * screen.fontHeight + 8);
                height = (short) Math.max(height, buttonHeight);
                break;
            case 2:
                buttonHeight = (short) (screen.fontHeight * 3 + 4 + 4);
                width = (short) ((Canvas.width << 3) / 10);
                lines = screen.wrapText(text, width - 40, true, 0, true);

                if (host.showTitle)
                {
                    if (title.equals(""))
                    {
                        height = (short) (lines.length * screen.fontHeight + 10);
                    }
                    else
                    {
                        height = (short) (lines.length * screen.fontHeight + 10 + screen.fontHeight);
                    }
                }
                else
                {
                    height = (short) (lines.length * screen.fontHeight + 10);
                }

                if (height > buttonHeight)
                {
                    height = buttonHeight;
                }

                buttonHeight = (short) height;
                break;
            case 3:
                width = (short) (Canvas.width - 16);
                lines = screen.wrapText(text, width, true, 0, true);

                height = (short) (lines.length * screen.fontHeight);
                break;
            case 4:
                width = (short) (Canvas.width - 6);
                lines = screen.wrapText(text, width, true, 0, true);

                height = (short) (lines.length * screen.fontHeight);
                break;
        }

        if ((flags & 7) != 0)
        {
            height += screen.fontHeight / 2;
        }

        // Limit the box to two thirds of the screen and scroll the rest
        if (height > (Canvas.height << 1) / 3)
        {
            screen.scrollMax = (height - (Canvas.height << 1) / 3) / screen.fontHeight;
            height = (short) ((Canvas.height << 1) / 3);

            if ((flags & 7) != 0)
            {
                screen.scrollMax += 2;
            }
        }
        else
        {
            screen.scrollMax = 0;
        }

        screen.scrollPos = 0;
        selected = 0;

        top = (short) (Canvas.height - height - 4);

        switch (displayType)
        {
            case 1:
                top = (short) (Canvas.height - (buttonHeight + (0 == 0 ? 0 : screen.fontHeight / 2)));
                progress = (byte) 40;

                while (progress < 100)
                {
                    progress += (byte) 20;
                    screen.refresh();
                    Canvas.sleep(10);
                }

                layoutRows(lines, buttonHeight, width, top, displayType);
                break;
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                top = (short) (Canvas.height / 2 - height / 2);
                progress = (byte) 40;

                while (progress < 100)
                {
                    progress += (byte) 20;
                    screen.refresh();
                    Canvas.sleep(10);
                }

                layoutRows(lines, height, width, top, displayType);
                break;
            case 3:
                top = (short) (Canvas.height - Canvas.height / 4);

                while (host.bannerStep < screen.fontHeight / 2 && (host.mapId != 39 && host.mapId != 40 || !isSkipKey(screen.readKey())))
                {
                    host.bannerStep++;
                    screen.refresh();
                    Canvas.sleep(10);
                }

                while (host.bannerStep > 0 && !host.skipped && (host.mapId != 39 && host.mapId != 40 || !isSkipKey(screen.readKey())))
                {
                    host.bannerStep--;
                    screen.refresh();
                    Canvas.sleep(10);
                }

                host.bannerStep = 0;

                if (host.skipped)
                {
                    exitCode = 1;
                }

                break;
            case 4:
                top = (short) (height / 2);

                shake = 0;
                screen.refresh();
                Canvas.sleep(5000);

                exitCode = 1;
                break;
            case 5:
                shake = 0;

                host.startTime = System.currentTimeMillis();

                // Fade in during the first second and out during the last one
                while (System.currentTimeMillis() - host.startTime < 3000L && (host.mapId != 39 && host.mapId != 40 || !isSkipKey(screen.readKey())))
                {
                    TextDialog instance = this;

                    if (System.currentTimeMillis() - instance.host.startTime < 1000L)
                    {
                        shake = (int) (255L * (System.currentTimeMillis() - instance.host.startTime) / 1000L);
                    }
                    else if (System.currentTimeMillis() - instance.host.startTime > 2000L)
                    {
                        shake = -(int) (255L * (System.currentTimeMillis() - instance.host.startTime - 2000L) / 1000L);
                    }

                    screen.refresh();
                    Canvas.sleep(20);
                }

                exitCode = 1;
                shake = 0;
                break;
        }

        screen.clearKeys();

        while (exitCode == 0)
        {
            int key;

            if ((key = screen.readKey()) != 0)
            {
                if (screen.scrollMax > 0)
                {
                    screen.scrollPos = Canvas.scrollIndex(screen.scrollPos, screen.scrollMax, key, 2);
                }

                if (displayType < 6)
                {
                    switch (key)
                    {
                        case -6:
                        case -5:
                        case 42:
                        case 53:
                            keyKind = (byte) 1;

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
                            keyKind = (byte) 2;

                            if ((flags & 7) == 0)
                            {
                                exitCode = 4;
                            }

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
                        case -6:
                        case -5:
                        case 53:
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
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            if (key == -2 || key == 56)
                            {
                                if (cursorDigit == 0)
                                {
                                    tens = (byte) (tens - 1);

                                    if (tens < 0)
                                    {
                                        tens = (byte) (host.maxAmount / 10);
                                    }
                                }
                                else
                                {
                                    units = (byte) (units - 1);

                                    if (units <= 0)
                                    {
                                        if (tens == 0)
                                        {
                                            tens = (byte) (host.maxAmount / 10);
                                            units = (byte) (host.maxAmount % 10);
                                        }
                                        else if (units < 0)
                                        {
                                            units = 9;
                                            tens = (byte) (tens - 1);

                                            if (tens * 10 + units > host.maxAmount)
                                            {
                                                units = (byte) (host.maxAmount % 10);
                                            }
                                        }
                                    }
                                }

                                if (tens * 10 + units > host.maxAmount)
                                {
                                    tens = (byte) (host.maxAmount / 10);
                                    units = (byte) (host.maxAmount % 10);
                                }
                            }
                            else if (key == -1 || key == 50)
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

                                if (tens * 10 + units > host.maxAmount)
                                {
                                    tens = 0;
                                    units = 1;
                                }
                            }
                            else
                            {
                                cursorDigit = (byte) (cursorDigit == 0 ? 1 : 0);
                            }

                            if (tens * 10 + units == 0)
                            {
                                tens = (byte) 0;
                                units = (byte) 1;
                            }

                            break;
                    }

                    screen.clearKeys();
                }
            }

            host.dirtyFlags |= 1;
            host.frameCounter[0]++;
            screen.refresh();
            Canvas.sleep(50);

            if (displayType < 6)
            {
                screen.iconSize++;
            }
        }

        screen.clearKeys();

        icon = null;

        if (options != null)
        {
            exitCode |= selected << 8;
        }

        lines = null;
        rows = null;

        title = "";
        options = null;
        shake = 0;

        if ((keyFlags & 8) != 0)
        {
            byte currentMode = Canvas.platform;

            if (currentMode == 101 && host.mapId != 33)
            {
                host.dirtyFlags = 127;
                screen.refresh();
            }
        }

        return exitCode;
    }

    private boolean isSkipKey(int key)
    {
        if (host.mapId == 39 || host.mapId == 40)
        {
            if (key == '#')
            {
                host.skipped = true;
                return true;
            }
        }

        return false;
    }

    private void layoutRows(String[] segments, int blockHeight, int blockWidth, int topPos, int displayType)
    {
        TextDialog instance = this;
        instance.lastIndex = 0;
        instance.totalLength = (short) 0;
        instance.rows = null;

        screen.clearKeys();

        instance.height = (short) blockHeight;
        instance.width = (short) blockWidth;
        instance.top = (short) topPos;
        instance.rows = new String[segments.length];
        instance.rows[0] = "";

        for (int i = 0; i < segments.length; i++)
        {
            instance.rows[i] = segments[i];
        }

        // Carry a colour tag left open at the end of a row over to the next row
        for (int i = 0; i < segments.length; i++)
        {
            int index = 0;
            int j = 0;
            int color = 0;

            while (j < instance.rows[i].length())
            {
                if (instance.rows[i].charAt(j) == '&')
                {
                    color = 1;
                    index = j + 1;
                }

                if (color != 0 && instance.rows[i].charAt(j) == '*')
                {
                    color = 0;
                }

                j++;
            }

            if (color != 0 && i + 1 < segments.length)
            {
                instance.rows[i + 1] = "&" + instance.rows[i].charAt(index) + instance.rows[i + 1];
            }
        }

        for (int i = 0; i < segments.length; i++)
        {
            if (i % 2 == 0 && i > 0)
            {
                while (screen.readKey() == 0)
                {
                    screen.iconSize++;
                    instance.host.frameCounter[0]++;
                    instance.host.dirtyFlags |= 1;
                    screen.refresh();
                    Canvas.sleep(50);
                }

                screen.clearKeys();
            }

            instance.lastIndex = i;

            switch (displayType)
            {
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                    screen.iconSize++;
                    instance.totalLength += (short) (instance.rows[i].length() + 1);
                    break;
            }
        }

        screen.clearKeys();
    }

    private void drawRows(Graphics canvas, int startX, int startY, int maxRows)
    {
        canvas.setFont(screen.font);

        int i;
        int y = startY + 4;

        switch (type)
        {
            case 1:
                if (!title.equals(""))
                {
                    canvas.setColor(16207359);
                    canvas.drawString(title + ":", 32, y + 2, 0);
                    y += screen.fontHeight + 1;
                }

                break;
            case 2:
                if (!title.equals(""))
                {
                    if (host.showTitle)
                    {
                        canvas.setColor(9129459);
                        canvas.drawString(title, Canvas.width / 2 - screen.font.stringWidth(title) / 2, y, 0);
                        y += screen.fontHeight;
                    }
                }

                break;
        }

        canvas.setClip(startX, startY, Canvas.width, height);
        canvas.setFont(screen.font);

        int rowEnd = rows.length;

        if (rowEnd > maxRows)
        {
            rowEnd = maxRows;
        }

        int rowStart = lastIndex - rowEnd + 1;

        if (rowStart < 0)
        {
            rowStart = 0;
        }

        // '&n' switches to colour n, '*' goes back to the default colour
        int currentColor = 0;

        for (i = 0; i < rowEnd; i++)
        {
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
                    currentColor = (byte) Integer.parseInt(rows[lineIndex].substring(j + 1, j + 2));
                }
                else if (rows[lineIndex].charAt(j) == '*')
                {
                    currentColor = 0;
                }
                else if (j <= 0 || !(rows[lineIndex].charAt(j - 1) == '&'))
                {
                    setTextColor(canvas, (byte) currentColor, true);

                    if (type == 2 || type == 6 || type == 7 || type == 8)
                    {
                        canvas.drawString(String.valueOf(rows[lineIndex].charAt(j)), startX + 1 + cursorX + width / 2 - screen.markupWidth(rows[lineIndex]) / 2, y, 0);
                    }
                    else
                    {
                        canvas.drawString(String.valueOf(rows[lineIndex].charAt(j)), startX + 1 + cursorX, y, 0);
                    }

                    cursorX += screen.font.stringWidth(new StringBuffer().append(rows[lineIndex].charAt(j)).toString());
                }

                j++;
            }

            y += screen.fontHeight;
        }

        canvas.setClip(0, 0, Canvas.width, Canvas.height);
    }

    final void drawText(Graphics canvas, String[] segments, int x, int y, boolean inline, boolean highlight)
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
                    setTextColor(canvas, (byte) currentColor, highlight);
                    canvas.drawString(String.valueOf(segments[i].charAt(j)), x + 1 + cursorX, y + offsetY, 0);
                    cursorX += screen.font.stringWidth(new StringBuffer().append(segments[i].charAt(j)).toString());
                }

                j++;
            }

            if (!inline)
            {
                offsetY += screen.fontHeight;
            }
        }
    }

    private static void setTextColor(Graphics canvas, byte colorIndex, boolean highlight)
    {
        switch (colorIndex)
        {
            case 1:
                canvas.setColor(16207359);
                break;
            case 2:
                canvas.setColor(7087984);
                break;
            case 3:
                canvas.setColor(16739110);
                break;
            case 4:
                canvas.setColor(9196371);
                break;
            case 5:
                canvas.setColor(12139008);
                break;
            default:
                if (highlight)
                {
                    canvas.setColor(6897999);
                }
                else
                {
                    canvas.setColor(1004410);
                }

                break;
        }
    }

    final void drawList(Graphics canvas, int left, int top, int width, int height, String[] items, int offset, short[] iconRef)
    {
        int count;
        int iconWidth = 0;

        if (iconRef != null)
        {
            short[] frame = new short[4];

            screen.numbers.unionBounds(0, 0, ((iconRef[0])), frame, -1);
            screen.drawSprite(canvas, iconRef, left - frame[0], top - frame[1], screen.iconSize, -1, null);
            iconWidth += frame[2] - frame[0];
        }

        canvas.setClip(left, top, width, height);

        count = height / screen.fontHeight;

        int rowCount = 0;
        int drawY = top + 1;

        while (rowCount < count)
        {
            int itemIndex = rowCount + offset;

            if (itemIndex >= items.length || drawY + screen.fontHeight > top + height)
            {
                break;
            }

            // Rows starting with '#' are headings
            if (items[itemIndex].length() > 0 && items[itemIndex].charAt(0) == '#')
            {
                drawY += 1;
                Canvas.drawOutlinedText(items[itemIndex].substring(1), left + iconWidth + 1, drawY, canvas, 16739110, 12887695);
                drawY += 1;
            }
            else
            {
                Canvas.drawOutlinedText(items[itemIndex], left + iconWidth + 1, drawY, canvas, 6897999, 12887695);
            }

            drawY += screen.fontHeight;
            rowCount++;
        }

        canvas.setClip(0, 0, Canvas.width, Canvas.height);

        if (screen.scrollPos > 0)
        {
            screen.drawSprite(canvas, screen.arrowSprites, Canvas.width / 2 - 5, top + height, 4, 2, null);
        }

        if (screen.scrollPos + 1 < screen.scrollMax)
        {
            screen.drawSprite(canvas, screen.arrowSprites, Canvas.width / 2 + 5, top + height, 4, 3, null);
        }
    }

    final void paint(Graphics canvas)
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

        screen.mode = savedFlag;

        switch (type)
        {
            case 0:
                screen.numbers.drawWindow(canvas, left, top, width, buttonHeight, 1248525, 17, 16, 1, 2, null);

                drawList(canvas, left + 4, top + 2, width, height, lines, screen.scrollPos, icon);
                break;
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                screen.drawPanel(canvas, 2, type == 1 ? 0 : 2, Canvas.width / 2 - listWidth * progress / 100 / 2, top - 30, listWidth * progress / 100, buttonHeight, null);

                if (progress >= 100)
                {
                    if (rows != null)
                    {
                        if (type == 2)
                        {
                            count = lines.length;
                            if (count > 2)
                            {
                                count = 2;
                            }

                            int rowTop = top - screen.fontHeight;
                            drawRows(canvas, left, rowTop + 1, count);
                            top = rowTop + screen.fontHeight;
                        }
                        else
                        {
                            if (icon != null)
                            {
                                screen.drawSprite(canvas, icon, screen.portraitLeft ? 0 : (int) Canvas.width, top, screen.iconSize / 3, -1, null);
                            }

                            drawRows(canvas, left + 8, top + 2 - (screen.fontHeight >> 1), 2);
                        }
                    }
                }

                if (overlay)
                {
                    screen.drawBorderLayer(canvas, 1, 1, 0, 0, Canvas.width, Canvas.height);
                    screen.drawBorderLayer(canvas, 0, 0, 0, 0, Canvas.width, Canvas.height);
                }

                if (type >= 6 && progress >= 100)
                {
                    int leftNum = Canvas.width / 2 - 1 - screen.digitWidth;
                    int rightNum = Canvas.width / 2 + 1;

                    canvas.setColor(6897999);
                    canvas.drawString(host.texts[128], leftNum - 2, top + 2 + screen.fontHeight + 6, 24);

                    top += -40;
                    screen.numbers.drawNumber(canvas, screen.iconSheet, 0, 6, host.unitPrice * selectedValue, Canvas.width / 2 + listWidth / 2 - 20 - 15, top + 2 + screen.fontHeight + 6, 4, 1, 0, null);
                    screen.drawSprite(canvas, screen.iconSheet, Canvas.width / 2 + listWidth / 2 - 19 - 15, top + 2 + screen.fontHeight + 6 - 3, 5, 2, null);
                    top += 40;

                    canvas.setColor(16711680);
                    canvas.drawString(new StringBuffer().append(tens).toString(), leftNum + screen.digitWidth / 4, top + 2 + screen.fontHeight + 6, 20);
                    canvas.drawString(new StringBuffer().append(units).toString(), rightNum + screen.digitWidth / 4, top + 2 + screen.fontHeight + 6, 20);

                    int cursorNum = (cursorDigit == 0 ? leftNum : rightNum) + (screen.digitWidth - 7) / 2;
                    screen.drawSprite(canvas, screen.iconSheet, cursorNum, top + 2 + screen.fontHeight + 6 - 7, 5, 6, null);
                    screen.drawSprite(canvas, screen.iconSheet, cursorNum, top + 2 + screen.fontHeight + 6 + screen.fontHeight + 2, 5, 10, null);
                }

                bottom += 2;

                break;
            case 3:
                host.drawBanner(canvas, Canvas.width / 2 - screen.font.stringWidth(lines[0]) / 2 - 8, Canvas.height - Canvas.height / 4, Canvas.width / 2 + screen.font.stringWidth(lines[0]) / 2 + 8);

                if (host.bannerStep == 0)
                {
                    canvas.setColor(13948116);
                    canvas.drawString(lines[0], Canvas.width / 2 - screen.font.stringWidth(lines[0]) / 2, Canvas.height - Canvas.height / 4, 0);
                }

                break;
            case 4:
                canvas.setColor(0);
                canvas.fillRect(0, 0, Canvas.width, Canvas.height);

                if (host.effects != null && host.effects.letterbox)
                {
                    canvas.setColor(0);
                    canvas.fillRect(0, 0, Canvas.width, host.effects.barHeight + (host.mode < 2 ? (byte) 0 : Game.gameHeight));
                    canvas.fillRect(0, Canvas.height - host.effects.barHeight - (host.mode < 2 ? (byte) 0 : Game.footerHeight), Canvas.width, host.effects.barHeight);
                }

                canvas.setColor(16777215);

                for (int i = 0; i < lines.length; i++)
                {
                    canvas.drawString(lines[i], Canvas.width / 2, Canvas.height / 2 - this.top + i * screen.fontHeight, 17);
                }

                break;
            case 5:
                if (shake < 0)
                {
                    Canvas.fade(canvas, 16777215, shake);
                }
                else
                {
                    Canvas.fade(canvas, 0, shake);
                }

                for (int i = 0; i < lines.length; i++)
                {
                    canvas.drawString(lines[i], Canvas.width / 2 - screen.font.stringWidth(lines[i]) / 2, Canvas.height - (Canvas.height - 90) / 4 - lines.length * 10 + i * 20, 0);
                }

                bottom = -20;
                break;
        }

        canvas.setClip(left, top, width, height);

        if (options != null)
        {
            top += lines.length * screen.fontHeight + 2;

            int x = left + width / 2;

            int i = 0;

            while (i < options.length && top < bottom)
            {
                int textWidth = screen.font.stringWidth(options[i]) / 2;
                Canvas.drawOutlinedText(options[i], x - textWidth, top, canvas, i == selected ? 9568433 : 7340168, 13619151);

                if (i == selected)
                {
                    screen.drawSprite(canvas, screen.iconSheet, x - textWidth - 2, top + screen.fontHeight / 2, 2, 0, null);
                    screen.drawSprite(canvas, screen.iconSheet, x + textWidth + 2, top + screen.fontHeight / 2, 2, 1, null);
                }

                top += screen.fontHeight;
                i++;
            }
        }

        canvas.setClip(0, 0, Canvas.width, Canvas.height);

        if (type == 1 && progress >= 100 && !overlay)
        {
            screen.drawSprite(canvas, screen.promptSprites, Canvas.width / 2 - listWidth * progress / 100 / 2 + listWidth * progress / 100 - 33, top + buttonHeight - 15, screen.iconSize, -1, null);
        }
    }
}
