/*
 * Runs the game's menu, settings, high-score and results screens as a numbered state machine.
 * setScreen moves the current screen number into previousScreen and calls one of the init methods.
 * Each init method resets shared fields through init, sets the static screenKind and sets ready
 * last. Every tick, update reads GameCanvas.lastKey and routes soft keys and fire to handleAction,
 * which maps the current screen, action and cursor to the next setScreen call; it then runs the
 * navigation or timer for the current screenKind, and paint draws by the same screenKind. Race
 * standings live in static GameCanvas arrays (stageTimes, overallTimes, sprintPoints,
 * mountainPoints). advanceStage moves currentStage on and decides whether the run goes on, is won
 * or is lost. start must run first, because paint's racer and team lookups go through gameData.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.jalvirel.mad.ImageUtil;
import com.jalvirel.mad.MadResource;

/**
 * One instance serves every screen in turn, so each init method must reset whatever the previous
 * screen left in the shared fields.
 */
public final class MenuScreen
{
    /**
     * Number of live entries. addItem raises it for list screens; the dialog, prompt, choice and
     * stage-map inits set it straight to itemCapacity.
     */
    protected int itemCount = 0;
    /**
     * Length of itemChecked, and of items on list screens. addItem and setItemChecked ignore
     * indices at or past it.
     */
    protected int itemCapacity;
    /**
     * Selected entry. handleAction reads it as a menu choice, the language index on screen 12, or
     * the racer index on screen 23.
     */
    protected int cursor = 0;
    /**
     * Running x position of the next cell while paint lays out a dialog grid.
     */
    protected int itemX;
    /**
     * Vertical pen shared by paint and drawHeader. layoutRows reads it as the top of the free
     * space, and the timed scroll reads the value left by the last paint.
     */
    protected int drawY;
    
    /**
     * Loaded by init for every screen. drawHeader draws it only when the space left above the
     * content is at least its height.
     */
    protected Image headerImage;
    /**
     * Its meaning depends on screenKind: a marker drawn beside checked list entries, a frame strip
     * for dialogs, arrow frames for tables and the choice screen, a marker strip on the stage map,
     * or a full picture for splash and message screens.
     */
    private Image itemImage;
    /**
     * On lists, a two-frame scroll-arrow strip. On the choice screen, a six-frame strip picked by
     * team type. On the stage map, the map drawn whole. On screen 2, an extra picture drawn near
     * the top.
     */
    private Image arrowImage;
    /**
     * Offscreen image of the standings table on prompt screens, sized by setMode and filled by
     * renderTable. The choice screen reuses it for the current team's animation sheet.
     */
    private Image rowBuffer;
    /**
     * Per-entry flag. Navigation skips checked entries, and list paint draws markers on both sides
     * of them.
     */
    protected boolean[] itemChecked;
    /**
     * Cleared at the start of init and set at the end of each init method; update and paint do
     * nothing while it is false.
     */
    public boolean ready;
    public boolean visible;

    private String leftLabel;
    private String rightLabel;
    /**
     * Soft keys are handled and drawn only while this is true. init turns it on when at least one
     * label is non-null.
     */
    private boolean active;
    /**
     * Selects which standings table the prompt screen shows (0 to 3). It is set by setMode.
     */
    private int mode = -1;
    /**
     * Index into displayOrder of the racer shown in the table's top row.
     */
    private int scrollOffset;
    /**
     * Passed to Graphics.setColor, which uses only the low 24 bits of the value.
     */
    private int highlightColor = -15584;
    private int lineColor = -5396331;
    /**
     * Racer indices in ranking order, rebuilt by scrollToPlayer from values.
     */
    private int[] displayOrder;
    /**
     * Refers to one of the GameCanvas standings arrays, chosen by setMode. This is a reference
     * assignment, so the table always reads the current results.
     */
    private int[] values;
    /**
     * True for time tables, shown as m:ss:t. Its negation is the flag passed to sortIndices,
     * matching advanceStage: true for points tables, false for times.
     */
    private boolean timeFormat;
    private int listHeight;
    /**
     * fontHeight + 2, set by setMode. The table buffer's height is a whole multiple of it.
     */
    private int rowHeight;
    /**
     * Text that drawHeader wraps and draws above the screen's content. Null means no text block.
     */
    protected String message;

    /**
     * Static, so the screen number outlives any single init. handleAction switches on it.
     */
    private static int currentScreen;
    /**
     * The screen active before the last setScreen. Screens 9, 13, 25 and 39 read it to decide
     * where to go back to or what to show.
     */
    private static int previousScreen;
    /**
     * Static selector for the update and paint branches, set by each init method before it calls
     * init.
     */
    protected static int screenKind;
    private String[] items;
    /**
     * Number of list entries that fit above the soft keys.
     */
    private int pageSize;
    /**
     * Index of the first visible list entry. navigateList moves it by one row at a time.
     */
    private int topIndex;
    /**
     * Pixels between dialog cells, both across and down.
     */
    private int itemGap;
    /**
     * When true, a dialog shows only the selected frame and left/right navigation is skipped.
     */
    boolean singleRow;
    /**
     * Affects drawing only. handleSoftKeys ignores it, so a hidden soft key (splash screens) still
     * acts.
     */
    private boolean softKeysShown;
    /**
     * -1 means none. 0 means the left soft key or fire was pressed, and 1 means the right soft key
     * or the end of a timed scroll. While soft keys are active, update treats any other value as
     * pending and runs handleAction.
     */
    public int action;
    /**
     * font.getHeight() + 2. It is reserved at the bottom whenever soft keys are active.
     */
    public int softKeyHeight;
    private int listWidth;
    /**
     * Y of the table's top edge, just under the title lines.
     */
    private int listTop;
    /**
     * Y of the table's bottom edge, listTop plus the buffer height.
     */
    private int listBottom;
    /**
     * Animation counter for the choice preview. frame % 3 picks one of three 30-pixel cells.
     */
    private int frame;
    /**
     * Timestamp shared by the timed scroll, the splash timeout and the choice animation. Each
     * screen kind resets it for its own use.
     */
    private long startTime;
    /**
     * Wrapped text lines. drawHeader overwrites them when message is set, and choice and stage-map
     * paint rewrap them every frame.
     */
    protected String[] lines;
    private int elapsedTenths;
    /**
     * Vertical offset of the scrolling text. It starts at 0, with the text's top at the bottom
     * edge of the visible area, and decreases by one per step.
     */
    protected int scrollPixels;
    /**
     * Unlock counter. Screen 22 checks (disables) mode entries from this index upward; screen 29
     * raises it when a run is won, and screen 6 checks its third entry while it is zero.
     */
    public static int levelCount = 5;

    /**
     * 0 for the random single stage, 1 for the run started from screen 21, and 2 to 6 for the
     * modes listed on screen 22.
     */
    public static int gameMode = 1;
    private GameCanvas gameData;

    /**
     * Must be called before any screen is shown, because paint dereferences gameData for racer
     * names, team texts and path points.
     */
    public final void start()
    {
        this.gameData = TDF.game;
        // The first screen number comes from GameCanvas.delay.
        setScreen(GameCanvas.delay);
    }

    /**
     * Zeroes all three standings for every racer. It is indexed by overallTimes.length, so
     * sprintPoints and mountainPoints must be at least that long. Elsewhere, overallTimes[0] == 0
     * is read as "no run results yet".
     */
    final void clearResults()
    {
        for (int i = 0; i < GameCanvas.overallTimes.length; i++)
        {
            GameCanvas.overallTimes[i] = 0;
            GameCanvas.sprintPoints[i] = 0;
            GameCanvas.mountainPoints[i] = 0;
        }
    }

    /**
     * Linear scan of the stage table from 'from' upward. Each stage takes three ints in
     * Level.levels and its type is the third, so stage 4's type is at index 14. Returns -1 when
     * no later stage has that type, including when 'from' is already at or past Level.levelCount.
     */
    public static final int findStage(int from, int type)
    {
        for (int stage = from; stage < Level.levelCount; ++stage)
            if (type == Level.levels[stage * 3 + 2])
                return stage;
        return -1;
    }

