/*
 * Holds the game's fixed English display text as static string arrays and single strings:
 * achievements, loading tips, suit set bonuses, orb names and effects, purchase packages, stage
 * names, skill level texts and result messages. Entries carry meaning only through their position,
 * so inserting or reordering one shifts every later index. The three orb arrays line up index by
 * index and must keep matching order.
 */
package game;

public final class GameTexts
{

    /**
     * Holds 26 entries, each made of a title, a description, an empty field and a reward text
     * joined by '|' characters. The first 4 reward time played; the rest cover coins collected,
     * combos, full suit sets, stage difficulties and story chapters, in that order.
     */
    public static final String achievementNames[] = {
        "Fledgling Pirate|Total Played Time up to 30 mins, coins+1500||coins +1500", "Achieved Something|Total Played Time up to 3 hrs, coins+1500||coins +5000", "First Mate|Total Played Time up to 10 hrs, coins+8000||coins+8000", "Skilled Pirate|Total Played Time up to 20 hrs, coins+15000||coins+15000", "I'm Rich!|Collect 100,000 coins, Def+25||Def+25", "Millionaire|Collect 1 million coins, Def+50||Def+50", "Treasures Fill the Home|Collect 5 million coins, Def+100||Def+100", "Not too bad!|Highest combo up to 80, Atk+10||Atk+10", "Mind over matter!|Highest combo up to 200, Atk+20||Atk+20", "Feel the heat!|Highest combo up to 500, Atk+40||Atk+40", "The combo King!|Highest combo up to 1000, Atk+80||Atk+80", 
        "Lady Luck|Get a full set of Good Luck Vestment, coins+2000||coins+2000", "Invulnerability|Get a full set of Death Vestment, coins+4000||coins+4000", "The God of warfare|Get a full set of Mars Vestment, coins+6000||coins+6000", "Blessed by Sea God|Get a full set of Sea God Vestment, coins+10000||coins+10000", "Power of Diablo|Get a full set of Diablo Vestment, coins+15000||coins+15000", "Spirit of the Ghost Dragon|Get a full set of Ghost Dragon, coins+20000||coins+20000", "Style ambassador|Get all of the vestments in game, coins+50000||coins+20000", "Tiny Pirate|Walk through all of the normal stages, coins+10000||coins+10000", "Fearless Pirate|Walk through all of the hard stages, coins+20000||coins+20000", "King of Pirates|Walk through all of the expert stages, coins+40000||coins+40000", 
        "Island landing complete!|Complete the prelude, Def+5||Def+5", "Rescue Time|Complete Chapter One, Def+5||Def+5", "Save Ella|Complete Chapter Two, Def+5||Def+5", "Explore Roland|Complete Chapter Three, Def+5||Def+5", "El-Land|Complete the final chapter, Def+5||Def+5"
    };
    /**
     * Holds 16 tips, each one or two complete sentences with no field separators, unlike the
     * achievement entries.
     */
    public static final String tips[] = {
        "Combine and use your skills carefully to get the highest combos. The higher the combo, the greater the damage to your enemies.", "You need to defeat all the enemies in this area to unlock the portal to the next scene.\u201d", "You can turn off the music and/or clear the RAM to speed up the game", "Higher armour monsters can be defeated by increasing your critical hit rate.", "Upgrade your equipment at the right time to reduce the difficulty of the game.", "Collecting materials in game is a great way to earn money. You can get gold for materials by exchanging with a material merchant.", "Upgrading your equipment and chests can increase your power massively. ", "Items found in chests are usually better than items sold at the store", "Learn a new skill and upgrade it too boost power of the skill.", "You can upgrade chests using chest orbs. You can buy chest orbs by accessing he menu.", 
        "Essence orbs are guaranteed to turn items dropped by chests into legendary items. You can buy essence orbs by accessing the menu.", "Companions can not only help you to pick up items, but also increase your power. You can activate your companion by accessing the Menu.", "You have to use different orbs to upgrade different items, each orb has a different effect on each item.", "If you want to unlearn your attribute points or skill points, you can pay to reset them in the game's shop.", "You will gain attribute points and skill points every time you level up. It's important to distribute them properly.", "The maximum level is 60, you can unlock the maximus level to Lvl120.This function is available in the game's menu."
    };
    /**
     * Set bonus text for a suit: element 0 begins with '@' and names the set. Element i, for i
     * from 1 to 3, carries the label (i + 1), and every part ends in '&'.
     */
    public static final String luckSuitStats[] = {
        "@Luck Suit&", "Luck+10 (2)&", "Luck+15 (3)&", "Luck+20 (4)&"
    };
    public static final String placeholderStatsA[] = {
        "", "", "", ""
    };
    public static final String placeholderStatsB[] = {
        "", "", "", ""
    };
    /**
     * Uses the same tier layout as luckSuitStats, with several stats in one element split by '&'
     * and a doubled '&' at the end.
     */
    public static final String defenseSuitStats[] = {
        "", "Def+100&All Resistence+20&Dodge+15 (2)&&", "Def+150&All Resistence+50&Dodge+25 (3)&&", "Def+250&All Resistence+80&Dodge+35 (4)&&"
    };
    public static final String placeholderStatsC[] = {
        "", "", "", ""
    };
    /**
     * The Ghost Dragon tiers follow the same '@' header and '&'-separated layout, with seven stats
     * listed per tier.
     */
    public static final String ghostDragonSuitStats[] = {
        "@Ghost Dragon Suits&", "HP+300&SP+200&Atk+200&Def+200&Crit+10&Dodge+15&All resistance+20 (2)&&", "HP+800&SP+500&Atk+300&Def+300&Crit+15&Dodge+20&All resistance+50 (3)&&", "HP+1500&SP+800&Atk+400&Def+400&Crit+20&Dodge+25&All resistance+80 (4)&&"
    };
    /**
     * orbNames, orbStatNames and orbEffects are read side by side: index i gives an orb, the stat
     * it affects and its effect text. For example, index 1 gives Defense Orb, Defense and
     * Defense+5.
     */
    public static final String orbNames[] = {
        "Attack Orb", "Defense Orb", "Dodge Orb", "", "Lucky Orb", "Chest Orb", "Essential Orb"
    };
    public static final String orbStatNames[] = {
        "Attack", "Defense", "Dodge", "Critical", "Luck", "The level of Chest", "Random Rate of Chest"
    };
    public static final String orbEffects[] = {
        "Attack+10%", "Defense+5", "Dodge+1", "Critical+1%", "Luck+1", "The level of Chest has been increased", ""
    };
    /**
     * Three fixed messages: item at highest level, too few gems, and a level-up notice.
     */
    public static final String upgradeMessages[] = {
        "This item has reached its highest level!", "Not enough gems!", "You have levelled up. Congratulations!"
    };
    /**
     * Purchase package descriptions. Items within a list are separated by full-width commas
     * (U+FF0C), and a full-width colon (U+FF1A) introduces some of the lists.
     */
    public static final String packageDescriptions[] = {
        "If you purchase the full game you will get a gift package including: Primary Chest*5\uff0cHP potion(S)*10\uff0cSP potion(S)*10\uff0cGold 3000", "you will get an orbs package: Attack Orb*5\uff0cDefense Orb*5\uff0cCrit Orb*5\uff0cDodge Orb*5\uff0cLucky Orb*5 ", "you will get a package of chests\uff1aPrimary Chest*3\uff0cLv 1 Chest*3\uff0cLv 2 Chest*3\uff0cLv 3 Chest*3\uff0cLv 4 Chest*3 ", "", "you will get a package of chests\uff1aLv 2 Chest*3\uff0cLv 3 Chest*3\uff0cLv 4 Chest*3\uff0cSuper Chest*3\uff0cSuit Chest*3 ", "you will get the super brightwave package\uff1aSuper Chest*5\uff0cSuit Chest*5\uff0cChest Orb*5\uff0cEssence Orb*5\uff0cGold 100000 "
    };
    /**
     * Holds 28 stage names, ten per source row for the first twenty and eight after, so stage
     * indices run from 0 to 27.
     */
    public static final String stageNames[] = {
        "South Harbor Plain", "Dalens Waste Bridge", "Dalens Forest", "Crossroad in Jungle", "Dalens Ruins", "Cave in Jungle", "Dalens Plain", "Dalens Lake", "Altar Corridor", "Dalens Altar", 
        "Roland Plain", "Roland Lake", "Roland Highland", "Roland Forest", "Roland Remain", "Roland Basin", "Northern Highland", "Roland Mine", "Waste Mine", "Hidden God's Forest", 
        "Hidden God Place", "Full Bloom Jungle", "Roland Workshop", "Harbour of Workshop", "Aiur Harbour", "Aiur Outland", "Aiur courtyard", "Aiur Palace"
    };
    /**
     * Not final, so the array can be reassigned at runtime. It holds two skills with ten level
     * texts each, reached as [skill][level - 1]. The level 1 text has no 'Level' prefix, and later
     * levels put a full-width colon (U+FF1A) after the number.
     */
    public static String skillDescriptions[][] = {
        {
            "Increase Exp +10% &SP Restores 3/sec Combo*2", "Level 2\uff1aIncrease Exp +20%  Restores SP 6/sec  Combo*2", "Level 3\uff1aIncrease Exp +30%  Restores SP 9/sec  Combo*2", "Level 4\uff1aIncrease Exp +40%  Restores SP 12/sec Combo*2", "Level 5\uff1aIncrease Exp +50%  Restores SP 15/sec Combo*2", "Level 6\uff1aIncrease Exp +60%  Restores SP 18/sec Combo*3", "Level 7\uff1aIncrease Exp +70%  Restores SP 21/sec Combo*3", "Level 8\uff1aIncrease Exp +80%  Restores SP 24/sec Combo*3", "Level 9\uff1aIncrease Exp +90%  Restores SP 27/sec Combo*3", 
            "Level 10\uff1aIncrease Exp +100%  SP Restores 30/sec  Combo*3"
        }, {
            "Obtain gold +20% Luck +1 Restores HP 1%/sec", "Level 2\uff1aObtain gold +30% Luck +2 Restores HP 2%/sec", "Level 3\uff1aObtain gold +40% Luck +3 Restores HP 3%/sec", "Level 4\uff1aObtain gold +50% Luck +4 Restores HP 4%/sec", "Level 5\uff1aObtain gold +60% Luck +5 Restores HP 5%/sec", "Level 6\uff1aObtain gold +70% Luck +6 Restores HP 6%/sec", "Level 7\uff1aObtain gold +80% Luck +7 Restores HP 7%/sec", "Level 8\uff1aObtain gold +90% Luck +8 Restores HP 8%/sec", "Level 9\uff1aObtain gold +100% Luck +9 Restores HP 9%/sec", 
            "Level 10\uff1aObtain gold +110% Luck +10 Restores HP 10%/sec"
        }
    };
    /**
     * Four shop actions in menu order.
     */
    public static final String shopMenuItems[] = {
        "Buy", "Sell", "Deposit", "Withdraw"
    };
    /**
     * This and the two labels below are not final, so they can be replaced at runtime.
     */
    public static String congratsMessage = "Congratulations, you have obtained a suit of X, please check your bag. Please save your game.  Note: The item will be lost if you delete the save file before depositing them into the warehouse. Enjoy the game!";
    public static String questBriefLabel = "Quest Brife:";
    public static String questBonusLabel = "Quest Bonus:";
    /**
     * In learnResults, equipResults and useItemResults, index 0 is the success message and indices
     * 1 to 3 are failure reasons, so a status from 0 to 3 maps straight to its text.
     */
    public static final String learnResults[] = {
        "Learnt successfully!", "Not enough skill points!", "You have reached the maximum level!", "This skill doesn't exist"
    };
    public static final String equipResults[] = {
        "Equipped sucessfully!", "Level insufficient!", "This is another character's item!", "You have equipped this item"
    };
    public static final String useItemResults[] = {
        "Successfully Used!", "This item doesn't exist!", "SP is full!", "HP is full!"
    };
}
