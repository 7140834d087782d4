/*
 * Saves and loads game state in MIDP record stores, one record per slot in each named store.
 * saveToStore has serialize turn state held in CGame, CGame.player and MainMenu into bytes for the
 * named store, and writeRecord puts them at the slot's record. loadRecord has readRecord fetch
 * that record and deserialize read the same fields back in the same order, into saveSlots and
 * straight into static game state. The two sides must stay in step field by field, since no record
 * carries a version or field markers. refreshSlotLabels loads each slot to build slotLabels, and
 * clearRecord blanks a slot with a one-byte record that loadRecord treats as absent.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class GameSaveStore {

    /**
     * Heroes read from the role store, indexed by slot minus one; serializing the session record
     * also puts CGame.player here.
     */
    public static BattleUnit[] saveSlots = new BattleUnit[3];
    /**
     * Written to and read from the shared record, one int per slot.
     */
    public static int[] slotValues = new int[3];
    /**
     * Created on the first refreshSlotLabels; clearRecord and a session save write into it, and if
     * it is still null clearRecord throws into its catch before touching any store.
     */
    public static String[] slotLabels = null;
    /**
     * When false, a role load fills saveSlots at currentSlot - 1 whatever slot was read; when
     * true, it fills the slot read.
     */
    public static boolean useCurrentSlot = false;
    private static String activeStoreName = "RMS_SJL_ACTIVE_HD22";
    /**
     * One-based, like the slot numbers passed to the public methods.
     */
    public static byte currentSlot = 1;
    /**
     * Both are read from the end of a role record: B gets the first trailing short and A the
     * second.
     */
    static short savedCounterA = 0;
    static short savedCounterB = 0;

    public static final void refreshSlotLabels() {
        if (slotLabels == null) {
            slotLabels = new String[3];
        }
        if (CGame.player != null) {
            // In play the labels stand as the saves left them: reading the records would put
            // their values into the running game.
            return;
        }
        // Each role load also overwrites statics such as BattleUnit.bestLevel, CGame.sceneId and
        // CGame.money, so after the loop they hold the values of the last role record that loaded.
        for (int i = 0; i < 3; i++) {
            loadRecord("RMS_SJL_ROL_HD22", i + 1);
            // The shared record for this slot refreshes CGame.slotOccupied before the test below
            // reads it.
            loadRecord("RMS_SJL_PUB_HD22", i + 1);
            // A slot is labelled empty only when its role record is absent or fails to load and
            // slotOccupied does not mark it. Otherwise the label comes from saveSlots[i], which
            // this load fills only when useCurrentSlot is set.
            if (!loadRecord("RMS_SJL_ROL_HD22", i + 1) && !CGame.slotOccupied[i]) {
                slotLabels[i] = "Empty Slot!";
            } else {
                slotLabels[i] = classLabel(saveSlots[i]);
            }
        }
    }

    /** The label of a slot that holds a save: the class of its hero. */
    static String classLabel(BattleUnit hero) {
        // Any non-zero value gives Gunner.
        String className = hero.motion[20] == 0 ? "Bladesman" : "Gunner";
        return new StringBuffer().append("Class:").append(className).toString();
    }

    /**
     * Blanks the slot in memory first, so saveSlots and the label are cleared even if a store step
     * throws into the catch below.
     */
    public static void clearRecord(String name, int slot) {
        try {
            slotLabels[slot - 1] = "Empty Slot!";
            saveSlots[slot - 1] = null;
            RecordStore store;
            // Strings are compared by reference here, so the first branch needs the same literal
            // or an interned string. Clearing either the role or the session record blanks that
            // slot in both stores.
            if (name == "RMS_SJL_ROL_HD22" || name == "RMS_SJL_SEN_HD22") {
                // Opened without create, so a missing store throws, and the catch then skips the
                // session store as well; setRecord also throws when the record does not exist yet.
                store = RecordStore.openRecordStore("RMS_SJL_ROL_HD22", false);
                if (store != null) {
                    // One zero byte, the length loadRecord reads as no save; writeRecord's padding
                    // records look the same.
                    store.setRecord(slot, new byte[]{0}, 0, 1);
                }
                store.closeRecordStore();
                store = RecordStore.openRecordStore("RMS_SJL_SEN_HD22", false);
                if (store != null) {
                    store.setRecord(slot, new byte[]{0}, 0, 1);
                }
                store.closeRecordStore();
            } else {
                store = RecordStore.openRecordStore(name, false);
                if (store != null) {
                    store.setRecord(slot, new byte[]{0}, 0, 1);
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when serializing or writing throws. A name serialize has no branch for gives
     * null data, whose length then throws inside writeRecord, which returns false.
     */
    public static boolean saveToStore(String name, int slot) {
        boolean success;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            success = writeRecord(name, slot, serialize(name, slot, baos, out));
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Reads fields in exactly the order serialize writes them for the same store name; any
     * mismatch shifts every later field. It returns true on every path, so loadRecord's result
     * depends on the record being present and no exception being thrown.
     */
    private static boolean deserialize(String name, int slot, DataInputStream in) throws IOException {
        if (name.equals("RMS_SJL_ROL_HD22")) {
            // With useCurrentSlot false, every role load lands in saveSlots[currentSlot - 1]; for
            // example, slot 3 read with currentSlot 1 fills index 0.
            int slotIndex = useCurrentSlot ? slot - 1 : currentSlot - 1;
            int len = in.readInt();
            short[] frameOffsets = new short[len];
            for (int i = 0; i < len; i++) {
                frameOffsets[i] = in.readShort();
            }
            // Frame offsets go to CGame, not to the slot's hero; a save made with null offsets
            // comes back as a zero-length array.
            CGame.loadedFrameOffsets = frameOffsets;
            // Read with a fixed count of six, while serialize writes the whole actionCodes2 array
            // with no count, so that array must hold six entries when saving.
            short[] actionCodes = new short[6];
            for (int i = 0; i < 6; i++) {
                actionCodes[i] = in.readShort();
            }
            // Five rows, each prefixed by its own length, as serialize writes them.
            int[][] owners = new int[5][];
            for (int i = 0; i < 5; i++) {
                owners[i] = new int[in.readInt()];
                for (int j = 0; j < owners[i].length; j++) {
                    owners[i][j] = in.readInt();
                }
            }
            // These statics change on any role load, including the loads refreshSlotLabels makes
            // for labels.
            BattleUnit.bestLevel = in.readInt();
            BattleUnit.unitCount = in.readInt();
            CGame.sceneId = in.readShort();

            // A fresh BattleUnit replaces any hero in this slot, so nothing from an earlier load
            // survives.
            saveSlots[slotIndex] = null;
            saveSlots[slotIndex] = new BattleUnit();
            saveSlots[slotIndex].slotOwners = owners;
            saveSlots[slotIndex].actionCodes2 = actionCodes;
            saveSlots[slotIndex].experience = in.readInt();
            saveSlots[slotIndex].expToNextLevel = in.readInt();
            saveSlots[slotIndex].elapsedMs = in.readInt();
            // Saved from player attrs[8] and attrs[9]; here they go to CGame, and the full attrs
            // array read below holds them again.
            CGame.loadedAttr8 = in.readShort();
            CGame.loadedAttr9 = in.readShort();

            int motionLen = in.readInt();
            // A motion array the new BattleUnit already holds is reused, so it must have at least
            // motionLen entries or the loop throws.
            if (saveSlots[slotIndex].motion == null) {
                saveSlots[slotIndex].motion = new short[motionLen];
            }
            for (int i = 0; i < motionLen; i++) {
                saveSlots[slotIndex].motion[i] = in.readShort();
            }

            int itemCount = in.readInt();
            for (int i = 0; i < itemCount; i++) {
                Item item = new Item();
                item.properties = RandomUtil.readData(in);
                item.baseStats = RandomUtil.readData(in);
                item.subStats = RandomUtil.readData(in);
                item.bonusStats = RandomUtil.readData(in);
                item.resistStats = RandomUtil.readData(in);
                // Each item is stored under the string form of getKey().
                saveSlots[slotIndex].equipment.put(new StringBuffer().append(item.getKey()).append("").toString(), item);
            }

            // Inventory items carry only their properties data.
            itemCount = in.readInt();
            for (int i = 0; i < itemCount; i++) {
                Item item = new Item();
                item.properties = RandomUtil.readData(in);
                saveSlots[slotIndex].inventory.put(new StringBuffer().append(item.getKey()).append("").toString(), item);
            }

            // One count covers two parallel arrays. Entry i of baseStats and of skills were
            // written together, so both have the same length.
            int count = in.readInt();
            short[] baseStats = new short[count];
            UpgradeItem[] skills = new UpgradeItem[count];
            for (int i = 0; i < count; i++) {
                baseStats[i] = in.readShort();
                UpgradeItem skill = new UpgradeItem(i);
                skill.setTypeIndex(in.readShort());
                skill.setLevel(in.readShort());
                skill.setLearned(in.readBoolean());
                skill.setPendingCost(in.readShort());
                skill.setBonusValue(in.readShort());
                skill.setCooldown(in.readShort());
                skills[i] = skill;
            }
            saveSlots[slotIndex].skills = skills;
            saveSlots[slotIndex].baseStats = baseStats;

            int attrCount = in.readInt();
            saveSlots[slotIndex].attrs = new short[attrCount];
            for (int i = 0; i < attrCount; i++) {
                saveSlots[slotIndex].attrs[i] = in.readShort();
            }
            int derivedCount = in.readInt();
            saveSlots[slotIndex].derivedStats = new short[derivedCount];
            for (int i = 0; i < derivedCount; i++) {
                saveSlots[slotIndex].derivedStats[i] = in.readShort();
            }
            int bonusCount = in.readInt();
            saveSlots[slotIndex].statBonus = new short[bonusCount];
            for (int i = 0; i < bonusCount; i++) {
                saveSlots[slotIndex].statBonus[i] = in.readShort();
            }
            // serialize writes speedMult between statBonus and the companion count, the order it
            // is read here.
            saveSlots[slotIndex].speedMult = in.readInt();

            count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Companions are keyed by their decimal id, which serialize parses back with
                // Integer.parseInt, so storage keys must be integer strings.
                int companionId = in.readInt();
                Companion companion = new Companion();
                companion.id = companionId;
                companion.attrs = RandomUtil.readData(in);
                companion.motion = RandomUtil.readData(in);
                int flagCount = in.readInt();
                // Flags are stored into the Companion's own flags array, which must have at least
                // flagCount entries.
                for (int j = 0; j < flagCount; j++) {
                    companion.flags[j] = in.readBoolean();
                }
                saveSlots[slotIndex].storage.put(new StringBuffer().append(companionId).append("").toString(), companion);
            }

            // serialize writes 0 when there is no linked unit, so looking up "0" gives null unless
            // a companion with id 0 was stored.
            int linkedId = in.readInt();
            saveSlots[slotIndex].linkedUnit = (Companion) saveSlots[slotIndex].storage.get(String.valueOf(linkedId));
            // No count is stored, so the new BattleUnit's comboKeys length must equal that of the
            // hero that was saved.
            for (int i = 0; i < saveSlots[slotIndex].comboKeys.length; i++) {
                saveSlots[slotIndex].comboKeys[i] = RandomUtil.readComboKey(in);
            }

            CGame.progressFlag = in.readBoolean();
            Achievements.stage = in.readByte();
            // Always true inside the role branch, so money and the whole progress grid are read on
            // every role load; the grid's dimensions set how many booleans are read.
            if (name.equals("RMS_SJL_ROL_HD22")) {
                CGame.money = in.readInt();
                saveSlots[slotIndex].peakGold = CGame.money;
                for (int i = 0; i < CGame.progressGrid.length; i++) {
                    for (int j = 0; j < CGame.progressGrid[i].length; j++) {
                        CGame.progressGrid[i][j] = in.readBoolean();
                    }
                }
            }
            // B takes motion[2] and A takes motion[4], the order in which serialize writes them.
            savedCounterB = in.readShort();
            savedCounterA = in.readShort();
        } else if (name.equals("RMS_SJL_SEN_HD22")) {
            CGame.sessionMode = in.readByte();
            CGame.resumeIndex = in.readInt();
            // A positive resume index switches the game state and screen as soon as the record is
            // read.
            if (CGame.resumeIndex > 0) {
                ItemInfo.lastIndex = CGame.resumeIndex;
                CGame.gameState = 2;
                CGame.screenId = 194;
            }
            int varCount = in.readInt();
            for (int i = 0; i < varCount; i++) {
                CGame.gameVars[i] = in.readShort();
            }
            int entryCount = in.readInt();
            // serialize writes entries.length as the count but a short only for non-null entries,
            // and here null entries read nothing. The two stay aligned only if the same entries
            // are null when loading as when saving.
            for (int i = 0; i < entryCount; i++) {
                if (ItemInfo.entries[i] != null) {
                    ItemInfo.entries[i].groupKey = in.readShort();
                }
            }
        } else if (name.equals("RMS_SJL_PUB_HD22")) {
            CGame.sharedValue = in.readInt();
            for (int i = 0; i < CGame.achievements[0].length; i++) {
                CGame.achievements[0][i] = in.readBoolean();
            }
            for (int i = 0; i < CGame.achievements[1].length; i++) {
                CGame.achievements[1][i] = in.readBoolean();
            }
            for (int i = 0; i < CGame.achievements[2].length; i++) {
                CGame.achievements[2][i] = in.readBoolean();
            }
            // The trial mark of any record read stays: no load takes it back.
            CGame.gameVars[52] |= in.readShort();
            // In refreshSlotLabels these flags decide whether a slot without a role record still
            // gets a class label.
            for (int i = 0; i < CGame.slotOccupied.length; i++) {
                CGame.slotOccupied[i] = in.readBoolean();
            }
            for (int i = 0; i < slotValues.length; i++) {
                slotValues[i] = in.readInt();
            }
            // The warehouse tables hold only this record's items, not those of other slots.
            MainMenu.stackedItems.clear();
            MainMenu.itemsById.clear();
            int itemCount = in.readInt();
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    Item item = new Item();
                    item.properties = RandomUtil.readData(in);
                    MainMenu.stackedItems.put(new StringBuffer().append(item.getKey()).append("").toString(), item);
                }
            }
            itemCount = in.readInt();
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    Item item = new Item();
                    item.properties = RandomUtil.readData(in);
                    item.baseStats = RandomUtil.readData(in);
                    item.subStats = RandomUtil.readData(in);
                    item.bonusStats = RandomUtil.readData(in);
                    item.resistStats = RandomUtil.readData(in);
                    MainMenu.itemsById.put(new StringBuffer().append(item.getKey()).append("").toString(), item);
                }
            }
        } else if (!name.equals(activeStoreName)) {
            // Any other name reads nothing and still returns true.
            name.equals("RMS_SJL_CFG_HD22");
        }
        return true;
    }

    /**
     * Pads the store with one-byte records until it has recordId of them, then overwrites that
     * record. For example, slot 3 in a new store adds records 1 to 3 and then overwrites 3. This
     * relies on the record count equalling the highest id, which holds while nothing is deleted.
     */
    private static boolean writeRecord(String recordName, int recordId, byte[] data) {
        boolean written = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store != null) {
                while (store.getNumRecords() < recordId) {
                    store.addRecord(new byte[]{0}, 0, 1);
                }
                store.setRecord(recordId, data, 0, data.length);
                store.closeRecordStore();
                written = true;
            }
        } catch (Exception e) {
            written = false;
            e.printStackTrace();
            // If opening failed, store is null and this close throws into the empty catch.
            try {
                store.closeRecordStore();
            } catch (Exception closing) {
            }
        }
        return written;
    }

    /**
     * Opens with create set, so reading a store that does not exist creates it empty and yields
     * null; a record id beyond the record count also yields null.
     */
    private static byte[] readRecord(String recordName, int recordId) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            if (store != null && store.getNumRecords() >= recordId) {
                data = store.getRecord(recordId);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The store name picks the layout written into out, and the bytes gathered in baos are
     * returned. For the session store it also makes CGame.player the hero of slot id and relabels
     * that slot.
     */
    private static byte[] serialize(String name, int id, ByteArrayOutputStream baos, DataOutputStream out) throws IOException {
        byte[] data = null;
        if (name.equals("RMS_SJL_ROL_HD22")) {
            // Null offsets are written as a zero count.
            if (CGame.player.frameOffsets == null) {
                out.writeInt(0);
            } else {
                out.writeInt(CGame.player.frameOffsets.length);
                for (int i = 0; i < CGame.player.frameOffsets.length; i++) {
                    out.writeShort(CGame.player.frameOffsets[i]);
                }
            }
            // Written without a count; deserialize reads back exactly six.
            short[] actionCodes = CGame.player.actionCodes2;
            for (int i = 0; i < actionCodes.length; i++) {
                out.writeShort(actionCodes[i]);
            }
            int[][] owners = CGame.player.slotOwners;
            // Five rows are written, so slotOwners must have at least five rows and none of them
            // null.
            for (int i = 0; i < 5; i++) {
                int[] row = owners[i];
                out.writeInt(row.length);
                for (int j = 0; j < row.length; j++) {
                    out.writeInt(row[j]);
                }
            }
            out.writeInt(BattleUnit.bestLevel);
            out.writeInt(BattleUnit.unitCount);
            out.writeShort(CGame.sceneId);
            out.writeInt(CGame.player.experience);
            out.writeInt(CGame.player.expToNextLevel);
            out.writeInt(CGame.player.elapsedMs);
            // These two also appear in the full attrs array below; deserialize sends this pair to
            // CGame.loadedAttr8 and loadedAttr9.
            out.writeShort(CGame.player.attrs[8]);
            out.writeShort(CGame.player.attrs[9]);

            out.writeInt(CGame.player.motion.length);
            for (int i = 0; i < CGame.player.motion.length; i++) {
                out.writeShort(CGame.player.motion[i]);
            }
            // The count goes before the entries. properties and baseStats are written as they are,
            // and a null subStats, bonusStats or resistStats is written as a single short 0.
            Enumeration petKeys = CGame.player.equipment.keys();
            out.writeInt(CGame.player.equipment.size());
            while (petKeys.hasMoreElements()) {
                Item item = (Item) CGame.player.equipment.get(petKeys.nextElement());
                RandomUtil.writeData(item.properties, out);
                RandomUtil.writeData(item.baseStats, out);
                if (item.subStats != null) {
                    RandomUtil.writeData(item.subStats, out);
                } else {
                    out.writeShort(0);
                }
                if (item.bonusStats != null) {
                    RandomUtil.writeData(item.bonusStats, out);
                } else {
                    out.writeShort(0);
                }
                if (item.resistStats != null) {
                    RandomUtil.writeData(item.resistStats, out);
                } else {
                    out.writeShort(0);
                }
            }

            Enumeration inventoryKeys = CGame.player.inventory.keys();
            out.writeInt(CGame.player.inventory.size());
            while (inventoryKeys.hasMoreElements()) {
                Item item = (Item) CGame.player.inventory.get(inventoryKeys.nextElement());
                RandomUtil.writeData(item.properties, out);
            }

            // baseStats is indexed up to skills.length, so it must be at least as long as skills.
            out.writeInt(CGame.player.skills.length);
            for (int i = 0; i < CGame.player.skills.length; i++) {
                out.writeShort(CGame.player.baseStats[i]);
                UpgradeItem skill = CGame.player.skills[i];
                out.writeShort(skill.getTypeIndex());
                out.writeShort(skill.getLevel());
                out.writeBoolean(skill.isLearned());
                out.writeShort(skill.getPendingCost());
                out.writeShort(skill.getBonusValue());
                out.writeShort(skill.getCooldown());
            }
            out.writeInt(CGame.player.attrs.length);
            for (int i = 0; i < CGame.player.attrs.length; i++) {
                out.writeShort(CGame.player.attrs[i]);
            }
            out.writeInt(CGame.player.derivedStats.length);
            for (int i = 0; i < CGame.player.derivedStats.length; i++) {
                out.writeShort(CGame.player.derivedStats[i]);
            }
            out.writeInt(CGame.player.statBonus.length);
            for (int i = 0; i < CGame.player.statBonus.length; i++) {
                out.writeShort(CGame.player.statBonus[i]);
            }
            Enumeration storageKeys = CGame.player.storage.keys();

            // Written after statBonus and before the companion count, the order deserialize reads.
            out.writeInt(CGame.player.speedMult);

            out.writeInt(CGame.player.storage.size());
            while (storageKeys.hasMoreElements()) {
                String key = (String) storageKeys.nextElement();
                Companion companion = (Companion) CGame.player.storage.get(key);
                // A key that does not parse as an int throws NumberFormatException and the save
                // fails.
                out.writeInt(Integer.parseInt(key));
                RandomUtil.writeData(companion.attrs, out);
                RandomUtil.writeData(companion.motion, out);
                // The flag count is written, but deserialize fills the flags array the new
                // Companion already has.
                out.writeInt(companion.flags.length);
                for (int i = 0; i < companion.flags.length; i++) {
                    out.writeBoolean(companion.flags[i]);
                }
            }
            if (CGame.player.linkedUnit != null) {
                out.writeInt(CGame.player.linkedUnit.id);
            } else {
                out.writeInt(0);
            }

            // No count precedes the combo keys.
            for (int i = 0; i < CGame.player.comboKeys.length; i++) {
                RandomUtil.writeData(CGame.player.comboKeys[i], out);
            }
            out.writeBoolean(CGame.progressFlag);
            out.writeByte(Achievements.stage);
            // Always true in this branch, so money and the grid are written with every role
            // record.
            if (name.equals("RMS_SJL_ROL_HD22")) {
                out.writeInt(CGame.money);
                for (int i = 0; i < CGame.progressGrid.length; i++) {
                    for (int j = 0; j < CGame.progressGrid[i].length; j++) {
                        out.writeBoolean(CGame.progressGrid[i][j]);
                    }
                }
            }
            // read back into savedCounterB and savedCounterA
            out.writeShort(CGame.player.motion[2]);
            out.writeShort(CGame.player.motion[4]);
            data = baos.toByteArray();
        } else if (name.equals("RMS_SJL_SEN_HD22")) {
            out.writeByte(CGame.sessionMode);
            out.writeInt(CGame.resumeIndex);
            // The count is fixed at 100, so gameVars must hold at least 100 entries when saving.
            // On loading, the stored count decides how many entries are filled.
            out.writeInt(100);
            for (int i = 0; i < 100; i++) {
                out.writeShort(CGame.gameVars[i]);
            }
            // The full length is written as the count, but nothing is written for null entries.
            out.writeInt(ItemInfo.entries.length);
            for (int i = 0; i < ItemInfo.entries.length; i++) {
                if (ItemInfo.entries[i] != null) {
                    out.writeShort(ItemInfo.entries[i].groupKey);
                }
            }
            // The saved player becomes this slot's hero in memory, and its label is rebuilt from
            // the player's class.
            saveSlots[id - 1] = CGame.player;
            slotLabels[id - 1] = classLabel(CGame.player);
            data = baos.toByteArray();
        } else if (name.equals("RMS_SJL_PUB_HD22")) {
            out.writeInt(CGame.sharedValue);
            for (int i = 0; i < CGame.achievements[0].length; i++) {
                out.writeBoolean(CGame.achievements[0][i]);
            }
            for (int i = 0; i < CGame.achievements[1].length; i++) {
                out.writeBoolean(CGame.achievements[1][i]);
            }
            for (int i = 0; i < CGame.achievements[2].length; i++) {
                out.writeBoolean(CGame.achievements[2][i]);
            }
            // Only gameVars[52] goes into the shared record; the rest of gameVars is stored
            // per session.
            out.writeShort(CGame.gameVars[52]);
            for (int i = 0; i < CGame.slotOccupied.length; i++) {
                out.writeBoolean(CGame.slotOccupied[i]);
            }
            for (int i = 0; i < slotValues.length; i++) {
                out.writeInt(slotValues[i]);
            }
            // Stacked items are written with properties only; the items by id below get all five
            // parts, with null optional parts written as a short 0.
            Enumeration stackedKeys = MainMenu.stackedItems.keys();
            out.writeInt(MainMenu.stackedItems.size());
            while (stackedKeys.hasMoreElements()) {
                RandomUtil.writeData(((Item) MainMenu.stackedItems.get(stackedKeys.nextElement())).properties, out);
            }
            Enumeration itemKeys = MainMenu.itemsById.keys();
            out.writeInt(MainMenu.itemsById.size());
            while (itemKeys.hasMoreElements()) {
                Item item = (Item) MainMenu.itemsById.get(itemKeys.nextElement());
                RandomUtil.writeData(item.properties, out);
                RandomUtil.writeData(item.baseStats, out);
                if (item.subStats != null) {
                    RandomUtil.writeData(item.subStats, out);
                } else {
                    out.writeShort(0);
                }
                if (item.bonusStats != null) {
                    RandomUtil.writeData(item.bonusStats, out);
                } else {
                    out.writeShort(0);
                }
                if (item.resistStats != null) {
                    RandomUtil.writeData(item.resistStats, out);
                } else {
                    out.writeShort(0);
                }
            }
            data = baos.toByteArray();
        } else if (name.equals("RMS_SJL_CFG_HD22")) {
            // Nothing is written for this store, so its record is empty and loadRecord reports it
            // as absent.
            data = baos.toByteArray();
        } else {
            // Any other name, activeStoreName included, yields null, and the save then fails.
            name.equals(activeStoreName);
            data = null;
        }
        return data;
    }

    /**
     * Returns false when the record is missing, is one byte or shorter, or reading throws. A throw
     * midway still leaves the fields read so far applied to saveSlots and the static game state.
     */
    public static boolean loadRecord(String name, int slot) {
        boolean loaded = true;
        try {
            byte[] data = readRecord(name, slot);
            // One byte is the blank written by clearRecord and by writeRecord's padding, so it
            // counts as no save.
            if (data == null || data.length <= 1) {
                loaded = false;
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                deserialize(name, slot, in);
                in.close();
            }
        } catch (Exception e) {
            loaded = false;
            e.printStackTrace();
        }
        return loaded;
    }
}
