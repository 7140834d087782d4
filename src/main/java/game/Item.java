/*
 * Represents one inventory entry whose properties array carries the kind (0, 1 or 2), table id,
 * packed key and upgrade counters. create copies a row of base stats for the kind and, for kind 1,
 * calls rollAffixes, which climbs up to three chained affix tiers using player 0's computeStat.
 * Read accessors dispatch on properties[0] into parallel GameData tables, and getFullDescription
 * and getStatText turn that data into display text marked with '@' and '&'. upgradeWithOrb finds a
 * matching orb in player 0's inventory through findInlaidOrb and spends it, either replacing a
 * kind-0 item with the next id or raising one base stat in place.
 */
package game;

import java.util.Enumeration;

public final class Item {
    /**
     * Slots read in this class: [0] kind, [1] table id, [3] packed key, [4] upgrade counter
     * starting at 1, [5] its cap, [6] checked for 1 before player stats are recalculated, [7] last
     * enhance percent, [8] to [10] set by enhance or rollAffixes, [11] set to -1 for kind 1, [12]
     * affix tier 0 to 3, [13] equal to 1 adds suit text.
     */
    public short[] properties = new short[16];
    /**
     * Twelve entries in the same order as attributeNames, so a baseStats index doubles as a name
     * index; only kind 1 uses this copy when building stat text, other kinds read their table
     * rows.
     */
    public short[] baseStats = new short[12];

    /**
     * Pairs of (index into subAttributeNames, value); null until rollAffixes reaches tier 1.
     */
    public short[] subStats;
    /**
     * Pairs of (index into attributeNames, value), written at tier 2 and replaced wholesale at
     * tier 3.
     */
    public short[] bonusStats;
    /**
     * Pairs of (index into resistanceNames, value); the value may be negative.
     */
    public short[] resistStats;
    private static String[] attributeNames = {"HP", "Max HP", "SP", "Max SP", "Atk", "Def", "Crit", "Dodge", "Luck", "Atk increased", "Def increased", "Exp to next level"};
    private static String[] subAttributeNames = {"Str", "Agi", "Sta", "Hit"};
    private static String[] resistanceNames = {"Fire Resistance", "Ice Resistance", "Poison Resistance", "Daze Resistance", "Slow Resistance"};

    // per enhancement level: minimum bonus percent and random extra range
    private static final int[][] enhanceRanges = new int[7][];

    static {
        short[] baseRange = new short[]{0, 30};
        // Row i serves enhance(i) and, for chests, the row named by the table id: the bonus is the
        // first number plus nextInt of the second, and chest text shows the span as first to first
        // plus second, so row 2 reads 10% to 75%.
        enhanceRanges[0] = new int[]{15, 75};
        enhanceRanges[1] = new int[]{15, 75};
        enhanceRanges[2] = new int[]{10, 65};
        enhanceRanges[3] = new int[]{10, 55};
        enhanceRanges[4] = new int[]{10, 45};
        enhanceRanges[5] = new int[]{10, 35};
        enhanceRanges[6] = new int[]{10, 25};
    }

    /**
     * These three arrays are indexed by getOrbType, whose results run from 0 to 6; orbTypeNames
     * ends with an empty entry for type 6.
     */
    private static String[] orbNames;
    private static String[] orbValueLabels;
    private static String[] orbTypeNames;
    public static final String[] upgradeMessages;

    static {
        orbNames = new String[]{GameTexts.orbNames[0], GameTexts.orbNames[1], GameTexts.orbNames[2], GameTexts.orbNames[3], GameTexts.orbNames[4], GameTexts.orbNames[5], GameTexts.orbNames[6]};
        orbValueLabels = new String[]{GameTexts.orbStatNames[0], GameTexts.orbStatNames[1], GameTexts.orbStatNames[2], GameTexts.orbStatNames[3], GameTexts.orbStatNames[4], GameTexts.orbStatNames[5], GameTexts.orbStatNames[6]};
        orbTypeNames = new String[]{GameTexts.orbEffects[0], GameTexts.orbEffects[1], GameTexts.orbEffects[2], GameTexts.orbEffects[3], GameTexts.orbEffects[4], GameTexts.orbEffects[5], ""};
        upgradeMessages = new String[]{GameTexts.upgradeMessages[0], GameTexts.upgradeMessages[1], GameTexts.upgradeMessages[2]};
    }

