/*
 * Turns raw key codes into per-frame held, newly pressed and double-tapped bit masks, fed either
 * by live input or by a scripted sequence. Live input arrives through keyState and through a small
 * ring queue filled by enqueueKey. update, called once per frame, takes the oldest queued value or
 * else keyState, and treats as pressed only the bits that were not held on the previous update. In
 * script mode update plays four-value entries loaded by loadScript until the list runs out. isHeld
 * and matchesPressed read the masks from the last update call.
 */
package game;

import java.util.Vector;

public class KeyInput {
    /**
     * Live key mask that update uses when the queue is empty.
     */
    public static int keyState;
    public static boolean scriptMode;
    private static int heldKeys;
    private static int pressedKeys;
    private static int doubleTapKeys;
    private static int lastPressKeys;
    private static int framesSincePress;
    private static int queueTail;
    private static int queueHead;
    /**
     * Ring buffer of six entries with one always left free, so a full queue holds five keys and
     * head equals tail only when it is empty.
     */
    private static int[] keyQueue = new int[6];
    /**
     * Script values stored as strings and consumed four at a time from the front.
     */
    private static Vector script = new Vector();

    /**
     * Direction codes 1 to 5 share bits with the digit codes '2', '8', '4', '6' and '5'. Unknown
     * codes give 0, which registers as no key.
     */
    public static int keyToMask(int keyCode) {
        int mask;
        switch (keyCode) {
            case -1: {
                mask = 524288;
                break;
            }
            case 49: {
                mask = 32;
                break;
            }
            case 51: {
                mask = 128;
                break;
            }
            case 1:
            case 50: {
                mask = 1;
                break;
            }
            case 2:
            case 56: {
                mask = 2;
                break;
            }
            case 3:
            case 52: {
                mask = 4;
                break;
            }
            case 4:
            case 54: {
                mask = 8;
                break;
            }
            case 5:
            case 53: {
                mask = 262144;
                break;
            }
            case 6: {
                mask = 65536;
                break;
            }
            case 7: {
                mask = 131072;
                break;
            }
            case 35: {
                mask = 32768;
                break;
            }
            case 42: {
                mask = 16384;
                break;
            }
            case 48: {
                mask = 16;
                break;
            }
            case 55: {
                mask = 2048;
                break;
            }
            case 57: {
                mask = 8192;
                break;
            }
            default: {
                mask = 0;
            }
        }
        return mask;
    }

