/*
 * Runs a key-sequence challenge made of waves. Each wave has a prompt text, a text holding the
 * expected key characters and an optional effect animation. initState unpacks the waves from attrs
 * and builds one animation slot per wave plus a completion slot, and setCurrent makes a puzzle the
 * shared instance and loads the first wave's keys. handleKey turns direction codes into digit
 * character codes and checks them against the expected keys, moving to the next wave when a
 * sequence is complete and marking the puzzle finished after the last. paint shows either the
 * prompt in a flashing bar or the wave animation, and after finishing clears the slots and the
 * shared active flag.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ComboPuzzle
extends Actor {
    /**
     * Indexes 0 to waveCount-1 hold the wave animations, null where a wave has none; index
     * waveCount holds the completion effect.
     */
    private SpriteAnimation[] slots;
    public static boolean active;
    public static ComboPuzzle instance = new ComboPuzzle();
    private short textId;
    private int[] expectedKeys;
    /**
     * Three shorts per wave: prompt text id, key-sequence text id, effect action id.
     */
    private short[] waveData;
    private short waveCount;
    private int waveIndex = 0;
    public boolean showingText;
    private boolean finished;
    private boolean strictMode;
    private int keyIndex;
    private byte spawnedCount;
    private int idleCounter;
    /**
     * flashColor, flashTimer, textOverflow and scrollOffset are static, so all puzzle instances
     * share one flash cycle and one scroll position.
     */
    private static int flashColor = 3143407;
    private static int flashTimer = 0;
    private static boolean textOverflow = false;
    private static int scrollOffset = 0;

    /**
     * Takes the first empty slot at or after spawnedCount, so the caller's counter decides where
     * each animation lands; returns -1 when none is free.
     */
    private int addSlot(short spriteId, short actionId, int x, int y, int offsetX, int offsetY, boolean fixedInWorld, byte loopCount, int mode) {
        int slot = this.spawnedCount;
        while (slot < this.slots.length) {
            if (this.slots[slot] == null) {
                this.slots[slot] = new SpriteAnimation(spriteId, actionId, x, y, 0, 0, false, loopCount, 100);
                return slot;
            }
            ++slot;
        }
        return -1;
    }

    private void loadWave() {
        // Keys come from the wave's text characters; 'a' and 'b' map to 6 and 7, the values
        // handleKey uses for keys without a digit code.
        int length = CGame.texts[this.waveData[this.waveIndex * 3 + 1]].length();
        int[] keys = new int[length];
        int i = 0;
        while (i < length) {
            keys[i] = CGame.texts[this.waveData[this.waveIndex * 3 + 1]].charAt(i);
            if (keys[i] == 97) {
                keys[i] = 6;
            }
            if (keys[i] == 98) {
                keys[i] = 7;
            }
            ++i;
        }
        this.expectedKeys = keys;
    }

    private void clearSlots() {
        // Resetting active lets a later setCurrent load a wave again.
        ComboPuzzle.active = false;
        this.setFlag(8192);
        this.clearFlag(8);
        if (this.slots != null) {
            int i = this.slots.length;
            while (--i > 0) {
                if (this.slots[i] == null) continue;
                this.slots[i] = null;
            }
        }
        this.slots = null;
    }

    @Override
    public final void initState() {
        // attrs[15], [16] and [17] choose text mode, strict mode and the wave count, and attrs[18]
        // is the finish text. Wave i reads attrs[19 + 3i] to attrs[21 + 3i], so wave 1 reads 22,
        // 23 and 24.
        this.strictMode = this.attrs[16] == 1;
        this.showingText = this.attrs[15] == 1;
        this.waveCount = this.attrs[17];
        this.slots = new SpriteAnimation[this.waveCount + 1];
        this.textId = this.attrs[18];
        this.waveData = new short[this.waveCount * 3];
        int i = 0;
        while (i < this.waveCount) {
            this.waveData[i * 3 + 0] = this.attrs[i * 3 + 19];
            this.waveData[i * 3 + 1] = this.attrs[i * 3 + 20];
            this.waveData[i * 3 + 2] = this.attrs[i * 3 + 21];
            // An action id of zero or less leaves the wave's slot empty, and paint then draws
            // nothing for that wave.
            if (this.waveData[i * 3 + 2] > 0) {
                this.addSlot(CGame.effectSprite, this.waveData[i * 3 + 2], 0, 0, 0, 0, false, (byte)-1, 100);
            }
            // Every wave counts, so wave i's animation sits in slot i and the completion in slot waveCount.
            ++this.spawnedCount;
            ++i;
        }
        // Action 42 is the completion effect, played once. It lands in slot waveCount because
        // spawnedCount equals waveCount here.
        this.addSlot(CGame.effectSprite, (short)42, 200, 120, 0, 0, false, (byte)1, 100);
    }

    /**
     * Keys load only on the call that switches active on, so repeated calls during a puzzle keep
     * the current progress; the keys go into this object, not into the argument.
     */
    public final void setCurrent(Actor puzzle) {
        ComboPuzzle.instance = (ComboPuzzle)puzzle;
        if (!ComboPuzzle.active) {
            ComboPuzzle.active = true;
            this.loadWave();
        }
    }

    public final void paint(Graphics graphics) {
        if (this.showingText) {
            int barY;
            // Scene 17 puts the bar near the top at y 15; elsewhere it sits at y 230.
            if (CGame.sceneId == 17) {
                barY = 15;
            } else {
                barY = 230;
            }
            // The timer's value before the increment must pass 5, so the colour swaps on every
            // seventh paint.
            if (flashTimer++ > 5) {
                flashTimer = 0;
                flashColor = flashColor == 3143407 ? -1 : 3143407;
            }
            RandomUtil.fillTranslucentRect(graphics, 0, barY, 400, 22, -1409286144);
            StringBuffer buffer = new StringBuffer();
            int textX;
            String text;
            // After the last wave the finish text shows for ten more paints, and the eleventh
            // calls clearSlots to end the puzzle.
            if (this.finished) {
                if (++this.idleCounter > 10) {
                    this.clearSlots();
                    return;
                }
                text = buffer.append(CGame.texts[this.textId]).toString();
                textX = 200;
            } else {
                buffer.append(CGame.texts[this.waveData[this.waveIndex * 3 + 0]]);
                String waveText = buffer.toString();
                ComboPuzzle.textOverflow = false;
                // Text wider than 395 pixels at 11 per character scrolls: 36 characters give 396
                // and scroll, while 35 give 385 and stay centred at x 200.
                if (waveText.length() * 11 > 395) {
                    ComboPuzzle.textOverflow = true;
                }
                if (ComboPuzzle.textOverflow) {
                    ++scrollOffset;
                }
                // The offset is reset before it is drawn past 400, so the text x sweeps from 600
                // down to -200 and then starts over.
                if (scrollOffset > 400) {
                    scrollOffset = -400;
                }
                text = buffer.toString();
                if (ComboPuzzle.textOverflow) {
                    textX = 200 - scrollOffset;
                } else {
                    textX = 200;
                }
            }
            TextRenderer.drawText(graphics, text, textX, barY + 5, 17, flashColor);
        } else if (this.finished) {
            // In animation mode the completion effect plays at 200,120 and the puzzle closes once
            // it is done, or at once if that slot is empty.
            if (this.slots[this.spawnedCount] != null) {
                this.slots[this.spawnedCount].draw(graphics, 200, 120, 100);
                if (this.slots[this.spawnedCount].isDone()) {
                    this.clearSlots();
                }
            } else {
                this.clearSlots();
            }
        } else {
            // While unfinished, the current wave's effect is drawn at 200,70 when one exists.
            if (this.slots[this.waveIndex] != null) {
                this.slots[this.waveIndex].draw(graphics, 200, 70, 100);
            }
        }
    }

    @Override
    public final byte[][] getFrameBoxes() {
        return null;
    }

    @Override
    public final void refreshAnim() {
    }

    @Override
    public final boolean canBeHit() {
        return false;
    }

    /**
     * Returns whether the key is accepted. Only strict mode rejects a wrong key, and every key is
     * accepted once the puzzle is finished.
     */
    final boolean handleKey(int key) {
        boolean accepted = true;
        if (!this.finished) {
            // Direction codes 1 to 5 become the character codes of '2', '8', '4', '6' and '5', so
            // they can match the digits in a wave's key text; other codes pass through unchanged.
            switch (key) {
                case 1: {
                    key = 50;
                    break;
                }
                case 2: {
                    key = 56;
                    break;
                }
                case 3: {
                    key = 52;
                    break;
                }
                case 4: {
                    key = 54;
                    break;
                }
                case 5: {
                    key = 53;
                }
            }
            // Outside text mode idleCounter counts calls, and every sixth call resets keyIndex
            // before the comparison, restarting the sequence.
            if (!this.showingText) {
                ++this.idleCounter;
                if (this.idleCounter >= 6) {
                    this.idleCounter = 0;
                    this.keyIndex = 0;
                }
            }
            // A wrong key leaves keyIndex where it is, so in non-strict mode it is simply skipped.
            // For example, the key text "26" needs code 50 and then 54.
            if (key == this.expectedKeys[this.keyIndex]) {
                ++this.keyIndex;
                if (this.keyIndex == this.expectedKeys.length) {
                    this.keyIndex = 0;
                    ++this.waveIndex;
                    // Past the last wave the puzzle is marked finished and no new keys are loaded;
                    // paint then runs the ending.
                    if (this.waveIndex >= this.waveCount) {
                        this.finished = true;
                        return accepted;
                    }
                    this.loadWave();
                }
            } else if (this.strictMode) {
                accepted = false;
            }
        }
        return accepted;
    }
}