    // Returns 0 when another stage follows, 1 when the mode is won, otherwise 2.
    public static final int advanceStage()
    {
        int result;
        int next;
        // The labelled blocks only give exits: break found, break stepped and the plain switch
        // breaks all reach a return of result, so the outcome is simply the last value assigned to
        // result. A gameMode with no case, such as 0, returns 2 without moving currentStage.
        stepped:
        {	result = 2;
            found:
            {
                switch (gameMode)
                {
                    case 1:
                        // Modes 1 and 5 step through every stage in order. With Level.levelCount
                        // 5, stage 3 steps to 4 and returns 0; at stage 4 the run ends. Mode 1
                        // then returns 1 whatever the standings.
                        if (GameCanvas.currentStage < Level.levelCount - 1)
                        {
                            ++GameCanvas.currentStage;
                            result = 0;
                            return result;
                        }
                        result = 1;
                        return result;

                    case 2:
                        // Mode 2 jumps to the nearest later stage whose type is 1 or 2. Example:
                        // from stage 2, with the next type-1 stage at 5 and the next type-2 stage
                        // at 4, the run moves to 4.
                        next = findStage(GameCanvas.currentStage + 1, 1);
                        int other = findStage(GameCanvas.currentStage + 1, 2);
                        if (next == -1)
                        {
                            next = other;
                        }
                        else if (other != -1)
                        {
                            next = Math.min(next, other);
                        }
                        if (next != -1)
                        {
                            GameCanvas.currentStage = next;
                            result = 0;
                            break found;
                        }
                        // The run is won only when the player leads the mountain points.
                        // Otherwise it falls through with result still 2.
                        if (GameCanvas.playerRacer == GameCanvas.sortIndices(GameCanvas.mountainPoints, true)[0])
                        {
                            result = 1;
                        }
                        break;

                    case 3:
                        // Mode 3 visits only type-0 stages, and at the end wins only if the player
                        // leads the sprint points.
                        next = findStage(GameCanvas.currentStage + 1, 0);
                        if (next != -1)
                        {
                            GameCanvas.currentStage = next;
                            result = 0;
                            break found;
                        }
                        if (GameCanvas.playerRacer == GameCanvas.sortIndices(GameCanvas.sprintPoints, true)[0])
                        {
                            result = 1;
                        }
                        break;

                    case 4:
                        // Finds the index of the smallest time in stageTimes, taking the first one
                        // on ties. The player continues only while holding that index; otherwise
                        // result stays 2.
                        next = 0;
                        for (int i = 0; i < GameCanvas.stageTimes.length; ++i)
                        {
                            if (GameCanvas.stageTimes[next] > GameCanvas.stageTimes[i])
                            {
                                next = i;
                            }
                        }

                        if (next == GameCanvas.playerRacer)
                        {
                            if (GameCanvas.currentStage < Level.levelCount - 1)
                            {
                                ++GameCanvas.currentStage;
                                result = 0;
                                break stepped;
                            }
                            result = 1;
                        }
                        break;

                    case 5:
                        if (GameCanvas.currentStage < Level.levelCount - 1)
                        {
                            ++GameCanvas.currentStage;
                            result = 0;
                            return result;
                        }
                        // At the last stage, mode 5 wins only if the player heads the overall
                        // times sorted with the false flag, the same ordering scrollToPlayer uses
                        // for time tables.
                        if (GameCanvas.playerRacer == GameCanvas.sortIndices(GameCanvas.overallTimes, false)[0])
                        {
                            result = 1;
                        }
                        break;

                    case 6:
                        // Mode 6 continues only while the player's overall time stays below
                        // 900000. With currentStage already at 9 or above, the player still under
                        // the limit wins (1).
                        if (GameCanvas.overallTimes[GameCanvas.playerRacer] < 900000)
                        {
                            if (GameCanvas.currentStage < 9)
                            {
                                ++GameCanvas.currentStage;
                                result = 0;
                                break stepped;
                            }
                            result = 1;
                        }
                }

                return result;
            }            return result;
        }
        return result;
    }

    /**
     * Shared reset behind every init method. The callers set screenKind before calling it and set
     * ready after filling in their own fields.
     */
    public final void init(int capacity, String left, String right, String text)
    {
        ready = false;
        visible = true;
        itemCapacity = capacity;
        itemCount = 0;
        cursor = 0;
        // A fresh array per screen, so checked flags never carry over from the previous screen.
        itemChecked = new boolean[capacity];
        message = text;
        headerImage = GameCanvas.loadImage(216);
        // Turns soft keys off and clears action. setActive then turns them back on only when there
        // is a label to show.
        resetSoftKeys();
        if (left == null && right == null)
        {
            setActive(false);
        }
        else
        {
            setActive(true);
        }

        // Labels are stored even when both are null; drawSoftKeys and handleSoftKeys test each one
        // separately.
        setSoftKeys(left, right);
    }

    /**
     * Builds a vertical text list. Entries are added afterwards with addItem, up to capacity.
     */
    public final void initList(int capacity, String left, String right, String text)
    {
        screenKind = 0;
        init(capacity, left, right, text);
        items = new String[capacity];
        itemImage = GameCanvas.loadImage(221);
        topIndex = 0;
        // Rows that fit above the soft keys, each fontHeight + 1 tall. Example: screenHeight 208,
        // softKeyHeight 14 and fontHeight 13 give 194 / 14 = 13 rows.
        pageSize = (GameCanvas.screenHeight - softKeyHeight) / (GameCanvas.fontHeight + 1);
        if (pageSize > itemCount)
        {
            arrowImage = GameCanvas.loadImage(224);
        }
        ready = true;
    }

    /**
     * Entries past capacity are dropped silently. Each new entry starts unchecked, so
     * setItemChecked must come after the addItem calls.
     */
    public final void addItem(String text)
    {
        if (itemCount >= itemCapacity)
        {
            return;
        }

        items[itemCount] = text;
        itemChecked[itemCount] = false;
        ++itemCount;
    }

    /**
     * All capacity entries exist at once as equal-width frames of one image strip. selected sets
     * the starting cursor, and gap spaces the grid cells.
     */
    public final void initDialog(int capacity, boolean oneRow, int imageId, int selected, String left, String right, String text, int gap)
    {
        screenKind = 1;
        init(capacity, left, right, text);
        itemCount = itemCapacity;
        singleRow = oneRow;
        cursor = selected;
        itemGap = gap;
        itemImage = GameCanvas.loadImage(imageId);
        ready = true;
    }

    /**
     * setMode(0) gives the table a layout and a buffer straight away. setScreen follows with the
     * real mode, player scroll and table render.
     */
    public final void initPrompt(int capacity, String left, String right)
    {
        screenKind = 2;
        init(capacity, left, right, null);
        itemCount = itemCapacity;
        itemImage = GameCanvas.loadImage(223);
        arrowImage = GameCanvas.loadImage(222);
        setMode(0);
        ready = true;
    }

    /**
     * Sorts the racers by the current table, then picks a scroll offset that puts the player's row
     * near the middle of the visible rows.
     */
    public final void scrollToPlayer()
    {
        displayOrder = GameCanvas.sortIndices(values, !timeFormat);

        int position;
        for (position = 0; position < displayOrder.length; ++position)
        {
            if (displayOrder[position] == GameCanvas.playerRacer)
            {
                break;
            }
        }

        // How many whole rows the table buffer holds.
        int visibleRows = rowBuffer.getHeight() / rowHeight;
        int first;
        // Centres the player, then clamps to the valid range. With 21 racers and 8 visible rows:
        // position 15 gives 11; position 19 gives 15, clamped to 13; position 2 gives -2, clamped
        // to 0.
        if ((first = position - visibleRows / 2) < 0)
        {
            first = 0;
        }
        else if (first > displayOrder.length - visibleRows)
        {
            first = displayOrder.length - visibleRows;
        }

        scrollOffset = first;
    }