    public Item() {
    }

    /**
     * After setting id and key, baseStats is filled from the kind's table row, which must hold at
     * least 12 entries. Kind 1 starts with counter 1, cap 10 and tier 0 before affixes roll; kind
     * 0 gets counter 1 and cap 6; kind 2 leaves baseStats and the counters at their defaults.
     */
    public static Item create(short kind, short id, int[] affixChances) {
        Item item = new Item();
        item.properties[0] = kind;
        item.properties[1] = id;
        // key packs the kind into the high bits and the id into the low bits
        item.properties[3] = (short)(kind << 12 | id);
        if(item.properties[0] == 1) {
            System.arraycopy(GameData.thirdRecordSequences[item.properties[1]], 0, item.baseStats, 0, item.baseStats.length);
            item.properties[4] = 1;
            item.properties[5] = 10;
            item.properties[11] = -1;
            item.properties[12] = 0;
            rollAffixes(item, affixChances);
        } else if(item.properties[0] == 0) {
            System.arraycopy(GameData.secondRecordSequences[item.properties[1]], 0, item.baseStats, 0, item.baseStats.length);
            item.properties[4] = 1;
            item.properties[5] = 6;
        }

        return item;
    }

    /**
     * Three pass/fail rolls are drawn up front, 40% each when chances is null or chances[i] per
     * thousand otherwise, then applied as a ladder: tier 1 needs roll 0, tier 2 needs tier 1 and
     * roll 1, tier 3 needs tier 2 and roll 2. A failed roll stops the climb, so with default
     * chances tier 3 comes up 0.4 × 0.4 × 0.4 = 6.4% of the time. properties[12] records the tier
     * reached.
     */
    public static void rollAffixes(Item item, int[] chances) {
        boolean[] rolls;
        if(chances == null) {
            rolls = new boolean[]{RandomUtil.percentChance(40), RandomUtil.percentChance(40), RandomUtil.percentChance(40)};
        } else {
            rolls = new boolean[]{RandomUtil.chanceIn(chances[0], 1000), RandomUtil.chanceIn(chances[1], 1000), RandomUtil.chanceIn(chances[2], 1000)};
        }

        int count;
        int index;
        if(rolls[0]) {
            item.properties[12] = 1;
            // One or two entries, doubled because each entry takes a stat slot and a value slot;
            // two entries give four shorts.
            count = RandomUtil.between(1, 2);
            count <<= 1;
            item.subStats = new short[count];

            for(index = 0; index < count; index += 2) {
                int tier = index / 2 + 1;
                item.subStats[index] = (short)RandomUtil.nextInt(4);
                // The value grows with the entry's position: with skillStats[id][2] = 30 the first
                // entry gets 1 × 30 / 2 = 15 and the second 2 × 30 / 2 = 30.
                item.subStats[index + 1] = (short)(tier * GameData.skillStats[item.properties[1]][2] / 2);
            }
        }

        if(item.properties[12] == 1 && rolls[1]) {
            item.properties[12] = 2;
            count = RandomUtil.between(1, 2);
            count <<= 1;
            item.bonusStats = new short[count];

            for(index = 0; index < count; index += 2) {
                int tier = index / 2 + 1;

                short stat;
                // Starting at -1 forces at least one draw, and drawing repeats while the stat is 0
                // or 2, so no tier-2 entry uses attribute 0 or 2.
                for(stat = -1; stat == 0 || stat == 2 || stat == -1; item.bonusStats[index] = stat = (short)RandomUtil.nextInt(10)) {
                    ;
                }

                // The first entry passes vary(-1, 2) and the second vary(0, 2) to computeStat,
                // together with the equipment's skillStats column 2.
                item.bonusStats[index + 1] = (short)CGame.players[0].computeStat(stat, RandomUtil.vary(tier - 2, 2), GameData.skillStats[item.properties[1]][2]);
            }
        }

        if(item.properties[12] == 2 && rolls[2]) {
            item.properties[12] = 3;
            count = RandomUtil.between(7, 9);
            count <<= 1;
            // A fresh array replaces the tier-2 entries, so tier 3 keeps only the pairs drawn
            // here, their count coming from between(7, 9).
            item.bonusStats = new short[count];

            for(index = 0; index < count; index += 2) {
                int tier = index / 2 + 1;

                short stat;
                // The reverse of the tier-2 filter: drawing repeats until the stat is 0 or 2.
                // getStatText leaves out attributes 0 and 2, so these pairs add no lines to that
                // text.
                for(stat = -1; stat != 0 && stat != 2; item.bonusStats[index] = stat = (short)RandomUtil.nextInt(10)) {
                    ;
                }

                item.bonusStats[index + 1] = (short)CGame.players[0].computeStat(stat, RandomUtil.vary(tier - 1, 2), GameData.skillStats[item.properties[1]][2]);
            }

            item.properties[8] = (short)RandomUtil.nextInt(7);
            int resistCount = RandomUtil.between(0, 2);
            // Category-0 items get no resistances and resistStats stays null; others get
            // between(0, 2) pairs, which may be none.
            if(item.getCategory() != 0) {
                resistCount <<= 1;
                item.resistStats = new short[resistCount];

                for(int slot = 0; slot < resistCount; slot += 2) {
                    int resistType = RandomUtil.nextInt(5);
                    // Subtracting a second draw lets the value fall below zero, e.g. 20 - 50 =
                    // -30; getStatText lists only positive values.
                    int resistValue = RandomUtil.nextInt(100) - RandomUtil.nextInt(80);
                    item.resistStats[slot] = (short)resistType;
                    item.resistStats[slot + 1] = (short)resistValue;
                }
            }
        }

    }

