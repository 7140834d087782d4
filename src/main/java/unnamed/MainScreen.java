package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * The platform's page screen. The records of a server answer are laid out in rows: "a" links and
 * "button"s as TextLabels, "input" fields typed with T9Input (or in a TextBox on fire), "img" as
 * ImageItems and "partline" as Separators; "br" and "blank" move the cursor. Up and down move the
 * focus over the selectable items, fire or the left soft key follows it, and the right soft key
 * cancels a connection, goes back one page, or leaves the platform. Each page shown is kept as a
 * HashtableBatch for going back.
 */
public final class MainScreen extends BaseCanvas {
    /** The state of the focused item, -1 when none is. */
    public static int focusIndex = -1;

    /** Drawn for an img record whose picture did not decode; with none, a frame is drawn. */
    public static Image placeholderImage;

    /** The top of each row of the page, one more entry than rows once the page is laid out. */
    public static IntList rowOffsets = new IntList();

    public Request request;

    public Request pendingRequest;

    public ApiClient apiClient;

    public Vector items = new Vector();

    /** The layout cursor: x of the next item in the row, and the right edge of a row. */
    public int cursorX;

    public int rowRight;

    // the record of each selectable item, indexed by its state
    private Vector targets = new Vector();

    private Vector fields = new Vector();

    private Vector buttons = new Vector();

    private Vector history = new Vector();

    private int rowTop;

    private int rowHeight;

    private int scrollY;

    private int imageCount;

    private String status;

    private Field editing;

    public MainScreen(MobileClient app) {
        super(app);
        this.apiClient = syncManager.getApiClient();
        // Started from the game, the screen goes back to it instead of ending the MIDlet.
        this.hasParent = app.initialScreen != null;
        this.menuCommand = new Command(labels[6], Command.OK, 1);
        this.backCommand = new Command(labels[4], Command.BACK, 1);
        // The screen starts on an empty page with no history until a request fills it.
        onConfirm();
    }

    /**
     * Sets up a fresh session: the image queue, the layout, an empty page and no history.
     */
    public void onConfirm() {
        this.running = false;
        // State 0 means no connection counts as running.
        syncManager.state = 0;
        // images is created once and then only emptied, so later sessions reuse the same Vector.
        if (images == null) {
            images = new Vector();
        }
        images.removeAllElements();
        initLayout(true);
        // This must be set before clearItems, which derives the cursor and the right row edge from
        // it.
        Widget.paddingLeft = 4;
        history.removeAllElements();
        clearItems();
        status = null;
        setSoftKeys((byte) 6, (byte) 4);
    }

    /**
     * Ends the session: no connection is counted as running and the repaint thread stops.
     */
    public void onCancel() {
        // It is cleared first so that ApiClient no longer counts a connection as running.
        syncManager.state = 0;
        this.connecting = false;
        this.running = false;
        MobileClient.workerShown = false;
    }

    /**
     * 0 and 2 open the page of app.resultCode (2 after a login); 5 waits for the user to verify
     * again with the left soft key; any other action shows the page with its usual soft keys.
     */
    public void onKeyAction(int action) {
        // It is kept so that handleDefaultKey can tell the verify prompt (5) from other pages.
        this.lastAction = action;
        switch (action) {
            case 0:
            case 2:
                showResult(app.resultCode);
                setSoftKeys((byte) 6, (byte) 4);
                break;
            case 5:
                // In this state the left soft key sends result code 18 instead of following the
                // focus.
                setSoftKeys((byte) 3, (byte) 4);
                break;
            default:
                setSoftKeys((byte) 6, (byte) 4);
                break;
        }
    }

    public final void showResult(int code) {
        // The status is set before the request so the repaint shows it while connecting; endPage
        // or a message clears it.
        setStatus("正在连接中...请稍后!");
        syncManager.request(code);
        // ApiClient stops the queue when a connection still counts as running.
        syncManager.startConnection();
    }

    public final void setStatus(String text) {
        status = text;
    }

    public final void showMessage(String text) {
        showMessage(text, 0);
    }

