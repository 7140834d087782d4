/*
 * Tracks 23 achievements as a table of description strings plus a parallel array of unlock flags
 * sized from that table. Game code calls checkUnlocks with a trigger number. Each trigger either
 * compares one counter (CGame.killCount or an entry of the player's motion array) against a tier
 * of three thresholds, or grants outright. Each newly reached index goes to unlock, which adds
 * money or a statBonus entry, sets the flag, then recalculates player stats and reports the money
 * total. Flags start false and are only ever set, and checkUnlocks tests each flag before
 * unlocking, so the shown callers grant each achievement at most once.
 */
package game;

public final class AchievementManager
{
    /**
     * Each entry reads name|condition and reward||reward text. The array index is the achievement
     * id used by both switches, and the length sizes unlocked, so a new entry needs matching cases
     * in checkUnlocks and unlock.
     */
    private static String[] descriptions = { 
    "百人斩|杀敌数达到100人,金钱奖励2000,积分+5||金钱奖励2000,积分+5","千人斩|杀敌数达到1000人,金钱奖励8000,积分+15||金钱奖励8000,积分+15","万人斩|杀敌数达到10000人,奖励金钱20000,积分+250||奖励金钱20000,积分+250", "名垂青史|无伤通关,任意关卡零受伤通过,增加10点防御力,积分+20||增加10点防御力,积分+20", "先锋大将|快速通关,任意关卡在30秒内通过,增加5点攻击力,积分+30||增加5点攻击力,积分+30", "军司马|暴击率达到30%,防御力增加10点,积分+40||防御力增加10点,积分+40", "校尉|防御值达到250,攻击力增加10点,积分+20||攻击力增加10点,积分+20", "散骑常侍|攻击力达到300,金钱奖励4000,积分+20||金钱奖励4000,积分+20", "荡寇将军|生命上限达到1300,增加体力上限50点,积分+20||增加体力上限50点,积分+20", "横江将军|体力上限达到1000,增加生命上限50点,积分+25||增加生命上限50点,积分+25","征平将军|等级达到30级,金钱奖励3000,积分+15||金钱奖励3000,积分+15","都护将军|暴击率达到60%,防御力增加20点,积分+70||防御力增加20点,积分+70", "镇安将军|防御值达到500,攻击力增加20点,积分+60||攻击力增加20点,积分+60", "平东将军|攻击力达到900,金钱奖励8000,积分+60||金钱奖励8000,积分+60", "卫将军|生命上限达到3000,增加体力上限150点,积分+50||增加体力上限150点,积分+50", "中郎将|体力上限达到1500,增加生命上限150点,积分+50||增加生命上限150点,积分+50","骠骑将军|等级达到60级,金钱奖励5000,积分+40||金钱奖励5000,积分+40","车骑将军|暴击率达到90%,防御力增加50点,积分+90||防御力增加50点,积分+90", "中护将军|防御值达到1200,攻击力增加50点,积分+80||攻击力增加50点,积分+80", "辅国将军|攻击力达到1500,金钱奖励10000,积分+80||金钱奖励10000,积分+80", "三国无双|生命上限达到5500,体力上限增加250点,积分+100||体力上限增加250点,积分+100", "天下无双|体力上限达到3500,生命上限增加250点,积分+100||生命上限增加250点,积分+100","三国君主|等级达到100级,金钱奖励50000,积分+500||金钱奖励50000,积分+500"
     };
    /**
     * One flag per description, set only inside unlock; false means not yet granted.
     */
    private static boolean[] unlocked;
    