    /**
     * Clears every mask, counter and queue entry but leaves the script and scriptMode untouched.
     */
    public static void reset() {
        heldKeys = 0;
        pressedKeys = 0;
        doubleTapKeys = 0;
        lastPressKeys = 0;
        framesSincePress = 0;
        keyState = 0;
        int i = 0;
        while (i < keyQueue.length) {
            KeyInput.keyQueue[i] = 0;
            ++i;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Values are appended, so a script loaded while another is running plays after it. update
     * reads four entries per step, so the values come in groups of four.
     */
    public static void loadScript(int[] values) {
        KeyInput.scriptMode = true;
        int i = 0;
        while (i < values.length) {
            KeyInput.script.addElement(String.valueOf(values[i]));
            ++i;
        }
    }

    public static boolean hasNewPress() {
        return pressedKeys != 0;
    }

    /**
     * Returns false and drops the key when the queue is full, e.g. with head 0 and tail 5, (5 + 1)
     * % 6 = 0 equals head.
     */
    public static boolean enqueueKey(int key) {
        final boolean full = (queueTail + 1) % keyQueue.length == queueHead;
        if (!full) {
            KeyInput.keyQueue[queueTail] = key;
            queueTail = (queueTail + 1) % keyQueue.length;
        }
        return !full;
    }

    public static void update() {
        if (scriptMode) {
            // An empty script ends script mode and re-enters game state 8 through setState; the
            // masks keep their previous values this frame.
            if (KeyInput.script.size() == 0) {
                scriptMode = false;
                if (CGame.gameState == 8) {
                    CGame.setState(CGame.gameState);
                }
                return;
            }
            // each scripted entry is four values: key index, release flag, frame count, repeat count
            int mask;
            int frameCount = Integer.parseInt((String)KeyInput.script.elementAt(2));
            int releaseFlag = Integer.parseInt((String)KeyInput.script.elementAt(1));
            int repeatCount = Integer.parseInt((String)KeyInput.script.elementAt(3));
            // Script key indexes 0 to 11 map to the same bits as keyToMask's digit, star and hash
            // keys; any other index gives -1, which sets every bit.
            switch (Integer.parseInt((String)KeyInput.script.elementAt(0))) {
                case 0: {
                    mask = 16;
                    break;
                }
                case 1: {
                    mask = 32;
                    break;
                }
                case 2: {
                    mask = 1;
                    break;
                }
                case 3: {
                    mask = 128;
                    break;
                }
                case 4: {
                    mask = 4;
                    break;
                }
                case 5: {
                    mask = 262144;
                    break;
                }
                case 6: {
                    mask = 8;
                    break;
                }
                case 7: {
                    mask = 2048;
                    break;
                }
                case 8: {
                    mask = 2;
                    break;
                }
                case 9: {
                    mask = 8192;
                    break;
                }
                case 10: {
                    mask = 16384;
                    break;
                }
                case 11: {
                    mask = 32768;
                    break;
                }
                default: {
                    mask = -1;
                }
            }
            // Release flag 2 removes the entry's bits from held first, so they count as a fresh
            // press this frame.
            if (releaseFlag == 2) {
                KeyInput.heldKeys &= ~mask;
            }
            // A zero frame count ends the entry with no keys held. While its repeat count is
            // positive, each frame only resets input and lowers that count: a repeat of 2 uses two
            // frames, and the entry is removed on the third.
            if (frameCount == 0) {
                mask &= ~mask;
                if (repeatCount > 0) {
                    KeyInput.reset();
                    KeyInput.script.removeElementAt(3);
                    KeyInput.script.insertElementAt(String.valueOf(repeatCount - 1), 3);
                    return;
                }
                KeyInput.script.removeElementAt(3);
                KeyInput.script.removeElementAt(2);
                KeyInput.script.removeElementAt(1);
                KeyInput.script.removeElementAt(0);
            } else if (frameCount > 0) {
                KeyInput.script.removeElementAt(2);
                KeyInput.script.insertElementAt(String.valueOf(frameCount - 1), 2);
            }
            KeyInput.pressedKeys = mask & ~KeyInput.heldKeys;
            KeyInput.heldKeys = mask;
        } else {
            // Queued keys take priority over keyState, one per frame, so short taps between frames
            // are not lost.
            final int key = queueTail == queueHead ? KeyInput.keyState : keyQueue[queueHead];
            if (queueTail != queueHead) {
                queueHead = (queueHead + 1) % keyQueue.length;
            }
            KeyInput.pressedKeys = key & ~KeyInput.heldKeys;
            KeyInput.heldKeys = key;
        }
        // A press that equals the previous press within three updates becomes a double tap.
        // lastPressKeys is then cleared so a third press starts a new count, and the double-tap
        // mask lasts until the next frame with no press.
        ++KeyInput.framesSincePress;
        if (KeyInput.pressedKeys != 0) {
            if (KeyInput.lastPressKeys != 0 && KeyInput.framesSincePress < 4 && KeyInput.lastPressKeys == KeyInput.pressedKeys) {
                KeyInput.doubleTapKeys = KeyInput.pressedKeys;
                KeyInput.lastPressKeys = 0;
            } else {
                KeyInput.framesSincePress = 0;
                KeyInput.doubleTapKeys = 0;
                KeyInput.lastPressKeys = KeyInput.pressedKeys;
            }
        } else if (KeyInput.doubleTapKeys != 0) {
            KeyInput.doubleTapKeys = 0;
        }
    }

    public static boolean isHeld(int mask) {
        return (KeyInput.heldKeys & mask) != 0;
    }

    /**
     * A zero mask matches only when nothing was pressed; otherwise any shared bit matches.
     */
    public static boolean matchesPressed(int mask) {
        return mask == 0 && KeyInput.pressedKeys == 0 || (pressedKeys & mask) != 0;
    }
}
