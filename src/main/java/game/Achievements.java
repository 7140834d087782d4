/*
 * Tracks achievements for the current save slot and pays each one's reward once. Game code reports
 * progress through checkProgress with an event type and a value. Each type has its own ids and
 * thresholds, and a match calls grantAchievement. grantAchievement sets the flag in
 * CGame.achievements, adds money, reward points or a stat to the unit, then marks the id in the
 * player's learnedFlags and FrameMenu. Every lookup uses the row GameSaveStore.currentSlot - 1, so
 * currentSlot must be at least 1 before any call.
 */
package game;

public final class Achievements {

    public static byte stage;

    /**
     * Picks an achievement family from type (0 to 4 and 6; other types do nothing) and compares
     * value against that family's thresholds. It returns false on every path, so callers cannot
     * tell from the result whether anything was granted.
     */
    public static boolean checkProgress(byte type, int value) {
        switch (type) {
            case 0:
                // type is 0 in this case, so value goes into slotIds[0]. The thresholds below read
                // the slot's total from GameSaveStore.slotValues, not the value just added.
                CGame.player.slotIds[type] += value;
                // The highest threshold is checked first, and the else-if chain grants at most one
                // id per call. Example: with a slot total of 40,000,000 and nothing earned, this
                // call grants id 2, the next call grants 1 and the one after grants 0. Id 3 waits
                // until the total reaches 72,000,000.
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][3] && GameSaveStore.slotValues[GameSaveStore.currentSlot - 1] >= 72000000) {
                    grantAchievement(CGame.player, (byte) 3);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][2] && GameSaveStore.slotValues[GameSaveStore.currentSlot - 1] >= 36000000) {
                    grantAchievement(CGame.player, (byte) 2);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][1] && GameSaveStore.slotValues[GameSaveStore.currentSlot - 1] >= 10800000) {
                    grantAchievement(CGame.player,   (byte) 1);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][0] && GameSaveStore.slotValues[GameSaveStore.currentSlot - 1] >= 1800000) {
                    grantAchievement(CGame.player, (byte) 0);
                }
                break;
            case 1:
                // Example with value 600 and nothing earned: 1000 fails, so id 9 is granted and
                // the chain stops. Ids 8 and 7 also qualify but come one per later call.
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][10] && value >= 1000) {
                    grantAchievement(CGame.player, (byte) 10);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][9] && value >= 500) {
                    grantAchievement(CGame.player, (byte) 9);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][8] && value >= 200) {
                    grantAchievement(CGame.player, (byte) 8);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][7] && value >= 80) {
                    grantAchievement(CGame.player, (byte) 7);
                }
                break;
            case 2:
                // These are independent ifs, so a value of 5,000,000 grants ids 6, 5 and 4 in the
                // same call.
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][6] && value >= 5000000) {
                    grantAchievement(CGame.player, (byte) 6);
                }
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][5] && value >= 1000000) {
                    grantAchievement(CGame.player, (byte) 5);
                }
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][4] && value >= 100000) {
                    grantAchievement(CGame.player, (byte) 4);
                }
                break;
            case 3:
                // The value must equal the id exactly, so any other value grants nothing here.
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][11] && value == 11) {
                    grantAchievement(CGame.player, (byte) 11);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][12] && value == 12) {
                    grantAchievement(CGame.player, (byte) 12);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][13] && value == 13) {
                    grantAchievement(CGame.player, (byte) 13);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][14] && value == 14) {
                    grantAchievement(CGame.player, (byte) 14);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][15] && value == 15) {
                    grantAchievement(CGame.player, (byte) 15);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][16] && value == 16) {
                    grantAchievement(CGame.player, (byte) 16);
                }

                // Runs after every type-3 call and reads the flags that were just set. Once all
                // six are held, each later call reaches grantAchievement for id 17 again, but it
                // returns early without paying again.
                if (CGame.achievements[GameSaveStore.currentSlot - 1][11] && CGame.achievements[GameSaveStore.currentSlot - 1][12] && CGame.achievements[GameSaveStore.currentSlot - 1][13] &&
                        CGame.achievements[GameSaveStore.currentSlot - 1][14] && CGame.achievements[GameSaveStore.currentSlot - 1][15] && CGame.achievements[GameSaveStore.currentSlot - 1][16]) {
                    grantAchievement(CGame.player, (byte) 17);
                }
                break;
            case 4:
                // Like type 3, the value names the id directly. Ids 18 to 20 have no completion
                // reward.
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][18] && value == 18) {
                    grantAchievement(CGame.player, (byte) 18);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][19] && value == 19) {
                    grantAchievement(CGame.player, (byte) 19);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][20] && value == 20) {
                    grantAchievement(CGame.player, (byte) 20);
                }
                break;
            case 6:

                // The chapters: value 21 to 24 grants that id once.
                if (!CGame.achievements[GameSaveStore.currentSlot - 1][21] && value == 21) {
                    grantAchievement(CGame.player, (byte) 21);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][22] && value == 22) {
                    grantAchievement(CGame.player, (byte) 22);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][23] && value == 23) {
                    grantAchievement(CGame.player, (byte) 23);
                }
                else if (!CGame.achievements[GameSaveStore.currentSlot - 1][24] && value == 24) {
                    grantAchievement(CGame.player, (byte) 24);
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Returns false with no effect if id is already held for the slot, and true otherwise. A null
     * unit still marks the achievement and the learned flag but skips every reward. id must be a
     * valid index into both the slot's achievement row and the player's learnedFlags.
     */
    private static boolean grantAchievement(BattleUnit unit, byte id) {
        boolean granted = true;
        if (CGame.achievements[GameSaveStore.currentSlot - 1][id]) {
           granted = false;
        }
        else {
            CGame.achievements[GameSaveStore.currentSlot - 1][id] = true;
            // Without a unit there is nothing to add stats to, so money and points are skipped as
            // well.
            if (unit != null) {
                switch (id) {
                    case 0:
                        // Ids 0 to 3 pay money and reward points.
                        CGame.money += 1500;
                        CGame.rewardPoints += 5;
                        break;
                    case 1:
                        CGame.money += 5000;
                        CGame.rewardPoints += 15;
                        break;
                    case 2:
                        CGame.money += 8000;
                        CGame.rewardPoints += 30;
                        break;
                    case 3:
                        CGame.money += 15000;
                        CGame.rewardPoints += 30;
                        break;
                    case 4:
                        // Ids 4 to 6 add to the unit's motion[7] instead of paying money.
                        unit.motion[7] += 25;
                        CGame.rewardPoints += 15;
                        break;
                    case 5:
                        unit.motion[7] += 50;
                        CGame.rewardPoints += 35;
                        break;
                    case 6:
                        unit.motion[7] += 100;
                        CGame.rewardPoints += 150;
                        break;
                    case 7:
                        // Ids 7 to 10 add to motion[6]. The boost grows with each tier: 10, 20,
                        // 40, 80.
                        unit.motion[6] += 10;
                        CGame.rewardPoints += 5;
                        break;
                    case 8:
                        unit.motion[6] += 20;
                        CGame.rewardPoints += 10;
                        break;
                    case 9:
                        unit.motion[6] += 40;
                        CGame.rewardPoints += 35;
                        break;
                    case 10:
                        unit.motion[6] += 80;
                        CGame.rewardPoints += 55;
                        break;
                    case 11:
                        // Ids 11 to 16 pay rising money at 50 points each. Id 17 pays the largest
                        // sum in this switch, for holding all six.
                        CGame.money += 2000;
                        CGame.rewardPoints += 50;
                        break;
                    case 12:
                        CGame.money += 4000;
                        CGame.rewardPoints += 50;
                        break;
                    case 13:
                        CGame.money += 6000;
                        CGame.rewardPoints += 50;
                        break;
                    case 14:
                        CGame.money += 10000;
                        CGame.rewardPoints += 50;
                        break;
                    case 15:
                        CGame.money += 15000;
                        CGame.rewardPoints += 50;
                        break;
                    case 16:
                        CGame.money += 20000;
                        CGame.rewardPoints += 50;
                        break;
                    case 17:
                        CGame.money += 50000;
                        CGame.rewardPoints += 100;
                        break;
                    case 18:
                        CGame.money += 10000;
                        CGame.rewardPoints += 50;
                        break;
                    case 19:
                        CGame.money += 20000;
                        CGame.rewardPoints += 100;
                        break;
                    case 20:
                        CGame.money += 40000;
                        CGame.rewardPoints += 150;
                        break;
                    // Ids 21 to 25 share one reward of 5 on motion[7] and 40 points.
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        unit.motion[7] += 5;
                        CGame.rewardPoints += 40;
                        break;
                    default:
                        break;
                }

                CGame.achievements[GameSaveStore.currentSlot - 1][id] = true;
            }

            // This uses CGame.player rather than unit, so it still runs when unit is null and
            // needs a player to exist.
            CGame.player.learnedFlags[id] = true;
            // Called with the same id for every new grant, whether or not a unit was given.
            FrameMenu.assignFreeSlot(id);
        }

        return granted;
    }
}