    public void onTextInput(String text) {
        // A message ends the connecting wait, so the status line is dropped before the message is
        // shown.
        this.connecting = false;
        status = null;
        showMessage(text, 0);
    }

    public final void clearItems() {
        items.removeAllElements();
        targets.removeAllElements();
        fields.removeAllElements();
        buttons.removeAllElements();
        rowOffsets.clear();
        // The first row starts at 0, so rowOffsets is never empty.
        rowOffsets.add(0);
        rowTop = 0;
        rowHeight = 0;
        cursorX = Widget.paddingLeft;
        // For example, a 240 px screen with padding 4 gives rows from x 4 to 236.
        rowRight = screenWidth - Widget.paddingLeft;
        scrollY = 0;
        imageCount = 0;
        // There is no focus until endPage picks the first target.
        focusIndex = -1;
    }

    /**
     * Starts a new row.
     */
    public final void newRow() {
        // An empty row still moves down by lineHeight, so two "br" records leave a blank line.
        rowTop += rowHeight > 0 ? rowHeight : lineHeight;
        rowOffsets.add(rowTop);
        rowHeight = 0;
        cursorX = Widget.paddingLeft;
    }

    // starts a new row unless width fits in the current one
    private int fit(int width) {
        // A first item wider than the row stays in it rather than opening an empty row. For
        // example, cursorX 200 with width 60 against a right edge of 236 starts a new row.
        if (cursorX + width > rowRight && cursorX > Widget.paddingLeft) {
            newRow();
        }
        // Returns the index of the row the item will land in.
        return rowOffsets.size() - 1;
    }

    private void place(Widget w, int width, int height) {
        items.addElement(w);
        cursorX += width;
        // A row is as tall as its tallest item.
        if (height > rowHeight) {
            rowHeight = height;
        }
    }