    /**
     * Draws the visible part of the standings into rowBuffer offscreen, so paint only copies the
     * image. It must run again after scrollOffset, values or displayOrder change, which is why
     * update calls it on every up or down key.
     */
    private final void renderTable()
    {
        boolean abbreviate = false;
        Image buffer = rowBuffer;
        Graphics gfx = buffer.getGraphics();
        gfx.setFont(GameCanvas.font);
        // The rank column is wide enough for a two-digit rank plus 2 pixels; names start 2 pixels
        // further right.
        int rankWidth = GameCanvas.font.stringWidth("20") + 2;
        int nameX = rankWidth + 2;
        int x = 0;
        int y = 0;
        int stripWidth = nameX;
        int bufferHeight = buffer.getHeight();
        // A strip in the highlight colour behind the rank column, with white over the rest of the
        // buffer.
        gfx.setColor(highlightColor);
        gfx.fillRect(0, 0, stripWidth, bufferHeight);
        x += stripWidth;
        y = 0;
        gfx.setColor(16777215);
        gfx.fillRect(x, y, buffer.getWidth() - stripWidth, bufferHeight);
        int rowY = 0;
        gfx.setColor(0);
        // The table is built for 21 racers. The loop also stops once the next row would start
        // below the buffer.
        int rowCount = 21 - scrollOffset;
        // Measures a sample row of full name plus time. If that is wider than the screen, every
        // name is shortened to its first six characters followed by a period.
        if (nameX + 2 + GameCanvas.font.stringWidth("Y. Mussawu 88:88:88") > GameCanvas.screenWidth)
        {
            abbreviate = true;
        }

        for (int row = 0; row < rowCount; ++row)
        {
            int player = displayOrder[row + scrollOffset];
            gfx.setColor(8355711);
            gfx.fillRect(1, rowY + 1, rankWidth, rowHeight - 1);
            String rank = String.valueOf(row + scrollOffset + 1);
            gfx.setColor(16777215);
            GameCanvas.drawText(gfx, rank, (rankWidth - GameCanvas.font.stringWidth(rank) >> 1) + 2, rowY + 2, Graphics.TOP | Graphics.LEFT);
            x = nameX;
            // The player's own row gets a coloured band from the name column to the right edge.
            if (player == GameCanvas.playerRacer)
            {
                gfx.setColor(2133967);
                gfx.fillRect(x, rowY, listWidth - nameX, rowHeight);
            }

            x += 2;
            String name;
            if (abbreviate)
            {
                name = GameCanvas.getText(gameData.racerNameIds[player]).substring(0, 6) + ".";
            }
            else
            {
                name = GameCanvas.getText(gameData.racerNameIds[player]);
            }

            gfx.setColor(0);
            GameCanvas.drawText(gfx, name, x, rowY + 2, Graphics.TOP | Graphics.LEFT);
            String value;
            if (timeFormat)
            {
                // Times are in milliseconds. 125430 gives minutes 2, seconds 5430 / 1000 = 5 and
                // tenths 430 / 100 = 4, shown as "2:05:4".
                int time = values[player];
                int minutes = time / 60000;
                int seconds = time % 60000 / 1000;
                int tenths = time % 1000 / 100;
                value = minutes + ":" + (seconds < 10 ? "0" : "") + seconds + ":" + tenths;
            }
            else
            {
                value = String.valueOf(values[player]);
            }

            // The value is right-aligned against the buffer edge.
            GameCanvas.drawText(gfx, value, buffer.getWidth() - 1, rowY + 2, Graphics.TOP | Graphics.RIGHT);
            rowY += rowHeight;
            if (rowY >= bufferHeight)
            {
                break;
            }
        }

        // Draws a separator under every row boundary down to the buffer's bottom. The do-while
        // draws at least one line even when the buffer is shorter than a row.
        int lineY = 0;
        x = nameX;
        int lineLength = buffer.getWidth() - x;
        gfx.setColor(lineColor);

        do
        {
            lineY += rowHeight;
            gfx.drawLine(x, lineY, x + lineLength, lineY);
        }
        while (lineY < buffer.getHeight());
    }

    /**
     * Points the table at one of four standings arrays and sets its title, then recomputes the
     * layout and allocates a new row buffer. A mode outside 0 to 3 keeps the previous title and
     * values but still redoes the layout.
     */
    public final void setMode(int newMode)
    {
        mode = newMode;

        switch (mode)
        {
            case 0:
                // Mode 0 adds the current stage's name under the heading, from the same text range
                // (50 + stage) that the stage map uses.
                message = GameCanvas.getText(82) + "\n" + GameCanvas.getText(50 + GameCanvas.currentStage);
                values = GameCanvas.stageTimes;
                timeFormat = true;
                break;

            case 1:
                message = GameCanvas.getText(83);
                values = GameCanvas.overallTimes;
                timeFormat = true;
                break;

            case 2:
                message = GameCanvas.getText(84);
                values = GameCanvas.sprintPoints;
                timeFormat = false;
                break;

            case 3:
                message = GameCanvas.getText(85);
                values = GameCanvas.mountainPoints;
                timeFormat = false;
                break;
        }

        this.listWidth = GameCanvas.screenWidth;
        this.listHeight = GameCanvas.screenHeight;
        // The title wraps to the screen width minus 4 pixels of margin.
        this.lines = GameCanvas.wrapText(message, GameCanvas.screenWidth - 4);
        // Layout example: fontHeight 13, softKeyHeight 15, screenHeight 208 and two title lines
        // give titleHeight 27 and listTop 28. The footer is 28, so space = 208 - 28 - 29 = 151,
        // tableHeight = 15 * 10 = 150 and listBottom = 178.
        int titleHeight = this.lines.length * GameCanvas.fontHeight + 1;
        int footerHeight = this.softKeyHeight + GameCanvas.fontHeight;
        this.listTop = titleHeight + 1;
        this.rowHeight = GameCanvas.fontHeight + 2;
        int space = this.listHeight - this.listTop - (footerHeight + 1);
        int tableHeight = this.rowHeight * (space / this.rowHeight);
        this.listBottom = this.listTop + tableHeight;
        // The height is rounded down to whole rows, so the rows tile the buffer exactly and
        // renderTable's row count matches the scroll limit in update.
        this.rowBuffer = Image.createImage(this.listWidth, tableHeight);
    }

    /**
     * Scrolling text screen. The text goes into lines rather than message, so drawHeader leaves it
     * alone, and update moves it up until it has passed out of view.
     */
    public final void initTimed(int capacity, String left, String right, String text)
    {
        screenKind = 3;
        init(capacity, left, right, null);
        startTime = GameCanvas.now();
        scrollPixels = 0;
        lines = GameCanvas.wrapText(text, GameCanvas.screenWidth - 4);
        ready = true;
    }

    /**
     * The racer-choice screen has 21 entries. rowBuffer is used here for the animation sheet of the
     * current group, and each group of three entries shares one sheet (cursor / 3).
     */
    public final void initChoice(int capacity, String left, String right)
    {
        screenKind = 4;
        init(capacity, left, right, null);
        itemCount = itemCapacity;
        itemImage = GameCanvas.loadImage(223);
        arrowImage = GameCanvas.loadImage(222);
        // Starts on the first team's sheet, matching a cursor of 0. update reloads it whenever the
        // cursor moves.
        rowBuffer = GameCanvas.loadImage(GameCanvas.teamSheetIds[0]);
        ready = true;
    }

    /**
     * Stage map screen. paint shows the current stage's text, the map and a marker placed from
     * pathPoints.
     */
    public final void initScreen(int capacity, String left, String right)
    {
        screenKind = 5;
        init(capacity, left, right, null);
        itemCount = itemCapacity;
        itemImage = GameCanvas.loadImage(228);
        arrowImage = GameCanvas.loadImage(227);
        ready = true;
    }

    /**
     * Splash picture. The left label makes the soft keys active, so a soft key still acts, but
     * softKeysShown = false keeps the label from being drawn.
     */
    public final void initImage(int imageId)
    {
        screenKind = 7;
        init(0, GameCanvas.getText(19), null, null);
        this.softKeysShown = false;
        elapsedTenths = 0;
        startTime = GameCanvas.now();
        itemImage = GameCanvas.loadImage(imageId);
        ready = true;
    }

    /**
     * End-of-run message. The text goes into lines, and itemImage supplies the picture that paint
     * puts above it.
     */
    public final void initMessage(String text)
    {
        screenKind = 8;
        init(0, GameCanvas.getText(19), null, null);
        softKeysShown = true;
        lines = GameCanvas.wrapText(text, GameCanvas.screenWidth - 4);
        elapsedTenths = 0;
        startTime = GameCanvas.now();
        itemImage = GameCanvas.loadImage(226);
        ready = true;
    }

    /**
     * Indices at or past capacity are ignored. A negative index still reaches the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setItemChecked(int index, boolean checked)
    {
        if (index >= itemCapacity)
        {
            return;
        }

        itemChecked[index] = checked;
    }

    /**
     * Takes (height, order) pairs and keeps rows in array order while their total height fits the
     * space below drawY, less the soft keys when they are active. The first row that does not fit
     * is dropped along with every row after it. Returns [count, totalHeight, offset of each kept
     * row], where a row's offset is the sum of the heights of kept rows with a smaller order.
     */
    public final int[] layoutRows(int[] rows)
    {
        int total = 0;
        int avail = GameCanvas.screenHeight - drawY;
        if (active)
        {
            avail -= softKeyHeight;
        }
        int count = 0;
        for (int i = 0; i < rows.length; i += 2)
        {
            total += rows[i];
            if (total > avail)
            {
                total -= rows[i];
                break;
            }
            count++;
        }
        // Two header slots plus one offset per kept row. Java zero-fills the array, so the offsets
        // start at 0 before the sums are added.
        int[] sorted = new int[count + 2];

        // rows are (height, order) pairs; each offset sums the heights of the rows ordered before it
        for (int i = 0; i < count; i++)
        {
            for (int j = 0; j < count; j++)
            {
                if (rows[(j << 1) + 1] < rows[(i << 1) + 1])
                {
                    sorted[2 + i] += rows[j << 1];
                }
            }
        }
        sorted[0] = count;
        sorted[1] = total;
        return sorted;
    }