    /**
     * Compares display names only, so two rolls of the same table entry with different affixes
     * count as the same item.
     */
    public static final boolean isSameItem(Item first, Item second) {
        return first.getName().equals(second.getName());
    }

    /**
     * Fresh Items are built for every id the chest lists, in the order kind 1, kind 0, kind 2;
     * kind 1 entries roll affixes at default chances on each call, so repeated calls can differ in
     * stats but not in names.
     */
    public static final Item[] createChestContents(byte chestId) {
        int slot = 0;
        int equipmentCount = GameData.sixthRecordSecondLists[chestId].length;
        int itemCount = GameData.sixthRecordThirdLists[chestId].length;
        int otherCount = GameData.sixthRecordFirstLists[chestId].length;
        Item[] contents = new Item[equipmentCount + itemCount + otherCount];

        int index;
        for(index = 0; index < equipmentCount; ++index) {
            contents[slot++] = create((short)1, GameData.sixthRecordSecondLists[chestId][index], null);
        }

        for(index = 0; index < itemCount; ++index) {
            contents[slot++] = create((short)0, GameData.sixthRecordThirdLists[chestId][index], null);
        }

        for(index = 0; index < otherCount; ++index) {
            contents[slot++] = create((short)2, GameData.sixthRecordFirstLists[chestId][index], null);
        }

        return contents;
    }

