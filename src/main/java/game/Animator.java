package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animation set: sprite slots (a base texture plus palette alternates each), boxes, frames made
 * of sprite modules, and actions made of steps. A step is {frame, ticks, movement, event, event
 * parameter}. The actors keep their own position as short[2] {step, tick}.
 */
public class Animator {
    /**
     * Texture table that ActionPlayer applies palettes in; callers point it at the table the sets
     * they draw were loaded into.
     */
    public static PalettedSprite[] sharedTextures;

    // Two shorts per step: frame id | ticks << 10, then the movement value.
    public short[] sequenceFrames;
    // Index of each action's first step in sequenceFrames.
    public short[] actionOffsets;
    /**
     * Number of steps in each action. A zero-step action has no ticks, and isLastFrame is true for
     * every frame of it.
     */
    public short[] actionFrameCounts;
    // Two per frame: primary box, secondary box.
    public byte[] frameBoxIndices;
    // Four shorts per box: left, top, right, bottom.
    public short[] primaryBoxes;
    /**
     * Same layout as primaryBoxes: four shorts per box.
     */
    public short[] secondaryBoxes;
    /**
     * Number of modules drawn for each frame. Read as a signed byte, so a negative count reads and
     * draws nothing.
     */
    public byte[] frameModuleCounts;
    /**
     * Index of each frame's first module in frameModules. Frames are laid out back to back.
     */
    public short[] frameModuleStarts;
    // Packed module: bits 28-30 transform, 18-27 module reference, 9-17 x, 0-8 y.
    public int[] frameModules;
    // Sprite slot << 16 | frame within that slot's sprite.
    public int[] moduleRefs;
    // Default selectors, one per slot: high byte picks an alternate palette (0 = base).
    public short[] paletteSelectors;
    /**
     * Number of sprite slots. Every selector array passed to draw must hold at least this many
     * entries.
     */
    public int paletteSlotCount;
    // Texture indices: base per slot, alternates per slot, and the ones in use.
    public short[] basePalettes;
    public short[][] alternatePalettes;
    public short[] currentPalettes;
    /**
     * One event per step, indexed by stepIndex and not by the doubled sequenceFrames index.
     */
    private short[] stepEvents;
    private short[] stepParams;
    // Three per action: speed, gravity, jump speed.
    private short[] actionValues;
    // The texture table this set was loaded into.
    private PalettedSprite[] textures;

    /**
     * Only changes the shared table. Sets already loaded keep the table they were read into.
     */
    public static void load(PalettedSprite[] textures) {
        sharedTextures = textures;
    }

