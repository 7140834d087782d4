/*
 * Runs a controllable fighter. update() turns key presses into combo progress and an aiMode
 * request, then dispatches on the state code in attrs[3] to a behavior method that moves, attacks
 * or changes state through setState. Stats live in the motion array: recalcStats rebuilds them
 * from the level curve, worn items, set counts, learned skills and consumable bonuses, while
 * levelUp adds only curve differences. Items sit in hashtables keyed by the decimal string of
 * their key, and slotOwners maps each equip row to the worn keys. initState must run first,
 * because it allocates motion, skills and the slot rows that the other methods read.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields are shared by every instance, so a crit flagged during one unit's attack is drawn
 * by whichever unit paints next.
 */
public class BattleUnit extends Actor {
    /**
     * Counts paint calls. It restarts at 0 when the level-up overlay starts, and justLeveled is
     * cleared only once it is non-zero again.
     */
    private static int frameTick;
    /**
     * paint consumes this once: it draws the current hit count as digit effects and then clears
     * the flag.
     */
    static boolean showScore;
    static boolean hitEffect;
    /**
     * Highest peakMeter reached by any unit, raised in update.
     */
    static int bestLevel;
    /**
     * Screen position of the last target hit, where paint places the crit overlay.
     */
    static int lastX;
    static int lastY;
    /**
     * Indexed by the state code attrs[3]; refreshAnim uses column 0 as the frame when it is zero
     * or more. It starts empty, so refreshAnim for states other than 100 and 31 needs it filled
     * first.
     */
    static short[][] stateAnim = {};
    /**
     * Shared extra points read by recalcStats: entry 3 goes to max hp, 5 to max mp, 6 to crit
     * chance and 7 to the reduction percent. clearBonus zeroes all twelve.
     */
    private static short[] bonusStats = new short[12];
    public static int unitCount = 0;
    /**
     * While true, update refills current hp and mp to their maxima on every tick; initState clears
     * it.
     */
    public static boolean statsDirty = false;
    public static boolean warnLowHp = true;
    /**
     * Counts update calls only while a partner is linked. The check reads the value before
     * incrementing and resets it to 0 after firing, so partner regen runs every 21st such call. It
     * is static, so all units share one count.
     */
    private static byte partnerTick = 0;
    /**
     * Column numbers into each comboStates row; column 0, the step, is used by the literal 0.
     */
    private static int IDX_FLAG = 0;
    private static int IDX_PRIORITY = 1;
    private static int IDX_TIMER = 2;
    private static int IDX_KIND = 3;
    private static int IDX_MODE = 4;
    private static int IDX_PERIOD = 5;
    private static boolean pauseRequested = false;
    private static boolean muted = false;
    /**
     * Copies of the first four entries of GameTexts.equipResults and useItemResults, taken once at
     * class load.
     */
    public static final String[] statLabels = new String[]{GameTexts.equipResults[0], GameTexts.equipResults[1], GameTexts.equipResults[2], GameTexts.equipResults[3]};
    public static final String[] statHints = new String[]{GameTexts.useItemResults[0], GameTexts.useItemResults[1], GameTexts.useItemResults[2], GameTexts.useItemResults[3]};
    /**
     * Ground height while airborne. When not airborne, update copies the current y into it each
     * tick, so a launch starts from the last standing height.
     */
    public short landY;
    public boolean blocked;
    /**
     * The movement or action request for this tick, written by readControls: 1 to 4 come from held
     * direction masks, finished combos give 9 to 12 and 18 to 31, and 0 means none.
     * updateDirection maps it to facing, and the behavior methods map 18 to attacks and 19 to 22,
     * 30 and 31 to actionCodes2 states.
     */
    public int aiMode;
    /**
     * Launch speed and gravity, taken from the current action in takeHit. While airborne, update
     * adds jumpSpeed to y and gravity to jumpSpeed on even jumpTick values only.
     */
    public short jumpSpeed;
    /**
     * Position in a chained attack: states 3 to 6 are entered as animStep plus 3, and states 7 to
     * 9 as animStep plus 7.
     */
    public int animStep;
    public short gravity;
    /**
     * Each landed hit in attackUnit or performAttack adds 50, so comboMeter / 50 is the hit count;
     * a linked partner adds 2 or 3 more. update zeroes it when meterBar reaches 49 mod 50.
     */
    public int comboMeter;
    /**
     * paint calls levelUp(1) once experience reaches expToNextLevel. levelUp then sets experience
     * back to 0 and recomputes expToNextLevel from curve row 11.
     */
    public int experience;
    public int expToNextLevel;
    public boolean airborne;
    int elapsedFrames;
    /**
     * While set, update moves the unit directly from aiMode without states, and paint falls back
     * to Actor.paint; setCaptured toggles it.
     */
    public boolean captured;
    public int lockedFacing = -1;
    public int[] slotIds = new int[5];
    public boolean[] learnedFlags = new boolean[26];
    /**
     * Running sum of the hp lost in takeHit, after reduction.
     */
    int damageTaken;
    /**
     * Five rows of worn item keys, with -1 marking an empty place; motion[22] to motion[26] hold
     * the row each category uses. initState gives rows 0 to 3 one entry and row motion[26] two
     * entries. The row at motion[22] is left out of set checks.
     */
    public int[][] slotOwners = new int[5][];
    /**
     * States entered when aiMode is 19, 20, 21, 22, 30 or 31, in that order. States 11 to 16 are
     * skill states, so these request skills 0 to 5.
     */
    public short[] actionCodes2 = new short[]{11, 12, 13, 14, 15, 16};
    /**
     * Hit lock: takeHit and canBeHit refuse while it is above 0. setState sets 40 for skills and
     * for states 29 and 31, and 0 for 25 and 28. update counts it down while it is 0 or more, so
     * -1 means no lock.
     */
    public int cooldown = -1;
    /**
     * Highest comboMeter / 50 this unit reached; bestLevel keeps the highest over all units.
     */
    int peakMeter;
    private Vector seenIds = new Vector();
    UpgradeItem[] skills = null;
    short[] baseStats = null;
    public short[] derivedStats = new short[12];
    /**
     * Permanent additions from consumables other than hp and mp. recalcStats adds them to
     * derivedStats unless CGame.skipBonus is set, in which case it clears that flag instead.
     */
    public short[] statBonus = new short[12];
    /**
     * Ticks since the last attack state; outside attack states, mp rises by 1 each time this
     * reaches a multiple of 30.
     */
    int idleTicks = (int) (CGame.tickBase - 1L);
    /**
     * Set when a hit lands this swing. performAttack clears it before scanning targets and uses it
     * to pick the hit or miss sound, and update advances animIndex[1] only while it is false.
     */
    boolean attackedThisTurn = false;
    private int repeatCount = 0;
    public int jumpTick;
    /**
     * Lets tickPause wait for a second idle tick before moving on to state 30.
     */
    private boolean awaitingConfirm;
    private boolean hitMarkPlaying;
    private boolean critPlaying;
    private boolean levelUpPlaying;
    /**
     * Combo window timer. A landed hit sets it to 0, paint raises it by 1 per frame up to 49 while
     * drawing the shrinking bar, and update clears comboMeter once meterBar % 50 is 49. It starts
     * at 49, so no bar shows before the first hit.
     */
    public int meterBar = 49;
    int reserved;
    /**
     * Key masks for each combo row, matched in order by update. Row 0 is empty and disabled, and
     * rows 9 to 12 need the same mask pressed twice.
     */
    public int[][] comboKeys = new int[][]{new int[0], new int[]{32}, new int[]{128}, new int[]{2048}, new int[]{8192}, new int[]{16384}, new int[]{32768}, new int[]{262656}, new int[]{262656}, new int[]{260, 260}, new int[]{1032, 1032}, new int[]{65, 65}, new int[]{4098, 4098}};
    // One row per comboKeys entry: step (-2 off, -1 done), priority, timer,
    // kind (1 = repeats while its last key is held), the aiMode it gives, ticks allowed between its keys.
    private int[][] comboStates = new int[][]{{-2, 0, 0, 0, 0, 1}, {0, 3, 0, 0, 19, 1}, {0, 3, 0, 0, 20, 1}, {0, 3, 0, 0, 21, 1}, {0, 3, 0, 0, 22, 1}, {0, 3, 0, 0, 30, 1}, {0, 3, 0, 0, 31, 1}, {0, 2, 0, 0, 18, 1}, {0, 2, 0, 1, 18, 1}, {0, 1, 0, 0, 11, 8}, {0, 1, 0, 0, 12, 8}, {0, 1, 0, 0, 9, 8}, {0, 1, 0, 0, 10, 8}};
    /**
     * Actor index of an enemy grabbed by onStart; takeHit sends that enemy back to state 0 and
     * clears the index.
     */
    int targetIndex = -1;
    public boolean locked = false;
    private boolean showHitMark;
    /**
     * Items that can be worn, keyed by the decimal string of each item key. addEquipment stores
     * each copy as its own entry with count 1.
     */
    public Hashtable equipment = new Hashtable();
    /**
     * Stackable and unique items, keyed the same way. properties[2] is the stack count, and an
     * entry is removed when it reaches 0.
     */
    public Hashtable inventory = new Hashtable();
    public Hashtable storage = new Hashtable(2);
    public int peakGold;
    public Companion linkedUnit = null;
    /**
     * Milliseconds of play, added by paint from CGame.frameDelta.
     */
    public int elapsedMs;
    public int speedMult = 1;
    /**
     * Key of the item pushed out of a single-entry row by the last equipById.
     */
    public int pendingSlot = -1;
    /**
     * Ids of the item being replaced and of the one being equipped. The defaults -1 and -2 differ,
     * so unequipByKey refreshes the look unless equipById is swapping in an item of the same id.
     */
    private int oldItemId = -1;
    private int newItemId = -2;
    /**
     * Which half of a full paired row recalcStats is counting: 0 for the first key, then 1 for the
     * second.
     */
    private int pairPick = 0;
    /**
     * Set by levelUp; paint clears it once the level-up overlay has finished and frameTick is not
     * 0.
     */
    private boolean justLeveled;

    /**
     * Zeroes the shared bonusStats. recalcStats must run afterwards for motion to lose them.
     */
    public static void clearBonus() {
        for (int i = 0; i < bonusStats.length; i++) {
            bonusStats[i] = 0;
        }
    }