    /**
     * Enters a screen by number. Screen numbers without a case change nothing but currentScreen
     * and previousScreen.
     */
    public final void setScreen(int screen)
    {
        // The old screen is kept so that back actions and some screens (9, 13, 25, 39) can return
        // to or depend on where they came from.
        previousScreen = currentScreen;
        currentScreen = screen;

        switch (screen)
        {
            case 25:
                // Screens 26 to 29 as previousScreen give table modes 0 to 3. Any other value
                // leaves setMode's switch unmatched.
                setMode(previousScreen - 26);
                // The message argument is read before initTimed runs init, which clears message to
                // null. The title text built by setMode therefore survives as the scrolling lines.
                initTimed(0, GameCanvas.getText(19), GameCanvas.getText(18), message);
                break;
            case 24:
                // The right label depends on whether any run results exist yet; the same test
                // picks the back target in handleAction.
                if (GameCanvas.overallTimes[0] == 0)
                {
                    initScreen(Level.levelCount, GameCanvas.getText(19), GameCanvas.getText(18));
                }
                else
                {
                    initScreen(Level.levelCount, GameCanvas.getText(19), GameCanvas.getText(99));
                }
                break;
            case 23:
                initChoice(21, GameCanvas.getText(19), GameCanvas.getText(18));
                break;
            case 22:
                // With a saved record 3, an extra entry is put at the top. Every mode entry then
                // sits one index lower, and handleAction subtracts 1 from the cursor to match.
                if (GameCanvas.hasRecord(3))
                {
                    initList(6, GameCanvas.getText(19), GameCanvas.getText(18), null);
                    addItem(GameCanvas.getText(33));
                    addItem(GameCanvas.getText(72));
                    addItem(GameCanvas.getText(73));
                    addItem(GameCanvas.getText(74));
                    addItem(GameCanvas.getText(75));
                    addItem(GameCanvas.getText(76));

                    // Checks the mode entries at positions levelCount to 4. Example: levelCount 2
                    // checks positions 2, 3 and 4, which are indices 3, 4 and 5 here because of
                    // the extra top entry. With the default of 5, nothing is checked.
                    for (int level = levelCount; level < 5; ++level)
                    {
                        setItemChecked(level + 1, true);
                    }
                }
                else
                {
                    initList(5, GameCanvas.getText(19), GameCanvas.getText(18), null);
                    addItem(GameCanvas.getText(72));
                    addItem(GameCanvas.getText(73));
                    addItem(GameCanvas.getText(74));
                    addItem(GameCanvas.getText(75));
                    addItem(GameCanvas.getText(76));

                    for (int level = levelCount; level < 5; ++level)
                    {
                        setItemChecked(level, true);
                    }
                }
                break;
            case 21:
                gameMode = 1;
                // With a saved record 2, a second entry offers to continue it (screen 31).
                if (GameCanvas.hasRecord(2))
                {
                    initList(2, GameCanvas.getText(19), GameCanvas.getText(18), null);
                    addItem(GameCanvas.getText(2));
                    addItem(GameCanvas.getText(33));
                }
                else
                {
                    initList(1, GameCanvas.getText(19), GameCanvas.getText(18), null);
                    addItem(GameCanvas.getText(2));
                }
                break;
            case 20:
                initList(1, GameCanvas.getText(19), GameCanvas.getText(18), null);
                addItem(GameCanvas.getText(18));
                break;
            case 18:
                // Screens 16 to 18 list the five stored high scores after sorting them in place.
                // With no right label, only the left soft key or fire acts.
                GameCanvas.sortDescending(GameCanvas.highSprintPoints);
                initList(5, GameCanvas.getText(19), null, null);

                for (int i = 0; i < 5; ++i)
                {
                    addItem(String.valueOf(GameCanvas.highSprintPoints[i]));
                }
                break;
            case 17:
                GameCanvas.sortDescending(GameCanvas.highMountainPoints);
                initList(5, GameCanvas.getText(19), null, null);

                for (int i = 0; i < 5; ++i)
                {
                    addItem(String.valueOf(GameCanvas.highMountainPoints[i]));
                }
                break;
            case 16:
            {
                int i;
                int time;
                int minutes;
                int seconds;
                GameCanvas.sortDescending(GameCanvas.highTimes);
                initList(5, GameCanvas.getText(19), null, null);

                for (i = 0; i < 5; ++i)
                {
                    time = GameCanvas.highTimes[i];
                    minutes = time / 60000;
                    seconds = time % 60000 / 1000;
                    int tenths = time % 1000 / 100;
                    // The same m:ss:t conversion as renderTable, with a leading space.
                    addItem(" " + minutes + ":" + (seconds < 10 ? "0" : "") + seconds + ":" + tenths);
                }
                break;
            }
            case 15:
                initList(3, GameCanvas.getText(19), GameCanvas.getText(18), null);
                addItem(GameCanvas.getText(96));
                addItem(GameCanvas.getText(97));
                addItem(GameCanvas.getText(98));
                break;
            case 14:
                // About text followed by the MIDlet-Version application property.
                String about = GameCanvas.getText(87) + "\n\n" + "(v" + GameCanvas.midlet.getAppProperty("MIDlet-Version") + ")";
                initTimed(0, GameCanvas.getText(19), null, about);
                break;
            case 13:
                // Two-frame single-row dialog. The starting selection is 1 when bit 0 of
                // soundFlags is set, otherwise 0.
                initDialog(2, true, 219, (GameCanvas.soundFlags & 1) != 0 ? 1 : 0, GameCanvas.getText(23), GameCanvas.getText(24), GameCanvas.getText(25), 0);
                break;
            case 12:
                // Six-frame grid with a 2-pixel gap. The cursor becomes the language index in
                // handleAction.
                initDialog(6, false, 220, 0, GameCanvas.getText(19), GameCanvas.getText(13), null, 2);
                break;
            case 11:
                initList(1, GameCanvas.getText(19), GameCanvas.getText(18), null);
                addItem(GameCanvas.getText(15));
                break;
            case 9:
                initList(0, GameCanvas.getText(7), GameCanvas.getText(8), GameCanvas.getText(38));
                break;
            case 8:
                initTimed(0, GameCanvas.getText(19), null, GameCanvas.getText(129));
                break;
            case 7:
                initList(2, GameCanvas.getText(19), GameCanvas.getText(18), null);
                addItem(GameCanvas.getText(21));
                addItem(GameCanvas.getText(22));
                break;
            case 6:
                initList(3, GameCanvas.getText(19), GameCanvas.getText(18), null);
                addItem(GameCanvas.getText(30));
                addItem(GameCanvas.getText(31));
                addItem(GameCanvas.getText(32));
                // The third entry stays unselectable until levelCount has been raised above zero.
                if (levelCount <= 0)
                {
                    setItemChecked(2, true);
                }
                break;
            case 5:
                initList(6, GameCanvas.getText(19), null, null);
                addItem(GameCanvas.getText(0));
                addItem(GameCanvas.getText(5));
                addItem(GameCanvas.getText(14));
                addItem(GameCanvas.getText(6));
                addItem(GameCanvas.getText(20));
                addItem(GameCanvas.getText(13));
                GameCanvas.playSoundIfEnabled(0);
                break;
            case 2:
                initImage(218);
                // Replaces the arrow strip with a second picture, which paint draws near the top
                // only on screen 2.
                arrowImage = GameCanvas.loadImage(216);
                break;
            case 1:
                initImage(215);
                break;
            case 0:
                initImage(214);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
                // The first table (26) gets a different right label from the other three.
                String softKey = currentScreen == 26 ? GameCanvas.getText(99) : GameCanvas.getText(18);
                // Order matters: initPrompt resets shared state, setMode picks the table and
                // allocates rowBuffer, scrollToPlayer builds displayOrder, and renderTable needs
                // both.
                initPrompt(Level.levelCount, GameCanvas.getText(19), softKey);
                setMode(currentScreen - 26);
                scrollToPlayer();
                renderTable();
                break;
            case 31:
                initList(0, GameCanvas.getText(19), GameCanvas.getText(18), GameCanvas.getText(34));
                break;
            case 32:
                // One description text per mode from 2 upward: gameMode 2 gives 77, and 6 gives
                // 81.
                initTimed(0, GameCanvas.getText(19), GameCanvas.getText(18), GameCanvas.getText(77 + (gameMode - 2)));
                break;
            case 33:
                initList(0, GameCanvas.getText(19), GameCanvas.getText(99), GameCanvas.getText(26));
                break;
            case 34:
                initTimed(0, GameCanvas.getText(19), null, GameCanvas.getText(90));
                break;
            case 35:
                initList(0, GameCanvas.getText(89), GameCanvas.getText(35), GameCanvas.getText(36));
                break;
            case 36:
                switch (gameMode)
                {
                    case 1:
                        GameCanvas.clearRecord(2);
                        // Records the player's final results in the three high-score lists before
                        // saving, then chooses a message by which table the player leads. The
                        // checks run in order, so a later match overrides an earlier one and the
                        // overall times have the final say.
                        GameCanvas.insertScore(GameCanvas.highTimes, GameCanvas.overallTimes[GameCanvas.playerRacer]);
                        GameCanvas.insertScore(GameCanvas.highMountainPoints, GameCanvas.mountainPoints[GameCanvas.playerRacer]);
                        GameCanvas.insertScore(GameCanvas.highSprintPoints, GameCanvas.sprintPoints[GameCanvas.playerRacer]);
                        GameCanvas.saveRecord(GameCanvas.RECORD_LEVEL);
                        String verdict = GameCanvas.getText(91);
                        if (GameCanvas.playerRacer == GameCanvas.sortIndices(GameCanvas.sprintPoints, true)[0])
                        {
                            verdict = GameCanvas.getText(93);
                        }

                        if (GameCanvas.playerRacer == GameCanvas.sortIndices(GameCanvas.mountainPoints, true)[0])
                        {
                            verdict = GameCanvas.getText(94);
                        }

                        if (GameCanvas.playerRacer == GameCanvas.sortIndices(GameCanvas.overallTimes, false)[0])
                        {
                            verdict = GameCanvas.getText(92);
                        }

                        initMessage(verdict);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Every mode from 2 to 6 clears saved record 3 and shows the same text;
                        // only mode 1 updates the high scores.
                        GameCanvas.clearRecord(3);
                        initMessage(GameCanvas.getText(95));
                }
                break;
            case 37:
                initList(0, GameCanvas.getText(19), GameCanvas.getText(18), GameCanvas.getText(34));
                break;
            case 38:
                initList(0, GameCanvas.getText(19), GameCanvas.getText(99), GameCanvas.getText(26));
                break;
            case 39:
                initList(0, GameCanvas.getText(19), GameCanvas.getText(18), GameCanvas.getText(100));
            // Screens 3, 4, 10, 19 and 30, and any unlisted number, make no init call, so the
            // previous screen's fields and ready flag stay in place. Case 39 also falls through to
            // this break after its own initList.
            case 3:
            case 4:
            case 10:
            case 19:
            case 30:
            default:
                break;
            case 40:
                initList(0, GameCanvas.getText(19), null, GameCanvas.getText(3));
        }
    }