    /**
     * Lists base values under the first header, then any affix pairs under the second, each line
     * ending with '&'.
     */
    private String getStatText(boolean detailed) {
        StringBuffer text = new StringBuffer();
        if(attributeNames.length > 0) {
            text.append("@Basic number: &");
        }

        int index;
        short value;
        for(index = 0; index < attributeNames.length; ++index) {
            // Kind 1 prefers its own rolled or enhanced value and falls back to the table row when
            // that value is zero or below; other kinds read the kind-0 table.
            if(this.properties[0] == 1) {
                if(this.baseStats[index] > 0) {
                    value = this.baseStats[index];
                } else {
                    value = GameData.thirdRecordSequences[this.properties[1]][index];
                }
            } else {
                value = GameData.secondRecordSequences[this.properties[1]][index];
            }

            // A line appears only when the kind-1 table has a positive entry at this index for
            // this id and the chosen value is positive; the bounds check keeps larger ids out of
            // that table, and kind-0 items are filtered by the kind-1 row with the same id.
            if(this.properties[1] < GameData.thirdRecordSequences.length && GameData.thirdRecordSequences[this.properties[1]][index] > 0 && value > 0) {
                text.append(attributeNames[index] + ": +" + String.valueOf(value));
                if(attributeNames[index].equals("Overall defense")) {
                    text.append("%");
                }

                text.append("&");
            }
        }

        // The second header appears when any affix array holds at least one slot, even if none of
        // its values end up printed.
        if(this.subStats != null && this.subStats.length != 0 || this.bonusStats != null && this.bonusStats.length != 0 || this.resistStats != null && this.resistStats.length != 0) {
            text.append("@Additional number: &");
        }

        if(this.subStats != null) {
            for(index = 0; index < this.subStats.length; index += 2) {
                if(this.subStats[index + 1] > 0) {
                    text.append(subAttributeNames[this.subStats[index]] + ": +" + String.valueOf(this.subStats[index + 1]));
                    text.append("&");
                }
            }
        }

        if(this.bonusStats != null) {
            for(index = 0; index < this.bonusStats.length; index += 2) {
                // Attributes 0 and 2 and values of zero or below are left out.
                if(this.bonusStats[index] != 0 && this.bonusStats[index] != 2 && this.bonusStats[index + 1] > 0) {
                    text.append(attributeNames[this.bonusStats[index]] + ": +" + String.valueOf(this.bonusStats[index + 1]));
                    text.append("&");
                }
            }
        }

        if(this.resistStats != null) {
            for(index = 0; index < this.resistStats.length; index += 2) {
                if(this.resistStats[index + 1] > 0) {
                    text.append(resistanceNames[this.resistStats[index]] + ": +" + String.valueOf(this.resistStats[index + 1]) + "%");
                    text.append("&");
                }
            }
        }

        return text.toString();
    }

    /**
     * Column 1 of the kind's text table; unknown kinds get a fixed fallback string.
     */
    private String getDescription() {
        String description;
        switch(this.properties[0]) {
            case 0:
                description = GameData.secondRecordTexts[this.properties[1]][1];
                break;
            case 1:
                description = GameData.thirdRecordTexts[this.properties[1]][1];
                break;
            case 2:
                description = GameData.stageTexts[this.properties[1]][1];
                break;
            default:
                description = "无描述";
        }

        return description;
    }

    /**
     * Counts inventory items of the same kind as the matching orb; 0 when findInlaidOrb finds
     * none.
     */
    public final int getOwnedCount() {
        Item orb = this.findInlaidOrb();
        return orb != null?CGame.players[0].countSameKind(orb):0;
    }

    /**
     * Walks player 0's inventory and returns the first category-4 entry, in enumeration order,
     * whose table id parses to this item's orb type; a non-numeric table id makes parseInt throw
     * NumberFormatException. Returns null when nothing matches, including an empty inventory.
     */
    public final Item findInlaidOrb() {
        Item candidate = null;
        Enumeration keys = CGame.players[0].inventory.keys();

        while(keys.hasMoreElements()) {
            candidate = (Item)CGame.players[0].inventory.get(keys.nextElement());
            if(candidate.getCategory() == 4) {
                String tableId = candidate.getTableId();
                if(tableId != null && !"".equals(tableId) && Integer.parseInt(tableId) == this.getOrbType()) {
                    return candidate;
                }
            }
        }

        candidate = null;
        return candidate;
    }

