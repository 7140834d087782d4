/*
 * Holds one upgrade of the hero: its type row into the GameData tables, a level, a learned flag
 * and a running pendingCost. purchase() and tryUpgrade() take currency from players[0].motion[11]
 * and raise the level, refund() returns pendingCost and drops to level 1, and unlearn() clears
 * both level and flag; each of these, when it succeeds, calls recalcStats((byte) 2, false) so hero
 * stats follow. getDescription() builds &-separated text whose placeholders are filled from
 * computeValues().
 */
package game;

/**
 * One learnable upgrade: its level, a learned flag and costs charged from hero currency
 * motion[11].
 */
public final class UpgradeItem {

    /**
     * The first four entries of GameTexts.learnResults, read once when the class initialises.
     */
    public final static String[] labels = {
      GameTexts.learnResults[0],
      GameTexts.learnResults[1],
      GameTexts.learnResults[2],
      GameTexts.learnResults[3]
    };

    // 升级的种类
    private int typeIndex;
    public int level;
    private boolean learned; // 是否升级
    byte slot;
    private int pendingCost;
    private int bonusValue;
    private int cooldown;
    private int progress;

    public UpgradeItem(int type) {
        this(type, 5);
    }

    /**
     * @param type 升级的类型
     * @param bonus
     */
    public UpgradeItem(int type, int bonus) {
        // slot starts at -1 and cooldown at 250; the one-argument constructor passes bonus 5.
        slot = -1;
        typeIndex = type;
        level = 0;
        learned = false;
        pendingCost = 0;
        bonusValue = bonus;
        cooldown = 250;
        progress = 0;
    }

    private String formatLevelText(int lvl) {
        // 获取属性数组
        short[] vals = this.computeValues(lvl, true);
        // 依次把占位符 M N K Y D X E 替换为对应数值
		
        String desc = GameData.stageTexts[typeIndex][1];

        // Each of M, N, K, Y, D, X, E replaces only its first occurrence anywhere in the text with
        // vals[0] to vals[6]; only the first three are computed, so Y to E become 0. Example: with
        // firstRecordStats[t][9] at 10 and level 3, "Heal M HP" becomes "Heal 14 HP".
        int idx = GameData.stageTexts[typeIndex][1].indexOf("M");
        if (idx != -1) {
            String before = GameData.stageTexts[typeIndex][1].substring(0, idx);
            String after = GameData.stageTexts[typeIndex][1].substring(idx + 1,
                    GameData.stageTexts[typeIndex][1].length());
            desc = before + String.valueOf(vals[0]) + after;
        }
        
        idx = desc.indexOf("N");
        if (idx != -1) {
            String before = desc.substring(0, idx);
            String after = desc.substring(idx + 1, desc.length());
            desc = before + String.valueOf(vals[1]) + after;
        }
       
        idx = desc.indexOf("K");
        if (idx != -1) {
            String before = desc.substring(0, idx);
            String after = desc.substring(idx + 1, desc.length());
            desc = before + String.valueOf(vals[2]) + after;
        }
        
        idx = desc.indexOf("Y");
		if (idx != -1) {
            String before = desc.substring(0, idx);
            String after = desc.substring(idx + 1, desc.length());
            desc = before + String.valueOf(vals[3]) + after;
        }
        
        idx = desc.indexOf("D");
        if (idx != -1) {
            String before = desc.substring(0, idx);
            String after = desc.substring(idx + 1, desc.length());
            desc = before + String.valueOf(vals[4]) + after;
        }
        
        idx = desc.indexOf("X");
        if (idx != -1) {
            String before = desc.substring(0, idx);
            String after = desc.substring(idx + 1, desc.length());
            desc = before + String.valueOf(vals[5]) + after;
        }
        
        idx = desc.indexOf("E");
        if (idx != -1) {
            String before = desc.substring(0, idx);
            String after = desc.substring(idx + 1, desc.length());
            desc = before + String.valueOf(vals[6]) + after;
        }
        return desc;
    }

    // 取描述
    private String buildDescription(boolean hasNext) {
        String desc;
        
        // 或者最大级
        if (hasNext && this.level % 10 == 0) {
            desc = "You have reached the highest level!";
        } else {
            StringBuffer buffer = new StringBuffer();
            if (this.getUpgradeCost() > 0) {
                buffer.append(hasNext ? "&Next level&" : "&Current level&");
            }
            // The current text for level 0 is shown as level 1, so an unlearned upgrade still
            // previews its effect.
            desc = buffer.append(hasNext ? formatLevelText(this.level + 1) :
								 this.level == 0 ? formatLevelText(1) : formatLevelText(this.level)).toString();
        }
        return desc;
    }

    public final int getTypeIndex() {
        return this.typeIndex;
    }

    public final String getName() {
        return GameData.stageTexts[this.typeIndex][0];
    }

    public final short getValue() {
        return this.computeValues(this.level, true)[0];
    }

