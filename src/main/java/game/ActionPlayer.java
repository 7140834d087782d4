/*
 * Plays frame animations from an Animator's packed tables. setIndex picks an action and applies
 * its first frame, or its last when reversed. refresh advances a timer each tick and steps through
 * the sequence, and draw renders any action frame's modules at a position. Flag bits steer
 * playback: 1 stops the timer and marks the pass finished, 2 plays backwards, 4 marks a finished
 * pass, and 8 holds the end frame instead of looping. The two scratch arrays are static, so every
 * instance shares them, and fetched samples hold only until the next fetch of the same type.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class ActionPlayer
{
    /**
     * Index of the playing action; when negative, refresh returns at once.
     */
    public int actionId;
    /**
     * Position within the action, kept between 0 and actionFrameCounts[actionId] - 1 after each
     * step.
     */
    public int sequenceIndex;
    /**
     * Grows by 3 per refresh; the frame steps when it reaches the frame's duration times 3.
     */
    public int frameTimer;
    private int flags;
    private int holdTime;
    private int pauseTime;
    /**
     * Twelve values written by applyFrame from the current frame's two boxes.
     */
    private short[] channelValues;
    public Animator data;
    /**
     * Shared 4-short buffers; fetchSamples fills scratchA for type 1 and scratchB for type 2.
     */
    private static short[] scratchA;
    private static short[] scratchB;
    
    public ActionPlayer(final Animator data) {
        this.channelValues = new short[12];
        this.data = data;
    }
    
    private void clearFlag(final int mask) {
        this.flags &= ~mask;
    }
    
    private void setChannel(final int channel, final int value) {
        this.channelValues[channel] = (short)value;
    }
    
    /**
     * Each sequence entry takes two shorts, and the first holds the frame index in its low 10
     * bits. The frame's two bytes in frameBoxIndices pick a 4-short box; for example, byte 3
     * starts at offset 12. Any type other than 1 or 2 returns null.
     */
    private short[] fetchSamples(final byte type, final int action, final int sequence) {
        short[] samples = null;
        final int frame = this.data.sequenceFrames[this.data.actionOffsets[action] + (sequence << 1)] & 0x3FF;
        switch (type) {
            case 1: {
                final int boxOffset = (this.data.frameBoxIndices[frame << 1] & 0xFF) << 2;
                System.arraycopy(this.data.primaryBoxes, boxOffset, ActionPlayer.scratchA, 0, 4);
                samples = ActionPlayer.scratchA;
                break;
            }
            case 2: {
                final int boxOffset = (this.data.frameBoxIndices[(frame << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.data.secondaryBoxes, boxOffset, ActionPlayer.scratchB, 0, 4);
                samples = ActionPlayer.scratchB;
                break;
            }
        }
        return samples;
    }
    
    /**
     * Because the two fetches fill separate buffers, primary still holds its box after the second
     * fetch.
     */
    private void applyFrame() {
        final short[] primary = this.fetchSamples((byte)1, this.actionId, this.sequenceIndex);
        final short[] secondary = this.fetchSamples((byte)2, this.actionId, this.sequenceIndex);
        this.setChannel(1, primary[1]);
        this.setChannel(3, primary[3]);
        this.setChannel(5, secondary[1]);
        this.setChannel(7, secondary[3]);
        // Shift binds looser than +, so this is the floor of the mean: 10 and 31 give 20.
        this.setChannel(11, primary[1] + primary[3] >> 1);
        this.setChannel(0, primary[0]);
        this.setChannel(2, primary[2]);
        this.setChannel(4, secondary[0]);
        this.setChannel(6, secondary[2]);
        this.setChannel(8, primary[2]);
        this.setChannel(9, primary[0]);
        this.setChannel(10, primary[2] + primary[0] >> 1);
    }
    
    public final int getBaseValue() {
        return 0;
    }
    
    public final int getSequenceLength(final int action) {
        return this.data.actionFrameCounts[action];
    }
    
    /**
     * Clears all four playback flag bits (mask 15) and the timers, but keeps actionId and
     * channelValues.
     */
    public final void reset() {
        this.clearFlag(15);
        this.frameTimer = 0;
        this.sequenceIndex = 0;
        this.holdTime = 0;
        this.pauseTime = 0;
    }
    
    /**
     * flip mirrors the frame horizontally around x. array is not read here.
     */
    public final void draw(final Graphics graphics, final int action, final int sequence, final int x, final int y, final boolean flip, final short[] array) {
        final short[] selectors = this.data.paletteSelectors;
        for (int i = 0; i < this.data.paletteSlotCount; ++i) {
            // high byte picks an alternate palette (0 = base one), low byte is passed on when applying it
            final int selector = selectors[i] >> 8 & 0xFF;
            final int param = selectors[i] & 0xFF;
            this.data.currentPalettes[i] = ((selector == 0) ? this.data.basePalettes[i] : this.data.alternatePalettes[i][selector - 1]);
            // Runs for every slot on every draw, including when the chosen palette is the base one
            // and the texture is passed to itself.
            Animator.sharedTextures[this.data.currentPalettes[i]].shareFrameData(Animator.sharedTextures[this.data.basePalettes[i]], param);
        }
        // Same frame lookup as fetchSamples: two shorts per entry, low 10 bits of the first.
        final int frame = this.data.sequenceFrames[this.data.actionOffsets[action] + (sequence << 1)] & 0x3FF;
        for (int i = 0; i < this.data.frameModuleCounts[frame]; ++i) {
            final int moduleIndex = i + this.data.frameModuleStarts[frame];
            // packed module: bits 28-30 transform, 18-27 sprite reference, 9-17 signed x, 0-8 signed y
            final int refIndex = this.data.frameModules[moduleIndex] >> 18 & 0x3FF;
            int offsetX = this.data.frameModules[moduleIndex] >> 9 & 0x1FF;
            int offsetY = this.data.frameModules[moduleIndex] & 0x1FF;
            int transform = this.data.frameModules[moduleIndex] >> 28 & 0x7;
            // Sign-extends the 9-bit field: 0x1FF becomes -1 and 0x100 becomes -256.
            if ((offsetX & 0x100) != 0x0) {
                offsetX |= 0xFFFFFE00;
            }
            if ((offsetY & 0x100) != 0x0) {
                offsetY |= 0xFFFFFE00;
            }
            // High 16 bits pick the sprite and low 16 bits the frame within it; a null sprite is
            // skipped.
            final int spriteId = this.data.moduleRefs[refIndex] >> 16 & 0xFFFF;
            final int frameId = this.data.moduleRefs[refIndex] & 0xFFFF;
            final PalettedSprite sprite = this.data.getSprite(spriteId);
            if (sprite != null) {
                if (flip) {
                    // mirrored drawing: swap the transform and flip the x offset
                    if (transform == 0) {
                        transform = 4;
                    } else if (transform == 4) {
                        transform = 0;
                    } else if (transform == 2) {
                        transform = 5;
                    } else if (transform == 5) {
                        transform = 2;
                    } else if (transform == 1) {
                        transform = 6;
                    } else if (transform == 3) {
                        transform = 7;
                    }
                    // For transforms 6 and 7 the frame height is used as the extent to mirror
                    // across. The mirrored left edge is -offsetX minus that extent, so offset 5
                    // with width 16 gives -21.
                    if (transform == 6 || transform == 7) {
                        offsetX = -offsetX - sprite.getFrameHeight(frameId);
                    }
                    else {
                        offsetX = -offsetX - sprite.getFrameWidth(frameId);
                    }
                }
                // 20 equals Graphics.TOP | Graphics.LEFT.
                sprite.drawFrame(graphics, frameId, offsetX + x, offsetY + y, 20, transform);
            }
        }
    }
    
    /**
     * True only when every bit in mask is set, so hasFlag(3) needs both 1 and 2.
     */
    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) == mask;
    }
    
    /**
     * Advances one tick. The two branches differ only in direction: forward counts up and wraps to
     * 0, while reverse counts down and wraps to the last frame.
     */
    public final void refresh() {
        if (this.actionId < 0) {
            return;
        }
        if (!this.hasFlag(2)) {
            if (!this.hasFlag(1)) {
                this.frameTimer += 3;
            }
            else {
                this.setFlag(4);
            }
            final short offset = this.data.actionOffsets[this.actionId];
            try {
                // Duration is bits 10 to 14 of the entry (0 to 31), times 3 to match the timer
                // step. For example, duration 4 needs 12, so the frame changes on the fourth
                // refresh.
                if (this.frameTimer < (this.data.sequenceFrames[(this.sequenceIndex << 1) + offset] >> 10 & 0x1F) * 3) {
                    return;
                }
                this.holdTime = 0;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("***m_actionID=" + this.actionId);
                System.out.println("m_actionSequenceID =" + this.sequenceIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + this.data.actionFrameCounts[this.actionId]);
            }
            this.frameTimer = 0;
            ++this.sequenceIndex;
            if (this.sequenceIndex < this.data.actionFrameCounts[this.actionId]) {
                this.applyFrame();
            }
            else {
                this.setFlag(4);
                // With flag 8 the index is moved back onto the last frame without calling
                // applyFrame again, and each later refresh repeats this hold. Otherwise playback
                // loops to frame 0.
                if (this.hasFlag(8)) {
                    --this.sequenceIndex;
                }
                else {
                    this.sequenceIndex = 0;
                    this.applyFrame();
                }
            }
        }
        else {
            // Reverse playback uses the same timing as the forward branch.
            if (!this.hasFlag(1)) {
                this.frameTimer += 3;
            }
            else {
                this.setFlag(4);
            }
            final short offset = this.data.actionOffsets[this.actionId];
            try {
                if (this.frameTimer < (this.data.sequenceFrames[(this.sequenceIndex << 1) + offset] >> 10 & 0x1F) * 3) {
                    return;
                }
                this.holdTime = 0;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("***m_actionID=" + this.actionId + "$$$m_actorID==");
                System.out.println("m_actionSequenceID =" + this.sequenceIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + this.data.actionFrameCounts[this.actionId]);
            }
            this.frameTimer = 0;
            --this.sequenceIndex;
            if (this.sequenceIndex >= 0) {
                this.applyFrame();
            }
            else {
                this.setFlag(4);
                if (this.hasFlag(8)) {
                    ++this.sequenceIndex;
                }
                else {
                    this.sequenceIndex = this.data.actionFrameCounts[this.actionId] - 1;
                    this.applyFrame();
                }
            }
        }
    }
    
    /**
     * Starts an action and applies its starting frame at once, so channelValues are set before the
     * first refresh. With flag 1 the timer starts at -1. A negative action returns false and
     * changes nothing; other values are not range-checked.
     */
    public final boolean setIndex(final int action) {
        if (action < 0) {
            return false;
        }
        this.actionId = action;
        if (this.hasFlag(2)) {
            this.sequenceIndex = this.data.actionFrameCounts[this.actionId] - 1;
        }
        else {
            this.sequenceIndex = 0;
        }
        if (this.hasFlag(1)) {
            this.frameTimer = -1;
        }
        else {
            this.frameTimer = 0;
        }
        this.clearFlag(4);
        this.applyFrame();
        return true;
    }
    
    public final void setFlag(final int mask) {
        this.flags |= mask;
    }
    
    static {
        // Allocated once for the class and reused by every instance.
        ActionPlayer.scratchA = new short[4];
        ActionPlayer.scratchB = new short[4];
    }
}