    /**
     * Maps the current screen, action and cursor to the next screen. Action 0 is confirm (left
     * soft key or fire) and 1 is back (right soft key, or the end of a timed scroll).
     */
    public final void handleAction()
    {
        switch (currentScreen)
        {
            case 0:
                // The splash screens advance on any action, chaining 0 to 1 to 2 and then to the
                // language dialog.
                if (action != -1)
                {
                    setScreen(1);
                }
                break;

            case 1:
                if (action != -1)
                {
                    setScreen(2);
                }
                break;

            case 2:
                if (action != -1)
                {
                    setScreen(12);
                }
                break;

            case 3:
            case 4:
            case 10:
            case 19:
            case 30:
            default:
                break;

            case 5:
                // Main menu, one entry per target screen. Only the cursor is read here, so either
                // soft key follows the highlighted entry.
                switch (cursor)
                {
                    case 0:
                        setScreen(6);
                        break;

                    case 1:
                        setScreen(7);
                        break;

                    case 2:
                        setScreen(15);
                        break;

                    case 3:
                        setScreen(8);
                        break;

                    case 4:
                        setScreen(34);
                        break;

                    case 5:
                        setScreen(9);
                }
                break;

            case 6:
                if (action == 0)
                {
                    // Every new game starts with zeroed standings, before any mode is chosen.
                    clearResults();
                    switch (cursor)
                    {
                        case 0:
                            gameMode = 0;
                            // The random stage index falls in 0 to Level.levelCount - 1, and the
                            // run skips racer choice, going straight to the stage screen.
                            GameCanvas.currentStage = Math.abs(GameCanvas.random.nextInt()) % Level.levelCount;
                            setScreen(24);
                            break;

                        case 1:
                            setScreen(21);
                            break;

                        case 2:
                            setScreen(22);
                    }
                    break;
                }

                setScreen(5);
                break;

            case 7:
                if (action == 0)
                {
                    switch (cursor)
                    {
                        case 0:
                            setScreen(13);
                            break;

                        case 1:
                            setScreen(14);
                    }
                    break;
                }

                setScreen(5);
                break;

            case 8:
                setScreen(5);
                break;

            case 9:
                if (action == 0)
                {
                    // Quit is confirmed by setting the next game state. Otherwise the previous
                    // screen is rebuilt through setScreen, which also moves previousScreen on.
                    GameCanvas.nextState = GameCanvas.STATE_QUIT;
                }
                else
                {
                    setScreen(previousScreen);
                }
                break;

            case 11:
                if (action == 0)
                {
                    switch (cursor)
                    {
                        case 0:
                            setScreen(15);
                    }
                }
                break;

            case 12:
                if (action == 0)
                {
                    // The cursor is the language index. It is saved before moving on to the sound
                    // dialog.
                    MadResource.setLanguage(cursor);
                    GameCanvas.saveRecord(GameCanvas.RECORD_LEVEL);
                    setScreen(13);
                }
                else
                {
                    setScreen(9);
                }
                break;

            case 13:
                if (action == 0)
                {
                    // Bit 0 of soundFlags switches sound on or off, and the choice is saved either
                    // way.
                    GameCanvas.soundFlags |= 1;
                    GameCanvas.playSoundIfEnabled(0);
                }
                else
                {
                    GameCanvas.soundFlags &= ~1;
                    GameCanvas.silenceSounds();
                }

                GameCanvas.saveRecord(GameCanvas.RECORD_LEVEL);
                // Returns to the options list when reached from there; after the first-run
                // language screen it goes to the main menu.
                if (previousScreen == 7)
                {
                    setScreen(7);
                }
                else
                {
                    setScreen(5);
                }
                break;

            case 14:
                setScreen(7);
                break;

            case 15:
                if (action == 0)
                {
                    switch (cursor)
                    {
                        case 0:
                            setScreen(16);
                            break;

                        case 1:
                            setScreen(17);
                            break;

                        case 2:
                            setScreen(18);
                    }
                }
                else
                {
                    setScreen(5);
                }
                break;

            case 16:
            case 17:
            case 18:
                if (action != -1)
                {
                    setScreen(15);
                }
                break;

            case 20:
                if (action == 0)
                {
                    setScreen(36);
                }
                else
                {
                    setScreen(5);
                }
                break;

            case 21:
                if (action == 0)
                {
                    switch (cursor)
                    {
                        case 0:
                            // cursor is always 0 in this case, so the run starts at stage 0.
                            GameCanvas.currentStage = cursor;
                            setScreen(23);
                            break;

                        case 1:
                            setScreen(31);
                    }
                    break;
                }
                setScreen(6);
                break;

            case 22:
                if (action == 0)
                {
                    if (GameCanvas.hasRecord(3))
                    {
                        if (cursor == 0)
                        {
                            setScreen(37);
                        }
                        else
                        {
                            // Strips the extra top entry, so entry index i maps to gameMode 2 + i
                            // in both layouts.
                            gameMode = 2 + cursor - 1;
                            setScreen(32);
                        }
                    }
                    else
                    {
                        gameMode = 2 + cursor;
                        setScreen(32);
                    }
                }
                else
                {
                    setScreen(6);
                }
                break;

            case 23:
                if (action == 0)
                {
                    // The chosen racer is the one the player rides.
                    GameCanvas.playerRacer = cursor;
                    switch (gameMode)
                    {
                        case 1:
                        case 4:
                        case 6:
                            GameCanvas.currentStage = 0;
                            break;

                        case 2:
                            // Mode 2 starts at the earlier of the first type-1 and first type-2
                            // stages.
                            GameCanvas.currentStage = Math.min(findStage(0, 1), findStage(0, 2));
                            break;

                        case 3:
                            GameCanvas.currentStage = findStage(0, 0);
                            break;

                        // Each rival's overall time starts at 900000 ms plus nextInt() % 10000,
                        // which lies between -9999 and 9999. The player then gets 60000 ms more,
                        // and the run starts at stage 0.
                        case 5:
                            GameCanvas.currentStage = 13;
                            int baseTime = 900000;

                            for (int i = 0; i < GameCanvas.overallTimes.length; ++i)
                            {
                                GameCanvas.overallTimes[i] = baseTime + GameCanvas.random.nextInt() % 10000;
                            }

                            GameCanvas.overallTimes[GameCanvas.playerRacer] += 60000;
                            GameCanvas.currentStage = 0;
                    }

                    setScreen(24);
                }
                else
                {
                    // Back from racer choice returns to whichever list chose the mode.
                    switch (gameMode)
                    {
                        case 0:
                        case 1:
                            setScreen(6);
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            setScreen(22);
                    }
                }
                break;

            case 24:
                if (action == 0)
                {
                    GameCanvas.startTransition(GameCanvas.STATE_GAME, false);
                }                   
                else
                {
                    switch (gameMode)
                    {
                        case 0:
                            setScreen(6);
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Once results exist, backing out asks for confirmation on screen 39
                            // instead of returning to racer choice.
                            if (GameCanvas.overallTimes[0] == 0)
                            {
                                setScreen(23);
                                break;
                            }
                            setScreen(39);
                            break;

                        default:
                            setScreen(5);
                            break;
                    }
                }
                break;

            case 26:
                // Screens 26 to 29 are pages of the results cycle: confirm moves forward, back
                // moves one page back, and from 26 back asks to leave.
                if (action == 0)
                {
                    setScreen(27);
                }
                else
                {
                    setScreen(39);
                }
                break;

            case 27:
                if (action == 0)
                {
                    setScreen(28);
                }
                else
                {
                    setScreen(26);
                }
                break;

            case 28:
                if (action == 0)
                {
                    setScreen(29);
                }
                else
                {
                    setScreen(27);
                }
                break;

            case 29:
                if (action == 0)
                {
                    // A random single stage (mode 0) is not a run, so after its tables the game
                    // returns to the main menu.
                    if (gameMode == 0)
                    {
                        setScreen(5);
                    }
                    else
                    {
                        switch (advanceStage())
                        {
                            case 0:
                                setScreen(35);
                                break;

                            case 1:
                                // A win unlocks the next mode only when played at the current
                                // edge. Winning mode 1 raises levelCount from 0 to 1; winning mode
                                // k raises it only when levelCount equals k - 1, so winning mode 2
                                // at levelCount 1 makes it 2.
                                if (gameMode == 1)
                                {
                                    if (levelCount == 0)
                                    {
                                        ++levelCount;
                                    }
                                }
                                else if (gameMode - 2 + 1 == levelCount)
                                {
                                    ++levelCount;
                                }

                                GameCanvas.saveRecord(GameCanvas.RECORD_LEVEL);
                                setScreen(36);
                                break;

                            case 2:
                                setScreen(40);
                        }
                    }
                }
                else
                {
                    setScreen(28);
                }
                break;

            case 31:
                if (action == 0)
                {
                    GameCanvas.loadRecord(2);
                    setScreen(24);
                }
                else
                {
                    setScreen(21);
                }
                break;

            case 32:
                if (action == 0)
                {
                    setScreen(23);
                }
                else
                {
                    setScreen(22);
                }
                break;

            case 33:
                if (action == 0)
                {
                    setScreen(24);
                }
                else
                {
                    setScreen(39);
                }
                break;

            case 34:
                setScreen(5);
                break;

            case 35:
                // Back saves the run in progress, to record 2 for mode 1 or record 3 for modes 2
                // to 6, before showing the saved notice.
                if (action == 0)
                {
                    setScreen(24);
                }
                else if (gameMode == 1)
                {
                    GameCanvas.saveRecord(2);
                    setScreen(33);
                }
                else if (gameMode >= 2 && gameMode <= 6)
                {
                    GameCanvas.saveRecord(3);
                    setScreen(38);
                }
                break;

            case 36:
                if (action == 0)
                {
                    setScreen(5);
                }
                break;

            case 37:
                if (action == 0)
                {
                    GameCanvas.loadRecord(3);
                    setScreen(24);
                }
                else
                {
                    setScreen(22);
                }
                break;

            case 38:
                if (action == 0)
                {
                    setScreen(24);
                }
                else
                {
                    setScreen(39);
                }
                break;

            case 39:
                if (action == 0)
                {
                    setScreen(6);
                }
                else
                {
                    setScreen(previousScreen);
                }
                break;

            case 40:
                if (action == 0)
                {
                    setScreen(5);
                }
                break;
        }

        // Plays sound 1 after every call, even when the screen did not change.
        GameCanvas.playSoundIfEnabled(1);
    }