    // a text of a record, broken into lines; a link when it has an href
    private void addLabel(Hashtable record, boolean button) {
        // Text is wrapped to the row width less 8 px, so a button's 4 px inset on each side still
        // fits.
        String[] lines = StringUtil.wrapText(SyncManager.getString(record, "text"), defaultFont, rowRight - Widget.paddingLeft - 8);
        boolean link = SyncManager.getString(record, "href").length() > 0;
        if (lines == null || lines.length == 0) {
            return;
        }
        // The state is taken before the link is added, so all lines of one wrapped link share one
        // state: the record's index in targets.
        int state = targets.size();
        if (link) {
            targets.addElement(record);
        }
        // A button's text is inset 4 px at each side and 2 px down, and its row is 4 px taller.
        // drawContent's gradient uses the same 4 px.
        int gap = button ? 4 : 0;
        for (int i = 0; i < lines.length; i++) {
            // For example, a 50 px line takes 58 px of the row as a button.
            int width = defaultFont.stringWidth(lines[i]) + gap * 2;
            TextLabel label = new TextLabel(lines[i], fit(width), 0, link, state);
            label.setStyle(BLACK, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            label.setPosition(cursorX + gap, rowTop + gap / 2);
            if (button) {
                buttons.addElement(label);
            }
            place(label, width, label.height + gap);
        }
    }

    /** "a": a text, a link when it has an href. */
    public final void addLink(Hashtable record) {
        addLabel(record, false);
    }

    /** "button": a link drawn on a button. */
    public final void addButton(Hashtable record) {
        addLabel(record, true);
    }

    /** "input": its text, then a field taking the rest of the row. */
    public final void addInput(Hashtable record) {
        addLabel(record, false);
        // The field needs 60 px; with less left after its label it goes to the next row.
        int row = fit(60);
        int format = SyncManager.getInt(record, "format", 0);
        // The state is taken before the record is added, so it is the record's index in targets;
        // maxLength defaults to 12.
        Field field = new Field(row, targets.size(), SyncManager.getString(record, "name"), format, SyncManager.getInt(record, "maxLength", 12), app);
        field.input.setText(SyncManager.getString(record, "value"));
        // The field runs to the right edge, so nothing else fits after it in this row.
        field.setBounds(cursorX, rowTop, rowRight - cursorX, lineHeight + 2);
        targets.addElement(record);
        fields.addElement(field);
        place(field, field.width, field.height + 2);
    }

    /** "img": the picture SyncManager has just queued, if it decoded. */
    public final void addImage(Hashtable record) {
        Image image = placeholderImage;
        int index = 0;
        // Only a picture that decoded grows images, so a count above imageCount means the last
        // picture belongs to this record.
        if (images.size() > imageCount) {
            imageCount = images.size();
            // index is 1-based, and 0 marks the placeholder.
            index = imageCount;
            image = (Image) images.elementAt(index - 1);
        }
        // With neither a picture nor a placeholder, the item is lineHeight square.
        int width = image != null ? image.getWidth() : lineHeight;
        int height = image != null ? image.getHeight() : lineHeight;
        boolean link = SyncManager.getString(record, "href").length() > 0;
        ImageItem item = new ImageItem(fit(width), 0, link, targets.size());
        if (link) {
            targets.addElement(record);
        }
        item.setImageAlign(index, SyncManager.getInt(record, "align", 1), SyncManager.getInt(record, "valign", 1));
        item.setBounds(cursorX, rowTop, width, height);
        // This leaves 2 px of margin to the right and below.
        place(item, width + 2, height + 2);
    }

    /** "partline": a line across the page, or its text repeated across it. */
    public final void addPartLine(Hashtable record) {
        // A line always has a row of its own: a row holding items is closed before it, and a new
        // row is opened after it.
        if (cursorX > Widget.paddingLeft) {
            newRow();
        }
        String text = SyncManager.getString(record, "text");
        // A line with text takes a full line height; a plain rule takes 6 px.
        int height = text.length() > 0 ? lineHeight : 6;
        Separator line = new Separator(rowOffsets.size() - 1, 0, false, 0);
        line.configure(text.length() > 0 ? text : null, Widget.paddingLeft, height, BLACK);
        line.setBounds(Widget.paddingLeft, rowTop, rowRight - Widget.paddingLeft, height);
        place(line, 0, height);
        newRow();
    }

    /**
     * Ends the page: closes the last row and focuses the first selectable item.
     */
    public final void endPage() {
        // A row left with no height, for example after a final "br", is not closed again.
        if (rowHeight > 0) {
            newRow();
        }
        // Focus always starts at the first target, and the view starts at the top.
        focusIndex = targets.size() > 0 ? 0 : -1;
        scrollY = 0;
        this.connecting = false;
        status = null;
    }

    /** Keeps the records of a page that was shown, for going back. */
    public final void keepPage(Hashtable[] page) {
        // Only a page that laid out items is kept. At most 10 are kept, and the oldest is dropped
        // first.
        if (items.size() > 0) {
            history.addElement(new HashtableBatch(page));
            if (history.size() > 10) {
                history.removeElementAt(0);
            }
        }
    }

    // lays out a page of the history again
    private void showPage(Hashtable[] page) {
        clearItems();
        // Images are emptied along with the items, since addImage pairs pictures with records by
        // count.
        images.removeAllElements();
        for (int i = 0; i < page.length; i++) {
            String type = SyncManager.getString(page[i], "type");
            if (type.equals("a")) {
                addLink(page[i]);
            } else if (type.equals("input")) {
                addInput(page[i]);
            } else if (type.equals("button")) {
                addButton(page[i]);
            } else if (type.equals("br")) {
                newRow();
            } else if (type.equals("partline")) {
                addPartLine(page[i]);
            } else if (type.equals("blank")) {
                // A blank that runs past the right edge opens a new row, and its spacing is lost.
                cursorX += SyncManager.getInt(page[i], "pixel", 0);
                if (cursorX > rowRight) {
                    newRow();
                }
            } else if (type.equals("img")) {
                try {
                    // A picture that fails to decode adds nothing to images, so addImage falls
                    // back to the placeholder.
                    byte[] data = Base64Codec.decode(SyncManager.getString(page[i], "value"));
                    images.addElement(Image.createImage(data, 0, data.length));
                } catch (Exception e) {
                }
                addImage(page[i]);
            }
        }
        endPage();
    }

    /**
     * The values of the named input fields ('&'-separated names); a name with no field gets "".
     */
    public final StringPair[] buildFields(String addField) {
        // Pairs keep the order of the names; if two fields share a name, the last field's text
        // wins.
        String[] names = StringUtil.splitAmpersand(addField);
        StringPair[] pairs = new StringPair[names.length];
        for (int i = 0; i < names.length; i++) {
            pairs[i] = new StringPair(names[i]);
            pairs[i].setValue("");
            for (int j = 0; j < fields.size(); j++) {
                Field field = (Field) fields.elementAt(j);
                if (field.name.equals(names[i])) {
                    pairs[i].setValue(field.input.getText());
                }
            }
        }
        return pairs;
    }

    private Field focusedField() {
        for (int j = 0; j < fields.size(); j++) {
            Field field = (Field) fields.elementAt(j);
            // A field's state equals its record's index in targets, so this finds the focused
            // field.
            if (field.state == focusIndex) {
                return field;
            }
        }
        return null;
    }

    protected void handleDefaultKey() {
        // Back is handled even while a connection runs.
        if (this.keyCode == -507) {
            goBack();
            return;
        }
        // While a connection counts as running, all other keys are ignored.
        if (syncManager.state == 1) {
            return;
        }
        if (this.keyCode == -506 && this.lastAction == 5) {
            showResult(18);
            return;
        }
        Field field = focusedField();
        // The focused field gets keys first, but never the left soft key. Only keys it refuses
        // move or follow the focus.
        if (field != null && this.keyCode != -506 && field.input.onKey(this.keyCode, this.gameAction)) {
            return;
        }
        switch (this.keyCode) {
            case -501:
                moveFocus(-1);
                break;
            case -502:
                moveFocus(1);
                break;
            case -505:
            case -506:
                follow(field);
                break;
            default:
                break;
        }
    }

    private void goBack() {
        if (syncManager.state == 1) {
            // Counted as running, the connection would make ApiClient stop the queue under the
            // logout that the cancel sends.
            syncManager.state = 0;
            this.connecting = true;
            showMessage("是否取消连接?", 0);
        } else if (history.size() > 1) {
            history.removeElementAt(history.size() - 1);
            showPage(((HashtableBatch) history.lastElement()).items);
        } else if (this.hasParent) {
            // The session is ended before the game's screen is shown again.
            onCancel();
            app.display.setCurrent(app.initialScreen);
        } else {
            showMessage("是否退出?", 0);
        }
    }

    private void moveFocus(int step) {
        // This is the visible height of the page area, less a 4 px margin.
        int view = screenHeight - footerHeight - contentTop - 4;
        if (targets.size() == 0) {
            // With nothing selectable, up and down scroll by one line.
            scrollY += step * lineHeight;
        } else {
            focusIndex += step;
            if (focusIndex < 0) {
                focusIndex = 0;
            } else if (focusIndex >= targets.size()) {
                focusIndex = targets.size() - 1;
            }
            for (int i = 0; i < items.size(); i++) {
                Widget w = (Widget) items.elementAt(i);
                // The first item with the focused state is brought into view; for a wrapped link
                // that is its first line.
                if (w.selected && w.state == focusIndex) {
                    if (w.y < scrollY) {
                        scrollY = w.y;
                    } else if (w.y + w.height > scrollY + view) {
                        scrollY = w.y + w.height - view;
                    }
                    break;
                }
            }
        }
        // The scroll is clamped to at most rowTop - view and then to at least 0, so a page shorter
        // than the view never scrolls. For example, rowTop 300 with view 200 allows 0 to 100.
        if (scrollY > rowTop - view) {
            scrollY = rowTop - view;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    // an input opens a TextBox; anything else sends its href
    private void follow(Field field) {
        // There is nothing to follow when the page has no targets.
        if (focusIndex < 0) {
            return;
        }
        if (field != null) {
            // The field is kept so commandAction knows which one gets the text.
            editing = field;
            inputBox = new TextBox(field.name, field.input.getText(), field.maxLength, field.format);
            inputBox.addCommand(menuCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            app.display.setCurrent(inputBox);
            return;
        }
        // focusIndex is the record's index in targets, since states are taken from targets.size().
        Hashtable record = (Hashtable) targets.elementAt(focusIndex);
        Request req = new Request();
        req.url = SyncManager.getString(record, "href");
        req.setCache(SyncManager.getString(record, "cache"));
        pendingRequest = req;
        syncManager.send(req, buildFields(SyncManager.getString(record, "addField")));
        syncManager.startConnection();
        setStatus("正在连接中...请稍后!");
    }

    /**
     * The input TextBox's commands: OK keeps the typed text, both return to the page.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == menuCommand && editing != null) {
            // Back keeps the old text; either way, editing ends and the page returns.
            editing.input.setText(inputBox.getString());
        }
        editing = null;
        app.display.setCurrent(this);
    }

    public void drawContent(Graphics g) {
        g.setFont(defaultFont);
        if (status != null) {
            g.setColor(Widget.whiteColor);
            g.drawString(status, screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
        }
        Widget[] list;
        // The items are copied while holding their lock, and the loop draws the copy.
        synchronized (items) {
            list = new Widget[items.size()];
            items.copyInto(list);
        }
        g.setClip(0, contentTop, screenWidth, screenHeight - footerHeight - contentTop);
        // Items hold page positions, and this shifts them all by the scroll. For example,
        // contentTop 20 and scrollY 50 give -28.
        Widget.paddingTop = contentTop + 2 - scrollY;
        for (int i = 0; i < list.length; i++) {
            if (buttons.contains(list[i])) {
                // The box reaches 4 px past the label at each side, using the inset addLabel left
                // for it.
                drawGradient(g, list[i].x - 4, list[i].y + Widget.paddingTop - 2, list[i].width + 8, list[i].height + 4, buttonGradient);
            }
            g.setFont(defaultFont);
            list[i].draw(g);
        }
        Field field = focusedField();
        if (field != null) {
            // The input advances once per frame, before its picker is drawn.
            field.input.tick();
            field.input.drawPicker(g);
        }
        // This restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * An input field: a box with the typed text (stars for a password) and, when focused, the
     * T9 cursor.
     */
    private static final class Field extends Widget {
        final String name;

        final int format;

        final int maxLength;

        final T9Input input;

        Field(int row, int state, String name, int format, int maxLength, MobileClient app) {
            super((byte) 1, row, true, state);
            this.name = name;
            this.format = format;
            this.maxLength = maxLength;
            this.input = new T9Input(format, maxLength, app);
        }

        public final void draw(Graphics g) {
            this.drawX = this.x;
            this.drawY = this.y + paddingTop;
            g.setColor(whiteColor);
            g.fillRect(this.drawX, this.drawY, this.width, this.height);
            // Only the focused field gets the highlight border and the cursor.
            g.setColor(this.state == MainScreen.focusIndex ? highlightColor : borderColor);
            g.drawRect(this.drawX, this.drawY, this.width, this.height);
            String text = this.input.getText();
            // 65536 is TextField.PASSWORD with no other flag; the stars keep the text's length.
            if (this.format == 65536) {
                text = StringUtil.repeatStar(text.length());
            }
            // The text is clipped to leave 8 px, 2 of them before the text.
            text = StringUtil.clipToWidth(text, this.width - 8, g.getFont());
            g.setColor(0);
            g.drawString(text, this.drawX + 2, this.drawY + 1, Graphics.LEFT | Graphics.TOP);
            if (this.state == MainScreen.focusIndex) {
                // The cursor goes right after the visible text, limited by the box's right edge.
                this.input.drawCursor(g, this.drawX + 2 + g.getFont().stringWidth(text), this.drawY + 2, this.drawX + this.width);
            }
        }
    }
}