    /**
     * Column 0 of the kind's text table; unknown kinds get a fixed fallback name.
     */
    public final String getName() {
        StringBuffer name = new StringBuffer();
        switch(this.properties[0]) {
            case 0:
                name.append(GameData.secondRecordTexts[this.properties[1]][0]);
                break;
            case 1:
                name.append(GameData.thirdRecordTexts[this.properties[1]][0]);
                break;
            case 2:
                name.append(GameData.stageTexts[this.properties[1]][0]);
                break;
            default:
                name.append("未命名");
        }

        return name.toString();
    }

    /**
     * Builds the detailed (true) or one-line (false) text. Kind 0 branches on category, kind 1
     * shows level, tier and stats, and kind 2 and unknown kinds return an empty string.
     */
    final String getFullDescription(boolean detailed) {
        StringBuffer text = new StringBuffer();
        switch(this.properties[0]) {
            case 0:
                switch(this.getCategory()) {
                    case 1:
                    case 4:
                        text.append(this.getName());
                        text.append("  ");
                        text.append(this.getDescription());
                        break;
                    case 2:
                        Item[] contents;
                        int index;
                        // For chests the table id serves both as the chest id for
                        // createChestContents and as the row of enhanceRanges, so it must parse to
                        // 0 to 6; id 2 yields the span from10%to75%.
                        if(detailed) {
                            text.append("&You will obtain one of the following items by opening the chest:");
                            contents = createChestContents((byte)Integer.parseInt(this.getTableId()));

                            for(index = 0; index < contents.length; ++index) {
                                text.append("& ");
                                text.append(contents[index].getName());
                            }

                            text.append("& and increse all of your attributes from");
                            text.append(enhanceRanges[Integer.parseInt(this.getTableId())][0]);
                            text.append("%to");
                            text.append(enhanceRanges[Integer.parseInt(this.getTableId())][0] + enhanceRanges[Integer.parseInt(this.getTableId())][1]);
                            text.append("%");
                            text.append("&");
                            text.append(this.getDescription());
                            text.append("&");
                            text.append(this.getStatText(true));
                        } else {
                            // The short form separates names with spaces and omits the stat text.
                            text.append("&You will obtain one of the following items by opening the chest:");
                            contents = createChestContents((byte)Integer.parseInt(this.getTableId()));

                            for(index = 0; index < contents.length; ++index) {
                                text.append("  ");
                                text.append(contents[index].getName());
                            }

                            text.append("& and increse all of your attributes from");
                            text.append(enhanceRanges[Integer.parseInt(this.getTableId())][0]);
                            text.append("%to");
                            text.append(enhanceRanges[Integer.parseInt(this.getTableId())][0] + enhanceRanges[Integer.parseInt(this.getTableId())][1]);
                            text.append("%");
                            text.append(" ");
                            text.append(this.getDescription());
                        }
                        break;
                    default:
                        text.append(this.getName());
                        if(detailed) {
                            text.append("&");
                        } else {
                            text.append(" ");
                        }

                        text.append(this.getDescription());
                }
                break;
            case 1:
                if(detailed) {
                    text.append("@Requires Level: ");
                    // getBasePrice ignores its argument and returns column 2 of skillStats, the
                    // same number rollAffixes scales affix values by.
                    text.append(this.getBasePrice(2));
                    text.append("&");
                    text.append("@Equipment Level: ");
                    // Tier set by rollAffixes: 0 is Common up to 3 Legendary; other values add no
                    // label.
                    switch(this.properties[12]) {
                        case 0:
                            text.append("Common");
                            break;
                        case 1:
                            text.append("Rare");
                            break;
                        case 2:
                            text.append("Epic");
                            break;
                        case 3:
                            text.append("Legendary");
                    }

                    if(this.properties[13] == 1) {
                        text.append("Suit&");
                    }

                    text.append("&");
                    text.append("@Introduce: " + this.getDescription());
                    text.append("&");
                    text.append(this.getStatText(true));
                    if(this.properties[13] == 1) {
                        text.append("&");
                        // Ids 50 to 73 fall into six blocks of four, each appending one four-part
                        // GameTexts set; other suit ids add only the separator.
                        switch(this.properties[1]) {
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                                text.append(GameTexts.placeholderStatsA[0]).append(GameTexts.placeholderStatsA[1]).append(GameTexts.placeholderStatsA[2]).append(GameTexts.placeholderStatsA[3]);
                                break;
                            case 58:
                            case 59:
                            case 60:
                            case 61:
                                text.append(GameTexts.placeholderStatsB[0]).append(GameTexts.placeholderStatsB[1]).append(GameTexts.placeholderStatsB[2]).append(GameTexts.placeholderStatsB[3]);
                                break;
                            case 62:
                            case 63:
                            case 64:
                            case 65:
                                text.append(GameTexts.defenseSuitStats[0]).append(GameTexts.defenseSuitStats[1]).append(GameTexts.defenseSuitStats[2]).append(GameTexts.defenseSuitStats[3]);
                                break;
                            case 66:
                            case 67:
                            case 68:
                            case 69:
                                text.append(GameTexts.placeholderStatsC[0]).append(GameTexts.placeholderStatsC[1]).append(GameTexts.placeholderStatsC[2]).append(GameTexts.placeholderStatsC[3]);
                                break;
                            case 70:
                            case 71:
                            case 72:
                            case 73:
                                text.append(GameTexts.ghostDragonSuitStats[0]).append(GameTexts.ghostDragonSuitStats[1]).append(GameTexts.ghostDragonSuitStats[2]).append(GameTexts.ghostDragonSuitStats[3]);
                                break;
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                                text.append(GameTexts.luckSuitStats[0]).append(GameTexts.luckSuitStats[1]).append(GameTexts.luckSuitStats[2]).append(GameTexts.luckSuitStats[3]);
                        }
                    }
                } else {
                    text.append(this.getName());
                    text.append("  Requires Level");
                    text.append(this.getBasePrice(2));
                    text.append(" ");
                    text.append(this.getDescription());
                }
        }

        return text.toString();
    }