    /**
     * Up and down move to the nearest unchecked entry in that direction, and the page scrolls by
     * one row when the cursor leaves it. Lists with fewer than two entries of capacity do not
     * move.
     */
    public final void navigateList()
    {
        if (!visible || itemCapacity <= 1)
        {
            return;
        }

        int previous = cursor;
        if (GameCanvas.lastKey == GameCanvas.ACTION_UP)
        {
            // Stops at the first unchecked entry above. If every entry above is checked, the loop
            // ends at index 0.
            while (cursor > 0)
            {
                --cursor;

                if (!itemChecked[cursor])
                {
                    break;
                }
            }

            if (cursor < 0)
            {
                cursor = previous;
            }

            if (cursor - topIndex < 0)
            {
                --topIndex;
                if (topIndex < 0)
                {
                    topIndex = 0;
                }
            }
        }
        else if (GameCanvas.lastKey == GameCanvas.ACTION_DOWN)
        {
            while (cursor < itemCount - 1)
            {
                ++cursor;
                if (!itemChecked[cursor])
                {
                    break;
                }
            }

            // If the walk reached the end on a checked entry, the cursor goes back to where it
            // started.
            if (itemChecked[cursor])
            {
                cursor = previous;
            }

            if (cursor - topIndex >= pageSize)
            {
                ++topIndex;
                if (topIndex >= itemCount)
                {
                    topIndex = itemCount - 1;
                }
            }
        }
    }

    /**
     * Left and right wrap around the ends and skip at most one checked neighbour. Example: with 6
     * entries and the cursor at 0, left gives 5, and 4 if entry 5 is checked.
     */
    public final void navigateGrid()
    {
        if (!visible || itemCapacity <= 1)
        {
            return;
        }

        if (GameCanvas.lastKey == GameCanvas.ACTION_LEFT)
        {
            --cursor;
            if (cursor < 0)
            {
                cursor = itemCount - 1;
            }

            if (itemChecked[cursor])
            {
                --cursor;
            }

            if (cursor < 0)
            {
                cursor = itemCount - 1;
            }
        }
        else if (GameCanvas.lastKey == GameCanvas.ACTION_RIGHT)
        {
            ++cursor;
            if (cursor >= itemCount)
            {
                cursor = 0;
            }

            if (itemChecked[cursor])
            {
                ++cursor;
            }

            if (cursor >= itemCount)
            {
                cursor = 0;
            }
        }
    }

    /**
     * The order matters. Soft keys are handled first, and everything else is suppressed while a
     * screen transition runs. Fire or a pending action triggers handleAction before
     * navigation, and that call can replace the screen and clear ready.
     */
    public final void update()
    {
        this.handleSoftKeys();
        if (GameCanvas.transition != -1)
        {
            return;
        }

        // Fire is turned into the confirm action. A pending action set during the previous tick
        // (by the splash timer) is also run here while soft keys are active.
        if (GameCanvas.lastKey == GameCanvas.ACTION_JUMP || this.isActive() && action != -1)
        {
            action = 0;
            this.handleAction();
        }

        if (!ready)
        {
            return;
        }

        switch (screenKind)
        {
            case 0:
                navigateList();
                return;

            case 1:
                if (!singleRow)
                {
                    navigateGrid();
                    return;
                }
                return;

            case 2:
                if (GameCanvas.lastKey == GameCanvas.ACTION_UP)
                {
                    if (scrollOffset > 0)
                    {
                        --scrollOffset;
                    }

                    renderTable();
                    return;
                }

                if (GameCanvas.lastKey == GameCanvas.ACTION_DOWN)
                {
                    // Scrolling stops once the last of the 21 rows is visible. With 10 visible
                    // rows, scrollOffset goes no higher than 11.
                    if (scrollOffset + rowBuffer.getHeight() / rowHeight < 21)
                    {
                        ++scrollOffset;
                    }

                    renderTable();
                    return;
                }
                return;

            case 3:
                // Scrolls one pixel each time at least 10 ms have passed. Once the whole
                // text block has moved past the visible area, the screen goes back as if action 1
                // had been pressed.
                if (GameCanvas.now() >= startTime + 10L)
                {
                    startTime = GameCanvas.now();
                    --scrollPixels;
                    // The limit is the text height plus the visible area's height. Example: 5
                    // lines of 13 pixels, screenHeight 208, drawY 60 and softKeyHeight 15 give 65
                    // + 133 = 198 one-pixel steps.
                    if (scrollPixels <= -(lines.length * GameCanvas.fontHeight + GameCanvas.screenHeight - drawY - softKeyHeight))
                    {
                        action = 1;
                        handleAction();
                        return;  
                    }                
                    return;
                }
                return;

            case 4:
                navigateGrid();
                // A higher speed stat shortens the frame interval, so the preview animates
                // faster.
                if (GameCanvas.now() > startTime + 100L - GameCanvas.speedStats[cursor])
                {
                    startTime = GameCanvas.now();
                    ++frame;
                }

                if (GameCanvas.lastKey != GameCanvas.ACTION_LEFT && GameCanvas.lastKey != GameCanvas.ACTION_RIGHT)
                {
                    return;
                }

                // Each team of three racers shares one sheet, so cursor / 3 picks it. The sheet is
                // reloaded on every left or right key.
                rowBuffer = GameCanvas.loadImage(GameCanvas.teamSheetIds[cursor / 3]);
                return;

            case 5:
                return;

            case 6:
            default:
                return;

            case 7:
                // Input is ignored for the first half second, fire is accepted after that, and
                // after a second and a half the screen advances on its own.
                elapsedTenths = (int) (GameCanvas.now() - startTime) / 100;
                if (elapsedTenths < 5)
                {
                    return;
                }

                if (elapsedTenths >= 15 || GameCanvas.lastKey == GameCanvas.ACTION_JUMP)
                {
                    // Setting action to 0 leaves the advance to the next update, which sees the
                    // pending action at its start.
                    startTime = GameCanvas.now();
                    action = 0;
                }
        }
    }

