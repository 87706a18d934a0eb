/*
 * Builds and drives a tree of menu items on a MIDP canvas. List items own a Vector of children and
 * animate a selection highlight; leaf items draw themselves and turn key, soft-key and touch input
 * into Listener callbacks. Static show and back keep a ten-entry ring of visited menus, with the
 * active one held in current. A separate static modal dialog (open, paint, handleKey,
 * handlePointer) wraps a message, shows up to two options and an optional moving bar, and reports
 * the chosen option with the caller's id. For a list, setBounds must run before draw or any
 * pointer handling, because both read the viewport from state[7..10]; draw then fills the static
 * view fields that the child draw methods read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu item tree with a static navigation history and a modal message dialog.
//
// Static fields held:
//   current   – active root menu
//   stack/stackTop/stackCount – navigation history
//   active/title/optionLeft/optionRight/listener/selectedOption – pop-up overlay
//   itemX/itemY/itemWidth/itemHeight/scrollOffset – last-layout cache (used by touch)

public final class MenuItem
{
    // -----------------------------------------------------------------------
    // Public fields
    // -----------------------------------------------------------------------
    public Object[] data;    // per-type object slots (lists: [title, children, right soft-key item])
    /**
     * Entries 2 to 5 hold pixel values shifted left by 16 (16.16 fixed point), so animate can ease
     * by fractions of a pixel. state[6] is the vertical translation used while drawing and
     * hit-testing.
     */
    public int[] state;   // lists: [style, selectedChild, tgtTop, curTop, tgtHeight, curHeight, scroll, x, y, w, h]

    // -----------------------------------------------------------------------
    // Per-type field size tables: how many entries each type needs in data[] / state[]
    // -----------------------------------------------------------------------
    private static final int[] intSlots = {0, 11, 0, 0, 0, 5, 0, 0, 1, 2, 1};
    /**
     * Both tables are indexed by the type tags declared at the end of the class, and the
     * constructor allocates only the non-empty arrays. For example, LIST (1) gets 11 ints and 3
     * objects, while LABEL (2) gets 1 object and no state array.
     */
    private static final int[] dataSlots = {0, 3, 1, 2, 1, 2, 2, 1, 2, 3, 2};

    // -----------------------------------------------------------------------
    // MenuItem instance fields
    // -----------------------------------------------------------------------
    byte type;         // item type
    MenuItem parent;       // parent item (null for scene roots)
    boolean selected = false;
    boolean skippable = false;  // true for non-interactive labels that skip focus
    /**
     * Position inside the parent list: the sum of the earlier children's heights plus their gaps.
     * Drawing adds viewTop to it, and hit tests add itemY and scrollOffset.
     */
    short offsetY;
    /**
     * Horizontal indent set by addChild, including the arrow indent when the list style asks for
     * it.
     */
    short offsetX;
    /**
     * Graphics anchor bits. contentX reads HCENTER (1) and RIGHT (8), and drawImageItem draws its
     * text only when LEFT (4) is set.
     */
    int alignment;
    /**
     * For lists this holds the left soft-key label index, which handlePointerAt uses to hit-test
     * the soft-key row.
     */
    short labelIndex;   // string index, or -1
    short height = 0;
    short width = 0;
    int id;         // user-defined ID for listener callbacks
    int value;      // user-defined value for listener callbacks
    Listener callback;   // listener for user interaction (may be null)

    // -----------------------------------------------------------------------
    // Static navigation state
    // -----------------------------------------------------------------------
    public static int stackTop = -1;
    /**
     * One less than the number of stored entries, capped at 9. A value of 0 means only one menu is
     * recorded, so back() falls to the root.
     */
    public static int stackCount = -1;
    public static MenuItem[] stack = new MenuItem[10];
    public static Image arrowImage = null; // its width indents children; may be null
    static boolean active = false;         // true while a selection dialog is shown
    static String title;              // current dialog title (identity compared)
    static int optionLeft;          // left  option string index, or -1 if hidden
    static int optionRight;         // right option string index, or -1 if hidden
    static int selectedOption = 0;       // 0 = left selected, 1 = right selected
    static int callbackId;              // listener id for dialog callbacks
    static Listener listener;                // listener for dialog callbacks
    static boolean showBar = false;        // render a progress/load bar inside dialog
    static boolean dirty = false;             // true once dialog has been painted

    // touch hit-test cache (filled by computeLayout(), read during pointer events)
    public static int itemX;
    public static int itemY;
    public static int itemWidth;
    public static int itemHeight;
    /**
     * Copy of the list's state[6]. Hit tests add it to each child's offsetY so touches line up
     * with the scrolled drawing.
     */
    public static int scrollOffset;

    // -----------------------------------------------------------------------
    // Static API
    // -----------------------------------------------------------------------
    public static int iconScale = 6; // divisor applied to the arrowImage width

    // Shared menu viewport (set by draw()).
    public static int viewLeft;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;

    public static MenuItem current = null;

    /** Push <code>m</code> onto the history stack and make it the active menu. */
    public static void show(MenuItem m)
    {
        // Pushing first lets the duplicate check compare against the menu that was on top before
        // this call.
        pushStack(m);
        current = m;
    }

    private static void pushStack(MenuItem m)
    {
        // Showing the menu that is already on top leaves the history unchanged, so repeated show()
        // calls do not create back steps that stay on the same screen.
        if (stackTop > -1 && stack[stackTop] == m) return;
        // Ring buffer: the eleventh push wraps stackTop from 9 to 0 and overwrites the oldest
        // entry.
        stackTop = (stackTop + 1) % 10;
        stackCount++;
        stack[stackTop] = m;
        // The count stops at 9 once the ring is full, so at most nine back steps are possible.
        if (stackCount >= 10) stackCount = 9;
    }

    /** Clear the navigation history stack. */
    public static void clearStack()
    {
        stackCount = -1;
        stackTop = -1;
    }

    /** Back-navigate one step; or reset to <code>root</code> if stack is empty. */
    public static void back(MenuItem root)
    {
        // Zero or less means there is no earlier entry to return to, so the history is reset and
        // the given root becomes current.
        if (stackCount <= 0)
        {
            current = root;
            clearStack();
        }
        else
        {
            stackCount--;
            // Adding 10 before the modulo keeps the index non-negative: stepping back from slot 0
            // lands on slot 9.
            stackTop = (stackTop + 10 - 1) % 10;
            current = stack[stackTop];
        }
        ((Canvas) Main.canvas).repaint();
    }

    /**
     * Open an in-game selection dialog.
     * @param msg          message/title body (as a String)
     * @param opLeft       left option string index, or -1 to hide
     * @param opRight      right option string index, or -1 to hide
     * @param barVisible   true to show the animated progress bar
     * @param id           caller id passed back to the listener
     * @param listener     listener to invoke on confirm
     */
    public static void open(String msg, int opLeft, int opRight, boolean barVisible, int id, Listener listener)
    {
        // The dialog shows from the next repaint; handleKey clears this flag when the dialog
        // closes itself.
        active = true;

        optionLeft = opLeft;
        optionRight = opRight;
        showBar = barVisible;

        callbackId = id;
        // Assigns the static field, which the parameter of the same name shadows.
        MenuItem.listener = listener;

        selectedOption = (opRight == -1) ? 0 : 1; // pre-select right if available
        // Each newly opened dialog starts scrolled to its first line.
        scrollPos = 0;

        // skip re-wrap if title hasn't changed
        int canW = BaristaCanvas.viewWidth;
        // Compares references, not contents: passing the same String object skips the re-wrap,
        // while an equal string in a new object is wrapped again.
        if (title != msg)
        {
            title = msg;
            // The wrap width is 60 px under the view width. The result is read as two shorts per
            // line, so length / 2 serves as the line count in paint and handlePointer.
            titleWrapped = BaristaCanvas.wrapText(canW - 60, msg);
        }
        // Stays false until paint runs and sets it.
        dirty = false;
        ((Canvas) Main.canvas).repaint();
    }

    /**
     * Wrapped-line table for title, with two shorts per line, rebuilt only when open receives a
     * different title object.
     */
    static short[] titleWrapped;

    /**
     * First visible text line. handleKey moves it, and paint and handlePointer pull it back so
     * that no blank space shows below the last line.
     */
    static int scrollPos;
    /**
     * Paint the active dialog box.
     */
    public static void paint(Graphics g)
    {
        int txDy = g.getTranslateX();
        g.translate(-txDy, 0);
        dirty = true;

        int thisWidth = BaristaCanvas.viewWidth;
        int thisHeight = BaristaCanvas.viewHeight;
        System.out.println(new StringBuffer().append("thisWidth ").append(thisWidth).toString());
        int dialogW = thisWidth - 40;
        // Text height plus 4 px. For example, lineHeight 20 with 3 wrapped lines (length 6) gives
        // 20 * 6 / 2 + 4 = 64.
        int dialogH = BaristaCanvas.lineHeight * titleWrapped.length / 2 + 4;

        int dialogX = (thisWidth - dialogW) / 2;
        int dialogY = -g.getTranslateY() + 20;

        int canW = ((Displayable) Main.canvas).getWidth();
        int canH = ((Displayable) Main.canvas).getHeight();

        // When the canvas size differs from trueWidth/trueHeight, the dialog moves down by half
        // the height difference.
        if (canW != BaristaCanvas.trueWidth || canH != BaristaCanvas.trueHeight)
            dialogY += (canH - BaristaCanvas.trueHeight) / 2;

        g.setClip(g.getTranslateX(), g.getTranslateY(), BaristaCanvas.trueWidth, BaristaCanvas.trueHeight);

        // Reserves two lines for the option row, so the example above grows to 104.
        if (optionLeft != -1 || optionRight != -1)
            dialogH += BaristaCanvas.lineHeight * 2;

        // Shrinks the box so it keeps a 40 px margin above the bottom of the view; longer text
        // must then scroll.
        if (dialogY + dialogH + 40 > thisHeight)
            dialogH = thisHeight - dialogY - 40 + 4;

        int textAreaH = dialogH;
        if (optionLeft != -1 || optionRight != -1)
            textAreaH -= BaristaCanvas.lineHeight * 2;

        // clamp scroll so last line is fully visible
        if ((titleWrapped.length / 2 - scrollPos + 1) * BaristaCanvas.lineHeight < textAreaH)
        {
            // Runs when the lines from scrollPos onward, plus one, fit in the text area, and sets
            // scrollPos to the largest useful value. For example, 3 lines at scrollPos 2 with
            // textAreaH 64: (3 - 2 + 1) * 20 = 40 < 64, maxScroll = 4 * 20 - 64 = 16, so scrollPos
            // becomes 0.
            int maxScroll = (titleWrapped.length / 2 + 1) * BaristaCanvas.lineHeight - textAreaH;
            scrollPos = maxScroll / BaristaCanvas.lineHeight;
        }

        // frame
        g.setClip(dialogX - 50, dialogY - 50, dialogW + 100, dialogH + 100);
        // The clip is widened by 50 px on each side first, so frame decoration drawn outside the
        // box is not cut off.
        BaristaCanvas.drawFrame(g, dialogX - 1, dialogY, dialogW + 2, dialogH);

        // text content
        g.setClip(dialogX, dialogY, dialogW, textAreaH);
        // Clipped to the text area alone, so the text never runs into the option row; drawing
        // starts at line scrollPos.
        BaristaCanvas.drawWrapped(g, title, titleWrapped, scrollPos, dialogX + 5, dialogY + 3, dialogW - 10, false);

        g.setClip(0, 0, thisWidth, thisHeight);

        // option labels
        int optY = dialogY + dialogH - BaristaCanvas.lineHeight * 3 / 2;
        // The option row sits one and a half lines above the dialog bottom, inside the two lines
        // reserved earlier.
        int dim1 = 12544269;

        g.setColor(dim1);

        if (optionLeft != -1 && optionRight != -1)
        {
            // two options: left + right
            int leftOptCx = dialogX + ((selectedOption == 0) ? (dialogW / 4) : (dialogW * 3) / 4);
            // A clip a third of the dialog wide is centred on the selected option, so the bar
            // image, drawn from x 0, shows only behind that option.
            g.setClip(leftOptCx - dialogW / 6, 0, dialogW / 3, thisHeight);
            g.drawImage(CoffeeShop.imgBarA, 0, optY, 20);
            g.setClip(0, 0, thisWidth, thisHeight);
            // Anchor 17 is TOP | HCENTER, so each label is centred on its quarter point of the
            // dialog.
            BaristaCanvas.drawText(g, BaristaCanvas.localStrings[optionLeft], dialogX + dialogW / 4, optY, 17);
            BaristaCanvas.drawText(g, BaristaCanvas.localStrings[optionRight], dialogX + (dialogW * 3) / 4, optY, 17);
        }
        else if (optionLeft != -1)
        {
            // single centered option
            g.setClip(dialogX + dialogW / 2 - (dialogW * 4) / 10, 0, (dialogW * 8) / 10, thisHeight);
            // With one option, the highlight clip spans the middle 80 % of the dialog and the
            // label is centred.
            g.drawImage(CoffeeShop.imgBarA, 0, optY, 20);
            g.setClip(0, 0, thisWidth, thisHeight);
            BaristaCanvas.drawText(g, BaristaCanvas.localStrings[optionLeft], dialogX + dialogW / 2, optY, 17);
        }

        // A scrollbar is drawn only when the wrapped text is taller than the text area.
        if (textAreaH < titleWrapped.length / 2 * BaristaCanvas.lineHeight)
        {
            g.setClip(0, 0, thisWidth, thisHeight);
            int totalTextH = titleWrapped.length / 2 * BaristaCanvas.lineHeight - 10;
            // The thumb offset and size scale with the visible fraction. For example, 10 lines at
            // lineHeight 20 with textAreaH 100 gives totalTextH 190; scrollPos 3 puts the thumb 60
            // * 100 / 190 = 31 px down, and it is 10000 / 190 = 52 px tall.
            int offsetY = (scrollPos * BaristaCanvas.lineHeight) * textAreaH / totalTextH;
            int scrollbarH = textAreaH * textAreaH / totalTextH;
            g.setColor(10526816);
            g.fillRect(dialogX + dialogW - 6, dialogY + 10, 3, textAreaH);
            g.setColor(3158016);
            g.fillRect(dialogX + dialogW - 6, dialogY + 10 + offsetY, 3, scrollbarH);
        }

        // progress/load bar
        if (showBar)
        {
            g.setClip(0, 0, thisWidth, thisHeight);
            // The moving segment is a sixth of the dialog width and slides under a clip inset 2 px
            // inside the bar box.
            int barSegment = dialogW / 6;
            int barH = BaristaCanvas.lineHeight / 3;
            int barSoft = 16767065;
            int barHard = 16775643;
            int barY = dialogY + dialogH + 4;
            BaristaCanvas.drawBoxAt(g, dialogX, barY, dialogW, barH + 4, barSoft, barHard, barSoft, 16750877);
            g.setColor(0);
            g.setClip(dialogX + 2, 0, dialogW - 4, thisHeight);
            // The time-based value is masked to 24 bits, scaled, and wrapped to dialogW +
            // barSegment. The segment therefore enters from barSegment px left of the box, crosses
            // it, and starts again.
            int barPos = (int) ((BaristaCanvas.lastTime * thisWidth) & 0xFFFFFFL) / 2000 % (dialogW + barSegment);
            g.fillRect(dialogX - barSegment + barPos, barY + 2, barSegment, barH);
        }
        g.translate(txDy, 0);
    }

    // -----------------------------------------------------------------------
    // Keyboard handler for in-dialog navigation
    // -----------------------------------------------------------------------

    /**
     * Handle a key event while the dialog is shown.
     */
    public static void handleKey(int keyCode)
    {
        // Left/right key codes swap between the two options, but only when a right option exists.
        if (optionRight != -1 && (keyCode == -3 || keyCode == -4))
            selectedOption ^= 1;

        // Confirm needs a visible left option. If a listener is set it receives the choice and
        // returns without clearing active or title; otherwise the dialog closes itself.
        if (optionLeft != -1 && keyCode == -5)
        {
            if (listener != null)
            {
                listener.handleAnswer(callbackId, selectedOption);
                return;
            }
            active = false;
            CoffeeShop.closeDialog();
            title = null;
            return;
        }

        if (keyCode == -1)
        {
            if (scrollPos > 0) scrollPos--;
            return;
        }
        if (keyCode == -2)
        {
            scrollPos++;
            return;
        }
    }

    // -----------------------------------------------------------------------
    // Instance methods
    // -----------------------------------------------------------------------
    private void measure()
    {
        // Called once by each factory after the data slots are filled, since both computations
        // read them; addChild later grows a list's size.
        width = (short) computeWidth();
        height = (short) computeHeight();
    }

    private MenuItem(byte type, short idx, int id, int value, Listener listener)
    {
        // Slot counts come from the per-type tables, so a factory may touch only the indices its
        // type was given.
        if (dataSlots[type] > 0) data = new Object[dataSlots[type]];
        if (intSlots[type] > 0) state = new int[intSlots[type]];

        this.type = type;
        labelIndex = idx;
        this.id = id;
        this.value = value;
        callback = listener;
    }

    // ---- Label components --------------------------------------------------
    public static MenuItem createLabelImage(String shortText, int param, int stars, Image icon, int id, int value, Listener listener)
    {
        MenuItem item = new MenuItem(LABEL_IMAGE, (short) -1, id, value, listener);
        item.data[1] = shortText;
        // The description becomes "$" followed by param, or null when param is -1. state[1] keeps
        // the raw param, and state[0] the star count that drawImageItem compares against three
        // slots.
        item.data[2] = (param == -1) ? null : "$" + param;
        item.data[0] = icon;
        item.state[1] = param;
        item.state[0] = stars;
        item.measure();
        return item;
    }

    public static MenuItem createLinkItem(int labelIdx, MenuItem target, int id, int value, Listener listener)
    {
        return createLinkItem((short) labelIdx, target, id, value, listener);
    }

    private static MenuItem createLinkItem(short labelIdx, MenuItem target, int id, int value, Listener listener)
    {
        MenuItem item = new MenuItem(LINK, labelIdx, id, value, listener);
        // show() receives this target when the link is activated.
        item.data[1] = target; // link target
        item.data[0] = BaristaCanvas.localStrings[labelIdx]; // resolved label text
        item.measure();
        return item;
    }

    public static MenuItem createLabel(int labelIdx, int id, int value, Listener listener)
    {
        return createLabel((short) labelIdx, id, value, listener);
    }

    /** Simple text label. */
    private static MenuItem createLabel(short labelIdx, int id, int value, Listener listener)
    {
        MenuItem item = new MenuItem(LABEL, labelIdx, id, value, listener);
        item.data[0] = BaristaCanvas.localStrings[labelIdx]; // resolved text
        item.measure();
        return item;
    }

    public static MenuItem createTextLabel(String text, int id, int value, Listener listener)
    {
        // store label text directly as a String (data[0])
        MenuItem item = new MenuItem(LABEL, (short) 0, id, value, listener);
        // The label index passed is 0, but LABEL width and drawing read only data[0].
        item.data[0] = text;
        item.measure();
        return item;
    }

    public static MenuItem createList(int direction, int childCount, int titleIdx, MenuItem tail, int id, int value, Listener listener)
    {
        return createList(direction, (short) childCount, (short) titleIdx, tail, id, value, listener);
    }

    /**
     * Scrollable list menu.
     * @param direction style index into kindFlags
     * @param idxCount  left soft-key label string index, or -1 for none
     * @param titleIdx  title string index, or -1 for none
     * @param tail      right soft-key item, or null
     * @param listener  listener for user interaction
     */
    private static MenuItem createList(int direction, short idxCount, short titleIdx, MenuItem tail, int id, int value, Listener listener)
    {
        // The second argument goes into labelIndex, where the list keeps its left soft-key label
        // index.
        MenuItem item = new MenuItem(LIST, idxCount, id, value, listener);
        item.state[0] = direction;
        if (titleIdx != -1) item.data[0] = BaristaCanvas.localStrings[titleIdx];
        item.data[2] = tail;
        // The right soft-key item gets this list as parent; handlePointerAt reads its data[0] text
        // for the hit area.
        if (tail != null) tail.parent = item;
        item.data[1] = new Vector(); // children initially 'empty' in data store
        // A list starts selected so drawList paints the highlight behind its chosen child.
        item.selected = true;
        // LIST height starts at 4 and grows with each child through addChild.
        item.measure();
        return item;
    }

    public static MenuItem createIndexItem(int labelIdx, int[] indexData, int id, int value, Listener listener)
    {
        return createIndexItem((short) labelIdx, indexData, id, value, listener);
    }

    /** Label followed by an index value. */
    private static MenuItem createIndexItem(short labelIdx, int[] indexData, int id, int value, Listener listener)
    {
        MenuItem item = new MenuItem(INDEX, labelIdx, id, value, listener);
        // The int array is shared with the caller; drawIndex re-reads element 0 on each frame and
        // rebuilds its text when it changes.
        item.data[0] = indexData;
        item.measure();
        return item;
    }

    public static MenuItem createGauge(int labelIdx, int[] gaugeData, int id, int value, Listener listener)
    {
        MenuItem item = new MenuItem(GAUGE, (short) labelIdx, id, value, listener);
        // Element 0 of the shared array is the value from 0 to 100 that adjustSlider and
        // adjustGauge change in steps of 10.
        item.data[0] = gaugeData;
        item.measure();
        return item;
    }
    // ---- Child management --------------------------------------------------

    /** Append a child item. */
    public final void addItem(MenuItem child, boolean flag)
    {
        // Anchor 20 is TOP | LEFT, with no extra offset or gap.
        addChild(child, flag, 0, 0, 20);
    }

    /** Shorthand for addItem(item, false). */
    public final void append(MenuItem child)
    {
        addItem(child, false);
    }

    public final void addChild(MenuItem child, boolean skippable, int xOffset, int yGap, int align)
    {
        // Only valid on a LIST: it needs state[0] as a style row and data[1] as the children
        // Vector. kindFlags has one row, so the style must be 0.
        int[] kindFlags = MenuItem.kindFlags[state[0]];
        Vector children = (Vector) data[1];
        child.parent = this;
        child.skippable = skippable;
        child.alignment = align;

        boolean markPrevSkippable = false;
        // The first child becomes selected and the highlight height is set at once, with both
        // target and current equal, so there is no opening animation.
        if (children.isEmpty())
        {
            child.selected = true;
            child.offsetY = 0;
            // snap scroll state to first child
            state[4] = state[5] = child.height << 16;
        }
        else
        {
            MenuItem prev = (MenuItem) children.lastElement();
            // Stacks the child under the last one. For example, a previous child at offsetY 40
            // with height 20 plus yGap 5 puts this one at 65.
            child.offsetY = (short) (prev.offsetY + prev.height);
            if (prev.skippable && prev.selected) markPrevSkippable = true;
        }

        child.offsetY += yGap;
        child.offsetX = (short) xOffset;

        // Lists whose style flag [1] is 1 indent every child by the scaled arrow width.
        if (kindFlags[1] == 1 && arrowImage != null)
            child.offsetX += arrowImage.getWidth() / iconScale;

        children.addElement(child);
        // The list's height and width grow to cover the new child, and drawList compares this
        // height with the viewport to decide on a scrollbar.
        height += child.height + yGap;

        int rightEdge = child.width + xOffset;
        if (width < rightEdge) width = (short) rightEdge;

        // if the previous item was skippable but selected, move the selection on
        if (markPrevSkippable)
            selectIndex(state[1] + 1);
    }

    // ---- Selection movement ------------------------------------------------

    private void selectNext()
    {
        moveSelection(1);
    }

    private void selectPrev()
    {
        moveSelection(-1);
    }

    private void moveSelection(int dir)
    {
        int idx = state[1];
        Vector children;
        int count;
        // An empty list ignores the move.
        if ((count = (children = (Vector) data[1]).size()) == 0) return;
        do {
            int total = children.size();
            // Wraps around both ends; for example, with 4 children, moving back from 0 gives (0 +
            // 4 - 1) % 4 = 3. The loop passes skippable children, and the count bound ends it even
            // when every child is skippable.
            idx = (short) ((idx + total + dir) % total);
        } while (((MenuItem) children.elementAt(idx)).skippable && count-- >= 0);
        selectIndex(idx);
    }

    // ---- Selection ---------------------------------------------------------

    /** Force selection to a specific child index. */
    public final void selectIndex(int idx2)
    {
        Vector children;
        // deselect current
        ((MenuItem) (children = (Vector) data[1]).elementAt(state[1])).selected = false;
        // The old child is cleared before the new one is marked, so only one child stays selected.
        state[1] = (short) idx2;
        // select new
        MenuItem target;
        (target = (MenuItem) children.elementAt(idx2)).selected = true;
        // update parent's scroll targets
        target.parent.state[2] = (target.offsetY << 16);
        // Sets the list's highlight targets in 16.16 fixed point; animate then eases the drawn
        // highlight toward them.
        target.parent.state[4] = (target.height << 16);
    }

    // ---- Layout ------------------------------------------------------------

    /** Compute fixed pixel width for this item (does NOT include scroll offset). */
    private int computeWidth()
    {
        // Every measured width starts with 12 px of padding.
        int w = 12; // padding
        String ttStr = null;
        switch (type)
        {
            case LABEL:
                ttStr = (String) data[0];
                break;
            case LIST:
                ttStr = (String) data[0];
                break;
            case LINK:
                ttStr = (String) data[0];
                break;
            case LABEL_IMAGE:
                ttStr = (String) data[1];
                Image icon;
                if ((icon = (Image) data[0]) != null)
                    w += icon.getWidth();
                break;
            case CHOICE:
            {
                // CHOICE width is its label plus the widest option label, from an array of string
                // indices in data[0].
                w += BaristaCanvas.stringWidth(BaristaCanvas.localStrings[labelIndex]);
                short[] opts = (short[]) data[0]; // option label indices
                int maxOptW = 0;
                for (int i = 0; i < opts.length; i++)
                {
                    int d1;
                    if ((d1 = BaristaCanvas.stringWidth(BaristaCanvas.localStrings[opts[i]])) > maxOptW)
                        maxOptW = d1;
                }
                return w + maxOptW;
            }
            case GAUGE:
            {
                int itemW;
                // For example, lineHeight 21 gives 12 + 10 * 10 = 112 px.
                return itemW = w + (((BaristaCanvas.lineHeight - 1) / 2) * 10);
            }
            case IMAGE:
                // IMAGE items return their stored width with no padding.
                return state[0];
            case CHECK:
            case PICKER:
                w += (BaristaCanvas.lineHeight * 3) / 2;
                break;

            // Other types fall back to the width of their label index, when one is set.
            default:
                // treat unknown types as simple text labels
                if (labelIndex != -1)
                    w += BaristaCanvas.stringWidth(BaristaCanvas.localStrings[labelIndex]);
                return w;
        }
        if (ttStr != null) w += BaristaCanvas.stringWidth(ttStr);
        return w;
    }

    /** Compute fixed pixel height for this item. */
    private int computeHeight()
    {
        switch (type)
        {
            case LIST:
                // A list measures only 4 px on its own; addChild adds its children's heights to
                // this.
                return 4;
            case GAUGE:
                return (BaristaCanvas.lineHeight * 4) / 3;
            case LABEL_IMAGE:
            {
                Image icon = (Image) data[0];
                int imgH = 0;
                if (icon != null) imgH = (icon.getHeight() - 1);
                // For example, an icon 40 px tall gives 39, but a 12 px icon, or no icon, gives
                // two text lines because the result would be under one line.
                if (imgH < BaristaCanvas.lineHeight) imgH = BaristaCanvas.lineHeight * 2;
                return imgH;
            }
            case IMAGE:
            {
                short[] lines;
                if ((lines = (short[]) data[1]) == null)
                    return BaristaCanvas.lineHeight;
                // IMAGE height is one line per wrapped pair in data[1], or one line when there is
                // none.
                return BaristaCanvas.lineHeight * (lines.length / 2);
            }
            default:
                break;
        }
        return BaristaCanvas.lineHeight;
    }
    // ---- Per-frame animation -----------------------------------------------

    /** Draw the selection highlight behind the selected child. */
    private void paintBackground(Graphics g)
    {
        int destTop = state[3];
        int destHeight = state[5];
        int[] bgcolor;
        // The highlight is drawn only when style flag [1] is 0; indented styles show no bar.
        if ((bgcolor = MenuItem.kindFlags[state[0]])[1] == 0)
        {
            int selH = destHeight >> 16;
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            // The clip is widened to the full view width so the bar is not cut by the list inset,
            // then restored.
            g.setClip(0, savedClipY, BaristaCanvas.viewWidth, savedClipH);
            if (CoffeeShop.imgBarA != null)
            {
                // Uses the animated current top, not the target, so the bar slides between
                // children.
                g.drawImage(CoffeeShop.imgBarA, 0, viewTop + (destTop >> 16), 20);
            }
            else
            {
                g.setColor(12544269);
                g.fillRect(0, viewTop + (destTop >> 16), BaristaCanvas.viewWidth, selH - 1);
            }
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /** Ease the highlight position and height toward their targets. */
    public final void animate(long elapsed)
    {
        int needsRepaint = 0;
        int targetTop = state[2];
        int curTop = state[3];
        int targetHeight = state[4];
        int curHeight = state[5];

        // top position
        long dTop = (((curTop - targetTop) >> 8) * elapsed);
        if (curTop < targetTop)
        {
            if ((curTop -= (dTop - elapsed * 1000)) > targetTop)
                curTop = targetTop;
            needsRepaint = 1;
        }
        else if (curTop > targetTop)
        {
            if ((curTop -= (dTop + elapsed * 1000)) < targetTop)
                curTop = targetTop;
            needsRepaint = 1;
        }

        // height
        long dHeight = (((curHeight - targetHeight) >> 8) * elapsed);
        if (curHeight < targetHeight)
        {
            if ((curHeight -= (dHeight - elapsed * 1000)) > targetHeight)
                curHeight = targetHeight;
            needsRepaint = 1;
        }
        else if (curHeight > targetHeight)
        {
            if ((curHeight -= (dHeight + elapsed * 1000)) < targetHeight)
                curHeight = targetHeight;
            needsRepaint = 1;
        }

        state[2] = targetTop;
        state[3] = curTop;
        state[4] = targetHeight;
        state[5] = curHeight;

        if (needsRepaint != 0)
            BaristaCanvas.needsRepaint = true;

        MenuItem currentChild;

        // Reads the selected child to decide whether it keeps frames coming.
        if ((currentChild = (MenuItem) ((Vector) data[1]).elementAt(state[1])) == null)
            return;

        // a selected picker with a non-zero state[4] keeps repainting
        if (currentChild.type == PICKER && currentChild.state[4] != 0)
            BaristaCanvas.needsRepaint = true;
    }

    /**
     * Set absolute scene bounds (screen coords of the canvas).
     */
    public final void setBounds(int x, int y, int w, int h)
    {
        // The list keeps its own screen rectangle; draw and computeLayout read it back.
        state[7] = x;
        state[8] = y;
        state[9] = w;
        state[10] = h;
    }

    /**
     * Load the viewport from state[], clamp the scroll offset so the selected
     * child is visible, then paint this item. Returns viewTop.
     */
    public final int draw(Graphics g)
    {
        viewLeft = state[7];
        viewTop = state[8];
        viewWidth = state[9];
        viewHeight = state[10];

        // scroll clamp
        int posY = state[3];
        // Highlight top plus height, converted from 16.16 fixed point to pixels.
        int clampBottom = posY + state[5] >> 16;
        if (clampBottom > viewHeight - 4)
        {
            int clamp = (viewHeight - 4) - clampBottom;
            // When the highlight's bottom passes viewHeight - 4, the offset goes negative to lift
            // the content. For example, viewHeight 100 with a bottom at 120 gives 96 - 120 = -24.
            if (clamp < state[6]) state[6] = (short) clamp;
        }
        if (posY >> 16 < -state[6])
        {
            int clamp = -(posY >> 16);
            // When the highlight's top lies above the scrolled view, the offset rises back. For
            // example, a top at 10 with offset -24 becomes -10, so the top sits at the view's
            // edge.
            if (clamp > state[6]) state[6] = (short) clamp;
        }

        // The translation applies only during drawing and is undone afterwards, so callers get the
        // graphics context back unchanged.
        if (state[6] != 0)
            g.translate(0, state[6]);
        int result = drawByType(g);
        if (state[6] != 0)
            g.translate(0, -state[6]);
        return result;
    }

    /** Dispatch to the appropriate type-specific draw method. */
    private int drawByType(Graphics g)
    {
        switch (type)
        {
            case LABEL:
            case LINK:
                drawLabel(g);
                break;
            case LABEL_IMAGE:
                drawImageItem(g);
                break;
            case LIST:
                drawList(g);
                break;
            case CHECK:
                drawToggle(g);
                break;
            case INDEX:
                drawIndex(g);
                break;
            case GAUGE:
                drawGauge(g);
                break;
            default:
                break;
        }
        // Returns the static viewTop, whatever the item type.
        return viewTop;
    }

    /** Image row: image + optional stars + description. */
    private void drawImageItem(Graphics g)
    {
        String text = (String) data[1];
        String desc = (String) data[2];

        Image img = (Image) data[0];
        int stars = state[0];

        int ix = contentX();
        int iy = viewTop + offsetY;

        // Text, stars and description are drawn only when the LEFT anchor bit is set, to the right
        // of the image plus 4 px spacing.
        if ((alignment & 4) != 0)
        {
            int tx = viewLeft + offsetX + 4;
            if (img != null) tx += img.getWidth() + 4;

            BaristaCanvas.drawText(g, text, tx, iy, alignment);

            if (stars >= 0)
            {
                int starW = CoffeeShop.imgLampA.getWidth();
                // Three star slots are drawn one line below the text: the first `stars` use
                // imgLampA and the rest imgLampB. Half a star's width follows before the
                // description.
                for (int s = 0; s < 3; s++)
                {
                    g.drawImage(s < stars ? CoffeeShop.imgLampA : CoffeeShop.imgLampB, tx, iy + BaristaCanvas.lineHeight, 20);
                    tx += starW;
                }
                tx += starW / 2;
            }
            if (desc != null)
                BaristaCanvas.drawText(g, desc, tx, iy + BaristaCanvas.lineHeight, alignment);
        }

        if (img != null)
            g.drawImage(img, ix, iy + height / 2, 6);
    }

    /** Toggle / checkbox row: image selector + label text. */
    private void drawToggle(Graphics g)
    {
        int ix = contentX();
        int iy = viewTop + offsetY;

        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // The clip is widened to full view width for the toggle image, then restored before the
        // label.
        g.setClip(0, clipY, BaristaCanvas.viewWidth, clipH);

        // The state comes from element 0 of the shared int array; 1 selects imgLampC.
        Image toggle = ((int[]) data[0])[0] == 1 ? CoffeeShop.imgLampC : CoffeeShop.imgLampB;

        g.drawImage(toggle, ix, iy + BaristaCanvas.lineHeight / 2, 6);
        g.setClip(clipX, clipY, clipW, clipH);

        // The label starts one and one-eighth toggle widths right of the toggle image.
        BaristaCanvas.drawText(g, BaristaCanvas.localStrings[labelIndex], ix + toggle.getWidth() * 9 / 8, iy, alignment);
    }

    /** List/scroll box: background + scrollbar + all child items. */
    private void drawList(Graphics g)
    {
        // clip to list content area (inset by 2px)
        int scroll = state[6]; // scroll offset
        // The clip is set in unscrolled coordinates, and the original translation is restored
        // before the children are drawn.
        g.translate(0, -scroll);

        viewLeft += 2;
        viewWidth -= 4;
        g.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        g.translate(0, scroll);

        Vector children = (Vector) data[1];
        int count = children.size();
        MenuItem drawn = null;

        // When canvas state is 5, a character image is anchored at the list's bottom-right corner
        // (anchor 40 is BOTTOM | RIGHT) under a full-view clip.
        if (BaristaCanvas.state == 5 && BaristaCanvas.imgGuy[2] != null)
        {
            g.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
            g.drawImage(BaristaCanvas.imgGuy[2], viewLeft + viewWidth, viewTop + viewHeight, 40);
        }

        // The highlight goes under the children, so they draw on top of it.
        if (selected && children.size() > 0)
            paintBackground(g);

        g.setClip(viewLeft, viewTop - scroll, viewWidth, viewHeight);

        for (int i = 0; i < count; i++)
        {
            short childH = (drawn = (MenuItem) children.elementAt(i)).height;
            // Only children that overlap the visible range after scrolling are drawn.
            if (drawn.offsetY + childH >= -scroll
                    && drawn.offsetY < viewHeight - scroll)
            {
                drawn.drawByType(g);
            }
        }

        if (drawn != null)
        {
            int viewBottom = -scroll;
            short totalH;
            if ((totalH = height) > viewHeight)
            {
                g.translate(0, -scroll);
                g.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
                // The thumb size and position scale with the visible share. For example,
                // viewHeight 100, height 200 and offset -50 give a 50 px thumb at viewTop + 50 *
                // 50 / 100 = viewTop + 25.
                int barH = (viewHeight * viewHeight) / totalH;
                int barY = viewTop + ((viewHeight - barH) * viewBottom) / (totalH - viewHeight);
                g.setColor(6780003);
                g.fillRect(viewLeft + viewWidth - 4, viewTop, 4, viewHeight);
                g.setColor(12544269);
                g.fillRect(viewLeft + viewWidth - 4, barY, 4, barH);
                g.translate(0, scroll);
            }
        }
    }

    /** X coordinate for item content, adjusted for right/center/left alignment. */
    private int contentX()
    {
        int x = viewLeft + offsetX;
        // RIGHT alignment puts the anchor 4 px inside the right edge, HCENTER puts it at
        // mid-width, and anything else 4 px inside the left edge.
        if ((alignment & 8) != 0)
            x += viewWidth - 4;
        else if ((alignment & 1) != 0)
            x += viewWidth / 2;
        else
            x += 4;
        return x;
    }

    // ---- LABEL --------------------------------------------------------------

    private void drawLabel(Graphics g)
    {
        BaristaCanvas.drawText(g, (String) data[0], contentX(), viewTop + offsetY, alignment);
    }

    // ---- INDEX (label  value) -----------------------------------------------

    private void drawIndex(Graphics g)
    {
        String text = (String) data[1]; // cached display text
        int[] idxData = (int[]) data[0]; // [0] = current value

        // The string is built the first time and then rebuilt only when the shared value changes;
        // state[0] remembers the value it was built from.
        if (text == null || idxData[0] != state[0])
        {
            // rebuild display string when index changes
            state[0] = idxData[0];
            text = new StringBuffer().append(BaristaCanvas.localStrings[labelIndex]).append(idxData[0]).toString();
            data[1] = text;
        }
        BaristaCanvas.drawText(g, text, contentX(), viewTop + offsetY, alignment);
    }

    private void drawGauge(Graphics g)
    {
        int x = contentX();
        int y = viewTop + offsetY;

        BaristaCanvas.drawText(g, BaristaCanvas.localStrings[labelIndex], x, y, alignment);

        y += (BaristaCanvas.lineHeight + 1);

        int barH = BaristaCanvas.lineHeight / 3;
        int gaugeVal = ((int[]) data[0])[0]; // current value 0-100

        // Centred gauges shift left by 60 px, about half of the ten 12 px segments.
        if ((1 & alignment) != 0)
            x -= 60;

        // Ten segments 10 px wide and 12 px apart, each over a shadow offset by one pixel. A
        // segment is lit while the value is above its start, so 35 lights four of them.
        for (int i = 0; i < 100; i += 10)
        {
            g.setColor(5263440);
            g.fillRect(x + (i / 10) * 12 + 1, y, 10, barH);

            if (gaugeVal > i)
                g.setColor(16762926);
            else
                g.setColor(11298048);
            g.fillRect(x + (i / 10) * 12, y - 1, 10, barH);
        }
    }

    /**
     * Recomputes the dialog geometry in the same way as paint. p1 is checked against horizontal
     * bounds and pClickX against the option row's vertical range. Returns false when the touch hit
     * an option, true otherwise.
     */
    public static boolean handlePointer(int p1, int pClickX, boolean touchPressed)
    {
        int tOptW = BaristaCanvas.viewWidth - 40;
        int dialogH = BaristaCanvas.lineHeight * titleWrapped.length / 2 + 4;
        int dialogX = (BaristaCanvas.viewWidth - tOptW) / 2;
        // When canvas state is 2, the dialog is placed trueHeight - 400 px higher than the usual
        // 20.
        int dialogY = 20 - (BaristaCanvas.state == 2 ? BaristaCanvas.trueHeight - 400 : 0);

        if (optionLeft != -1 || optionRight != -1)
            dialogH += BaristaCanvas.lineHeight * 2;

        if (dialogY + dialogH + 40 > BaristaCanvas.viewHeight)
            dialogH = BaristaCanvas.viewHeight - dialogY - 40 + 4;

        int textAreaH = dialogH - 4;
        if (optionLeft != -1 || optionRight != -1)
            textAreaH -= BaristaCanvas.lineHeight * 2;

        if ((titleWrapped.length / 2 - scrollPos + 1) * BaristaCanvas.lineHeight < textAreaH)
        {
            // clamp to minimum scroll so last line is fully visible
            int maxScroll = (titleWrapped.length / 2 + 1) * BaristaCanvas.lineHeight - textAreaH;
            scrollPos = maxScroll / BaristaCanvas.lineHeight;
        }

        int tOptY = dialogY + dialogH - BaristaCanvas.lineHeight * 3 / 2;
        if (optionLeft != -1 && optionRight != -1)
        {
            // With two options, a touch on the left or right half of the row selects that option,
            // and a press then confirms it with the fire code -5.
            if (pClickX > tOptY && pClickX < tOptY + BaristaCanvas.lineHeight)
            {
                int prevSel = selectedOption;
                if (p1 > dialogX && p1 < dialogX + tOptW / 2)
                    selectedOption = 0;
                else if (p1 > dialogX + tOptW / 2 && p1 < dialogX + tOptW)
                    selectedOption = 1;
                if (prevSel != selectedOption)
                    ((Canvas) Main.canvas).repaint();
                if (touchPressed)
                    Main.canvas.keyPressed(-5);
                return false;
            }
        }
        else if (optionLeft != -1)
        {
            if (touchPressed && pClickX > tOptY && pClickX < tOptY + BaristaCanvas.lineHeight && p1 > dialogX && p1 < dialogX + tOptW)
            {
                Main.canvas.keyPressed(-5);
                return false;
            }
        }
        // True tells the caller this touch did not land on an option.
        return true;
    }

    // -----------------------------------------------------------------------
    // Pointer / touch event handlers
    // -----------------------------------------------------------------------

    /** Touch-move (not pressed): let draggable types update during drag. */
    public final boolean onPointer(int pX, int pY)
    {
        // Only lists and gauges react to drags; other types return true.
        switch (type)
        {
            case LIST:
                return handlePointerAt(pX, pY, false);
            case GAUGE:
                return adjustGauge(pX, pY);
        }
        return true;
    }

    /** Touch-pressed: dispatch to list or to scancode shortcut. */
    public final boolean onAction(int p1, int pX)
    {
        switch (type)
        {
            case LIST:
                return handlePointerAt(p1, pX, true);
            default:
            {
                // A press on a non-list item acts like the fire key.
                onCommand(-5, -5);
                return true;
            }
        }
    }

    private boolean adjustGauge(int p1, int px)
    {
        // Fills the static hit-test cache from the parent list before comparing coordinates.
        computeLayout();
        // defines the hit height for the gauge control
        int gaugeH = computeHeight();
        int barW = (((BaristaCanvas.lineHeight - 1) / 2) + 1) * 10;
        if (px > itemY + scrollOffset + offsetY && px < itemY + scrollOffset + offsetY + BaristaCanvas.lineHeight + gaugeH && p1 > itemX && p1 < itemX + barW)
        {
            // Converts the x offset into a multiple of 10. For example, lineHeight 21 gives barW
            // 110; a touch 55 px in gives 55 * 11 / 110 = 5, so the value becomes 50, and 109 px
            // in gives 100.
            int newVal = (p1 - itemX) * 11 / barW * 10;
            if (newVal > 100) newVal = 100;
            if (newVal < 0) newVal = 0;
            int oldVal;
            if ((oldVal = ((int[]) data[0])[0]) != newVal)
            {
                ((int[]) data[0])[0] = newVal;
                if (callback != null)
                {
                    // The listener receives the value from before the change; the new value is
                    // already in the shared array.
                    callback.handleAction(id, oldVal);
                }
                ((Canvas) Main.canvas).repaint();
            }
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Type-specific pointer handling
    // -----------------------------------------------------------------------
    private void computeLayout()
    {
        MenuItem sc = this;
        // Non-list items measure from their parent list, so coordinates match where drawList
        // placed them.
        if (type != LIST && sc.parent != null)
            sc = parent;
        itemX = sc.state[7];
        itemY = sc.state[8];
        itemWidth = sc.state[9];
        itemHeight = sc.state[10];
        // The same 2 px inset as drawList.
        itemX += 2;
        itemY += 2;
        itemWidth -= 4;
        itemHeight -= 4;
        scrollOffset = sc.state[6];
    }

    /**
     * List pointer handler.
     * Checks left/right soft-key regions; otherwise dispatches to the child under the pointer.
     */
    private boolean handlePointerAt(int p1, int pY, boolean touchPressed)
    {
        computeLayout();

        // A press just below the list falls in the soft-key row.
        if (touchPressed && pY > itemY + itemHeight && pY < itemY + itemHeight + BaristaCanvas.lineHeight)
        {
            // The left soft key's hit area is as wide as its label, starting at the list's left
            // edge.
            if (labelIndex != -1 && p1 > itemX && p1 < itemX + BaristaCanvas.stringWidth(BaristaCanvas.localStrings[labelIndex]))
            {
                onCommand(SoftKeys.softKeyLeft, SoftKeys.softKeyLeft);
                return true;
            }

            MenuItem link;
            if ((link = (MenuItem) data[2]) != null)
            {
                String rTxt = (String) link.data[0];
                // The right soft key's hit area is as wide as the right item's text, ending at the
                // list's right edge.
                if (p1 > itemX + itemWidth - BaristaCanvas.stringWidth(rTxt) && p1 < itemX + itemWidth)
                {
                    onCommand(SoftKeys.softKeyRight, SoftKeys.softKeyRight);
                    return true;
                }
            }
        }

        Vector children;
        int count = (children = (Vector) data[1]).size();

        // Finds the child under the pointer, using each child's offset plus the list's scroll.
        for (int i = 0; i < count; i++)
        {
            MenuItem tCur = (MenuItem) children.elementAt(i);
            if (itemY + scrollOffset + tCur.offsetY < pY
                    && itemY + scrollOffset + tCur.offsetY + tCur.height > pY
                    && itemX < p1 && itemX + itemWidth > p1)
            {
                // A press activates the child; a drag only moves the selection.
                if (touchPressed)
                    return tCur.onAction(p1, pY);

                if (!tCur.skippable && this != BaristaCanvas.langScene)
                {
                    selectIndex(i);
                }
                else if (!tCur.skippable && this == BaristaCanvas.langScene)
                {
                    selectIndex(i);
                    // For langScene, an elapsed value of 2000 makes animate overshoot and clamp to
                    // the target, so the highlight jumps onto the child at once.
                    animate(2000);
                }
                return tCur.onPointer(p1, pY);
            }
        }
        return true;
    }

    /**
     * Dispatch a logical command to the item.
     * @param commandCode key code (-21 also triggers back-navigation in lists)
     * @param keyCode     scancode of the pressed key
     */
    public final boolean onCommand(int commandCode, int keyCode)
    {
        // Types not listed here return false for every command.
        switch (type)
        {
            case LIST:
                return commandList(commandCode, keyCode);
            case IMAGE:
            case LABEL:
            case LABEL_IMAGE:
                return commandOk(keyCode);
            case CHOICE:
            case GAUGE:
            case PICKER:
                return adjustSlider(keyCode);
            case CHECK:
                return toggleCheck(keyCode);
            case LINK:
                return activate(keyCode);
        }
        return false;
    }

    /**
     * List/scroll type command handler.
     * Delegates to the selected child first, then handles back and up/down movement.
     */
    private boolean commandList(int commandCode, int keyCode)
    {
        Vector children;
        boolean empty;
        boolean handledByChild;
        // The selected child gets the command first; a child that handles it stops any list
        // navigation.
        if (!(empty = (children = (Vector) data[1]).isEmpty()) && (handledByChild = ((MenuItem) children.elementAt(state[1])).onCommand(commandCode, keyCode)))
            return true;

        // Back needs at least two history entries (stackCount 1 or more) and goes through the
        // canvas's handleAction.
        if ((keyCode == SoftKeys.softKeyRight || commandCode == -21) && stackCount >= 1)
        {
            Main.canvas.handleAction(13, -1);
            return true; // 'back' soft-key goes back
        }
        else
        {
            // -1 moves the selection up and -2 moves it down, skipping skippable children.
            if (keyCode == -1)
            {
                selectPrev();
                return true;
            }
            if (keyCode == -2)
            {
                selectNext();
                return true;
            }
            return false;
        }
    }

    /** Return the currently selected child item, or null if list is empty. */
    public final MenuItem getSelected()
    {
        Vector children;
        boolean empty;
        if (!(empty = (children = (Vector) data[1]).isEmpty()))
            return (MenuItem) children.elementAt(state[1]);
        return null;
    }

    /** CHECK-type: toggle the flag (0/1). */
    private boolean toggleCheck(int keyCode)
    {
        // Only the fire code -5 or the left soft key toggles.
        if (keyCode != -5 && keyCode != SoftKeys.softKeyLeft)
            return false;
        ((int[]) data[0])[0] ^= 1;
        if (callback != null)
        {
            // The listener receives the item's value, not the new flag, which it can read from the
            // shared array.
            callback.handleAction(id, value);
        }
        return true;
    }

    /** LINK-type: activate referenced scene. */
    private boolean activate(int keyCode)
    {
        if (keyCode != -5 && keyCode != SoftKeys.softKeyLeft)
            return false;
        // The target is pushed onto the history and made current before the listener runs.
        show((MenuItem) data[1]);
        if (callback != null)
        {
            callback.handleAction(id, value);
        }
        return true;
    }

    /** LABEL / IMAGE / LABEL_IMAGE: confirmed OK  call listener. */
    private boolean commandOk(int keyCode)
    {
        if (keyCode != -5 && keyCode != SoftKeys.softKeyLeft)
            return false;
        if (callback != null)
        {
            callback.handleAction(id, value);
        }
        return true;
    }

    /** CHOICE / GAUGE / PICKER: increment or decrement value by 10. */
    private boolean adjustSlider(int keyCode)
    {
        int val = ((int[]) data[0])[0];
        // Steps down only while the value is above 0 and up only while it is below 100.
        if (keyCode == -3 && val > 0)
        {
            ((int[]) data[0])[0] -= 10;
            if (callback != null)
            {
                // The listener receives the value from before the step.
                callback.handleAction(id, val);
            }
            return true;
        }
        if (keyCode == -4 && val < 100)
        {
            ((int[]) data[0])[0] += 10;
            if (callback != null)
            {
                callback.handleAction(id, val);
            }
            return true;
        }
        return false;
    }

    // ---- Type tags ----------------------------------------------------------
    private static final byte LABEL = 2;   // simple static text
    private static final byte LINK = 6;   // text that activates a menu
    private static final byte LABEL_IMAGE = 9;  // icon + label + description
    private static final byte LIST = 1;  // scrollable container
    private static final byte CHOICE = 3;  // label + option list, stepped value
    private static final byte IMAGE = 8;  // large image/logo item
    private static final byte INDEX = 10; // "label  N" display
    private static final byte GAUGE = 4;  // progress bar (0-100)
    private static final byte CHECK = 7;  // boolean toggle
    private static final byte PICKER = 5;  // stepped value picker

    // Per-style flags; [1] == 1 indents children by the arrow width and suppresses the highlight.
    public static final int[][] kindFlags = {{1, 0, 1, 1}};
}