    /**
     * Triggers 0 to 8 each map to one stat; any other value does nothing. Within a tier the
     * highest threshold is tested first and the tests are separate ifs, so a stat that jumps past
     * several thresholds unlocks all of them in one call. For example, killCount 1500 with nothing
     * unlocked grants id 1, then id 0, while 10000 is not reached.
     */
    public static void checkUnlocks(final byte trigger) {
        switch (trigger) {
            case 0: {
                if (!AchievementManager.unlocked[2] && CGame.killCount >= 10000) {
                    unlock((byte)2);
                }
                if (!AchievementManager.unlocked[1] && CGame.killCount >= 1000) {
                    unlock((byte)1);
                }
                if (!AchievementManager.unlocked[0] && CGame.killCount >= 100) {
                    unlock((byte)0);
                    break;
                }
                break;
            }
            case 1: {
                // Triggers 1 and 2 test no value here: the call itself signals that the condition
                // was met, and the flag only stops a repeat grant.
                if (!AchievementManager.unlocked[3]) {
                    unlock((byte)3);
                    break;
                }
                break;
            }
            case 2: {
                if (!AchievementManager.unlocked[4]) {
                    unlock((byte)4);
                    break;
                }
                break;
            }
            case 3: {
                // motion[8] is compared against 30, 60 and 90, which match the percentage
                // thresholds in the descriptions for indices 5, 11 and 17.
                if (!AchievementManager.unlocked[17] && CGame.player.motion[8] >= 90) {
                    unlock((byte)17);
                }
                if (!AchievementManager.unlocked[11] && CGame.player.motion[8] >= 60) {
                    unlock((byte)11);
                }
                if (!AchievementManager.unlocked[5] && CGame.player.motion[8] >= 30) {
                    unlock((byte)5);
                    break;
                }
                break;
            }
            case 4: {
                // Thresholds 1200, 500 and 250 match the defense values in descriptions 18, 12 and
                // 6.
                if (!AchievementManager.unlocked[18] && CGame.player.motion[7] >= 1200) {
                    unlock((byte)18);
                }
                if (!AchievementManager.unlocked[12] && CGame.player.motion[7] >= 500) {
                    unlock((byte)12);
                }
                if (!AchievementManager.unlocked[6] && CGame.player.motion[7] >= 250) {
                    unlock((byte)6);
                    break;
                }
                break;
            }
            case 5: {
                // Thresholds 1500, 900 and 300 match the attack values in descriptions 19, 13 and
                // 7.
                if (!AchievementManager.unlocked[19] && CGame.player.motion[6] >= 1500) {
                    unlock((byte)19);
                }
                if (!AchievementManager.unlocked[13] && CGame.player.motion[6] >= 900) {
                    unlock((byte)13);
                }
                if (!AchievementManager.unlocked[7] && CGame.player.motion[6] >= 300) {
                    unlock((byte)7);
                    break;
                }
                break;
            }
            case 6: {
                // Thresholds 5500, 3000 and 1300 match the life values in descriptions 20, 14 and
                // 8.
                if (!AchievementManager.unlocked[20] && CGame.player.motion[3] >= 5500) {
                    unlock((byte)20);
                }
                if (!AchievementManager.unlocked[14] && CGame.player.motion[3] >= 3000) {
                    unlock((byte)14);
                }
                if (!AchievementManager.unlocked[8] && CGame.player.motion[3] >= 1300) {
                    unlock((byte)8);
                    break;
                }
                break;
            }
            case 7: {
                // Thresholds 3500, 1500 and 1000 match the descriptions for indices 21, 15 and 9.
                if (!AchievementManager.unlocked[21] && CGame.player.motion[5] >= 3500) {
                    unlock((byte)21);
                }
                if (!AchievementManager.unlocked[15] && CGame.player.motion[5] >= 1500) {
                    unlock((byte)15);
                }
                if (!AchievementManager.unlocked[9] && CGame.player.motion[5] >= 1000) {
                    unlock((byte)9);
                    break;
                }
                break;
            }
            case 8: {
                // motion[0] is checked against 100, 60 and 30, matching the level thresholds in the
                // descriptions for indices 22, 16 and 10.
                if (!AchievementManager.unlocked[22] && CGame.player.motion[0] >= 100) {
                    unlock((byte)22);
                }
                if (!AchievementManager.unlocked[16] && CGame.player.motion[0] >= 60) {
                    unlock((byte)16);
                }
                if (!AchievementManager.unlocked[10] && CGame.player.motion[0] >= 30) {
                    unlock((byte)10);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Shows the tip, grants the reward, marks the flag, then recomputes stats so statBonus
     * changes take effect. No guard against re-unlocking, so callers must test unlocked first, as
     * checkUnlocks does.
     */
    private static void unlock(final byte id) {
        // Runs first, while unlocked[id] is still false and before any reward is added.
        FrameMenu.assignFreeSlot(id);
        // Money goes to ids 0, 1, 2, 7, 10, 13, 16, 19 and 22. statBonus[5] goes to 3, 5, 11 and
        // 17; [4] to 4, 6, 12 and 18; [3] to 8, 14 and 20; [1] to 9, 15 and 21. An id outside 0 to
        // 22 skips the switch but still runs the recalculation and progress report.
        switch (id) {
            case 0: {
                // Amounts here are kept separately from the description text, so changing one
                // means changing the other; for id 0 both say 2000.
                CGame.money += 2000;
                AchievementManager.unlocked[0] = true;
                break;
            }
            case 1: {
                CGame.money += 8000;
                AchievementManager.unlocked[1] = true;
                break;
            }
            case 2: {
                CGame.money += 20000;
                AchievementManager.unlocked[2] = true;
                break;
            }
            case 3: {
                CGame.player.statBonus[5] += 10;
                AchievementManager.unlocked[3] = true;
                break;
            }
            case 4: {
                CGame.player.statBonus[4] += 5;
                AchievementManager.unlocked[4] = true;
                break;
            }
            case 5: {
                CGame.player.statBonus[5] += 10;
                AchievementManager.unlocked[5] = true;
                break;
            }
            case 6: {
                CGame.player.statBonus[4] += 10;
                AchievementManager.unlocked[6] = true;
                break;
            }
            case 7: {
                CGame.money += 4000;
                AchievementManager.unlocked[7] = true;
                break;
            }
            case 8: {
                CGame.player.statBonus[3] += 50;
                AchievementManager.unlocked[8] = true;
                break;
            }
            case 9: {
                CGame.player.statBonus[1] += 50;
                AchievementManager.unlocked[9] = true;
                break;
            }
            case 10: {
                CGame.money += 3000;
                AchievementManager.unlocked[10] = true;
                break;
            }
            case 11: {
                CGame.player.statBonus[5] += 20;
                AchievementManager.unlocked[11] = true;
                break;
            }
            case 12: {
                CGame.player.statBonus[4] += 20;
                AchievementManager.unlocked[12] = true;
                break;
            }
            case 13: {
                CGame.money += 8000;
                AchievementManager.unlocked[13] = true;
                break;
            }
            case 14: {
                CGame.player.statBonus[3] += 150;
                AchievementManager.unlocked[14] = true;
                break;
            }
            case 15: {
                CGame.player.statBonus[1] += 150;
                AchievementManager.unlocked[15] = true;
                break;
            }
            case 16: {
                CGame.money += 5000;
                AchievementManager.unlocked[16] = true;
                break;
            }
            case 17: {
                CGame.player.statBonus[5] += 50;
                AchievementManager.unlocked[17] = true;
                break;
            }
            case 18: {
                CGame.player.statBonus[4] += 50;
                AchievementManager.unlocked[18] = true;
                break;
            }
            case 19: {
                CGame.money += 10000;
                AchievementManager.unlocked[19] = true;
                break;
            }
            case 20: {
                CGame.player.statBonus[3] += 250;
                AchievementManager.unlocked[20] = true;
                break;
            }
            case 21: {
                CGame.player.statBonus[1] += 250;
                AchievementManager.unlocked[21] = true;
                break;
            }
            case 22: {
                CGame.money += 50000;
                AchievementManager.unlocked[22] = true;
                break;
            }
        }
        // Must run after the statBonus change; otherwise the derived stats stay stale until the
        // next recalculation.
        CGame.player.recalcStats((byte)1, false);
        // Runs after the reward so the progress check sees the new money total; for stat-bonus ids
        // the total passed is unchanged.
        Achievements.checkProgress((byte)2, CGame.money);
    }
    
    static {
        // Sizing from descriptions gives exactly one flag per entry, all starting false.
        AchievementManager.unlocked = new boolean[AchievementManager.descriptions.length];
    }
}