    public final void paint(Graphics g)
    {
        if (!ready)
        {
            return;
        }

        // Reset so that layoutRows and drawHeader measure from the top of the screen.
        drawY = 0;
        int height;
        int yOff;
        switch (screenKind)
        {
            case 0:
            {
                // Space for the visible rows, at most pageSize of them, plus 2 pixels.
                height = (GameCanvas.fontHeight + 1) * (pageSize > itemCount ? itemCount : pageSize) + 2;
                this.drawHeader(g, height);
                drawY += 1;

                int x;
                for (x = topIndex; x < itemCount && x - topIndex < pageSize; ++x)
                {
                    // Checked entries get the marker image on both sides of the centred text, 5
                    // pixels away from it.
                    if (itemChecked[x])
                    {
                        g.drawImage(itemImage, GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(items[x]) / 2 - itemImage.getWidth() - 5, drawY + (GameCanvas.fontHeight - itemImage.getHeight() >> 1), 0);
                        g.drawImage(itemImage, GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(items[x]) / 2 + 5, drawY + (GameCanvas.fontHeight - itemImage.getHeight() >> 1), 0);
                    }

                    g.setColor(16762401);
                    // The selected row gets a bar in the fill colour with black text. A checked
                    // row that is not selected keeps the fill colour for its text, and every other
                    // row is drawn in white.
                    if (x == cursor)
                    {
                        height = GameCanvas.screenWidth - arrowImage.getWidth() - 2;
                        g.fillRect(GameCanvas.screenWidth - height >> 1, drawY - 1, height, GameCanvas.fontHeight + 1);
                        g.setColor(0);
                    }
                    else if (!itemChecked[x])
                    {
                        g.setColor(16777215);
                    }

                    if (items[x] != null)
                    {
                        GameCanvas.drawText(g, items[x], GameCanvas.screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                    }

                    drawY += GameCanvas.fontHeight + 1;
                }

                // Steps back to the last drawn row, so the down arrow lines up with it.
                drawY -= GameCanvas.fontHeight + 1;
                // Frame 0 of the arrow strip shows when entries remain below the page, and frame 1
                // at the top when entries are hidden above.
                if (x < itemCount)
                {
                    GameCanvas.drawFrame(g, arrowImage, 2, 0, Sprite.TRANS_NONE, GameCanvas.screenWidth - (arrowImage.getWidth() >> 1), drawY + (GameCanvas.fontHeight - arrowImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }

                if (topIndex > 0)
                {
                    GameCanvas.drawFrame(g, arrowImage, 2, 1, Sprite.TRANS_NONE, GameCanvas.screenWidth - (arrowImage.getWidth() >> 1), 0 + (GameCanvas.fontHeight - arrowImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }

                return;
            }

            case 1:
            {
                if (itemImage == null)
                {
                    return;
                }

                // A dialog image holds itemCount frames side by side; each frame is its width
                // divided by itemCount.
                int columns = 0;
                yOff = 0;
                itemX = itemGap + itemImage.getWidth() / itemCount;
                drawY += 3;
                if (singleRow)
                {
                    drawHeader(g, itemImage.getHeight());
                    // A single-row dialog draws only the selected frame, centred.
                    itemX = GameCanvas.screenWidth - itemImage.getWidth() / itemCount >> 1;
                    GameCanvas.drawFrame(g, itemImage, itemCount, cursor, Sprite.TRANS_NONE, itemX, drawY, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                int cellWidth = itemImage.getWidth() / itemCount;
                // Columns are capped at 3. Example: frame width 40, screen 176, gap 2 give (176 -
                // 4) / 40 = 4 columns, capped to 3; 6 frames then take 2 rows, and 7 take 3 with 1
                // on the last.
                columns = (GameCanvas.screenWidth - (itemGap << 1)) / cellWidth;
                if (columns > 3)
                {
                    columns = 3;
                }

                int rowCount = itemCount / columns;
                if (itemCount % columns != 0)
                {
                    ++rowCount;
                }

                drawHeader(g, itemImage.getHeight() * rowCount);
                int index = 0;

                for (int row = 0; row < rowCount; ++row)
                {
                    if (row == rowCount - 1)
                    {
                        // The last row holds only the remaining frames and is centred like the
                        // others.
                        columns = itemCount - row * columns;
                    }

                    itemX = GameCanvas.screenWidth - columns * (cellWidth + itemGap) >> 1;

                    for (int col = 0; col < columns; ++col)
                    {
                        GameCanvas.drawFrame(g, itemImage, itemCount, index, Sprite.TRANS_NONE, itemX, drawY, Graphics.TOP | Graphics.LEFT);
                        if (index == cursor)
                        {
                            g.setColor(16777215);
                            g.drawRect(itemX, drawY, itemImage.getWidth() / itemCount - 1, itemImage.getHeight() - 1);
                        }

                        itemX = itemX + (cellWidth + itemGap);
                        ++index;
                    }

                    drawY = drawY + (itemImage.getHeight() + itemGap);
                }
                return;
            }

            case 2:
            {
                height = 0;
                yOff = 0;
                g.setColor(highlightColor);
                g.fillRect(0, 0, listWidth, listHeight - softKeyHeight);
                g.setColor(0);
                g.fillRect(0, listHeight - softKeyHeight, listWidth, softKeyHeight);
                g.setColor(0);
                // Centres the title lines vertically in the band above listTop.
                int textY = (listTop - lines.length * GameCanvas.fontHeight) >> 1;
                GameCanvas.drawLines(g, lines, GameCanvas.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                int y = listTop;
                g.drawImage(rowBuffer, 0, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(lineColor);
                int lineY = listTop;
                g.drawLine(0, lineY, listWidth, lineY);
                lineY = listBottom;
                g.drawLine(0, lineY, listWidth, lineY);
                // Centres the two arrow frames vertically between the table's bottom and the soft
                // keys.
                yOff = GameCanvas.screenHeight - softKeyHeight - (listTop + rowBuffer.getHeight() + 2 + itemImage.getHeight()) >> 1;
                y = listTop + rowBuffer.getHeight() + 1 + yOff;
                // Frames 0 and 1 of a four-frame strip, placed at a quarter and three quarters of
                // the free width. Example: screen 176 and strip width 64 give frame width 16, so x
                // is 160 / 4 = 40 and 160 * 3 / 4 = 120.
                GameCanvas.drawFrame(g, itemImage, 4, 0, Sprite.TRANS_NONE, GameCanvas.screenWidth - (itemImage.getWidth() >> 2) >> 2, y, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawFrame(g, itemImage, 4, 1, Sprite.TRANS_NONE, (GameCanvas.screenWidth - (itemImage.getWidth() >> 2)) * 3 >> 2, y, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(g);
                return;
            }

            case 3:
            {
                this.drawHeader(g, 0);
                // Clips to the area between the header and the soft keys, so the scrolling text
                // disappears at both edges.
                g.setClip(0, drawY, GameCanvas.screenWidth, GameCanvas.screenHeight - drawY - softKeyHeight);
                g.setColor(16777215);
                GameCanvas.drawLines(g, lines, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - softKeyHeight + scrollPixels, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            case 4:
            {
                lines = GameCanvas.wrapText(GameCanvas.getText(gameData.teamTextIds[cursor / 3]), GameCanvas.screenWidth - 4);
                int[] rows = this.layoutRows(new int[]{26, 4, GameCanvas.fontHeight, 1, GameCanvas.fontHeight * lines.length, 0, GameCanvas.fontHeight * 3, 3, arrowImage.getHeight(), 2});
                // drawHeader returns the top of the content block; each row is placed at that top
                // plus its offset from layoutRows.
                int top = this.drawHeader(g, rows[1]);
                g.setColor(16762401);
                g.fillRect(0, drawY, GameCanvas.screenWidth, rows[1]);

                for (int row = 0; row < rows[0]; ++row)
                {
                    drawY = top + rows[2 + row];
                    switch (row)
                    {
                        case 0:
                            // Draws one 30 by 26 cell from the sheet row at y 27, choosing the
                            // column by frame % 3. It is centred, and arrow frames 2 and 3 sit 13
                            // pixels lower on either side.
                            ImageUtil.drawRegion(g, rowBuffer, 30 * (frame % 3), 27, 30, 26, Sprite.TRANS_NONE, (GameCanvas.screenWidth - 30) / 2, drawY, Graphics.TOP | Graphics.LEFT);
                            drawY += 13;
                            GameCanvas.drawFrame(g, itemImage, 4, 2, Sprite.TRANS_NONE, GameCanvas.screenWidth - (itemImage.getWidth() >> 2) >> 2, drawY, Graphics.TOP | Graphics.LEFT);
                            GameCanvas.drawFrame(g, itemImage, 4, 3, Sprite.TRANS_NONE, (GameCanvas.screenWidth - (itemImage.getWidth() >> 2)) * 3 >> 2, drawY, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 1:
                        {
                            g.setColor(8355711);
                            String prefix = "";
                            // The first racer of each group of three gets a prefix text before the
                            // name.
                            if (cursor % 3 == 0)
                            {
                                prefix = GameCanvas.getText(42) + " ";
                            }

                            GameCanvas.drawText(g, prefix + GameCanvas.getText(gameData.racerNameIds[cursor]), GameCanvas.screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }

                        case 2:
                            g.setColor(0);
                            lines = GameCanvas.wrapText(GameCanvas.getText(gameData.teamTextIds[cursor / 3]), GameCanvas.screenWidth - 4);
                            GameCanvas.drawLines(g, lines, GameCanvas.screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 3:
                        {
                            String[] labels = new String[]{GameCanvas.getText(39), GameCanvas.getText(40), GameCanvas.getText(41)};
                            int[] stats = new int[]{GameCanvas.staminaStats[cursor], GameCanvas.speedStats[cursor], GameCanvas.climbingStats[cursor]};
                            height = 0;
                            int width = 0;

                            int j;
                            // The label column is as wide as the widest label plus 4; the bars
                            // fill the rest of the width. The height variable is reused here as
                            // that width.
                            for (j = 0; j < labels.length; ++j)
                            {
                                if ((width = GameCanvas.font.stringWidth(labels[j]) + 4) > height)
                                {
                                    height = width;
                                }
                            }

                            for (j = 0; j < labels.length; ++j)
                            {
                                g.setColor(0);
                                GameCanvas.drawText(g, labels[j], height, drawY, Graphics.TOP | Graphics.RIGHT);
                                this.drawProgressBar(g, height + 4, drawY + 1, GameCanvas.screenWidth - height - 8, GameCanvas.fontHeight - 2, stats[j]);
                                drawY += GameCanvas.fontHeight;
                            }
                            break;
                        }

                        case 4:
                            // One of six frames, picked by the team type of the current group.
                            GameCanvas.drawFrame(g, arrowImage, 6, gameData.teamTypes[cursor / 3], Sprite.TRANS_NONE, (GameCanvas.screenWidth - arrowImage.getWidth() / 6) / 2, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                return;
            }

            case 5:
            {
                lines = GameCanvas.wrapText(GameCanvas.getText(50 + GameCanvas.currentStage), GameCanvas.screenWidth - 4);
                int[] rows = this.layoutRows(new int[]{(lines.length + 1) * GameCanvas.fontHeight, 0, arrowImage.getHeight(), 1});
                int top = this.drawHeader(g, rows[1]);

                for (yOff = 0; yOff < rows[0]; ++yOff)
                {
                    drawY = top + rows[2 + yOff];
                    switch (yOff)
                    {
                        case 0:
                            g.setColor(8355711);
                            GameCanvas.drawLines(g, lines, GameCanvas.screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 1:
                            g.drawImage(arrowImage, GameCanvas.screenWidth - arrowImage.getWidth() >> 1, drawY, 0);
                            // The marker frame is the current stage's frame in a strip of
                            // Level.levelCount frames. Its offset from the map's left edge is read
                            // from pathPoints at 2 * stage for x and 2 * stage + 1 for y.
                            GameCanvas.drawFrame(g, itemImage, Level.levelCount, GameCanvas.currentStage, Sprite.TRANS_NONE, (GameCanvas.screenWidth - arrowImage.getWidth() >> 1) + gameData.pathPoints[GameCanvas.currentStage << 1], drawY + gameData.pathPoints[(GameCanvas.currentStage << 1) + 1], Graphics.TOP | Graphics.LEFT);
                    }
                }
                return;
            }

            case 7:
                // Screen 2 uses a black background with a second picture near the top; the other
                // splash screens are white.
                g.setColor(currentScreen == 2 ? 0 : 16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(itemImage, GameCanvas.screenWidth - itemImage.getWidth() >> 1, GameCanvas.screenHeight - itemImage.getHeight() >> 1, 0);
                if (currentScreen == 2)
                {
                    g.drawImage(arrowImage, GameCanvas.screenWidth - arrowImage.getWidth() >> 1, 10, 0);
                    return;
                }
                return;

            case 8:
            {
                // The picture has the lower order, so it sits above the text even though the text
                // is listed first.
                int[] rows = this.layoutRows(new int[]{this.lines.length * GameCanvas.fontHeight, 1, itemImage.getHeight(), 0});
                int top = this.drawHeader(g, rows[1]);

                for (int i = 0; i < rows[0]; ++i)
                {
                    drawY = top + rows[2 + i];
                    switch (i)
                    {
                        case 0:
                            g.setColor(16777215);
                            GameCanvas.drawLines(g, lines, GameCanvas.screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 1:
                            g.drawImage(itemImage, GameCanvas.screenWidth - itemImage.getWidth() >> 1, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                this.drawSoftKeys(g);
            }
        }
    }

    /**
     * Clears the screen and spreads the free height evenly as gaps around the header text and
     * content. The header image is drawn at the top when it fits. Returns the y where the content
     * block starts, and also draws the soft keys.
     */
    public final int drawHeader(Graphics g, int bottomSpace)
    {
        int topOffset = 0;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawY = GameCanvas.screenHeight;
        int rows = 0;

        // rows counts gaps, not blocks: two for a single block (above and below), three with both
        // text and content.
        if (bottomSpace != 0)
        {
            rows = 2;
            drawY -= bottomSpace;
        }

        if (message != null)
        {
            if (rows == 0)
            {
                rows = 2;
            }
            else
            {
                rows += 1;
            }

            // Overwrites the shared lines field. Screens that keep their own text in lines are
            // initialised with a null message, so this does not replace it.
            lines = GameCanvas.wrapText(message, GameCanvas.screenWidth - 4);
            drawY -= lines.length * GameCanvas.fontHeight;
        }

        if (active)
        {
            drawY -= softKeyHeight;
        }

        if (headerImage != null && drawY >= headerImage.getHeight())
        {
            topOffset = headerImage.getHeight();
            g.drawImage(headerImage, GameCanvas.screenWidth - headerImage.getWidth() >> 1, 0, 0);
            drawY -= topOffset;
        }

        // Example: screen 208, bottomSpace 100, 2 text lines of 13, soft keys 15 and a 40-pixel
        // header leave 27, so gap = 9. The text is drawn at 49 and 84 is returned; content ends at
        // 184, and 184 + 9 = 193 is where the soft keys start.
        if (rows != 0)
        {
            int gap = drawY / rows;
            drawY = topOffset + gap;
            if (message != null)
            {
                g.setColor(16777215);
                GameCanvas.drawLines(g, lines, GameCanvas.screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                drawY = drawY + (lines.length * GameCanvas.fontHeight);
                drawY = drawY + gap;
            }
        }
        else
        {
            // With neither content space nor text, the content starts right under the header
            // image, or at 0.
            drawY = topOffset;
        }

        this.drawSoftKeys(g);
        return drawY;
    }

    private final void drawProgressBar(Graphics g, int x, int y, int maxWidth, int height, int value)
    {
        g.setColor(0);
        g.fillRect(x, y, maxWidth, height);
        g.setColor(16767658);
        // value is a percentage of the inner width; 50 on a 102-wide bar fills 50 pixels.
        int filled = (maxWidth - 2) * value / 100;
        g.fillRect(x + 1, y + 1, filled, height - 2);
    }

    /**
     * The soft-key height is computed even when keys will not be shown; only active decides
     * whether it is reserved.
     */
    final void resetSoftKeys()
    {
        active = false;
        this.softKeysShown = true;
        action = -1;
        softKeyHeight = GameCanvas.font.getHeight() + 2;
    }

    /**
     * A soft key does nothing when its label is null.
     */
    public final void handleSoftKeys()
    {
        if (!active)
        {
            return;
        }

        switch (GameCanvas.lastKey)
        {
            case GameCanvas.ACTION_SOFT_LEFT:
                if (leftLabel != null)
                {
                    action = 0;
                    handleAction();
                    return;
                }
                break;

            case GameCanvas.ACTION_SOFT_RIGHT:
                if (rightLabel != null)
                {
                    action = 1;
                    handleAction();
                }
        }
    }

    public final void drawSoftKeys(Graphics g)
    {
        if (!active || !softKeysShown)
        {
            return;
        }

        // Labels sit on the bottom text row, 4 pixels in from each side.
        int y = GameCanvas.screenHeight - GameCanvas.fontHeight;
        g.setColor(16777215);

        if (leftLabel != null)
        {
            GameCanvas.drawText(g, leftLabel, 4, y, Graphics.TOP | Graphics.LEFT);
        }

        if (rightLabel != null)
        {
            GameCanvas.drawText(g, rightLabel, GameCanvas.screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Enabling clears any pending action, so a stale value is not run by the next update.
     * Disabling leaves action unchanged.
     */
    public final void setActive(boolean enabled)
    {
        active = enabled;

        if (active)
        {
            action = -1;
        }
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * Changes only the labels. Whether the keys act or draw is still decided by active.
     */
    public final void setSoftKeys(String left, String right)
    {
        leftLabel = left;
        rightLabel = right;
    }
}