    public final void unlearn() {
        // 升级是否待选中状态
        if (this.learned) {
            this.learned = !this.learned;
			// 等级归零
            this.level = 0;
            CGame.player.recalcStats( (byte) 2, false);
        }
    }

    public final void setBonusValue(int bonus) {
        this.bonusValue = bonus;
    }

    public final void setLearned(boolean learned) {
        this.learned = learned;
    }

    public final boolean isLearned() {
        return this.learned;
    }

    public final short[] getBaseStats() {
        return GameData.animShapes[this.typeIndex];
    }

    /**
     * Each value is a table base plus (lv - 1) * 2; with next false and lv 0 all seven stay 0,
     * while next true at lv 0 yields base - 2.
     */
    public final short[] computeValues(int lv, boolean next) {
        short[] vals = new short[7];
        if (next || lv > 0) {
            vals[0] = (short) (GameData.firstRecordStats[this.typeIndex][9] + (lv - 1) * 2);
            vals[1] = (short) (GameData.animShapes[this.typeIndex][4] + (lv - 1) * 2);
            vals[2] = (short) (GameData.animShapes[this.typeIndex][9] + (lv - 1) * 2);
        }

        return vals;
    }

    public final int getLevel() {
        return this.level;
    }

    // 获取升级信息
    public final String getDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append(GameData.stageTexts[this.typeIndex][2]).append(
								"&").toString());
        buffer.append(this.buildDescription(false));
        if (this.learned) {
            buffer.append("&");
            buffer.append(this.buildDescription(true));
        }
        return buffer.toString();
    }
    // 等级加一
    public final void raiseLevel() {
        // Adds one level free of charge, once, until learned is cleared again.
        if (!this.learned) {
            ++this.level;
            this.learned = true;
        }
    }

    public final void setPendingCost(int cost) {
        this.pendingCost = cost;
    }

    public final boolean isSpecial() {
        return GameData.firstRecordStats[this.typeIndex][1] == 2;
    }

    public final int getBonusValue() {
        return this.bonusValue;
    }

    public final void setTypeIndex(int type) {
        this.typeIndex = type;
    }

    // 花费货币购买一个升级项
    public final boolean purchase() {
        boolean purchased = false;
        // Charges getCost(): the table price from firstRecordStats column 6 at level 0, then 1 per
        // level.
        if (CGame.players[0].motion[11] >= this.getCost()) {
            CGame.players[0].motion[11] -= this.getCost(); 
            ++this.level;
            this.learned = true;
            this.computeValues(this.level, true);
            CGame.players[0].recalcStats( (byte) 2, false);
            purchased = true;
        }
        return purchased;
    }

    public final int getPendingCost() {
        return this.pendingCost;
    }

    public final void setLevel(int level) {
		this.level = level;
    }

    public final boolean refund() {
        boolean ret = false;
        // Example: from level 1, two tryUpgrade() calls at cost 1 leave level 3 and pendingCost 2;
        // refund gives back the 2 and returns to level 1. At level 1 or below nothing happens.
        if (this.level > 1) {
            CGame.players[0].motion[11] += this.pendingCost;
            this.pendingCost = 0;
            this.level = 1;
            this.computeValues(this.level, true);
            CGame.player.recalcStats( (byte) 2, false);
            ret = true;
        }
        return ret;
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    public final void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        // Negative progress is clamped to 0.
        if (this.progress < 0) {
            this.progress = 0;
        }
    }

    // 获取花费
    public final int getCost() {
        return this.level > 0 ? 1 : (int) GameData.firstRecordStats[this.typeIndex][6];
    }

    public final void markSlot(int slotIndex) {
        // Writes bonusValue + 11 into the hero's action code slot: the default bonus 5 gives 16.
        CGame.players[0].actionCodes2[slotIndex] = (short) (this.bonusValue + 11);
    }

    public final int getUpgradeCost() {
        return this.level > 0 ? 1 : (int) GameData.firstRecordStats[this.typeIndex][6];
    }

    public final int getBaseValue() {
		// A negative typeIndex gives 0 instead of indexing the table.
		return this.typeIndex >= 0 ? (int) GameData.firstRecordStats[this.typeIndex][0] : 0;
    }

    // 返回 0 成功, 1 点数不足, 2 已满级, 3 不可升级
    public final int tryUpgrade() {
        // Checks run in order: 3 when the cost is not positive, which can only happen at level 0
        // since later levels cost 1; 2 at level 10 or more; 1 when currency is short; otherwise 0
        // after paying.
        if (this.getUpgradeCost() <= 0) {
            return 3;
        }
        else if (this.level >= 10) {
            return 2;
        }
        else if (CGame.players[0].motion[11] < this.getUpgradeCost()) {
            return 1;
        }
        else {
            CGame.players[0].motion[11] -= this.getUpgradeCost();
            // Each paid level adds to pendingCost so refund() can return the total.
            this.pendingCost += this.getUpgradeCost();
            ++this.level;
            this.computeValues(this.level, true);
            CGame.players[0].recalcStats( (byte) 2, false);
            return 0;
        }
    }
}