    /**
     * Reads the archive at path and builds every set in ids whose slot in out is still empty.
     * Sprites go into textures at the indices the file gives, unless already there. Errors are
     * printed, not thrown.
     */
    public static void loadResources(String path, int[] ids, Animator[] out, PalettedSprite[] textures) {
        try {
            DataInputStream in = new DataInputStream(RandomUtil.openStream(path));
            // Sets are stored in id order. Every body is read in full, even when it is not wanted,
            // so the stream reaches the next length prefix.
            int count = in.readShort();
            for (int id = 0; id < count; id++) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                for (int i = 0; i < ids.length; i++) {
                    // A set already in out is kept. A duplicate id in ids builds only once. Ids at
                    // or above count are never found.
                    if (ids[i] == id && out[id] == null) {
                        // Each set reads from its own copy of the body. A set that reads fewer
                        // bytes than its length cannot shift the next one.
                        out[id] = read(new DataInputStream(new ByteArrayInputStream(body)), textures);
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Animator.loadResources failed: " + path);
            e.printStackTrace();
        }
    }

    /**
     * File order per set: slots with their textures, boxes, module refs, frames, then actions with
     * their steps.
     */
    private static Animator read(DataInputStream in, PalettedSprite[] textures) throws IOException {
        Animator set = new Animator();
        set.textures = textures;
        int slots = in.readByte();
        set.paletteSlotCount = slots;
        set.paletteSelectors = new short[slots];
        set.basePalettes = new short[slots];
        set.alternatePalettes = new short[slots][];
        set.currentPalettes = new short[slots];
        for (int i = 0; i < slots; i++) {
            // The alternate count comes before the base texture. Both are read here in the file's
            // order.
            set.alternatePalettes[i] = new short[in.readByte()];
            set.basePalettes[i] = readTexture(in, textures);
            for (int j = 0; j < set.alternatePalettes[i].length; j++) {
                set.alternatePalettes[i][j] = readTexture(in, textures);
            }
            // Until the first draw, every slot shows its base texture.
            set.currentPalettes[i] = set.basePalettes[i];
        }
        // The box count is multiplied by four, giving left, top, right and bottom shorts.
        set.primaryBoxes = readShorts(in, in.readShort() * 4);
        set.secondaryBoxes = readShorts(in, in.readShort() * 4);
        set.moduleRefs = new int[in.readShort()];
        for (int i = 0; i < set.moduleRefs.length; i++) {
            set.moduleRefs[i] = in.readInt();
        }
        int frames = in.readShort();
        set.frameBoxIndices = new byte[frames << 1];
        set.frameModuleCounts = new byte[frames];
        set.frameModuleStarts = new short[frames];
        // The total module count is read up front. The frames' own counts must add up to it, or
        // the array overflows.
        set.frameModules = new int[in.readShort()];
        int module = 0;
        for (int i = 0; i < frames; i++) {
            set.frameBoxIndices[i << 1] = in.readByte();
            set.frameBoxIndices[(i << 1) + 1] = in.readByte();
            set.frameModuleCounts[i] = in.readByte();
            // The start is recorded before this frame's modules advance the running index.
            set.frameModuleStarts[i] = (short) module;
            for (int j = 0; j < set.frameModuleCounts[i]; j++) {
                set.frameModules[module++] = in.readInt();
            }
        }
        int actions = in.readShort();
        int steps = in.readShort();
        set.actionOffsets = new short[actions];
        set.actionFrameCounts = new short[actions];
        set.actionValues = new short[actions * 3];
        set.sequenceFrames = new short[steps << 1];
        set.stepEvents = new short[steps];
        set.stepParams = new short[steps];
        int step = 0;
        for (int i = 0; i < actions; i++) {
            set.actionValues[i * 3] = in.readShort();
            set.actionValues[i * 3 + 1] = in.readShort();
            set.actionValues[i * 3 + 2] = in.readShort();
            set.actionFrameCounts[i] = in.readShort();
            // Stored doubled, as an index into sequenceFrames. stepIndex halves it again. Example:
            // a step counter of 5 gives offset 10.
            set.actionOffsets[i] = (short) (step << 1);
            for (int j = 0; j < set.actionFrameCounts[i]; j++) {
                // Frame id in bits 0-9, ticks in bits 10-14. Example: 0x0C05 is frame 5 for 3
                // ticks.
                set.sequenceFrames[step << 1] = in.readShort();
                set.sequenceFrames[(step << 1) + 1] = in.readShort();
                set.stepEvents[step] = in.readShort();
                set.stepParams[step] = in.readShort();
                step++;
            }
        }
        return set;
    }

    /**
     * The texture bytes are always consumed so the stream stays aligned. Only the first set to
     * bring an index loads it, and later sets share it.
     */
    private static short readTexture(DataInputStream in, PalettedSprite[] textures) throws IOException {
        short index = in.readShort();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (textures[index] == null) {
            textures[index] = PalettedSprite.load(new DataInputStream(new ByteArrayInputStream(data)));
        }
        return index;
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Returns the texture chosen by the most recent draw of this set, not a per-actor one.
     */
    public final PalettedSprite getSprite(int slot) {
        return textures[currentPalettes[slot]];
    }

    /**
     * Clears only this set's references. The shared texture table keeps its entries for other
     * sets.
     */
    public final void release() {
        sequenceFrames = null;
        actionOffsets = null;
        actionFrameCounts = null;
        frameBoxIndices = null;
        primaryBoxes = null;
        secondaryBoxes = null;
        frameModuleCounts = null;
        frameModuleStarts = null;
        frameModules = null;
        moduleRefs = null;
        paletteSelectors = null;
        basePalettes = null;
        alternatePalettes = null;
        currentPalettes = null;
        stepEvents = null;
        stepParams = null;
        actionValues = null;
        textures = null;
    }

    // Index of the step in the per-step tables.
    private int stepIndex(int action, int frame) {
        // actionOffsets counts shorts, two per step, hence the halving. Example: offset 10 with
        // frame 2 gives step 7.
        return (actionOffsets[action] >> 1) + frame;
    }

    public final int getSequenceLength(int action) {
        return actionFrameCounts[action];
    }

    /**
     * Number of updates the step lasts.
     */
    public final int getFrameDuration(int action, int frame) {
        // Five bits, so 0 to 31 ticks. A duration of 0 or 1 both last one update, because update
        // counts the tick before comparing.
        return sequenceFrames[stepIndex(action, frame) << 1] >> 10 & 0x1F;
    }

    public final int getFrameOffset(int action, int frame) {
        return sequenceFrames[(stepIndex(action, frame) << 1) + 1];
    }

    public final int getFrameEvent(int action, int frame) {
        return stepEvents[stepIndex(action, frame)];
    }

    public final int getFrameEventParam(int action, int frame) {
        return stepParams[stepIndex(action, frame)];
    }

    public final boolean isLastFrame(int action, int frame) {
        // Also true for any frame past the end. That makes it a bound check as well as a test for
        // the last step.
        return frame >= actionFrameCounts[action] - 1;
    }

    /**
     * Ticks of the whole action.
     */
    public final int getFrameTotal(int action) {
        int total = 0;
        for (int i = 0; i < actionFrameCounts[action]; i++) {
            total += getFrameDuration(action, i);
        }
        return total;
    }

    /**
     * Ticks played so far: the steps before state[0] plus state[1].
     */
    public final int getDuration(int action, short[] state) {
        // Example: steps of 3 and 4 ticks, with state {2, 1}, give 3 + 4 + 1 = 8.
        int total = state[1];
        for (int i = 0; i < state[0]; i++) {
            total += getFrameDuration(action, i);
        }
        return total;
    }

    public final int getActionSpeed(int action) {
        return actionValues[action * 3];
    }

    public final int getActionGravity(int action) {
        return actionValues[action * 3 + 1];
    }

    public final int getActionJumpSpeed(int action) {
        return actionValues[action * 3 + 2];
    }

    /**
     * A fresh copy of the default palette selectors, for an actor to change.
     */
    public final short[] copyPaletteSelectors() {
        // Copies only paletteSlotCount entries, the number draw reads.
        short[] selectors = new short[paletteSlotCount];
        System.arraycopy(paletteSelectors, 0, selectors, 0, paletteSlotCount);
        return selectors;
    }

    /**
     * type 1 gives the frame's primary (collision) box, 2 its secondary (attack) box, as a new
     * array the caller may change.
     */
    public final short[] getBox(byte type, int action, int frame) {
        // The low 10 bits of the step's first short are the frame id, the same field draw uses.
        int frameId = sequenceFrames[actionOffsets[action] + (frame << 1)] & 0x3FF;
        short[] boxes = type == 1 ? primaryBoxes : secondaryBoxes;
        // Type 1 reads the even byte of the frame's pair and type 2 the odd one. The byte is
        // unsigned, so up to 256 boxes. Example: frame 7, type 2 gives byte 15; value 3 gives
        // shorts 12 to 15.
        int offset = (frameBoxIndices[(frameId << 1) + type - 1] & 0xFF) << 2;
        short[] box = new short[4];
        System.arraycopy(boxes, offset, box, 0, 4);
        return box;
    }

    /**
     * One tick: past the step's ticks the state moves to the next step, and past the last step
     * back to {0, 0}.
     */
    public final void update(int action, short[] state) {
        // The tick is counted before the comparison, so a step of d ticks is shown for d updates.
        state[1]++;
        if (state[1] >= getFrameDuration(action, state[0])) {
            state[1] = 0;
            state[0]++;
            if (state[0] >= actionFrameCounts[action]) {
                // The action loops. The {0, 0} reached here is how CGame.paintEffect tells that an
                // action has played through.
                state[0] = 0;
            }
        }
    }

    /**
     * Draws the state's step, then advances the state.
     */
    public final void draw(Graphics g, int action, short[] state, int x, int y, boolean flipX) {
        // The state's current step is drawn before advancing, so the first call shows step 0.
        drawFrame(g, action, state[0], x, y, flipX, false);
        update(action, state);
    }

    /**
     * Draws a step with the default palettes. The last argument is not read.
     */
    public final void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flipX, boolean unused) {
        draw(g, action, frame, x, y, flipX, null, unused);
    }

    /**
     * Draws a step with the given palette selectors (null or none = the defaults); flipX mirrors it
     * around x. The last argument is not read.
     */
    public final void draw(Graphics g, int action, int frame, int x, int y, boolean flipX, short[] selectors, boolean unused) {
        // An empty array counts as no selectors, and the set's defaults are used.
        if (selectors == null || selectors.length == 0) {
            selectors = paletteSelectors;
        }
        for (int i = 0; i < paletteSlotCount; i++) {
            // High byte: 0 is the base texture, n is alternatePalettes[slot][n - 1]. Example:
            // 0x0203 picks alternate 1 and passes 3 as the low byte.
            int selector = selectors[i] >> 8 & 0xFF;
            // currentPalettes stays as this draw left it, so getSprite afterwards answers for the
            // last selectors drawn.
            currentPalettes[i] = selector == 0 ? basePalettes[i] : alternatePalettes[i][selector - 1];
            textures[currentPalettes[i]].shareFrameData(textures[basePalettes[i]], selectors[i] & 0xFF);
        }
        // Same frame-id field as getBox. The step's ticks in the upper bits are masked off.
        int frameId = sequenceFrames[actionOffsets[action] + (frame << 1)] & 0x3FF;
        for (int i = 0; i < frameModuleCounts[frameId]; i++) {
            int packed = frameModules[frameModuleStarts[frameId] + i];
            // A 10-bit index, so a frame's modules reach only the first 1024 module refs.
            int ref = moduleRefs[packed >> 18 & 0x3FF];
            int offsetX = packed >> 9 & 0x1FF;
            int offsetY = packed & 0x1FF;
            int transform = packed >> 28 & 0x7;
            // x and y are 9-bit signed, -256 to 255. Example: 0x1FF becomes -1, and 0x100 becomes
            // -256.
            if ((offsetX & 0x100) != 0) {
                offsetX |= 0xFFFFFE00;
            }
            if ((offsetY & 0x100) != 0) {
                offsetY |= 0xFFFFFE00;
            }
            // The high half of the ref picks the sprite slot, and the low half the frame within
            // that slot's sprite.
            PalettedSprite sprite = getSprite(ref >> 16 & 0xFFFF);
            int spriteFrame = ref & 0xFFFF;
            if (flipX) {
                // mirror: 0<->4, 2<->5, 1<->6, 3<->7; 1, 3, 6 and 7 are turned a quarter, so
                // their on-screen width is the frame height
                transform = MIRRORED[transform];
                if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
                    // Mirrors the module's span around x. Example: left 10 and width 30 (10..40)
                    // becomes left -40 (-40..-10).
                    offsetX = -offsetX - sprite.getFrameHeight(spriteFrame);
                } else {
                    offsetX = -offsetX - sprite.getFrameWidth(spriteFrame);
                }
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place the module's
            // top-left corner.
            sprite.drawFrame(g, spriteFrame, offsetX + x, offsetY + y, 20, transform);
        }
    }

    /**
     * Each entry maps back to its partner, so mirroring twice gives the original transform.
     */
    private static final int[] MIRRORED = { 4, 6, 5, 7, 0, 2, 1, 3 };
}