    public final short getType() {
        return this.properties[0];
    }

    /**
     * The column argument is not used: every kind reads column 2 of its table, and unknown kinds
     * yield -1.
     */
    public final short getBasePrice(int column) {
        short value;
        switch(this.properties[0]) {
            case 0:
                value = GameData.secondRecordStats[this.properties[1]][2];
                break;
            case 1:
                value = GameData.skillStats[this.properties[1]][2];
                break;
            case 2:
                value = GameData.firstRecordStats[this.properties[1]][2];
                break;
            default:
                value = -1;
        }

        return value;
    }

    /**
     * level must index enhanceRanges (0 to 6). Every base stat except index 7 is scaled by (100 +
     * bonus) / 100 with integer truncation: a bonus of 30 turns 200 into 260 and 5 into 6. The
     * bonus is kept in properties[7].
     */
    public final void enhance(int level) {
        int bonus = enhanceRanges[level][0] + RandomUtil.nextInt(enhanceRanges[level][1]);

        for(int index = 0; index < this.baseStats.length; ++index) {
            if(index != 7) {
                this.baseStats[index] = (short)(this.baseStats[index] * (bonus + 100) / 100);
            }
        }

        this.properties[7] = (short)bonus;
        // Only equipment whose skillStats column 3 is 0 gets the extra fields: level 3 sets [9] to
        // 20 and [10] to 11, level 0 sets 5 and 2.
        if(GameData.skillStats[this.properties[1]][3] == 0) {
            this.properties[8] = (short)RandomUtil.nextInt(4);
            this.properties[9] = (short)((level - 1) * 5 + 10);
            this.properties[10] = (short)((level - 1) * 3 + 5);
        }

    }

