/*
 * Multi-tap phone-keypad text entry with a symbol picker. onKey routes key and event codes either
 * to handleKey, which appends digits or starts and cycles a pending letter, or to the symbol grid
 * opened by key 42. tick must be called regularly so that a pending letter is committed when its
 * countdown runs out. drawCursor shows the blinking caret, the pending letter and, in inputMode 0,
 * the case label, while drawPicker paints the grid when it is open. getText returns only committed
 * characters, never the pending one.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class T9Input {
    private MobileClient context;
    private boolean pickerOpen;
    private int pickerIndex;
    private int columns;
    private int rows;
    private char[] symbols;
    private String text;
    /**
     * keyIndex is the keyTable row of the pending letter, and charIndex is its column as read
     * through getChar.
     */
    private int keyIndex;
    private int charIndex;
    /**
     * Countdown of tick calls until the pending letter is committed; 0 means nothing is pending.
     */
    private int pendingTicks;
    private String selectLabel;
    private String cancelLabel;
    private int inputMode;
    /**
     * 0 types digits, 1 lower case and 2 upper case; key 35 cycles through them in inputMode 0.
     */
    private int caseState;
    private int maxLength;
    private char[][] keyTable;

    public T9Input(int inputMode, int maxLength, MobileClient context) {
        this.pickerOpen = false;
        this.pickerIndex = 0;
        this.symbols = new char[] { ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '\"', '<', '>', '[', ']', '{', '}', '`' };
        this.text = "";
        this.selectLabel = "选择";
        this.cancelLabel = "取消";
        // The first entry of each row is the key code the row answers to, for example '2' is code
        // 50. getChar skips that entry, so column 0 is the digit and letters start at column 1.
        this.keyTable = new char[][] { { '0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '\"', '<', '>', '[', ']', '{', '}', '`' }, { '1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')' }, { '2', '2', 'a', 'b', 'c' }, { '3', '3', 'd', 'e', 'f' }, { '4', '4', 'g', 'h', 'i' }, { '5', '5', 'j', 'k', 'l' }, { '6', '6', 'm', 'n', 'o' }, { '7', '7', 'p', 'q', 'r', 's' }, { '8', '8', 't', 'u', 'v' }, { '9', '9', 'w', 'x', 'y', 'z' } };
        this.maxLength = 12;
        this.context = context;
        this.inputMode = inputMode;
        // The limit of 12 set above is always replaced here by the argument.
        this.maxLength = maxLength;
        if (inputMode == 65536) {
            this.inputMode = 0;
        }
        // Mode 0 starts in lower case; every other mode keeps caseState 0, so handleKey types
        // digits only.
        if (this.inputMode == 0) {
            this.caseState = 1;
        }
    }

    private char getChar(final int row, final int column) {
        return this.keyTable[row][column + 1];
    }

    private char currentChar() {
        char c = this.getChar(this.keyIndex, this.charIndex);
        // Case is applied when the char is read, so pressing 35 while a letter is pending changes
        // the case it is committed with.
        if (this.caseState == 2 && c >= 'a' && c <= 'z') {
            c = Character.toUpperCase(c);
        }
        return c;
    }

    private void commitPending() {
        if (this.pendingTicks > 0) {
            this.text = new StringBuffer().append(this.text).append(this.currentChar()).toString();
        }
        // The letter is in the text now, or there was none: nothing is pending.
        this.pendingTicks = 0;
    }

    public final int getPendingTicks() {
        return this.pendingTicks;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Setting text drops any pending letter without committing it.
     */
    public final void setText(final String text) {
        this.text = text;
        this.pendingTicks = 0;
    }

    private boolean handleKey(final int key, final int event) {
        boolean handled = false;
        // Key 35 switches case only in inputMode 0, and it leaves any pending letter pending.
        if (key == 35 && this.inputMode == 0) {
            ++this.caseState;
            if (this.caseState > 2) {
                this.caseState = 0;
            }
            return true;
        }
        // Keys -8, -12 and -12345, and event 2 with any key other than 52, skip typing and fall
        // through to deletion below.
        if ((event != 2 || key == 52) && key != -8 && key != -12 && key != -12345) {
            int row = -1;
            for (int i = 0; i < this.keyTable.length; ++i) {
                if (this.keyTable[i][0] == key) {
                    row = i;
                    break;
                }
            }
            if (row >= 0) {
                // A full text ignores every digit key.
                if (this.text.length() >= this.maxLength) {
                    return true;
                }
                switch (this.caseState) {
                    case 0: {
                        // Digits are typed at once. Any pending letter is committed first, and the
                        // limit is checked again because that commit may have filled the text.
                        this.commitPending();
                        if (this.text.length() >= this.maxLength) {
                            return true;
                        }
                        final char digit = this.getChar(row, 0);
                        if (digit >= '0' && digit <= '9') {
                            this.text = new StringBuffer().append(this.text).append(digit).toString();
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        if (this.pendingTicks > 0) {
                            if (this.keyIndex == row) {
                                // Pressing the same key again moves to the next column, wrapping
                                // modulo the row length minus the key-code entry. Example: key 2
                                // goes a, b, c, 2, then back to a, and each press restarts the
                                // countdown at 14.
                                this.charIndex = (this.charIndex + 1) % (this.keyTable[this.keyIndex].length - 1);
                                this.pendingTicks = 14;
                                return true;
                            }
                            // A different key commits the old letter before starting a new one on
                            // this key.
                            this.commitPending();
                            this.pendingTicks = 0;
                            if (this.text.length() >= this.maxLength) {
                                return true;
                            }
                        }
                        // A new letter starts at column 1, the first letter, with a countdown of
                        // 16 ticks.
                        this.pendingTicks = 16;
                        this.keyIndex = row;
                        this.charIndex = 1;
                        break;
                    }
                }
                return true;
            }
            // A key with no keyTable row commits any pending letter and reports the key as
            // unhandled.
            this.commitPending();
            this.pendingTicks = 0;
            return handled;
        }
        // Any other key deletes the last character
        this.commitPending();
        if (this.text.length() > 0) {
            this.text = this.text.substring(0, this.text.length() - 1);
        }
        return true;
    }

    public final void tick() {
        if (this.pendingTicks > 0) {
            --this.pendingTicks;
            // The commit happens when the countdown reaches 1, so a new letter is committed after
            // 15 ticks and a re-pressed one after 13.
            if (this.pendingTicks == 1) {
                this.commitPending();
            }
        }
    }

    public final boolean isPickerOpen() {
        return this.pickerOpen;
    }

    public final void drawPicker(final Graphics graphics) {
        if (!this.pickerOpen) {
            return;
        }
        // Each cell fits the larger of the font height and the width of a wide character, plus 2
        // pixels.
        final int cellSize = Math.max(graphics.getFont().getHeight() + 2, graphics.getFont().charWidth('\u56fd') + 2);
        // onKey navigation uses the columns value from the last call here, so the picker must be
        // drawn before arrow events arrive. Example: screen width 240 and cell 20 give 11 columns;
        // the 35 symbols then need 4 rows, the panel is 100 pixels high including the title row,
        // and left is 10.
        this.columns = this.context.screenWidth / cellSize - 1;
        this.rows = (this.symbols.length + this.columns - 1) / this.columns;
        final int panelHeight = (this.rows + 1) * cellSize;
        final int left = (this.context.screenWidth - cellSize * this.columns) / 2;
        // The panel sits two cells above the bottom of the screen.
        int top = this.context.screenHeight - panelHeight - (cellSize << 1);
        graphics.setColor(4473924);
        graphics.fillRect(left, top, cellSize * this.columns, panelHeight);
        graphics.setColor(8947848);
        graphics.drawRect(left, top, cellSize * this.columns, panelHeight);
        graphics.setColor(11184810);
        // The highlight cell comes from pickerIndex: the column is the remainder by columns and
        // the row is the quotient, one cell below the title row.
        graphics.fillRect(this.pickerIndex % this.columns * cellSize + left, top + cellSize + this.pickerIndex / this.columns * cellSize, cellSize, cellSize);
        if (top < 0) {
            top = 0;
        }
        graphics.setColor(16777215);
        graphics.drawString("选择符号：", left + 5, top + 1, 20);
        final int gridTop = top + cellSize;
        graphics.setColor(8947848);
        for (int i = 0; i <= this.rows; ++i) {
            graphics.drawLine(left, gridTop + i * cellSize, left + this.columns * cellSize, gridTop + i * cellSize);
        }
        for (int i = 0; i <= this.columns; ++i) {
            graphics.drawLine(left + i * cellSize, gridTop, left + i * cellSize, gridTop + this.rows * cellSize);
        }
        // The offset centres the font vertically in a cell; anchor 17 is TOP | HCENTER, so each
        // symbol is centred horizontally in its cell.
        final int textOffset = (cellSize - graphics.getFont().getHeight() + 1) / 2;
        graphics.setColor(16777215);
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                if (this.columns * i + j < this.symbols.length) {
                    graphics.drawChar(this.symbols[this.columns * i + j], left + j * cellSize + cellSize / 2, gridTop + i * cellSize + textOffset, 17);
                }
            }
        }
    }

    public final boolean onKey(final int key, final int event) {
        // Mode 2 passes every key straight to handleKey, with no picker and no case switching.
        if (this.inputMode == 2) {
            if (this.handleKey(key, event)) {
                return true;
            }
        } else if (this.inputMode == 0) {
            // Key 42 toggles the picker. Opening it commits any pending letter and is refused when
            // the text is full, which is the only length check on picked symbols.
            if (key == 42) {
                if (!this.pickerOpen) {
                    this.commitPending();
                    this.pendingTicks = 0;
                    if (this.text.length() >= this.maxLength) {
                        return true;
                    }
                }
                this.pickerOpen = !this.pickerOpen;
                return true;
            }
            if (this.pickerOpen) {
                // While the picker is open, events 1, 6, 2 and 5 move the highlight, 8 picks, and
                // any other event returns false without typing.
                switch (event) {
                    case 1: {
                        // Moving up from the top row wraps to the lowest row that has this column.
                        // Example with 11 columns and 35 symbols: index 1 goes to 34, and index 5
                        // goes to 27.
                        this.pickerIndex -= this.columns;
                        if (this.pickerIndex < 0) {
                            final int column = (this.pickerIndex + this.columns) % this.columns;
                            if (column < this.symbols.length % this.columns) {
                                this.pickerIndex = column + this.symbols.length / this.columns * this.columns;
                            }
                            else {
                                this.pickerIndex = column + (this.symbols.length / this.columns - 1) * this.columns;
                            }
                        }
                        return true;
                    }
                    case 6: {
                        // Moving down past the end wraps to the same column in the first row.
                        // Example: 30 becomes 41, which is out of range, so 41 % 11 = 8.
                        this.pickerIndex += this.columns;
                        if (this.pickerIndex >= this.symbols.length) {
                            this.pickerIndex %= this.columns;
                        }
                        return true;
                    }
                    case 2: {
                        --this.pickerIndex;
                        if (this.pickerIndex < 0) {
                            this.pickerIndex = this.symbols.length - 1;
                        }
                        return true;
                    }
                    case 5: {
                        ++this.pickerIndex;
                        if (this.pickerIndex >= this.symbols.length) {
                            this.pickerIndex = 0;
                        }
                        return true;
                    }
                    case 8: {
                        final String selectLabel = this.selectLabel;
                        if (this.pickerOpen) {
                            // The local copy is the field itself, so this comparison holds, and
                            // event 8 appends the highlighted symbol and closes the picker.
                            if (selectLabel == this.selectLabel) {
                                this.pickerOpen = false;
                                this.text = new StringBuffer().append(this.text).append(this.symbols[this.pickerIndex]).toString();
                                return true;
                            }
                            if (selectLabel == this.cancelLabel) {
                                this.pickerOpen = false;
                                return true;
                            }
                        }
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            if (this.handleKey(key, event)) {
                return true;
            }
        }
        return false;
    }

    public final void drawCursor(final Graphics graphics, final int x, final int y, final int right) {
        // The caret is visible for the first 1000 ms of every 1500 ms.
        if (System.currentTimeMillis() % 1500L < 1000L) {
            graphics.setColor(1397123);
            graphics.drawLine(x, y, x, y + graphics.getFont().getHeight() - 3);
        }
        if (this.pendingTicks > 0) {
            // The pending letter is drawn on a filled box at the caret; anchor 36 is BOTTOM |
            // LEFT, so its bottom edge sits at y + boxHeight - 2.
            final char currentChar = this.currentChar();
            final Font font = graphics.getFont();
            final int charWidth = font.charWidth(currentChar);
            final int boxHeight = font.getHeight() + 1;
            graphics.setColor(255);
            graphics.fillRect(x, y, charWidth, boxHeight);
            graphics.setColor(16777215);
            graphics.drawChar(currentChar, x, y + boxHeight - 2, 36);
        }
        if (this.inputMode == 0) {
            String modeLabel;
            if (this.caseState == 0) {
                modeLabel = "123";
            }
            else if (this.caseState == 1) {
                modeLabel = "abc";
            }
            else if (this.caseState == 2) {
                modeLabel = "ABC";
            }
            else {
                modeLabel = "abc";
            }
            graphics.setColor(16777215);
            final int stringWidth = graphics.getFont().stringWidth(modeLabel);
            // The case label sits in a rounded box right-aligned to right, one line below y.
            graphics.fillRoundRect(right - stringWidth - 2, y + graphics.getFont().getHeight() - 1, stringWidth + 4, graphics.getFont().getHeight() + 2, 4, 4);
            graphics.setColor(0);
            graphics.drawRoundRect(right - stringWidth - 2, y + graphics.getFont().getHeight() - 1, stringWidth + 4, graphics.getFont().getHeight() + 2, 4, 4);
            graphics.drawString(modeLabel, right - stringWidth, y + graphics.getFont().getHeight(), 20);
        }
    }
}