    /**
     * Decides aiMode each tick. Nothing changes while overlay 8 is in mode 5, and outside control
     * mode 4 the request is always 0. Held direction masks give 1 to 4; then any combo row at step
     * -1 replaces a 0 request or one from a lower-priority row. For example, holding 260 gives 3,
     * and a finished double press of 260 (row 9, priority 1) beats row 0's priority 0, so aiMode
     * becomes 11.
     */
    private void readControls() {
        if (SpriteEffect.overlayEffects[8] == null || SpriteEffect.overlayEffects[8].mode != 5) {
            if (CGame.controlMode != 4) {
                this.aiMode = 0;
            } else {
                this.aiMode = 0;
                if (KeyInput.isHeld(65)) {
                    this.aiMode = 1;
                } else if (KeyInput.isHeld(4098)) {
                    this.aiMode = 2;
                } else if (KeyInput.isHeld(260)) {
                    this.aiMode = 3;
                } else if (KeyInput.isHeld(1032)) {
                    this.aiMode = 4;
                }
                // Row whose priority the next finished row must beat; it starts at row 0, priority
                // 0.
                int chosen = 0;
                for (int i = 0; i < this.comboStates.length; i++) {
                    if (this.comboStates[i][0] == -1) {
                        if (this.aiMode == 0) {
                            this.aiMode = this.comboStates[i][IDX_MODE];
                            // A kind 0 row, or a kind 1 row whose last key is released, is reset
                            // after use, so it fires once. A kind 1 row whose key stays held keeps
                            // step -1 and fires again on the next tick.
                            if (this.comboStates[i][IDX_KIND] != 1 || !KeyInput.isHeld(this.comboKeys[i][this.comboKeys[i].length - 1])) {
                                // Without CGame.attackAllowed, a released kind 1 row that gives 18
                                // yields no request.
                                if (!CGame.attackAllowed && this.comboStates[i][IDX_KIND] == 1 && this.comboStates[i][IDX_MODE] == 18) {
                                    this.aiMode = 0;
                                }
                                resetCombo(i);
                                chosen = i;
                                continue;
                            }
                            // A held kind 1 row while attacks are barred: the request is dropped
                            // and the row restarts.
                            if (!CGame.attackAllowed && this.comboStates[i][IDX_MODE] == 18) {
                                this.aiMode = 0;
                                resetCombo(i);
                                chosen = i;
                                continue;
                            }
                        } else {
                            // Equal or lower priority loses to the row already chosen; this
                            // finished row stays at -1 and competes again on the next tick.
                            if (this.comboStates[i][IDX_PRIORITY] <= this.comboStates[chosen][IDX_PRIORITY]) {
                                continue;
                            }
                            // The beaten row restarts, so it cannot fire later.
                            resetCombo(chosen);
                            this.aiMode = this.comboStates[i][IDX_MODE];
                            if (this.comboStates[i][IDX_KIND] != 1 || !KeyInput.isHeld(this.comboKeys[i][this.comboKeys[i].length - 1])) {
                                if (!CGame.attackAllowed && this.comboStates[i][IDX_KIND] == 1 && this.comboStates[i][IDX_MODE] == 18) {
                                    this.aiMode = 0;
                                }
                                resetCombo(i);
                                chosen = i;
                                continue;
                            }
                            if (!CGame.attackAllowed && this.comboStates[i][IDX_MODE] == 18) {
                                this.aiMode = 0;
                                resetCombo(i);
                                chosen = i;
                                continue;
                            }
                        }
                        chosen = i;
                    } else if (this.comboStates[i][0] >= 0) {
                        this.comboStates[i][IDX_TIMER] = this.comboStates[i][IDX_TIMER] + 1;
                        if (this.comboStates[i][IDX_TIMER] % this.comboStates[i][IDX_PERIOD] == 0) {
                            resetCombo(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the argument unchanged; null gives null.
     */
    public static BattleUnit asUnit(BattleUnit actor) {
        if (actor == null) {
            return null;
        }
        return actor;
    }

    /**
     * Takes off the equipment entry under key, reversing equipById. It clears the item's place in
     * the slot row, removes its value share and its attribute and resist pairs, rebuilds stats and
     * clears properties[6]. The item must be in equipment with category 0 to 4, since other
     * categories leave slotIdx at -1. It always returns true.
     */
    private boolean unequipByKey(int key) {
        Item equip = (Item) this.equipment.get(String.valueOf(key));
        int slotIdx = -1;
        // Category 0 to 4 picks motion index 22 to 26, whose value is the slotOwners row.
        // motion[slotIdx + 5], index 27 to 31, holds that row's properties[4] total.
        switch (equip.getCategory()) {
            case 0:
                slotIdx = 22;
                break;
            case 1:
                slotIdx = 23;
                break;
            case 2:
                slotIdx = 24;
                break;
            case 3:
                slotIdx = 25;
                break;
            case 4:
                slotIdx = 26;
                break;
        }
        short idx = this.motion[slotIdx];
        int[] slotKeys = this.slotOwners[idx];
        // A single row is simply emptied. In the paired row, properties[11] says which half the
        // item took, and only its properties[4] share is taken off.
        if (slotKeys.length == 1) {
            slotKeys[0] = -1;
            this.motion[slotIdx + 5] = 0;
        } else {
            slotKeys[equip.properties[11]] = -1;
            this.motion[slotIdx + 5] -= equip.properties[4];
        }
        equip.properties[11] = -1;
        short[] stats = equip.subStats;
        // subStats holds pairs of type and amount. Types 0 to 3 go to motion 34 to 37, which
        // recalcStats reads as base attributes.
        if (stats != null) {
            for (int i = 0; i < stats.length; i += 2) {
                short type = stats[i];
                short value = stats[i + 1];
                switch (type) {
                    case 0:
                        this.motion[34] -= value;
                        break;
                    case 1:
                        this.motion[35] -= value;
                        break;
                    case 2:
                        this.motion[36] -= value;
                        break;
                    case 3:
                        this.motion[37] -= value;
                        break;
                }
            }
        }
        // The resist totals restart from 0 before this item's resist pairs are subtracted.
        // recalcStats with isRecover true then adds the set resist bonuses on top.
        for (int i = 0; i < 5; i++) {
            this.motion[i + 40] = 0;
        }
        short[] effects = equip.resistStats;
        if (effects != null) {
            for (int i = 0; i < effects.length; i += 2) {
                short type = effects[i];
                short value = effects[i + 1];
                switch (type) {
                    case 0:
                        this.motion[42] -= value;
                        break;
                    case 1:
                        this.motion[43] -= value;
                        break;
                    case 2:
                        this.motion[44] -= value;
                        break;
                    case 3:
                        this.motion[41] -= value;
                        break;
                    case 4:
                        this.motion[40] -= value;
                        break;
                }
            }
        }
        // Mode 1 with isRecover true rebuilds every stat and adds the set resist bonuses into
        // motion 40 to 44.
        recalcStats((byte) 1, true);
        equip.properties[6] = 0;
        // Skipped when equipById is swapping in an item of the same id. Category 0 resets layer 0
        // or 6, chosen by role motion[20]; other gear resets layers 2 and 3 unless a full set is
        // still worn.
        if (this.oldItemId != this.newItemId) {
            if (equip.getCategory() == 0) {
                switch (this.motion[20]) {
                    case 0:
                        setFrameOffset(0, 0, 0);
                        break;
                    case 1:
                        setFrameOffset(6, 0, 0);
                        break;
                }
            } else if (!wearsFullSet(null)) {
                setFrameOffset(2, 0, 0);
                setFrameOffset(3, 0, 0);
            }
        }
        return true;
    }

    /**
     * Tells whether the four places outside row motion[22] hold items with one table id. It walks
     * the rows, stops with false at any empty row or mismatch, and counts matches. Reaching 4
     * returns true and, if resultRef is given, writes the shared id parsed as an int into
     * resultRef[0]. For example, three single rows and one half of the paired row, all with table
     * id 2, count 1, 2, 3, 4 and yield 2.
     */
    private boolean wearsFullSet(int[] resultRef) {
        boolean allSame = false;
        String lastId = "";
        Item equip = null;
        int i = 0;
        int matchCount = 0;
        while (i < this.slotOwners.length) {
            String group;
            if (i != this.motion[22]) {
                int[] slotKeys = this.slotOwners[i];
                if (slotKeys.length == 1) {
                    if (slotKeys[0] == -1) {
                        return allSame;
                    }
                    equip = (Item) this.equipment.get(String.valueOf(slotKeys[0]));
                } else {
                    if (slotKeys[0] == -1 && slotKeys[1] == -1) {
                        return allSame;
                    }
                    // With both halves full, the first counts once if it matches the id so far,
                    // and the second then goes through the common check below. A first half with a
                    // different id is skipped without counting.
                    if (slotKeys[0] != -1 && slotKeys[1] != -1) {
                        String subId = ((Item) this.equipment.get(String.valueOf(slotKeys[0]))).getTableId();
                        if (!lastId.equals("") && !subId.equals(lastId)) {
                            equip = (Item) this.equipment.get(String.valueOf(slotKeys[1]));
                        } else {
                            matchCount++;
                            equip = (Item) this.equipment.get(String.valueOf(slotKeys[1]));
                        }
                    } else if (slotKeys[0] != -1) {
                        equip = (Item) this.equipment.get(String.valueOf(slotKeys[0]));
                    } else if (slotKeys[1] != -1) {
                        equip = (Item) this.equipment.get(String.valueOf(slotKeys[1]));
                    }
                }
                group = equip.getTableId();
                // Once four matches are counted, later ids no longer matter and the last matched
                // id is carried on.
                if (!lastId.equals("") && !group.equals(lastId) && matchCount != 4 || (group.equals("") || group == null) && matchCount != 4) {
                    return allSame;
                }
                if (matchCount != 4) {
                    matchCount++;
                } else {
                    group = lastId;
                }
            } else {
                group = lastId;
            }
            i++;
            lastId = group;
        }
        if (matchCount == 4) {
            // resultRef is written only on success and only for a non-empty id.
            if (resultRef != null && !"".equals(lastId)) {
                resultRef[0] = Integer.parseInt(lastId);
            }
            allSame = true;
        }
        return allSame;
    }

    /**
     * Puts one row, or every row for -1, back to step 0 with a cleared timer; rows at -2 stay
     * disabled.
     */
    private void resetCombo(int index) {
        if (index == -1) {
            for (int i = 0; i < this.comboStates.length; i++) {
                if (this.comboStates[i][0] != -2) {
                    this.comboStates[i][0] = 0;
                    this.comboStates[i][IDX_TIMER] = 0;
                }
            }
        } else if (this.comboStates[index][0] != -2) {
            this.comboStates[index][0] = 0;
            this.comboStates[index][IDX_TIMER] = 0;
        }
    }

    /**
     * Uses one item from the inventory stack that matches item's key. Returns 1 when none is left,
     * 3 when the item heals but neither this unit nor its partner is below max hp, 2 when it
     * restores mp but mp is full, and 0 after applying. Entry 0 heals both units, entry 2 restores
     * mp, and any other non-zero entry is added to statBonus for good. The stack drops by one and
     * is removed at 0.
     */
    public final byte applyConsumable(Item item) {
        int result = 0;
        short key = item.getKey();
        Item used = (Item) this.inventory.get(String.valueOf(key));
        if (used == null || used.properties[2] <= 0) {
            return 1;
        }
        short[] subStats = used.getStats();
        for (int i = 0; i < subStats.length; i++) {
            if (subStats[i] != 0) {
                switch (i) {
                    case 0:
                        // hurt is 1 if either unit is below max hp, so a heal is spent even when
                        // only the partner needs it.
                        int hurt = this.motion[2] < this.motion[3] ? 1 : 0;
                        if (this.linkedUnit != null) {
                            hurt |= this.linkedUnit.motion[2] < this.linkedUnit.motion[3] ? 1 : 0;
                        }
                        if (hurt == 0) {
                            return 3;
                        }
                        addHp(subStats[i]);
                        if (this.linkedUnit != null) {
                            this.linkedUnit.addHp(subStats[i]);
                        }
                        break;
                    case 2:
                        if (this.motion[4] == this.motion[5]) {
                            return 2;
                        }
                        gainMp(subStats[i], true);
                        break;
                    default:
                        this.statBonus[i] += subStats[i];
                        // Mode 6 runs the full rebuild, which folds the new statBonus into
                        // derivedStats and motion.
                        recalcStats((byte) 6, false);
                        break;
                }
            }
        }
        clampMotion();
        if (this.linkedUnit != null) {
            this.linkedUnit.clampMotion();
        }
        // Reached only when no early return fired; the early returns leave the count untouched.
        used.properties[2] = (short) (used.properties[2] - 1);
        if (used.properties[2] <= 0) {
            this.inventory.remove(String.valueOf(key));
        }
        return (byte) result;
    }

    @Override
    public final int getFrameEventParam() {
        // Reads the event parameter of the current frame from animation set attrs[6], animation
        // attrs[7], frame animIndex[0]. attackUnit and performAttack add it to a base to pick the
        // target's reaction state.
        return CGame.animations[this.attrs[6]].getFrameEventParam(this.attrs[7], this.animIndex[0]);
    }

    /**
     * Puts on the equipment entry under key. A single row swaps out its old occupant through
     * unequipByKey and keeps that key in pendingSlot. The paired row fills its first free half, or
     * replaces the first half when both are full. properties[11] records the half, properties[6]
     * becomes 1, and attributes and resists are added before a full rebuild. Returns 0 on every
     * path.
     */
    public final int equipById(int key) {
        Item equip = (Item) this.equipment.get(String.valueOf(key));
        // Resets the swap ids, so the unequipByKey call below compares the replaced id with this
        // item's id.
        this.oldItemId = -1;
        this.newItemId = -2;
        this.newItemId = equip.getId();
        int slotIdx = -1;
        switch (equip.getCategory()) {
            case 0:
                slotIdx = 22;
                break;
            case 1:
                slotIdx = 23;
                break;
            case 2:
                slotIdx = 24;
                break;
            case 3:
                slotIdx = 25;
                break;
            case 4:
                slotIdx = 26;
                break;
        }
        // Example: category 4 reads motion[26], which initState sets to 4, the paired row.
        short idx = this.motion[slotIdx];
        int[] slotKeys = this.slotOwners[idx];
        if (slotKeys.length == 1) {
            if (slotKeys[0] != -1) {
                this.pendingSlot = slotKeys[0];
                this.oldItemId = ((Item) this.equipment.get(String.valueOf(slotKeys[0]))).getId();
                unequipByKey(slotKeys[0]);
            }
            slotKeys[0] = (short) key;
            equip.properties[11] = 0;
            // A single row replaces the old properties[4] total; the paired row adds to it.
            this.motion[slotIdx + 5] = equip.properties[4];
        } else if (slotKeys[0] == -1) {
            slotKeys[0] = (short) key;
            equip.properties[11] = 0;
            this.motion[slotIdx + 5] += equip.properties[4];
        } else if (slotKeys[1] == -1) {
            slotKeys[1] = (short) key;
            equip.properties[11] = 1;
            this.motion[slotIdx + 5] += equip.properties[4];
        } else {
            this.oldItemId = ((Item) this.equipment.get(String.valueOf(slotKeys[0]))).getId();
            unequipByKey(slotKeys[0]);
            slotKeys[0] = (short) key;
            equip.properties[11] = 0;
            this.motion[slotIdx + 5] += equip.properties[4];
        }
        short[] stats = equip.subStats;
        if (stats != null) {
            for (int i = 0; i < stats.length; i += 2) {
                short type = stats[i];
                short value = stats[i + 1];
                switch (type) {
                    case 0:
                        this.motion[34] += value;
                        break;
                    case 1:
                        this.motion[35] += value;
                        break;
                    case 2:
                        this.motion[36] += value;
                        break;
                    case 3:
                        this.motion[37] += value;
                        break;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            this.motion[i + 40] = 0;
        }
        short[] effects = equip.resistStats;
        if (effects != null) {
            for (int i = 0; i < effects.length; i += 2) {
                short type = effects[i];
                short value = effects[i + 1];
                switch (type) {
                    case 0:
                        this.motion[42] += value;
                        break;
                    case 1:
                        this.motion[43] += value;
                        break;
                    case 2:
                        this.motion[44] += value;
                        break;
                    case 3:
                        this.motion[41] += value;
                        break;
                    case 4:
                        this.motion[40] += value;
                        break;
                }
            }
        }
        recalcStats((byte) 1, true);
        equip.properties[6] = 1;
        // The look changes only when the item's id differs from the one it replaced, and a blank
        // table id ends here with no change. Category 0 sets layer 0 or 6, by role, to the table
        // id. Other gear sets layers 2 and 3 to the set id when wearsFullSet holds, and to 0
        // otherwise.
        if (this.oldItemId != this.newItemId) {
            String groupStr = equip.getTableId();
            if (groupStr.trim().equals("")) {
                return 0;
            }
            int matchId = Integer.parseInt(groupStr);
            if (equip.getCategory() == 0) {
                switch (this.motion[20]) {
                    case 0:
                        setFrameOffset(0, matchId, 0);
                        break;
                    case 1:
                        setFrameOffset(6, matchId, 0);
                        break;
                }
            } else {
                int[] resultRef = {matchId};
                if (wearsFullSet(resultRef)) {
                    setFrameOffset(2, resultRef[0], 0);
                    setFrameOffset(3, resultRef[0], 0);
                    // A full set worn grants its achievement, as addEquipment does for set 0 to 5.
                    Achievements.checkProgress((byte) 3, 11 + resultRef[0]);
                } else {
                    setFrameOffset(2, 0, 0);
                    setFrameOffset(3, 0, 0);
                }
            }
        }
        this.oldItemId = -1;
        this.newItemId = -2;
        return 0;
    }

    /**
     * Returns entry idx of the row used by the category at motion index slotIdx, which is 22 to
     * 26.
     */
    public final int getEquipped(int slotIdx, int idx) {
        short table = this.motion[slotIdx];
        return this.slotOwners[table][idx];
    }

    /**
     * With dir -1, it reads four coefficients a, b, c, d from the role's curve row for statIdx and
     * returns a*L*L*L/100 + b*L*L/100 + c*L/100 + d/100 for level L = motion[0], truncating each
     * term on its own. For L = 10, a = 1, b = 10, c = 100, d = 500, that is 10 + 10 + 10 + 5 = 35.
     * Any other dir gives (100 / param) * dir / 100 plus RandomUtil.nextInt(16), with the factor 1
     * for param 0 or -1; param 50 and dir 300 give 6 plus the random part.
     */
    public final int computeStat(int statIdx, int param, int dir) {
        int result;
        if (dir == -1) {
            short level = this.motion[0];
            short a = GameData.stageTiles[this.motion[20]][statIdx][0];
            short b = GameData.stageTiles[this.motion[20]][statIdx][1];
            short c = GameData.stageTiles[this.motion[20]][statIdx][2];
            result = ((((a * (level * level)) * level) / 100) + ((((b * level) * level) / 100) + ((c * level) / 100))) + (GameData.stageTiles[this.motion[20]][statIdx][3] / 100);
        } else {
            int scale = (param == -1 || param == 0) ? 1 : 100 / param;
            result = ((scale * dir) / 100) + RandomUtil.nextInt(16);
        }
        return result;
    }

    /**
     * Returns 3 if the item is already worn (properties[6] is 1), 2 if its id properties[1] is not
     * in the role's list GameData.fifthRecordLists[motion[20]], 1 if level motion[0] is below
     * item.getBasePrice(2), and 0 otherwise.
     */
    public final int checkEquip(Item item) {
        int result = 0;
        if (item.properties[6] != 1) {
            short[] available = GameData.fifthRecordLists[this.motion[20]];
            boolean matched = false;
            int i = 0;
            while (true) {
                if (i >= available.length) {
                    break;
                }
                if (item.properties[1] == GameData.fifthRecordLists[this.motion[20]][i]) {
                    matched = true;
                } else {
                    matched = false;
                }
                if (matched) {
                    break;
                }
                i++;
            }
            if (!matched) {
                return 2;
            }
            if (this.motion[0] < item.getBasePrice(2)) {
                result = 1;
            }
            return result;
        }
        return 3;
    }

    /**
     * Finds what equipping item would push out: the occupant of a single row, or the first half of
     * the paired row when both halves are full. A free place returns null.
     */
    public final Item findEquipped(Item item) {
        int slotIdx = -1;
        switch (item.getCategory()) {
            case 0:
                slotIdx = 22;
                break;
            case 1:
                slotIdx = 23;
                break;
            case 2:
                slotIdx = 24;
                break;
            case 3:
                slotIdx = 25;
                break;
            case 4:
                slotIdx = 26;
                break;
        }
        short idx = this.motion[slotIdx];
        int[] slotKeys = this.slotOwners[idx];
        if (slotKeys.length == 1) {
            if (slotKeys[0] != -1) {
                return (Item) this.equipment.get(String.valueOf(slotKeys[0]));
            }
            return null;
        } else if (slotKeys[0] != -1 && slotKeys[1] != -1) {
            return (Item) this.equipment.get(String.valueOf(slotKeys[0]));
        } else {
            return null;
        }
    }

    /**
     * Kind 1 counts equipment entries with a matching id, since each copy is its own entry. Any
     * other kind returns the stack count of the first inventory item with that id, or 0 if there
     * is none.
     */
    public final short countByKind(int kind, int id) {
        short count = 0;
        if (kind != 1) {
            Enumeration it = this.inventory.elements();
            while (it.hasMoreElements()) {
                Item item = (Item) it.nextElement();
                if (item.getId() == id) {
                    return item.properties[2];
                }
            }
        } else {
            Enumeration it = this.equipment.elements();
            while (it.hasMoreElements()) {
                Item item = (Item) it.nextElement();
                if (item.getId() == id) {
                    count = (short) (count + 1);
                }
            }
        }
        return count;
    }

    public final short countSameKind(Item item) {
        return countByKind(item.getType(), item.getId());
    }

    @Override // game.Actor
    public void initState() {
        // Resets the unit to a fresh level-1 state and must run before anything reads motion,
        // skills or slotOwners. It also zeroes the shared CGame.money, while equipment and
        // inventory keep their entries.
        statsDirty = false;
        this.motion = new short[45];
        // attrs 23 to 27 seed motion 15, 16, 12, 17 and 18. motion[17] is the mp that attack
        // states 3 to 5 require and states 7 to 9 spend.
        this.motion[15] = this.attrs[23];
        this.motion[16] = this.attrs[24];
        this.motion[12] = this.attrs[25];
        this.motion[17] = this.attrs[26];
        this.motion[18] = this.attrs[27];
        this.motion[20] = 0;
        // A chosen role above 0 sets both the animation set attrs[6] and the role index that every
        // curve and item list uses.
        if (CGame.selectedRole > 0) {
            this.attrs[6] = CGame.selectedRole;
            this.motion[20] = CGame.selectedRole;
        }
        // Identity mapping: category n uses slot row n.
        this.motion[22] = 0;
        this.motion[23] = 1;
        this.motion[24] = 2;
        this.motion[25] = 3;
        this.motion[26] = 4;
        for (int i = 0; i < 4; i++) {
            this.slotOwners[i] = new int[]{-1};
        }
        this.slotOwners[this.motion[26]] = new int[]{-1, -1};
        CGame.money = 0;
        this.peakGold = 0;
        // Base attributes start at 10. recalcStats turns 34 into damage, 35 into reduction, 36
        // into max hp and mp, and 37 into crit chance.
        this.motion[34] = 10;
        this.motion[35] = 10;
        this.motion[36] = 10;
        this.motion[37] = 10;
        this.motion[39] = 0;
        this.motion[21] = 10;
        this.motion[38] = 0;
        this.motion[40] = 0;
        this.motion[41] = 0;
        this.motion[42] = 0;
        this.motion[43] = 0;
        this.motion[44] = 0;
        this.skills = new UpgradeItem[12];
        this.baseStats = new short[12];
        // Each skill takes its starting value from the even entries of the role's fifthRecordPairs
        // row.
        short[] stats = GameData.fifthRecordPairs[this.motion[20]];
        for (int i = 0; i < 12; i++) {
            this.skills[i] = new UpgradeItem(stats[i << 1], i);
            this.baseStats[i] = stats[i << 1];
        }
        this.motion[0] = 1;
        short[] deltas = new short[12];
        for (int i = 0; i < 12; i++) {
            if (i != 11) {
                deltas[i] = (short) computeStat(i, -1, -1);
            }
        }
        // Max hp and max mp come from the level-1 curve, and recalcStats(0) then copies them into
        // current hp and mp. Mode 0 does no rebuild, so item and skill parts wait for the next
        // full rebuild.
        this.motion[3] = (short) (deltas[1] + (this.motion[36] * 5));
        this.motion[5] = deltas[3];
        recalcStats((byte) 0, false);
        this.attrs[3] = 0;
        this.facing = this.attrs[15];
        this.direction = this.attrs[16];
        this.cooldown = -1;
    }

    /**
     * Modes 0 and 7 only refill current hp and mp. Every other mode rebuilds derivedStats from
     * scratch in a fixed order: level curve, worn item stats with their bonus pairs, set bonuses,
     * learned special skills, then statBonus. Last, it derives the motion values from
     * derivedStats, the shared bonusStats and the base attributes. With isRecover, the set resist
     * bonuses are added to motion 40 to 44, which equipById and unequipByKey zero first.
     */
    public final void recalcStats(byte mode, boolean isRecover) {
        if (mode == 0 || mode == 7) {
            this.motion[2] = this.motion[3];
            this.motion[4] = this.motion[5];
            return;
        }
        this.derivedStats = new short[12];
        short[] petStats = new short[5];
        for (int i = 0; i < 12; i++) {
            int value = computeStat(i, -1, -1);
            // Curve row 11 is the experience target, not a stat.
            if (i == 11) {
                this.expToNextLevel = value;
            } else {
                this.derivedStats[i] = (short) value;
            }
        }
        for (int i = 0; i < 5; i++) {
            short idx = this.motion[i + 22];
            int[] tableRef = this.slotOwners[idx];
            for (int j = 0; j < tableRef.length; j++) {
                int fkey = tableRef[j];
                if (fkey != -1) {
                    Item item = (Item) this.equipment.get(String.valueOf(fkey));
                    // getStats must have at least 12 entries. Each bonusStats pair names a stat
                    // index and an amount added to a copy, so the item itself is unchanged.
                    short[] itemStats = item.getStats();
                    short[] boostTemp = new short[itemStats.length];
                    for (int k = 0; k < boostTemp.length; k++) {
                        boostTemp[k] = itemStats[k];
                    }
                    short[] extraStats = item.bonusStats;
                    if (extraStats != null) {
                        for (int k = 0; k < extraStats.length; k += 2) {
                            short stat = extraStats[k];
                            boostTemp[stat] = (short) (boostTemp[stat] + extraStats[k + 1]);
                        }
                    }
                    for (int l = 0; l < 12; l++) {
                        this.derivedStats[l] += boostTemp[l];
                    }
                }
            }
        }
        // Counts worn pieces per set from item id properties[1]: ids 50 to 53 are set 0, 54 to 57
        // set 1, and so on up to 70 to 73 for set 5.
        int[][] tables = this.slotOwners;
        byte[] setPieces = new byte[6];
        Item equip = null;
        this.pairPick = 0;
        for (int i = 0; i < tables.length; i++) {
            if (i != this.motion[22]) {
                int[] slotKeys = tables[i];
                if (slotKeys.length == 1) {
                    if (slotKeys[0] == -1) {
                        continue;
                    }
                    equip = (Item) this.equipment.get(String.valueOf(slotKeys[0]));
                } else {
                    if (slotKeys[0] == -1 && slotKeys[1] == -1) {
                        continue;
                    }
                    if (slotKeys[0] != -1 && slotKeys[1] != -1) {
                        // a paired slot is visited twice: first piece, then second piece
                        if (this.pairPick == 0) {
                            equip = (Item) this.equipment.get(String.valueOf(slotKeys[0]));
                            this.pairPick++;
                            // i-- undoes the loop's i++, so the next pass reads the same row and,
                            // with pairPick now 1, takes the second key.
                            i--;
                        } else {
                            equip = (Item) this.equipment.get(String.valueOf(slotKeys[1]));
                        }
                    } else if (slotKeys[0] != -1) {
                        equip = (Item) this.equipment.get(String.valueOf(slotKeys[0]));
                    } else if (slotKeys[1] != -1) {
                        equip = (Item) this.equipment.get(String.valueOf(slotKeys[1]));
                    }
                }
                // Entries whose key is -1 are not counted.
                if (equip.getKey() != -1) {
                    switch (equip.properties[1]) {
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                            setPieces[0] = (byte) (setPieces[0] + 1);
                            break;
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                            setPieces[1] = (byte) (setPieces[1] + 1);
                            break;
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                            setPieces[2] = (byte) (setPieces[2] + 1);
                            break;
                        case 62:
                        case 63:
                        case 64:
                        case 65:
                            setPieces[3] = (byte) (setPieces[3] + 1);
                            break;
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                            setPieces[4] = (byte) (setPieces[4] + 1);
                            break;
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                            setPieces[5] = (byte) (setPieces[5] + 1);
                            break;
                    }
                }
            }
        }
        // Two, three or four pieces of one set add fixed amounts, and any other count adds
        // nothing. For example, three pieces of set 1 add 500 to derivedStats[1], 300 to [3] and
        // 10 to [7]. Sets 3 and 5 also fill petStats, which reach the resists only when isRecover
        // is true.
        for (int set = 0; set < setPieces.length; set++) {
            switch (set) {
                case 0:
                    switch (setPieces[set]) {
                        case 2:
                            this.derivedStats[8] = (short) (this.derivedStats[8] + 10);
                            break;
                        case 3:
                            this.derivedStats[8] = (short) (this.derivedStats[8] + 15);
                            break;
                        case 4:
                            this.derivedStats[8] = (short) (this.derivedStats[8] + 20);
                            break;
                    }
                    break;
                case 1:
                    switch (setPieces[set]) {
                        case 2:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 200);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 100);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 5);
                            break;
                        case 3:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 500);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 300);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 10);
                            break;
                        case 4:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 1000);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 600);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 15);
                            break;
                    }
                    break;
                case 2:
                    switch (setPieces[set]) {
                        case 2:
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 100);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 100);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 5);
                            break;
                        case 3:
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 200);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 250);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 10);
                            break;
                        case 4:
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 400);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 500);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 15);
                            break;
                    }
                    break;
                case 3:
                    switch (setPieces[set]) {
                        case 2:
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 100);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 15);
                            petStats[0] = (short) (petStats[0] + 20);
                            petStats[1] = (short) (petStats[1] + 20);
                            petStats[2] = (short) (petStats[2] + 20);
                            petStats[3] = (short) (petStats[3] + 20);
                            petStats[4] = (short) (petStats[4] + 20);
                            break;
                        case 3:
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 150);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 25);
                            petStats[0] = (short) (petStats[0] + 50);
                            petStats[1] = (short) (petStats[1] + 50);
                            petStats[2] = (short) (petStats[2] + 50);
                            petStats[3] = (short) (petStats[3] + 50);
                            petStats[4] = (short) (petStats[4] + 50);
                            break;
                        case 4:
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 250);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 35);
                            petStats[0] = (short) (petStats[0] + 80);
                            petStats[1] = (short) (petStats[1] + 80);
                            petStats[2] = (short) (petStats[2] + 80);
                            petStats[3] = (short) (petStats[3] + 80);
                            petStats[4] = (short) (petStats[4] + 80);
                            break;
                    }
                    break;
                case 4:
                    switch (setPieces[set]) {
                        case 2:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 100);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 100);
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 100);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 100);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 5);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 10);
                            break;
                        case 3:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 300);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 200);
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 200);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 150);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 10);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 15);
                            break;
                        case 4:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 800);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 400);
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 300);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 300);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 15);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 20);
                            break;
                    }
                    break;
                case 5:
                    switch (setPieces[set]) {
                        case 2:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 300);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 200);
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 200);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 200);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 10);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 15);
                            petStats[0] = (short) (petStats[0] + 20);
                            petStats[1] = (short) (petStats[1] + 20);
                            petStats[2] = (short) (petStats[2] + 20);
                            petStats[3] = (short) (petStats[3] + 20);
                            petStats[4] = (short) (petStats[4] + 20);
                            break;
                        case 3:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 800);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 500);
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 300);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 300);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 15);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 20);
                            petStats[0] = (short) (petStats[0] + 50);
                            petStats[1] = (short) (petStats[1] + 50);
                            petStats[2] = (short) (petStats[2] + 50);
                            petStats[3] = (short) (petStats[3] + 50);
                            petStats[4] = (short) (petStats[4] + 50);
                            break;
                        case 4:
                            this.derivedStats[1] = (short) (this.derivedStats[1] + 1500);
                            this.derivedStats[3] = (short) (this.derivedStats[3] + 800);
                            this.derivedStats[4] = (short) (this.derivedStats[4] + 400);
                            this.derivedStats[5] = (short) (this.derivedStats[5] + 400);
                            this.derivedStats[6] = (short) (this.derivedStats[6] + 20);
                            this.derivedStats[7] = (short) (this.derivedStats[7] + 25);
                            petStats[0] = (short) (petStats[0] + 80);
                            petStats[1] = (short) (petStats[1] + 80);
                            petStats[2] = (short) (petStats[2] + 80);
                            petStats[3] = (short) (petStats[3] + 80);
                            petStats[4] = (short) (petStats[4] + 80);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Each learned special skill adds its base stats to all 12 entries, raised by level: skill
        // 0 by 2 per level, skill 3 by 20, skills 1 and 2 by 1, and the others by nothing.
        // getBaseStats must have 12 entries.
        for (int i = 0; i < this.skills.length; i++) {
            if (this.skills[i].getLevel() != 0 && this.skills[i].isSpecial()) {
                short[] skillStats = new short[this.skills[i].getBaseStats().length];
                for (int j = 0; j < skillStats.length; j++) {
                    skillStats[j] = this.skills[i].getBaseStats()[j];
                }
                for (int k = 0; k < 12; k++) {
                    if (i == 0) {
                        skillStats[k] = (short) (skillStats[k] + (this.skills[i].getLevel() * 2));
                    } else if (i == 3) {
                        skillStats[k] = (short) (skillStats[k] + (this.skills[i].getLevel() * 20));
                    } else if (i == 2 || i == 1) {
                        skillStats[k] = (short) (skillStats[k] + this.skills[i].getLevel());
                    }
                    this.derivedStats[k] += skillStats[k];
                }
            }
        }
        // CGame.skipBonus suppresses statBonus for one rebuild and is cleared here.
        if (!CGame.skipBonus) {
            for (int i = 0; i < this.statBonus.length; i++) {
                this.derivedStats[i] += this.statBonus[i];
            }
        } else {
            CGame.skipBonus = false;
        }
        this.motion[32] = this.derivedStats[8];
        // Max hp is derived[1] + bonus[3] + 5 * motion[36]; max mp is derived[3] + bonus[5] + 2 *
        // motion[36].
        this.motion[3] = (short) ((this.derivedStats[1] + bonusStats[3]) + (this.motion[36] * 5));
        this.motion[5] = (short) ((this.derivedStats[3] + bonusStats[5]) + (this.motion[36] << 1));
        // Damage and reduction get a flat part, then a percent of themselves. derived[4] 40 with
        // motion[34] 10 gives 50, and derived[9] 20 then adds 10, for 60.
        this.motion[6] = (short) (this.derivedStats[4] + this.motion[34]);
        this.motion[7] = (short) (this.derivedStats[5] + (this.motion[35] / 2));
        short[] sArr65 = this.motion;
        sArr65[6] = (short) (sArr65[6] + ((this.motion[6] * this.derivedStats[9]) / 100));
        short[] sArr66 = this.motion;
        sArr66[7] = (short) (sArr66[7] + ((this.motion[7] * (this.derivedStats[10] + bonusStats[7])) / 100));
        // Crit chance is derived[6] + bonus[6] + motion[37] / 5; motion[39] is motion[35] / 4 +
        // derived[7].
        this.motion[8] = (short) ((this.derivedStats[6] + bonusStats[6]) + (this.motion[37] / 5));
        short[] sArr67 = this.motion;
        sArr67[39] = (short) ((sArr67[35] / 4) + this.derivedStats[7]);
        // isRecover adds the set resist bonuses on top of what motion 40 to 44 already hold, so
        // calls without zeroing them first add the bonuses again.
        if (isRecover) {
            short[] sArr68 = this.motion;
            sArr68[40] = (short) (sArr68[40] + petStats[0]);
            short[] sArr69 = this.motion;
            sArr69[41] = (short) (sArr69[41] + petStats[1]);
            short[] sArr70 = this.motion;
            sArr70[42] = (short) (sArr70[42] + petStats[2]);
            short[] sArr71 = this.motion;
            sArr71[43] = (short) (sArr71[43] + petStats[3]);
            short[] sArr72 = this.motion;
            sArr72[44] = (short) (sArr72[44] + petStats[4]);
        }
        clampMotion();
    }

    public final void markSeen(int id) {
        if (!this.seenIds.contains(String.valueOf(id))) {
            this.seenIds.addElement(String.valueOf(id));
        }
    }

    /**
     * Adds gold and shows a "+ n Gold" popup with the given effect for positive amounts. The new
     * CGame.money goes to achievements even when nothing was gained.
     */
    public final void gainGoldWithText(int amount, Bullet effect) {
        addGold(amount);
        if (amount > 0) {
            CGame.popups.addElement(new FloatPopup(3, new StringBuffer().append("+ ").append(amount).append("Gold").toString(), this.attrs[8], this.attrs[9], effect));
        }
        Achievements.checkProgress((byte) 2, CGame.money);
    }

    public final void gainMp(int amount, boolean flag) {
        this.motion[4] = (short) (this.motion[4] + amount);
        CGame.popups.addElement(new FloatPopup(1, amount, this.attrs[8], this.attrs[9]));
        clampMotion();
    }

    /**
     * Resolves one swing against target: a dodge roll, then the full hit with crit, combo and
     * skill scaling. performAttack uses it when a unit that is not an EnemyAi strikes an EnemyAi.
     * When the dodge roll succeeds, target is cast to BattleUnit.
     */
    public final void attackUnit(Actor target, int power) {
        // A target in states 3 to 9 dodges with a third of its motion[13] chance, so 30 becomes 10
        // in 100.
        boolean isMelee = target.attrs[3] == 3 || target.attrs[3] == 4 || target.attrs[3] == 5 || target.attrs[3] == 6 || target.attrs[3] == 7 || target.attrs[3] == 8 || target.attrs[3] == 9;
        boolean dodged;
        if ((isMelee && RandomUtil.chanceIn(target.motion[13] / 3, 100)) || (!isMelee && RandomUtil.chanceIn(target.motion[13], 100))) {
            BattleUnit unit = (BattleUnit) target;
            // A successful roll counts as a dodge only when the target stands on its landY. Off
            // the ground, the target takes a plain hit of motion[6] plus RandomUtil.nextInt(10)
            // percent of it, and because dodged stays false, the full hit below follows as well.
            if (unit.attrs[9] != unit.landY) {
                target.takeHit(this, RandomUtil.nextInt(10) * this.motion[6] / 100 + this.motion[6]);
                if (power > 4) {
                    CGame.shakeScreen(5, 400);
                }
                this.attackedThisTurn = true;
                dodged = false;
            } else {
                dodged = true;
            }
            if (dodged) {
                SpriteEffect.addEffect(CGame.effectSprite, (short) 54, target.attrs[8], target.attrs[9] - 40, (byte) 1);
            }
        } else {
            dodged = false;
        }
        if (!dodged) {
            target.facing = isGreater(target.attrs[8], this.attrs[8]);
            if (isMelee) {
                SpriteEffect.addEffectSized(CGame.effectSprite, (short) (RandomUtil.nextInt(3) + 37), 200, 120, 0, 0, 0, 0, null, (byte) 1);
            }
            // The target's reaction state is 25 plus this frame's event parameter.
            target.setState((short) (getFrameEventParam() + 25));
            // Damage base is motion[6] plus RandomUtil.nextInt(10) percent of it; motion[6] 100
            // with a roll of 4 gives 104.
            int rawDamage = RandomUtil.nextInt(10) * this.motion[6] / 100 + this.motion[6];
            short crit = this.motion[8];
            lastX = target.attrs[8];
            lastY = target.attrs[9];
            // A crit doubles damage and sets the shared hitEffect, which paint turns into a crit
            // overlay and a shake; otherwise a hit spark is spawned here at once.
            if (RandomUtil.percentChance(crit)) {
                rawDamage <<= 1;
                hitEffect = true;
            } else {
                hitEffect = false;
                int effectFrame = RandomUtil.nextInt(6) + 31;
                SpriteEffect.addEffect(CGame.effectSprite, (short) effectFrame, lastX, lastY, (byte) 1);
            }
            // Tiers on the hit count comboMeter / 50: from 20 hits +5%, from 50 +20%, from 100
            // +50%, from 150 doubled, and from 200 times 1.5. Across the tiers, damage 100 becomes
            // 105, 120, 150, 200 and 150.
            int combo = this.comboMeter / 50;
            if (combo >= 200) {
                rawDamage = (rawDamage * 150) / 100;
            } else if (combo >= 150) {
                rawDamage += rawDamage;
            } else if (combo >= 100) {
                rawDamage += (rawDamage * 50) / 100;
            } else if (combo >= 50) {
                rawDamage += (rawDamage * 20) / 100;
            } else if (combo >= 20) {
                rawDamage += (rawDamage * 5) / 100;
            }
            // In skill states 11 to 22, the skill's value 2 adds that percent of motion[6]:
            // motion[6] 80 with value 50 adds 40.
            if (this.attrs[3] >= 11 && this.attrs[3] <= 22) {
                short[] values = this.skills[this.attrs[3] - 11].computeValues(this.skills[this.attrs[3] - 11].level, true);
                short baseAtk = this.motion[6];
                rawDamage += (values[2] * baseAtk) / 100;
            }
            target.takeHit(this, rawDamage);
            if (power > 4) {
                CGame.shakeScreen(5, 400);
            }
            this.attackedThisTurn = true;
            this.comboMeter += 50;
        }
    }

    @Override // game.Actor
    public void paint(Graphics graphics, int x, int y) {
        // Draws the unit and its HUD extras each frame. It keeps overlay 1 alive while motion[38]
        // is above 0 and adds the frame time to elapsedMs and to the current save slot's total. It
        // also runs level-up detection, the combo digits, the queued crit and hit-mark overlays,
        // the meter bar and the bonus text, so these advance only while the unit is painted.
        if (this.motion[38] > 0) {
            if (SpriteEffect.overlayEffects[1] == null) {
                SpriteEffect.addTargetedOverlay((byte) 1, CGame.effectSprite, (short) 50, 45, 50, null, (byte) -1);
            }
        } else {
            SpriteEffect.overlayEffects[1] = null;
        }
        int delta = CGame.frameDelta;
        this.elapsedMs += delta;
        int[] totals = GameSaveStore.slotValues;
        int last = GameSaveStore.currentSlot - 1;
        // GameSaveStore.currentSlot counts from 1, so slot n adds into entry n - 1.
        totals[last] = delta + totals[last];
        Achievements.checkProgress((byte) 0, CGame.frameDelta);
        if (this.captured) {
            super.paint(graphics, x, y);
        } else {
            Animator sprite = getAnimation();
            if (sprite != null) {
                sprite.draw(graphics, this.attrs[7], this.animIndex[0], x, y, this.attrs[16] == 0, this.frameOffsets, false);
                if (!hasFlag(8192)) {
                    drawEffect(graphics, x, y - 50);
                }
                // Reaching expToNextLevel levels up by 1. The level-up overlay 0 starts, and
                // frameTick restarts, only when the new level still passes the same cap test that
                // levelUp uses.
                if (this.experience >= this.expToNextLevel) {
                    levelUp(1);
                    if ((Shop.s_isItemBought[8] || this.motion[0] < 60) && this.motion[0] < 120) {
                        SpriteEffect.addTargetedOverlay((byte) 0, CGame.effectSprite, (short) 40, 200, 120, null, (byte) 1);
                        frameTick = 0;
                    }
                }
                this.levelUpPlaying = SpriteEffect.overlayEffects[0] != null && !SpriteEffect.overlayEffects[0].isFrameDone();
                if (this.justLeveled && !this.levelUpPlaying && frameTick != 0) {
                    this.justLeveled = false;
                }
                frameTick++;
                // Each digit d of the hit count becomes effect frame 20 + d, spaced 25 apart so
                // the last digit lands at x 250, followed by frame 30 at x 295. For 12 hits, the
                // digits go at x 225 and 250.
                if (showScore) {
                    showScore = false;
                    String digits = String.valueOf(this.comboMeter / 50);
                    if (this.comboMeter / 50 != 0) {
                        for (int i = 0; i < digits.length(); i++) {
                            SpriteEffect.addEffectScaled(CGame.effectSprite, (short) (digits.charAt(i) + 20 - 48), 305 - (digits.length() - i) * 25 - 30, 70, 0,
                                    0, 0, 0, 0, 0, null, (byte) 1);
                            if (i == digits.length() - 1) {
                                SpriteEffect.addEffectScaled(CGame.effectSprite, (short) 30, 295, 70, 0, 0, 0, 0, 0, 0, null, (byte) 1);
                            }
                        }
                    }
                }
                // A crit from any unit's attack plays on overlay 5 at lastX, lastY with a shake,
                // but only after the previous crit overlay has finished; until then hitEffect
                // stays set.
                this.critPlaying = SpriteEffect.overlayEffects[5] != null && !SpriteEffect.overlayEffects[5].isFrameDone();
                if (hitEffect && !this.critPlaying) {
                    int effectFrame = RandomUtil.nextInt(3) + 37;
                    SpriteEffect.addOverlay((byte) 5, CGame.effectSprite, (short) effectFrame, lastX, lastY, (byte) 1);
                    CGame.shakeScreen(2, 400);
                    hitEffect = false;
                }
                this.hitMarkPlaying = SpriteEffect.overlayEffects[2] != null && !SpriteEffect.overlayEffects[2].isFrameDone();
                // The hit mark that setState queues for skill states shows on overlay 2 at the
                // unit's screen position once the previous mark is done.
                if (this.showHitMark && !this.hitMarkPlaying) {
                    SpriteEffect.addTargetedOverlay((byte) 2, CGame.effectSprite, (short) 53, this.attrs[8] - CGame.cameraX, this.attrs[9] - CGame.cameraY, this, (byte) 1);
                    this.showHitMark = false;
                }
                // While the window is open, the bar spans from x 313 + meterBar*71/50 with width
                // 71 - meterBar*71/50. Right after a hit meterBar becomes 1, giving 70; at 49 the
                // width is 2, and drawing stops on the next frame.
                if (this.meterBar % 50 < 49) {
                    this.meterBar++;
                    graphics.drawImage(CGame.comboBarImage, 388, 110, 10);
                    graphics.setColor(16769536);
                    graphics.fillRect(this.meterBar * 71 / 50 + 313, 109, 71 - this.meterBar * 71 / 50, 1);
                    graphics.setColor(16719360);
                    graphics.fillRect(this.meterBar * 71 / 50 + 313, 110, 71 - this.meterBar * 71 / 50, 1);
                }
                // The text shows 5, 20, 50, 100 or 200 followed by "%". It is at most 4 characters
                // long, so it is drawn every frame, as a lone "%" under 20 hits, in a box 9 wide
                // per character and right-aligned at 395. "20%" gives width 27 and left edge 368.
                int combo = this.comboMeter / 50;
                StringBuffer buffer = new StringBuffer();
                buffer.append("");
                int bonus = 0;
                if (combo >= 200) {
                    bonus = 200;
                } else if (combo >= 150) {
                    bonus = 100;
                } else if (combo >= 100) {
                    bonus = 50;
                } else if (combo >= 50) {
                    bonus = 20;
                } else if (combo >= 20) {
                    bonus = 5;
                }
                if (bonus != 0) {
                    buffer.append(bonus);
                }
                buffer.append("%");
                if (buffer.length() != 6) {
                    int width = buffer.length() * 9;
                    int left = 395 - width;
                    ButtonArea.fillTransparentRect(graphics, 0, left, 115, width, 22, 60);
                    TextRenderer.drawText(graphics, buffer.toString(), left + width / 2, 126, 3, 7729884);
                }
            }
        }
    }

    @Override // game.Actor
    public final void setState(short state) {
        // Enters a new state code in attrs[3]. The loop lets a failed skill request retry as state
        // 0, rerunning the whole entry sequence. Each entry first calls stopSkills for units that
        // are not EnemyAi, then records the previous state, resets idleTimer, and updates frame
        // and facing. State setup follows, then the mp check for attacks, hit-mark queuing, the
        // animation and motion[1].
        while (true) {
            this.nextState = state;
            this.previousState = this.attrs[3];
            int skillIndex = 12;
            // The challenge's opponent keeps the uploaded hero's stats: its gear is in no bag of its
            // own to count them again from.
            if (!(this instanceof EnemyAi)) {
                stopSkills();
            }
            this.prevState = this.attrs[3];
            this.attrs[3] = state;
            this.idleTimer = 0;
            updateFrame();
            syncFacing();
            // Leaving state 0 restarts the attack chain at step 0.
            switch (this.prevState) {
                case 0:
                    this.animStep = 0;
                    break;
                default:
                    break;
            }
            switch (this.attrs[3]) {
                case 1:
                    this.targetIndex = -1;
                    break;
                // States 3 to 6 set animStep to their offset from 3, so attackBehavior can
                // continue the chain, and they clear the repeat counter and any grab.
                case 3:
                    this.repeatCount = 0;
                    this.animStep = 0;
                    this.targetIndex = -1;
                    break;
                case 4:
                    this.repeatCount = 0;
                    this.animStep = 1;
                    this.targetIndex = -1;
                    break;
                case 5:
                    this.repeatCount = 0;
                    this.animStep = 2;
                    this.targetIndex = -1;
                    break;
                case 6:
                    this.repeatCount = 0;
                    this.animStep = 3;
                    this.targetIndex = -1;
                    break;
                // skill states 11..22 fall through to derive the skill index 0..11
                case 11:
                    skillIndex = 11;
                case 12:
                    skillIndex--;
                case 13:
                    skillIndex--;
                case 14:
                    skillIndex--;
                case 15:
                    skillIndex--;
                case 16:
                    skillIndex--;
                case 17:
                    skillIndex--;
                case 18:
                    skillIndex--;
                case 19:
                    skillIndex--;
                case 20:
                    skillIndex--;
                case 21:
                    skillIndex--;
                case 22:
                    {
                        skillIndex--;
                        this.facing = isOne(this.attrs[16]);
                        syncFacing();
                        // The skill cost is waived while CGame.stage is below 3. A skill must be
                        // learned, off cooldown (getProgress 0) and affordable; each failure turns
                        // the request into state 0, with a popup for cooldown or missing mp. For
                        // example, 30 mp against a cost of 45 shows popup 9 and goes idle.
                        short cost = this.skills[skillIndex].getValue();
                        if (CGame.stage < 3) {
                            cost = 0;
                        }
                        if (!this.skills[skillIndex].isLearned()) {
                            state = 0;
                            continue;
                        }
                        if (this.skills[skillIndex].getProgress() != 0) {
                            CGame.popups.addElement(new FloatPopup(13, "Skills in cooling", this.attrs[8], this.attrs[9]));
                            state = 0;
                            continue;
                        }
                        if (this.motion[4] - cost < 0) {
                            CGame.popups.addElement(new FloatPopup(9, -1, this.attrs[8], this.attrs[9]));
                            state = 0;
                            continue;
                        }
                        // Paying starts the cooldown from getCooldown and marks slot 0, which
                        // update turns back to 1 when progress reaches 0. Control then falls into
                        // case 29 and sets the 40-tick hit lock.
                        addMp(-cost);
                        Music.playSound(Music.bgmPlayers[4], 1);
                        this.skills[skillIndex].setProgress(this.skills[skillIndex].getCooldown());
                        this.skills[skillIndex].slot = 0;
                    }
                case 29:
                    this.cooldown = 40;
                    break;
                case 25:
                case 28:
                    this.cooldown = 0;
                    break;
                case 31:
                    this.cooldown = 40;
                    break;
                default:
                    break;
            }
            // Attack states 3 to 5 require motion[17] mp without spending it here; below that
            // amount the unit returns to state 0 with popup 9.
            switch (this.attrs[3]) {
                case 3:
                case 4:
                case 5:
                    this.showHitMark = false;
                    if (this.motion[4] < this.motion[17]) {
                        setState((short) 0);
                        CGame.popups.addElement(new FloatPopup(9, -1, this.attrs[8], this.attrs[9]));
                        return;
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    // A skill queues the hit mark only when entered from a different state.
                    if (this.prevState != state) {
                        this.showHitMark = true;
                    }
                    break;
                default:
                    this.showHitMark = false;
                    break;
            }
            refreshAnim();
            // motion[1] is twice the action speed and is the step size the behavior methods pass
            // to tryMove.
            this.motion[1] = (short) (getActionSpeed() << 1);
            return;
        }
    }

    /**
     * Switches between captured and free control. Capturing sets attrs[4] to 100, sets flags 16
     * and 8, uses animation set 2, and makes the camera follow, offset by 200 and 120. Releasing
     * sets attrs[4] back to 0 and restores the role's animation set; with a chosen role, that set
     * is written to CGame.player rather than to this unit.
     */
    public final void setCaptured(boolean captured) {
        if (captured) {
            this.attrs[4] = 100;
            this.captured = true;
            setFlag(16);
            setFlag(8);
            this.attrs[6] = 2;
            setState((short) 0);
            refreshAnim();
            this.attrs[7] = 0;
            CGame.follow(this, 15);
            CGame.moveCamera(this.attrs[8] - 200, this.attrs[9] - 120);
        } else {
            this.captured = false;
            this.attrs[4] = 0;
            if (CGame.selectedRole > 0) {
                CGame.player.attrs[6] = CGame.selectedRole;
            } else {
                this.attrs[6] = 0;
            }
            setState((short) 0);
        }
    }

    @Override // game.Actor
    public boolean update() {
        // One game tick. It counts down CGame.remainingTicks and runs partner regen, then either
        // moves a captured unit straight from aiMode or runs the full sequence. That sequence is:
        // refill if statsDirty, low-hp and low-mp hints, launch physics, idle mp regen, skill
        // cooldowns, combo key advance, readControls, updateDirection, combo peaks and timeout,
        // applyMotion, cooldown, the state behavior and the animation step. Combo keys must
        // advance before readControls consumes finished rows. Always returns false.
        CGame.remainingTicks -= 1L;
        if (this.linkedUnit != null && partnerTick++ == 20) {
            // Every 21st call, a partner with motion[14] 3 raises hp, and any other partner raises
            // mp, by the partner's level as a percent; hp 200 with a level 5 partner gains 10.
            if (this.linkedUnit.motion[14] == 3) {
                this.motion[2] += this.motion[2] * this.linkedUnit.motion[0] / 100;
            } else {
                this.motion[4] += this.motion[4] * this.linkedUnit.motion[0] / 100;
            }
            clampMotion();
            partnerTick = 0;
        }
        if (this.captured) {
            this.motion[1] = 6;
            readControls();
            // aiMode 0 returns without moving. 1 and 2 face 2 and 3, while 3 and 4 face 0 and 1
            // and also recompute direction.
            switch (this.aiMode) {
                case 0:
                    return false;
                case 1:
                    this.attrs[7] = 0;
                    this.facing = 2;
                    break;
                case 2:
                    this.attrs[7] = 0;
                    this.facing = 3;
                    break;
                case 3:
                    this.attrs[7] = 0;
                    this.facing = 0;
                    this.direction = (short) ((isRightward(this.facing) + 1) % 2);
                    updateFrame();
                    break;
                case 4:
                    this.attrs[7] = 0;
                    this.facing = 1;
                    this.direction = (short) ((isRightward(this.facing) + 1) % 2);
                    updateFrame();
                    break;
                default:
                    break;
            }
            if (this.attrs[15] != this.facing) {
                syncFacing();
            }
            tryMove(this.attrs[15], this.motion[1], this.motion[1]);
        } else {
            if (statsDirty) {
                this.motion[2] = this.motion[3];
                this.motion[4] = this.motion[5];
            }
            if (warnLowHp) {
                // Below half of max hp or max mp, hint 0 or 1 is triggered; when that trigger
                // returns false, hint 3 is triggered instead.
                if (this.motion[2] < this.motion[3] >> 1 && !CGame.hints[0].trigger((byte) 0)) {
                    CGame.hints[0].trigger((byte) 3);
                }
                if (this.motion[4] < this.motion[5] >> 1 && !CGame.hints[0].trigger((byte) 1)) {
                    CGame.hints[0].trigger((byte) 3);
                }
            }
            Achievements.checkProgress((byte) 1, this.comboMeter / 50);
            if (this.airborne) {
                // Motion runs on even jumpTick values only: jumpSpeed -8 with gravity 2 moves y by
                // -8, then -6, then -4 on alternate ticks. Reaching landY, or having zero gravity,
                // lands the unit, and a landing in state 26 moves to state 29.
                if (this.jumpTick % 2 == 0) {
                    this.attrs[9] += this.jumpSpeed;
                    this.jumpSpeed += this.gravity;
                }
                if (this.attrs[9] >= this.landY || this.gravity == 0) {
                    this.attrs[9] = this.landY;
                    if (this.attrs[3] == 26) {
                        setState((short) 29);
                    }
                    this.attrs[4] = 0;
                    this.airborne = false;
                }
                this.jumpTick++;
            } else {
                this.landY = this.attrs[9];
            }
            this.idleTicks++;
            // Attack states and state 31 hold off mp regen. Elsewhere the unit gains 1 mp each
            // time idleTicks reaches a multiple of 30, and the count restarts.
            switch (this.attrs[3]) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 31:
                    this.idleTicks = 0;
                    break;
                default:
                    if (this.idleTicks % 30 == 0) {
                        this.motion[4]++;
                        clampMotion();
                        this.idleTicks = 0;
                    }
                    break;
            }
            // Learned skills count their progress down by 1 per tick. A skill cast from slot 0
            // becomes slot 1 again when its progress reaches exactly 0.
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i].isLearned()) {
                    this.skills[i].setProgress(this.skills[i].getProgress() - 1);
                    if (this.skills[i].slot == 0 && this.skills[i].getProgress() == 0) {
                        this.skills[i].slot = 1;
                    }
                }
            }
            // On a new key press, each active row checks the key for its current step. A held key
            // moves the row on and clears its timer, finishing at step -1 after the row's last
            // key; any other key restarts it. Row 0, at -2, is skipped.
            if (KeyInput.hasNewPress()) {
                for (int i = 0; i < this.comboStates.length; i++) {
                    int step = this.comboStates[i][0];
                    if (step >= 0) {
                        if (KeyInput.isHeld(this.comboKeys[i][step])) {
                            this.comboStates[i][0]++;
                            this.comboStates[i][IDX_TIMER] = 0;
                            if (this.comboStates[i][0] >= this.comboKeys[i].length) {
                                this.comboStates[i][0] = -1;
                            }
                        } else {
                            resetCombo(i);
                        }
                    }
                }
            }
            readControls();
            updateDirection();
            if (this.comboMeter / 50 > this.peakMeter) {
                this.peakMeter = this.comboMeter / 50;
            }
            if (this.peakMeter > bestLevel) {
                bestLevel = this.peakMeter;
            }
            // When the combo window has run out, the hit count drops to 0.
            if (this.meterBar % 50 == 49) {
                this.comboMeter = 0;
            }
            if (isAnimFinished()) {
                applyMotion();
            }
            if (this.cooldown >= 0) {
                this.cooldown--;
            }
            switch (this.attrs[3]) {
                case 0:
                    idleBehavior();
                    break;
                case 1:
                    onStart();
                    break;
                case 2:
                    followBehavior();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    attackBehavior();
                    break;
                case 7:
                case 8:
                case 9:
                    fleeBehavior();
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    skillBehavior();
                    break;
                case 23:
                    stunBehavior();
                    break;
                case 24:
                    onInteract();
                    break;
                case 25:
                case 26:
                    jumpBehavior();
                    break;
                case 27:
                    climbBehavior();
                    break;
                case 28:
                    dieBehavior();
                    break;
                case 29:
                    tickPause();
                    break;
                case 30:
                    waitBehavior();
                    break;
                case 31:
                    onHit();
                    break;
                case 100:
                    stepWalk();
                    break;
                default:
                    break;
            }
            // The animation moves on by getFrameCount() only when the last attack scan landed no
            // hit.
            if (isAnimFinished() && !this.attackedThisTurn) {
                this.animIndex[1] += getFrameCount();
            }
        }
        return false;
    }

    /**
     * Uses the first owned potion in id order: kind 0 checks ids 0 to 3 and kind 1 ids 4 to 7,
     * each compared against a fresh Item.create template. Returns true once an owned one is passed
     * to applyConsumable, whatever that returns, and false when none is owned or kind is neither 0
     * nor 1.
     */
    public final boolean usePotion(byte kind) {
        short itemId = 4;
        switch (kind) {
            case 0:
                {
                    short id = 0;
                    search: while (id < 4) {
                        Item template = Item.create((short) 0, id, null);
                        Enumeration it = this.inventory.elements();
                        Item owned;
                        do {
                            if (!it.hasMoreElements()) {
                                id++;
                                continue search;
                            }
                            owned = (Item) it.nextElement();
                        } while (owned.getId() != template.getId());
                        applyConsumable(owned);
                        return true;
                    }
                    break;
                }
            case 1:
                search2: while (itemId <= 7) {
                    Item template = Item.create((short) 0, itemId, null);
                    Enumeration it = this.inventory.elements();
                    Item owned;
                    do {
                        if (!it.hasMoreElements()) {
                            itemId++;
                            continue search2;
                        }
                        owned = (Item) it.nextElement();
                    } while (owned.getId() != template.getId());
                    applyConsumable(owned);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Takes amount from the stack under key. The new count is stored even when it is 0 or less,
     * and in that case the entry is removed. A missing key prints key & 0xfff and returns false.
     */
    public final boolean consumeItem(int key, int amount) {
        Item item = (Item) this.inventory.get(String.valueOf(key));
        boolean removed;
        if (item == null) {
            System.out.println(new StringBuffer().append("").append(key & 0xfff).toString());
            removed = false;
        } else {
            int left = item.properties[2] - amount;
            if (left > 0) {
                item.properties[2] = (short) left;
            } else {
                item.properties[2] = (short) left;
                this.inventory.remove(String.valueOf(key));
            }
            removed = true;
        }
        return removed;
    }

    /**
     * A Boss is always close. Any other Enemy is close only when its y is within 14 of this unit's
     * landY, and anything that is not an Enemy never is.
     */
    public final boolean isCloseEnemy(Actor target) {
        if (target instanceof Enemy) {
            Enemy enemy = (Enemy) target;
            if ((target instanceof Boss) || Math.abs(this.landY - enemy.attrs[9]) <= 14) {
                return true;
            }
        }
        return false;
    }

    @Override // game.Actor
    public final boolean takeHit(Actor source, int damage) {
        boolean hit = false;
        if (!hasFlag(8192) && this.cooldown <= 0) {
            this.jumpSpeed = (short) getActionJumpSpeed();
            this.gravity = (short) getActionGravity();
            if (!this.airborne && this.jumpSpeed != 0) {
                this.airborne = true;
                this.jumpTick = 0;
                this.attrs[4] = 100;
                this.landY = this.attrs[9];
            }
            int hpLoss = damage - this.motion[7];
            if (hpLoss <= 0) {
                hpLoss = RandomUtil.nextInt(6);
            }
            // Below stage 3, only EnemyAi units lose hp.
            if (CGame.stage < 3 && !(this instanceof EnemyAi)) {
                hpLoss = 0;
            }
            // With CGame.gameVars[44] above 0, a blow larger than the hp left leaves the unit at 1
            // hp instead.
            if (CGame.gameVars[44] > 0 && this.motion[2] < hpLoss) {
                this.motion[2] = 1;
            } else {
                short[] sArr = this.motion;
                sArr[2] = (short) (sArr[2] - hpLoss);
            }
            this.damageTaken += hpLoss;
            CGame.popups.addElement(new FloatPopup(13, hpLoss, this.attrs[8] - 20, this.attrs[9]));
            // At 0 hp the unit enters state 31 and gets flag 16384; onHit, the state 31 handler,
            // takes it from there.
            if (this.motion[2] <= 0) {
                setState((short) 31);
                setFlag(16384);
            }
            // Getting hit releases a grabbed target.
            if (this.targetIndex != -1) {
                CGame.actors[this.targetIndex].setState((short) 0);
                this.targetIndex = -1;
            }
            if (!(this instanceof EnemyAi)) {
                CGame.playerHit = true;
            }
            hit = true;
        }
        return hit;
    }

    /**
     * Links a partner, dismissing any current one first, and places it beside this unit. Returns
     * false only for null.
     */
    public final boolean attachPartner(Companion partner) {
        if (partner == null) {
            return false;
        }
        if (this.linkedUnit != null) {
            dismissCompanion();
        }
        this.linkedUnit = partner;
        placePartner();
        return true;
    }

    public final boolean unequipItem(Item item) {
        return unequipByKey(item.getKey());
    }

    /**
     * Reduces or removes an unworn equipment entry with item's key. Worn entries (properties[6]
     * 1), missing keys, a null item and negative amounts return false. A count left above 0 is
     * kept; otherwise the entry is removed.
     */
    public final boolean removeEquipment(Item item, int amount) {
        if (item == null) {
            return false;
        }
        short key = item.getKey();
        if (amount >= 0) {
            Item target = (Item) this.equipment.get(String.valueOf(key));
            if (target != null && target.properties[6] != 1 && target != null) {
                int remain = target.properties[2] - amount;
                if (remain > 0) {
                    target.properties[2] = (short) remain;
                } else {
                    this.equipment.remove(String.valueOf(key));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Categories 2 and 3 are added as count fresh copies, each through addToStorage. A given id 46
     * is replaced by 10 of id 47 plus a notice once storage holds 6 or more entries. Other items
     * stack onto a matching inventory entry, or are stored with count added. Always returns true.
     */
    public final boolean addItem(Item item, int count, boolean isGive) {
        if (item.getCategory() == 3 || item.getCategory() == 2) {
            for (int i = 0; i < count; i++) {
                Item add = Item.create((short) 0, item.properties[1], null);
                if (!isGive || add.getId() != 46) {
                    addToStorage(add, false, null);
                } else if (this.storage.size() >= 6) {
                    CGame.showNotice = true;
                    CGame.noticeText = "\u7531\u4e8e\u4f60\u7684\u5ba0\u7269\u680f\u5df2\u6ee1,\u9001\u4f6010\u4e2a\u5ba0\u7269\u53e3\u7cae!";
                    addItem(Item.create((short) 0, (short) 47, null), 10, false);
                } else {
                    addToStorage(add, false, null);
                }
            }
            return true;
        }
        Enumeration it = this.inventory.keys();
        while (it.hasMoreElements()) {
            Item owned = (Item) this.inventory.get((String) it.nextElement());
            if (Item.isSameItem(owned, item)) {
                short[] sArr = owned.properties;
                sArr[2] = (short) (sArr[2] + count);
                return true;
            }
        }
        short[] sArr2 = item.properties;
        sArr2[2] = (short) (sArr2[2] + count);
        this.inventory.put(String.valueOf(item.getKey()), item);
        return true;
    }

    /**
     * Stores item as its own equipment entry with count 1. Its properties[3] grows by 100 plus the
     * highest key among owned items with the same id, so copies get separate keys; with none
     * owned, it grows by 100. A popup shows when isGive. If an item outside category 0 with a
     * table id completes a full set, that set's achievement is checked.
     */
    public final boolean addEquipment(Item item, boolean isGive, Bullet effect) {
        Enumeration it = this.equipment.elements();
        int maxKey = 0;
        while (it.hasMoreElements()) {
            Item owned = (Item) it.nextElement();
            if (owned.getId() == item.getId() && owned.getKey() > maxKey) {
                maxKey = owned.getKey();
            }
        }
        short[] sArr = item.properties;
        sArr[3] = (short) (sArr[3] + maxKey + 100);
        item.properties[2] = 1;
        this.equipment.put(String.valueOf(item.getKey()), item);
        if (isGive) {
            CGame.popups.addElement(new FloatPopup(5, item.getName(), this.attrs[8], this.attrs[9], effect));
        }
        String groupStr = item.getTableId();
        if (!groupStr.trim().equals("") && item.getCategory() != 0) {
            int[] resultRef = {Integer.parseInt(groupStr)};
            if (wearsFullSet(resultRef)) {
                // Sets 0 to 5 map to achievement ids 11 to 16; other set ids report nothing.
                switch (resultRef[0]) {
                    case 0:
                        Achievements.checkProgress((byte) 3, 11);
                        break;
                    case 1:
                        Achievements.checkProgress((byte) 3, 12);
                        break;
                    case 2:
                        Achievements.checkProgress((byte) 3, 13);
                        break;
                    case 3:
                        Achievements.checkProgress((byte) 3, 14);
                        break;
                    case 4:
                        Achievements.checkProgress((byte) 3, 15);
                        break;
                    case 5:
                        Achievements.checkProgress((byte) 3, 16);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    @Override // game.Actor
    public final byte[][] getFrameBoxes() {
        // Returns null: this unit supplies no frame boxes.
        return null;
    }

    public final int equipItem(Item item) {
        return equipById(item.getKey());
    }

    @Override // game.Actor
    public final boolean canBeHit() {
        // Hittable only with flags 16 and 8 set, flag 8192 clear, hp not -1, state not 31, 25, 28,
        // 11 or 30, and no hit lock running. A null motion array passes the hp test.
        return (this.motion == null || this.motion[2] != -1) && hasFlag(16) && hasFlag(8) && !hasFlag(8192)
                && this.attrs[3] != 31 && this.attrs[3] != 25 && this.attrs[3] != 28 && this.attrs[3] != 11
                && this.attrs[3] != 30 && this.cooldown <= 0;
    }

    public final boolean removeConsumables(Item item, int amount) {
        return consumeItem(item.getKey(), amount);
    }

    /**
     * Adds one item to inventory. Items outside category 2 stack onto a matching entry, or join
     * with their count raised by 1. Category 2 items never stack and get a key of their own. A
     * popup shows when isGive. Always returns true.
     */
    public final boolean addToStorage(Item item, boolean isGive, Bullet effect) {
        if (item.getCategory() != 2) {
            Enumeration it = this.inventory.keys();
            while (it.hasMoreElements()) {
                Item owned = (Item) this.inventory.get((String) it.nextElement());
                if (Item.isSameItem(owned, item)) {
                    short[] sArr = owned.properties;
                    sArr[2] = (short) (sArr[2] + 1);
                    if (isGive) {
                        CGame.popups.addElement(new FloatPopup(4, item.getName(), this.attrs[8], this.attrs[9], effect));
                    }
                    return true;
                }
            }
            short[] sArr2 = item.properties;
            sArr2[2] = (short) (sArr2[2] + 1);
            this.inventory.put(String.valueOf(item.getKey()), item);
            if (isGive) {
                CGame.popups.addElement(new FloatPopup(4, item.getName(), this.attrs[8], this.attrs[9], effect));
            }
            return true;
        }
        // stackless items get the next free key above their base id
        int idx = (short) (item.properties[3] + 100);
        Hashtable hashtable;
        // The search starts one above properties[3] + 100 and steps up until a key is free,
        // truncated to short; properties[3] 7 tries 108, then 109 if 108 is taken.
        do {
            hashtable = this.inventory;
            idx++;
            idx = (short) idx;
        } while (hashtable.get(String.valueOf(idx)) != null);
        item.properties[3] = (short) idx;
        item.properties[2] = 1;
        this.inventory.put(String.valueOf(item.getKey()), item);
        if (isGive) {
            CGame.popups.addElement(new FloatPopup(4, item.getName(), this.attrs[8], this.attrs[9], effect));
        }
        return true;
    }

    /**
     * Takes off and puts back each worn item, row by row, so stats, slot totals and looks are
     * rebuilt from the worn set. In the paired row, the item goes back into the first free half.
     */
    public final void unequipAll() {
        for (int i = 0; i < 5; i++) {
            short idx = this.motion[i + 22];
            int[] slotKeys = this.slotOwners[idx];
            for (int j = 0; j < slotKeys.length; j++) {
                int fkey = slotKeys[j];
                if (fkey != -1) {
                    Item item = (Item) this.equipment.get(String.valueOf(fkey));
                    unequipItem(item);
                    equipItem(item);
                }
            }
        }
    }

    @Override // game.Actor
    public final void onStart() {
        // State 1 handler. When the animation has finished and nothing is held, it grabs the first
        // listed enemy that is in range, waiting, hittable and overlapping. Otherwise a blocked
        // request returns to state 0, and aiMode chooses between moving, state 2, a pickup or
        // attack, and a skill.
        if (isAnimFinished() && this.targetIndex == -1) {
            this.targetIndex = -1;
            boolean found = false;
            int i = 0;
            while (true) {
                if (i >= CGame.enemyCount) {
                    break;
                } else if (CGame.actors[CGame.enemyIds[i]] == null || CGame.actors[CGame.enemyIds[i]] == this || !isInRange(CGame.actors[CGame.enemyIds[i]]) || !CGame.actors[CGame.enemyIds[i]].isWaiting() || !CGame.actors[CGame.enemyIds[i]].canBeHit() || !RandomUtil.intersects(getBounds(), CGame.actors[CGame.enemyIds[i]].getCollisionBox())) {
                    i++;
                } else {
                    this.targetIndex = CGame.enemyIds[i];
                    found = true;
                    break;
                }
            }
            if (found) {
                // The grabbed target turns to face back and is moved to 1 beside this unit on the
                // side given by attrs[16], and 1 up.
                CGame.actors[this.targetIndex].direction = reverseDir(this.attrs[16]);
                if (this.attrs[16] == 0) {
                    CGame.actors[this.targetIndex].attrs[8] = (short) (this.attrs[8] - 1);
                } else {
                    CGame.actors[this.targetIndex].attrs[8] = (short) (this.attrs[8] + 1);
                }
                CGame.actors[this.targetIndex].attrs[9] = (short) (this.attrs[9] - 1);
                return;
            }
        }
        if (this.blocked) {
            setState((short) 0);
            return;
        }
        boolean picked = false;
        switch (this.aiMode) {
            case 0:
                setState((short) 0);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                }
                tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                setState((short) 2);
                return;
            case 17:
            default:
                return;
            // aiMode 18 first tries to pick up a drop that this unit overlaps, going to state 23
            // if it takes one; otherwise it starts attack state 3.
            case 18:
                int i = 0;
                while (true) {
                    if (i < Companion.drops.size()) {
                        Bullet drop = (Bullet) Companion.drops.elementAt(i);
                        if (drop != null && drop.collidesWith(this)) {
                            drop.pickUp(CGame.player);
                            Companion.drops.removeElementAt(i);
                            picked = true;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                if (!picked) {
                    setState((short) 3);
                    return;
                } else {
                    setState((short) 23);
                    return;
                }
            case 19:
                setState(this.actionCodes2[0]);
                return;
            case 20:
                setState(this.actionCodes2[1]);
                return;
            case 21:
                setState(this.actionCodes2[2]);
                return;
            case 22:
                setState(this.actionCodes2[3]);
                return;
            case 30:
                setState(this.actionCodes2[4]);
                return;
            case 31:
                setState(this.actionCodes2[5]);
                return;
        }
    }

    /**
     * Raises the level by level when the cap allows: below 60 unless Shop item 8 is bought, and
     * never from 120. Instead of rebuilding, it adds each curve row's change to the motion values,
     * so item and skill parts stay in place; if curve row 1 goes from 100 to 120, max hp rises by
     * 20. It also zeroes experience, adds 2 per level to motion[11] and 5 to motion[38], and
     * refills hp and mp.
     */
    public final void levelUp(int level) {
        if ((Shop.s_isItemBought[8] || this.motion[0] < 60) && this.motion[0] < 120) {
            short[] before = new short[12];
            for (int i = 0; i < 12; i++) {
                if (i != 11) {
                    before[i] = (short) computeStat(i, -1, -1);
                }
            }
            this.motion[0] = (short) (this.motion[0] + level);
            short[] after = new short[12];
            for (int i = 0; i < 12; i++) {
                int value = computeStat(i, -1, -1);
                if (i == 11) {
                    this.expToNextLevel = value;
                } else {
                    after[i] = (short) value;
                }
            }
            this.motion[32] = (short) (this.motion[32] + (after[8] - before[8]));
            this.motion[3] = (short) (this.motion[3] + (after[1] - before[1]));
            this.motion[5] = (short) (this.motion[5] + (after[3] - before[3]));
            this.motion[6] = (short) (this.motion[6] + (after[4] - before[4]));
            this.motion[7] = (short) (this.motion[7] + (after[5] - before[5]));
            short[] sArr = this.motion;
            // Percent rows 9 and 10 apply their change to the already raised value: motion[6] 60
            // with row 9 up by 5 gains 3.
            sArr[6] = (short) (sArr[6] + ((this.motion[6] * (after[9] - before[9])) / 100));
            short[] sArr2 = this.motion;
            sArr2[7] = (short) (sArr2[7] + ((this.motion[7] * (after[10] - before[10])) / 100));
            this.motion[8] = (short) (this.motion[8] + (after[6] - before[6]));
            short[] sArr3 = this.motion;
            sArr3[39] = (short) (sArr3[39] + (after[7] - before[7]));
            this.experience = 0;
            short[] sArr4 = this.motion;
            sArr4[11] = (short) (sArr4[11] + (level * 2));
            short[] sArr5 = this.motion;
            sArr5[38] = (short) (sArr5[38] + (level * 5));
            this.justLeveled = true;
            recalcStats((byte) 0, false);
        }
    }

    /**
     * True in attack states 3 to 9 and skill states 11 to 22.
     */
    public final boolean isBusyState() {
        if (this.attrs[3] == 3 || this.attrs[3] == 4 || this.attrs[3] == 5 || this.attrs[3] == 6 || this.attrs[3] == 7 || this.attrs[3] == 8 || this.attrs[3] == 9 || this.attrs[3] == 11 || this.attrs[3] == 12 || this.attrs[3] == 13 || this.attrs[3] == 14 || this.attrs[3] == 15 || this.attrs[3] == 16 || this.attrs[3] == 17 || this.attrs[3] == 18 || this.attrs[3] == 19 || this.attrs[3] == 20 || this.attrs[3] == 21 || this.attrs[3] == 22) {
            return true;
        }
        return false;
    }

    @Override // game.Actor
    public final void addHp(int amount) {
        // A zero amount is ignored, so no popup appears; any other amount changes hp, shows popup
        // 0 and clamps.
        if (amount != 0) {
            short[] sArr = this.motion;
            sArr[2] = (short) (sArr[2] + amount);
            CGame.popups.addElement(new FloatPopup(0, amount, this.attrs[8], this.attrs[9]));
            clampMotion();
        }
    }

    @Override // game.Actor
    public final void refreshAnim() {
        // State 100 uses frame 1 and state 31 frame 31. Other states use column 0 of stateAnim
        // when it is not negative, and otherwise keep the current frame.
        if (this.attrs[3] == 100) {
            super.setFrame((short) 1);
        } else if (this.attrs[3] == 31) {
            super.setFrame((short) 31);
        } else if (stateAnim[this.attrs[3]][0] >= 0) {
            super.setFrame(stateAnim[this.attrs[3]][0]);
        }
    }

    /**
     * Adds experience, doubled when Shop item 3 is bought. Nothing is added at exactly level 60
     * without Shop item 8, or at level 120.
     */
    public final void addExperience(int levels) {
        if ((Shop.s_isItemBought[8] || this.motion[0] != 60) && this.motion[0] != 120) {
            if (Shop.s_isItemBought[3]) {
                this.experience += levels << 1;
            } else {
                this.experience += levels;
            }
        }
    }

    /**
     * Rewrites motion 27 to 31 from the properties[4] of worn keys. Empty rows keep their old
     * value, and in the paired row the later occupied half wins.
     */
    public final void refreshSlotStats() {
        for (int i = 0; i < 5; i++) {
            short idx = this.motion[i + 22];
            int[] slotKeys = this.slotOwners[idx];
            for (int j = 0; j < slotKeys.length; j++) {
                int fkey = slotKeys[j];
                if (fkey != -1) {
                    Item item = (Item) this.equipment.get(String.valueOf(fkey));
                    this.motion[i + 27] = item.properties[4];
                }
            }
        }
    }

    @Override // game.Actor
    public final void addGold(int amount) {
        // Adds to the shared CGame.money and mirrors it in motion[10], held at 32767 for larger
        // sums, so 40000 gold shows as 32767. peakGold then takes the full money value, or
        // Integer.MAX_VALUE once money reaches it.
        if (this.peakGold < this.motion[10]) {
            this.peakGold = this.motion[10];
        }
        CGame.money += amount;
        if (CGame.money < Integer.MAX_VALUE) {
            if (CGame.money <= 32767) {
                this.motion[10] = (short) CGame.money;
            } else {
                this.motion[10] = Short.MAX_VALUE;
            }
            this.peakGold = CGame.money;
            return;
        }
        this.peakGold = Integer.MAX_VALUE;
    }

    /**
     * State 29 handler. The first idle tick sets awaitingConfirm, and the next one goes to state
     * 30 and clears it; finished frames still get an attack check.
     */
    public final void tickPause() {
        if (isIdle()) {
            if (this.awaitingConfirm) {
                setState((short) 30);
                this.awaitingConfirm = false;
                return;
            }
            this.awaitingConfirm = true;
        }
        if (isAnimFinished()) {
            performAttack();
        }
    }

    /**
     * State 0 handler. With no request it moves to state 24 after 41 ticks, since idleTimer is
     * checked against 40 after each increment. Direction requests start state 1, 9 to 12 start
     * state 2, 18 picks up a drop or attacks, and skill requests enter their actionCodes2 state;
     * other requests stay idle.
     */
    public final void idleBehavior() {
        boolean picked = false;
        switch (this.aiMode) {
            case 0:
                this.idleTimer++;
                if (this.idleTimer > 40) {
                    setState((short) 24);
                    return;
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 13:
                if (this.attrs[15] == this.facing) {
                    setState((short) 1);
                    return;
                }
                updateFrame();
                syncFacing();
                setState((short) 1);
                return;
            case 5:
            case 17:
            default:
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                setState((short) 2);
                return;
            case 14:
            case 15:
            case 16:
                return;
            case 18:
                int i = 0;
                while (i < Companion.drops.size()) {
                    Bullet drop = (Bullet) Companion.drops.elementAt(i);
                    if (drop == null || !drop.collidesWith(this)) {
                        i++;
                    } else {
                        drop.pickUp(CGame.player);
                        Companion.drops.removeElementAt(i);
                        picked = true;
                        setState((short) 23);
                        return;
                    }
                }
                if (!picked) {
                    setState((short) 3);
                    return;
                } else {
                    setState((short) 23);
                    return;
                }
            case 19:
                setState(this.actionCodes2[0]);
                return;
            case 20:
                setState(this.actionCodes2[1]);
                return;
            case 21:
                setState(this.actionCodes2[2]);
                return;
            case 22:
                setState(this.actionCodes2[3]);
                return;
            case 30:
                setState(this.actionCodes2[4]);
                return;
            case 31:
                setState(this.actionCodes2[5]);
                return;
        }
    }

    /**
     * State 2 handler. Blocked requests return to idle. With no request the unit coasts: idleTimer
     * goes to -1 and then down, and state 0 comes when it passes -5, six ticks later. Requests 1
     * to 4 and 9 to 12 keep moving, 18 turns the unit and starts state 7, and skill requests enter
     * their state.
     */
    public final void followBehavior() {
        if (this.blocked) {
            setState((short) 0);
            return;
        }
        switch (this.aiMode) {
            case 0:
                if (this.idleTimer > 0) {
                    this.idleTimer = -1;
                } else {
                    this.idleTimer--;
                }
                if (this.idleTimer < -5) {
                    setState((short) 0);
                }
                tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                }
                tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            default:
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                }
                tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                return;
            case 18:
                this.facing = isOne(this.attrs[16]);
                syncFacing();
                setState((short) 7);
                return;
            case 19:
                setState(this.actionCodes2[0]);
                return;
            case 20:
                setState(this.actionCodes2[1]);
                return;
            case 21:
                setState(this.actionCodes2[2]);
                return;
            case 22:
                setState(this.actionCodes2[3]);
                return;
            case 30:
                setState(this.actionCodes2[4]);
                return;
            case 31:
                setState(this.actionCodes2[5]);
                return;
        }
    }

    /**
     * Handler for attack states 3 to 6. Each finished frame gets an attack check and turns the
     * unit by attrs[16]. While attack is held (aiMode 18), repeatCount grows each tick and, when
     * the animation ends, the chain steps through 3, 4, 5, 6 and wraps to 3. Once released, stored
     * repeats are spent one step at a time until step 3 is passed, and then the unit goes idle.
     */
    public final void attackBehavior() {
        if (isAnimFinished()) {
            clampMotion();
            performAttack();
            this.facing = isOne(this.attrs[16]);
            syncFacing();
        }
        switch (this.aiMode) {
            case 0:
                if (!isIdle()) {
                    return;
                }
                if (this.repeatCount > 0) {
                    this.repeatCount--;
                    this.animStep++;
                    if (this.animStep > 3) {
                        this.animStep = 0;
                        setState((short) 0);
                        return;
                    }
                    setState((short) (this.animStep + 3));
                    return;
                }
                setState((short) 0);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                if (isIdle()) {
                    setState((short) 1);
                }
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                    return;
                }
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            default:
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                if (isIdle()) {
                    setState((short) 2);
                }
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                    return;
                }
                return;
            case 18:
                this.repeatCount++;
                if (isIdle()) {
                    if (this.repeatCount > 0) {
                        this.repeatCount--;
                        this.animStep++;
                    } else {
                        this.animStep = 0;
                    }
                    if (this.animStep > 3) {
                        this.animStep = 0;
                    }
                    setState((short) (this.animStep + 3));
                    return;
                }
                return;
            case 19:
                setState(this.actionCodes2[0]);
                return;
            case 20:
                setState(this.actionCodes2[1]);
                return;
            case 21:
                setState(this.actionCodes2[2]);
                return;
            case 22:
                setState(this.actionCodes2[3]);
                return;
            case 30:
                setState(this.actionCodes2[4]);
                return;
            case 31:
                setState(this.actionCodes2[5]);
                return;
        }
    }

    /**
     * Handler for states 7 to 9, chaining like attackBehavior over three steps, 7, 8 and 9, and
     * moving with tryMove while released or steering. performAttack is called every tick here and
     * itself waits for a finished frame.
     */
    public final void fleeBehavior() {
        performAttack();
        switch (this.aiMode) {
            case 0:
                if (isIdle()) {
                    if (this.repeatCount > 0) {
                        this.repeatCount--;
                        this.animStep++;
                        if (this.animStep <= 2) {
                            setState((short) (this.animStep + 7));
                        } else {
                            this.animStep = 0;
                            setState((short) 0);
                        }
                    } else {
                        setState((short) 0);
                    }
                }
                tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (isIdle()) {
                    setState((short) 2);
                }
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                }
                tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (isIdle()) {
                    setState((short) 2);
                }
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                }
                tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                return;
            case 17:
                if (isIdle()) {
                    setState((short) 0);
                    return;
                }
                return;
            case 18:
                this.repeatCount++;
                if (isIdle()) {
                    if (this.repeatCount > 0) {
                        this.repeatCount--;
                        this.animStep++;
                    } else {
                        this.animStep = 0;
                    }
                    if (this.animStep > 2) {
                        this.animStep = 0;
                    }
                    setState((short) (this.animStep + 7));
                    return;
                }
                return;
            case 19:
                setState(this.actionCodes2[0]);
                return;
            case 20:
                setState(this.actionCodes2[1]);
                return;
            case 21:
                setState(this.actionCodes2[2]);
                return;
            case 22:
                setState(this.actionCodes2[3]);
                return;
            case 30:
                setState(this.actionCodes2[4]);
                return;
            case 31:
                setState(this.actionCodes2[5]);
                return;
            default:
                return;
        }
    }

    /**
     * Skill state handler: turns toward a held direction, runs the attack check and returns to
     * idle when the animation ends.
     */
    public void skillBehavior() {
        this.idleTimer++;
        switch (this.aiMode) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (this.attrs[15] != this.facing) {
                    updateFrame();
                    syncFacing();
                    break;
                }
                break;
        }
        performAttack();
        if (isIdle()) {
            setState((short) 0);
        }
    }

    /**
     * State 23 ends when its animation is idle.
     */
    public final void stunBehavior() {
        if (isIdle()) {
            setState((short) 0);
        }
    }

    /**
     * State 30 keeps running attack checks and moving until its animation is idle.
     */
    public final void waitBehavior() {
        performAttack();
        if (isIdle()) {
            setState((short) 0);
        }
        tryMove(this.attrs[15], this.motion[1], this.motion[1]);
    }

    @Override // game.Actor
    public final void onInteract() {
        if (isIdle()) {
            setState((short) 0);
        }
        tryMove(this.attrs[15], this.motion[1], this.motion[1]);
    }

    /**
     * States 25 and 26 end only once the animation is idle and the unit has landed, with y snapped
     * to landY.
     */
    public final void jumpBehavior() {
        if (isIdle() && !this.airborne) {
            this.attrs[9] = this.landY;
            setState((short) 0);
        }
        tryMove(this.attrs[15], this.motion[1], this.motion[1]);
    }

    public final void climbBehavior() {
        if (isIdle()) {
            setState((short) 0);
        }
        tryMove(this.attrs[15], this.motion[1], this.motion[1]);
    }

    /**
     * State 28 leads into state 29 when its animation is idle.
     */
    public final void dieBehavior() {
        if (isIdle()) {
            setState((short) 29);
        }
        tryMove(this.attrs[15], this.motion[1], this.motion[1]);
    }

    @Override // game.Actor
    public final void stepWalk() {
        // State 100 walks toward targetX, targetY, horizontally first and then vertically. One
        // move is tried each tick, stepCount counts failed moves, and overshooting snaps to the
        // target. After 4 failed moves, or on arrival, the unit goes idle facing arrivalFacing,
        // and a unit with flag 2048 clears the flag and lowers spawnCount.
        short newDir = 1;
        if (this.attrs[8] < this.targetX) {
            newDir = 1;
        } else if (this.attrs[8] > this.targetX) {
            newDir = 0;
        } else if (this.attrs[9] < this.targetY) {
            newDir = 3;
        } else if (this.attrs[9] > this.targetY) {
            newDir = 2;
        }
        if (newDir != this.attrs[15]) {
            setFacing(newDir);
        }
        this.direction = isRightward(newDir);
        updateFrame();
        if (!tryMove(this.attrs[15], 0, 0)) {
            this.stepCount++;
        }
        switch (this.attrs[15]) {
            case 0:
                if (this.posX < this.targetX) {
                    this.attrs[8] = this.targetX;
                    break;
                }
                break;
            case 1:
                if (this.posX > this.targetX) {
                    this.attrs[8] = this.targetX;
                    break;
                }
                break;
            case 2:
                if (this.posY < this.targetY) {
                    this.attrs[9] = this.targetY;
                    break;
                }
                break;
            case 3:
                if (this.posY > this.targetY) {
                    this.attrs[9] = this.targetY;
                    break;
                }
                break;
        }
        if (this.stepCount >= 4 || (this.attrs[8] == this.targetX && this.attrs[9] == this.targetY)) {
            setState((short) 0);
            setFacing(this.arrivalFacing);
            this.direction = isRightward(this.arrivalFacing);
            updateFrame();
            if (hasFlag(2048)) {
                clearFlag(2048);
                spawnCount--;
            }
        }
    }

    /**
     * Maps aiMode to direction and facing. Modes 3, 5, 7, 11, 13 and 15 give direction 0, and 4,
     * 6, 8, 12, 14 and 16 give direction 1. Modes 1 to 8, and likewise 9 to 16, give facings 2, 3,
     * 0, 1, 4, 5, 6, 7. blocked is set when the new facing is the opposite of attrs[15] (pairs 2
     * and 3, 0 and 1, 4 and 7, 5 and 6); followBehavior and onStart then return to state 0.
     */
    public void updateDirection() {
        this.blocked = false;
        switch (this.aiMode) {
            case 3:
            case 5:
            case 7:
            case 11:
            case 13:
            case 15:
                this.direction = 0;
                break;
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
            case 16:
                this.direction = 1;
                break;
        }
        switch (this.aiMode) {
            case 1:
            case 9:
                this.facing = 2;
                break;
            case 2:
            case 10:
                this.facing = 3;
                break;
            case 3:
            case 11:
                this.facing = 0;
                break;
            case 4:
            case 12:
                this.facing = 1;
                break;
            case 5:
            case 13:
                this.facing = 4;
                break;
            case 6:
            case 14:
                this.facing = 5;
                break;
            case 7:
            case 15:
                this.facing = 6;
                break;
            case 8:
            case 16:
                this.facing = 7;
                break;
        }
        if (this.facing == 2 && this.attrs[15] == 3) {
            this.blocked = true;
        } else if (this.facing == 3 && this.attrs[15] == 2) {
            this.blocked = true;
        } else if (this.facing == 0 && this.attrs[15] == 1) {
            this.blocked = true;
        } else if (this.facing == 1 && this.attrs[15] == 0) {
            this.blocked = true;
        } else if (this.facing == 4 && this.attrs[15] == 7) {
            this.blocked = true;
        } else if (this.facing == 7 && this.attrs[15] == 4) {
            this.blocked = true;
        } else if (this.facing == 5 && this.attrs[15] == 6) {
            this.blocked = true;
        } else if (this.facing == 6 && this.attrs[15] == 5) {
            this.blocked = true;
        }
    }

    /**
     * Runs once per finished frame that passes checkAttack. Frame event 7 spawns projectiles of
     * the frame's parameter type, 16 higher for role 1. States 7 to 9 spend motion[17] mp; with
     * too little, a popup shows and the swing still goes on. Each enemy in range, waiting,
     * hittable and overlapping is hit by attackUnit, by EnemyAi.tryAttack or by the inline hit
     * below. A hit or miss sound follows, then attackNearby.
     */
    public final void performAttack() {
        if (isAnimFinished() && checkAttack()) {
            int frameType = CGame.animations[this.attrs[6]].getFrameEvent(this.attrs[7], this.animIndex[0]);
            if (frameType == 7) {
                int projType = CGame.animations[this.attrs[6]].getFrameEventParam(this.attrs[7], this.animIndex[0]);
                Missile.spawnProjectiles((short) (this.motion[20] == 1 ? projType + 16 : projType), this);
            }
            if (this.attrs[3] == 7 || this.attrs[3] == 8 || this.attrs[3] == 9) {
                if (this.motion[4] < this.motion[17]) {
                    CGame.popups.addElement(new FloatPopup(9, -1, this.attrs[8], this.attrs[9]));
                } else {
                    addMp(-this.motion[17]);
                }
            }
            this.attackedThisTurn = false;
            for (int i = 0; i < CGame.enemyCount; i++) {
                Actor target = CGame.actors[CGame.enemyIds[i]];
                if (target != null && isInRange(target) && target.isWaiting() && target.canBeHit() && RandomUtil.intersects(getBounds(), target.getCollisionBox())) {
                    if (!(this instanceof EnemyAi) && (target instanceof EnemyAi)) {
                        attackUnit(target, frameType);
                    } else if (this instanceof EnemyAi) {
                        ((EnemyAi) this).tryAttack(false);
                    } else {
                        // Inline hit for targets that are not EnemyAi. It uses the same kind of
                        // dodge roll as attackUnit, with the reduced chance for states 3 to 7. An
                        // off-ground Enemy (y not homeY) takes a plain hit and then the full hit
                        // as well, while a real dodge sends the target to state 9.
                        boolean dodged = false;
                        if ((target.attrs[3] == 3 || target.attrs[3] == 4 || target.attrs[3] == 5 || target.attrs[3] == 6 || target.attrs[3] == 7)
                                && RandomUtil.chanceIn(target.motion[13] / 3, 100) || target.attrs[3] != 3 && target.attrs[3] != 4
                                && target.attrs[3] != 5 && target.attrs[3] != 6 && target.attrs[3] != 7 && RandomUtil.chanceIn(target.motion[13], 100)) {
                            Enemy enemy;
                            if (target instanceof Enemy && (enemy = (Enemy) target).attrs[9] != enemy.homeY) {
                                dodged = false;
                                target.takeHit(this, RandomUtil.nextInt(10) * this.motion[6] / 100 + this.motion[6]);
                                this.attackedThisTurn = true;
                            } else {
                                dodged = true;
                            }
                            if (dodged) {
                                target.setState((short) 9);
                                SpriteEffect.addEffect(CGame.effectSprite, (short) 54, target.attrs[8], target.attrs[9] - 40, (byte) 1);
                            }
                        }
                        if (!dodged) {
                            target.facing = isGreater(target.attrs[8], this.attrs[8]);
                            // Boss and Bomber targets take damage without a reaction state. Others
                            // react with 10 plus the frame parameter, except a target in state 12,
                            // which maps parameter 0 or 4 to 13, 1 to 11, 2 to 15 and anything
                            // else to 0.
                            if (!(target instanceof Boss) && !(target instanceof Bomber)) {
                                if (target.attrs[3] == 3 || target.attrs[3] == 4 || target.attrs[3] == 5 || target.attrs[3] == 6 || target.attrs[3] == 7) {
                                    SpriteEffect.addEffectSized(CGame.effectSprite, (short) (RandomUtil.nextInt(3) + 37), 200, 120, 0, 0, 0, 0, null, (byte) 1);
                                }
                                if (target.attrs[3] == 12) {
                                    short hitState = 0;
                                    switch (getFrameEventParam()) {
                                        case 0:
                                        case 4:
                                            hitState = 13;
                                            break;
                                        case 1:
                                            hitState = 11;
                                            break;
                                        case 2:
                                            hitState = 15;
                                            break;
                                    }
                                    target.setState(hitState);
                                } else {
                                    target.setState((short) (getFrameEventParam() + 10));
                                }
                            }
                            int finalDmg = ((RandomUtil.nextInt(10) * this.motion[6]) / 100) + 0 + this.motion[6];
                            short critVal = this.motion[8];
                            lastX = target.attrs[8];
                            lastY = target.attrs[9];
                            if (RandomUtil.percentChance(critVal)) {
                                finalDmg <<= 1;
                                hitEffect = true;
                                if (target instanceof Enemy) {
                                    ((Enemy) target).flipped = true;
                                }
                            } else {
                                hitEffect = false;
                                SpriteEffect.addEffect(CGame.effectSprite, (short) (RandomUtil.nextInt(6) + 31), lastX, lastY, (byte) 1);
                                if (target instanceof Enemy) {
                                    ((Enemy) target).flipped = false;
                                }
                            }
                            int combo = this.comboMeter / 50;
                            if (combo >= 200) {
                                finalDmg = (finalDmg * 150) / 100;
                            } else if (combo >= 150) {
                                finalDmg += finalDmg;
                            } else if (combo >= 100) {
                                finalDmg += (finalDmg * 50) / 100;
                            } else if (combo >= 50) {
                                finalDmg += (finalDmg * 20) / 100;
                            } else if (combo >= 20) {
                                finalDmg += (finalDmg * 5) / 100;
                            }
                            // In skill states, the skill's value 2 scales the whole hit as a
                            // percent: 120 damage at value 150 becomes 180.
                            if (this.attrs[3] >= 11 && this.attrs[3] <= 22) {
                                finalDmg = (finalDmg * this.skills[this.attrs[3] - 11].computeValues(this.skills[this.attrs[3] - 11].level, true)[2]) / 100;
                            }
                            target.takeHit(this, finalDmg);
                            if (frameType > 4) {
                                CGame.shakeScreen(5, 400);
                            }
                            this.attackedThisTurn = true;
                            this.comboMeter += 50;
                            // A partner with motion[14] other than 3 adds 2 more to the meter
                            // below partner level 6, and 3 from level 6 up. meterBar 0 reopens the
                            // combo window.
                            if (this.linkedUnit != null && this.linkedUnit.motion[14] != 3) {
                                if (this.linkedUnit.motion[0] < 6) {
                                    this.comboMeter += 2;
                                } else {
                                    this.comboMeter += 3;
                                }
                            }
                            this.meterBar = 0;
                        }
                    }
                }
            }
            // A landed hit plays scene sound 4 plus RandomUtil.nextInt(3). A miss plays scene
            // RandomUtil.nextInt(3) when RandomUtil.nextInt(100) is 20 or more, and bgm player 2
            // otherwise.
            if (this.attackedThisTurn) {
                CGame.sound.playScene(RandomUtil.nextInt(3) + 4, 1);
            } else if (RandomUtil.nextInt(100) >= 20) {
                CGame.sound.playScene(RandomUtil.nextInt(3) + 0, 1);
            } else {
                Music.playSound(Music.bgmPlayers[2], 1);
            }
            attackNearby();
        }
    }

    /**
     * Hits every object in range that is not a Companion, is hittable and overlaps, for (frame
     * event - 1) * 20 damage, so event 3 deals 40. It runs after the sound choice, so these hits
     * do not change the sound, but they still hold back the animation step in update.
     */
    public final void attackNearby() {
        for (int i = 0; i < CGame.objectCount; i++) {
            Actor actor = CGame.actors[CGame.objectIds[i]];
            if (actor != null && !(actor instanceof Companion) && isInRange(actor) && actor.canBeHit() && RandomUtil.intersects(getBounds(), actor.getCollisionBox())) {
                actor.takeHit(this, (CGame.animations[this.attrs[6]].getFrameEvent(this.attrs[7], this.animIndex[0]) - 1) * 20);
                SpriteEffect.addEffect(CGame.effectSprite, (short) (RandomUtil.nextInt(6) + 31), actor.attrs[8], actor.attrs[9], (byte) 1);
                this.attackedThisTurn = true;
            }
        }
    }

    @Override // game.Actor
    public void onHit() {
        // State 31 handler, once its animation is idle. In challenge mode the game goes to state
        // 78. Otherwise the player loses flag 8 and enters state 29, the menu frame is set to 31,
        // and the game goes to state 17.
        if (isIdle()) {
            if (CGame.challengeMode) {
                CGame.setState((byte) 78);
                return;
            }
            CGame.player.clearFlag(8);
            CGame.player.setState((short) 29);
            FrameMenu.setFrame(31);
            CGame.setState((byte) 17);
        }
    }

    /**
     * Takes hp off directly, skipping reduction and the hit lock, with the same 0-hp handling as
     * takeHit; flag 8192 blocks it.
     */
    public final void applyPoison(int amount) {
        if (!hasFlag(8192)) {
            short[] sArr = this.motion;
            sArr[2] = (short) (sArr[2] - amount);
            if (this.motion[2] <= 0) {
                setState((short) 31);
                setFlag(16384);
            }
        }
    }

    /**
     * Hides and disables the partner through its flags and unlinks it, which also stops partner
     * regen in update.
     */
    public final void dismissCompanion() {
        if (this.linkedUnit != null) {
            this.linkedUnit.clearFlag(16);
            this.linkedUnit.clearFlag(8);
            this.linkedUnit.setFlag(8192);
            this.linkedUnit = null;
        }
    }

    /**
     * Makes sure the partner sits in CGame.actors. If its recorded index attrs[1] is out of range
     * or holds no Companion, the partner takes a free slot; with none free, the method returns
     * without showing it. It then sets flags 16 and 8, clears 8192, sets the partner idle and
     * places it 10 above this unit.
     */
    public final void placePartner() {
        if (this.linkedUnit != null) {
            if (this.linkedUnit.attrs[1] >= CGame.actors.length || !(CGame.actors[this.linkedUnit.attrs[1]] instanceof Companion)) {
                int slot = CGame.findFreeSlot();
                if (slot == -1) {
                    return;
                }
                CGame.actors[slot] = this.linkedUnit;
                this.linkedUnit.attrs[1] = (short) slot;
            }
            this.linkedUnit.clearFlag(8192);
            if (!this.linkedUnit.hasFlag(16)) {
                this.linkedUnit.setFlag(16);
            }
            if (!this.linkedUnit.hasFlag(8)) {
                this.linkedUnit.setFlag(8);
            }
            this.linkedUnit.setState((short) 0);
            this.linkedUnit.setPosition(this.attrs[8], (short) (this.attrs[9] - 10));
        }
    }

    /**
     * Recomputes the values of every skill with level above 0, passing false, and rebuilds stats
     * in mode 2 without set resists. setState calls it on every state change of a unit that is not
     * an EnemyAi, so each such change triggers a full rebuild.
     */
    public final void stopSkills() {
        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i].level > 0) {
                    this.skills[i].computeValues(this.skills[i].level, false);
                }
            }
            recalcStats((byte) 2, false);
        }
    }
}