    /**
     * Kind 1 returns its own mutable baseStats; kinds 0 and 2 return the shared table arrays
     * themselves, so writes through the result change the table for every item; unknown kinds give
     * null.
     */
    public final short[] getStats() {
        short[] stats;
        switch(this.properties[0]) {
            case 0:
                stats = GameData.secondRecordSequences[this.properties[1]];
                break;
            case 1:
                stats = this.baseStats;
                break;
            case 2:
                stats = GameData.animShapes[this.properties[1]];
                break;
            default:
                stats = null;
        }

        return stats;
    }

    /**
     * Kind 0 maps to 5, or to 6 while FrameMenu.upgradePromptOpen is set; other kinds map category
     * 1 to 4 to the same number and anything else to 0.
     */
    public final int getOrbType() {
        int orbType = 0;
        if(this.properties[0] == 0) {
            orbType = FrameMenu.upgradePromptOpen?6:5;
        } else {
            switch(this.getCategory()) {
                case 1:
                    orbType = 1;
                    break;
                case 2:
                    orbType = 2;
                    break;
                case 3:
                    orbType = 3;
                    break;
                case 4:
                    orbType = 4;
            }
        }

        return orbType;
    }

    /**
     * Column 2 of the kind's text table; callers parse it as an integer, used as chest id, enhance
     * row or orb type.
     */
    public final String getTableId() {
        String tableId;
        switch(this.properties[0]) {
            case 0:
                tableId = GameData.secondRecordTexts[this.properties[1]][2];
                break;
            case 1:
                tableId = GameData.thirdRecordTexts[this.properties[1]][2];
                break;
            case 2:
                tableId = GameData.stageTexts[this.properties[1]][2];
                break;
            default:
                tableId = "无描述";
        }

        return tableId;
    }

    public final short getId() {
        return this.properties[1];
    }

    /**
     * Returns 0 when already at the cap, 1 when no matching orb is owned, and 2 after spending one
     * orb.
     */
    public final int upgradeWithOrb() {
        int result = 0;
        if(this.properties[0] == 0) {
            // Kind 0 upgrades by replacement: while the table id is below cap - 1 (5 for items
            // from create), one copy of this item is consumed, the next id is added to storage,
            // and one orb is spent.
            if(Integer.parseInt(this.getTableId()) < this.properties[5] - 1) {
                if(this.getOwnedCount() == 0) {
                    result = 1;
                } else {
                    CGame.players[0].consumeItem(this.properties[3], 1);
                    Item upgraded = create((short)0, (short)(this.properties[1] + 1), null);
                    CGame.players[0].addToStorage(upgraded, false, null);
                    CGame.players[0].consumeItem(this.findInlaidOrb().properties[3], 1);
                    result = 2;
                }
            }
        } else if(this.properties[4] < this.properties[5]) {
            if(this.getOwnedCount() == 0) {
                result = 1;
            } else {
                ++this.properties[4];
                CGame.players[0].refreshSlotStats();
                switch(this.getOrbType()) {
                    case 0:
                        // Integer division adds a tenth rounded down: 45 becomes 49, while values
                        // below 10 stay unchanged.
                        this.baseStats[4] += this.baseStats[4] / 10;
                        // In every case player stats are recalculated only when properties[6] is
                        // 1.
                        if(this.properties[6] == 1) {
                            CGame.players[0].recalcStats((byte)1, false);
                        }
                        break;
                    case 1:
                        this.baseStats[5] += 5;
                        if(this.properties[6] == 1) {
                            CGame.players[0].recalcStats((byte)1, false);
                        }
                        break;
                    case 2:
                        this.baseStats[7]++;
                        if(this.properties[6] == 1) {
                            CGame.players[0].recalcStats((byte)1, false);
                        }
                        break;
                    case 3:
                        this.baseStats[6]++;
                        if(this.properties[6] == 1) {
                            CGame.players[0].recalcStats((byte)1, false);
                        }
                        break;
                    case 4:
                        this.baseStats[8]++;
                        if(this.properties[6] == 1) {
                            CGame.players[0].recalcStats((byte)1, false);
                        }
                        break;
                    default:
                        System.out.println("装备升级出现异常,请检查.");
                }

                CGame.players[0].consumeItem(this.findInlaidOrb().properties[3], 1);
                result = 2;
            }
        }

        return result;
    }

    /**
     * Type 6 yields the empty name.
     */
    public final String getOrbTypeName() {
        int orbType = this.getOrbType();
        return orbTypeNames[orbType];
    }

    /**
     * Kinds 0 and 1 read column 1 of their stats table, kind 2 reads column 6 of firstRecordStats,
     * and others give -1.
     */
    public final short getLevelRequirement() {
        short value;
        switch(this.properties[0]) {
            case 0:
                value = GameData.secondRecordStats[this.properties[1]][1];
                break;
            case 1:
                value = GameData.skillStats[this.properties[1]][1];
                break;
            case 2:
                value = GameData.firstRecordStats[this.properties[1]][6];
                break;
            default:
                value = -1;
        }

        return value;
    }

    /**
     * Three lines, each ended by '&' except the last: orbs owned, orbs inlaid against the cap, and
     * the current value of the stat the orb raises.
     */
    public final String getOrbInfo() {
        int orbType = this.getOrbType();
        String info = "";
        info = info + "You have" + orbNames[orbType] + this.getOwnedCount() + "&";
        // For orb type 5 the inlaid count is the table id capped at 5; otherwise it is the counter
        // minus its starting 1, so fresh kind-1 equipment reads 0/9.
        info = info + "You have inlaid orbs" + (orbType == 5?(Integer.parseInt(this.getTableId()) > 5?5:Integer.parseInt(this.getTableId())):this.properties[4] - 1) + "/" + (this.properties[5] - 1) + "&";
        info = info + "Curent" + orbValueLabels[orbType] + "is";
        // Each type prints the baseStats slot that upgradeWithOrb raises for it; type 5 prints
        // table id + 1 and type 6 prints nothing after the label.
        switch(orbType) {
            case 0:
                info = info + this.baseStats[4];
                break;
            case 1:
                info = info + this.baseStats[5];
                break;
            case 2:
                info = info + this.baseStats[7];
                break;
            case 3:
                info = info + this.baseStats[6];
                break;
            case 4:
                info = info + this.baseStats[8];
                break;
            case 5:
                info = info + (Integer.parseInt(this.getTableId()) + 1) + "";
        }

        return info;
    }

    /**
     * Kinds 0 and 1 read column 3 of their stats table, kind 2 reads column 1 of firstRecordStats,
     * and unknown kinds give -1.
     */
    public final short getCategory() {
        short category;
        switch(this.properties[0]) {
            case 0:
                category = GameData.secondRecordStats[this.properties[1]][3];
                break;
            case 1:
                category = GameData.skillStats[this.properties[1]][3];
                break;
            case 2:
                category = GameData.firstRecordStats[this.properties[1]][1];
                break;
            default:
                category = -1;
        }

        return category;
    }

    /**
     * Column 0 of the kind's stats table; kind 3 yields 0 and other unknown kinds -1.
     */
    public final short getQuality() {
        short quality = 0;
        switch(this.properties[0]) {
            case 0:
                quality = GameData.secondRecordStats[this.properties[1]][0];
                break;
            case 1:
                quality = GameData.skillStats[this.properties[1]][0];
                break;
            case 2:
                quality = GameData.firstRecordStats[this.properties[1]][0];
                break;
            case 3:
                break;
            default:
                quality = -1;
        }

        return quality;
    }

    public final short getKey() {
        return this.properties[3];
    }
}
