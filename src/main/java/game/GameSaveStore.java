package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class GameSaveStore {

    public static BattleUnit[] saveSlots = new BattleUnit[3];
    public static int[] slotValues = new int[3];
    public static String[] slotLabels = null;
    public static boolean useCurrentSlot = false;
    private static String activeStoreName = "RMS_SJL_ACTIVE_HD22";
    public static byte currentSlot = 1;
    static short savedCounterA = 0;
    static short savedCounterB = 0;

    /**
     * Builds the three menu labels from the saved slots. For each slot it loads the ROL and PUB
     * records, which fills saveSlots and CGame.slotOccupied. The last ROL call's result, together
     * with slotOccupied, decides whether the slot is shown as empty.
     */
    public static final void refreshSlotLabels() {
        if (slotLabels == null) {
            slotLabels = new String[3];
        }
        if (CGame.player != null) {
            // In play the labels stand as the saves left them: reading the records would put
            // their values into the running game.
            return;
        }
        for (int i = 0; i < 3; i++) {
            loadRecord("RMS_SJL_ROL_HD22", i + 1);
            loadRecord("RMS_SJL_PUB_HD22", i + 1);
            if (!loadRecord("RMS_SJL_ROL_HD22", i + 1) && !CGame.slotOccupied[i]) {
                slotLabels[i] = "Empty Slot!";
            } else {
                slotLabels[i] = classLabel(saveSlots[i]);
            }
        }
    }

    /** The label of a slot that holds a save: the class of its hero. */
    static String classLabel(BattleUnit hero) {
        // A motion[20] value of 0 labels the slot Bladesman; any other value labels it
        // Gunner.
        String cb = hero.motion[20] == 0 ? "Bladesman" : "Gunner";
        return new StringBuffer().append("Class:").append(cb).toString();
    }

    /**
     * Blanks the slot's label and cached unit, then overwrites the record with a single byte,
     * which loadRecord reads as empty. The record must already exist, because the store is opened
     * without create and setRecord needs the id.
     */
    public static void clearRecord(String name, int slot) {
        try {
            slotLabels[slot - 1] = "Empty Slot!";
            saveSlots[slot - 1] = null;
            RecordStore store;
            if (name == "RMS_SJL_ROL_HD22" || name == "RMS_SJL_SEN_HD22") {
                store = RecordStore.openRecordStore("RMS_SJL_ROL_HD22", false);
                if (store != null) {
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
     * Serializes into memory first, so a failure while serializing leaves the stored record
     * untouched.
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
     * Reads a payload in exactly the order serialize wrote it; any field added, removed or resized
     * on one side must change on the other too. Only sequential reads are done, so a short stream
     * ends in an IOException, which loadRecord reports as a failed load.
     */
    private static boolean deserialize(String name, int slot, DataInputStream in) throws IOException {
        if (name.equals("RMS_SJL_ROL_HD22")) {
            // With useCurrentSlot false, the target slot comes from currentSlot and the slot
            // argument only picks the record. Both are 1-based, so slot 1 lands in saveSlots[0].
            int state = useCurrentSlot ? slot - 1 : currentSlot - 1;
            int len = in.readInt();
            short[] uState = new short[len];
            for (int i = 0; i < len; i++) {
                uState[i] = in.readShort();
            }
            CGame.loadedFrameOffsets = uState;
            // Six shorts are read with no count. serialize writes actionCodes2 without a length,
            // so the player's array must hold exactly 6 entries or every later field shifts.
            short[] bToken = new short[6];
            for (int i = 0; i < 6; i++) {
                bToken[i] = in.readShort();
            }
            // Exactly five rows, each prefixed by its own int length. This matches serialize's
            // fixed loop over slotOwners[0..4].
            int[][] attrs = new int[5][];
            for (int i = 0; i < 5; i++) {
                attrs[i] = new int[in.readInt()];
                for (int i2 = 0; i2 < attrs[i].length; i2++) {
                    attrs[i][i2] = in.readInt();
                }
            }
            BattleUnit.bestLevel = in.readInt();
            BattleUnit.unitCount = in.readInt();
            CGame.sceneId = in.readShort();

            saveSlots[state] = null;
            saveSlots[state] = new BattleUnit();
            saveSlots[state].slotOwners = attrs;
            saveSlots[state].actionCodes2 = bToken;
            saveSlots[state].chargeProgress = in.readInt();
            saveSlots[state].triggerThreshold = in.readInt();
            saveSlots[state].elapsedMs = in.readInt();
            CGame.loadedAttr8 = in.readShort();
            CGame.loadedAttr9 = in.readShort();

            // The motion array is sized from the stream only when the unit has none. An existing
            // array must then be at least motionLen long.
            int motionLen = in.readInt();
            if (saveSlots[state].motion == null) {
                saveSlots[state].motion = new short[motionLen];
            }
            for (int i3 = 0; i3 < motionLen; i3++) {
                saveSlots[state].motion[i3] = in.readShort();
            }

            int ftrs = in.readInt();
            for (int i4 = 0; i4 < ftrs; i4++) {
                Item cItem = new Item();
                cItem.properties = RandomUtil.readData(in);
                cItem.baseStats = RandomUtil.readData(in);
                cItem.subStats = RandomUtil.readData(in);
                cItem.bonusStats = RandomUtil.readData(in);
                cItem.resistStats = RandomUtil.readData(in);
                // Hashtable keys are the item key turned into a String, so two items with the same
                // key keep only the last one read.
                saveSlots[state].petsById.put(new StringBuffer().append(cItem.getKey()).append("").toString(), cItem);
            }

            ftrs = in.readInt();
            for (int i5 = 0; i5 < ftrs; i5++) {
                Item cItem2 = new Item();
                cItem2.properties = RandomUtil.readData(in);
                saveSlots[state].inventory.put(new StringBuffer().append(cItem2.getKey()).append("").toString(), cItem2);
            }

            // One count covers two parallel arrays. Entry si of baseStats and of skills were
            // written together, so both have the same length.
            int len2 = in.readInt();
            short[] skills = new short[len2];
            UpgradeItem[] slotEntries = new UpgradeItem[len2];
            for (int si = 0; si < len2; si++) {
                skills[si] = in.readShort();
                UpgradeItem newss = new UpgradeItem(si);
                newss.setTypeIndex(in.readShort());
                newss.setLevel(in.readShort());
                newss.setLevelPending(in.readBoolean());
                newss.setPendingCost(in.readShort());
                newss.setBonusValue(in.readShort());
                newss.setCooldown(in.readShort());
                slotEntries[si] = newss;
            }
            saveSlots[state].skills = slotEntries;
            saveSlots[state].baseStats = skills;

            int attrCount = in.readInt();
            saveSlots[state].attrs = new short[attrCount];
            for (int i6 = 0; i6 < attrCount; i6++) {
                saveSlots[state].attrs[i6] = in.readShort();
            }
            int derivedCount = in.readInt();
            saveSlots[state].derivedStats = new short[derivedCount];
            for (int i7 = 0; i7 < derivedCount; i7++) {
                saveSlots[state].derivedStats[i7] = in.readShort();
            }
            int bonusCount = in.readInt();
            saveSlots[state].statBonus = new short[bonusCount];
            for (int i8 = 0; i8 < bonusCount; i8++) {
                saveSlots[state].statBonus[i8] = in.readShort();
            }
            saveSlots[state].speedMult = in.readInt();

            len2 = in.readInt();
            for (int i9 = 0; i9 < len2; i9++) {
                // The companion id comes first and is also its storage key, so keys written by
                // serialize must parse as int.
                int ld = in.readInt();
                Companion cUnit = new Companion();
                cUnit.id = ld;
                cUnit.attrs = RandomUtil.readData(in);
                cUnit.motion = RandomUtil.readData(in);
                int ml = in.readInt();
                // Flags are stored into the Companion's own flags array, which must have at least
                // ml entries.
                for (int i10 = 0; i10 < ml; i10++) {
                    cUnit.flags[i10] = in.readBoolean();
                }
                saveSlots[state].storage.put(new StringBuffer().append(ld).append("").toString(), cUnit);
            }

            // An id of 0 means no linked unit. The lookup then gives null unless a companion was
            // stored under "0".
            int resol = in.readInt();
            saveSlots[state].linkedUnit = (Companion) saveSlots[state].storage.get(String.valueOf(resol));
            for (int i11 = 0; i11 < saveSlots[state].comboKeys.length; i11++) {
                saveSlots[state].comboKeys[i11] = RandomUtil.readComboKey(in);
            }

            CGame.progressFlag = in.readBoolean();
            Achievements.stage = in.readByte();
            if (name.equals("RMS_SJL_ROL_HD22")) {
                CGame.money = in.readInt();
                saveSlots[state].peakGold = CGame.money;
                for (int i12 = 0; i12 < CGame.progressGrid.length; i12++) {
                    for (int i13 = 0; i13 < CGame.progressGrid[i12].length; i13++) {
                        CGame.progressGrid[i12][i13] = in.readBoolean();
                    }
                }
            }
            savedCounterB = in.readShort();
            savedCounterA = in.readShort();
        } else if (name.equals("RMS_SJL_SEN_HD22")) {
            CGame.sessionMode = in.readByte();
            CGame.resumeIndex = in.readInt();
            // A positive resume index also switches gameState to 2 and screenId to 194 as a side
            // effect of loading.
            if (CGame.resumeIndex > 0) {
                ItemInfo.lastIndex = CGame.resumeIndex;
                CGame.gameState = 2;
                CGame.screenId = 194;
            }
            int lc = in.readInt();
            for (int i14 = 0; i14 < lc; i14++) {
                CGame.gameVars[i14] = in.readShort();
            }
            int l = in.readInt();
            // One short is read per non-null registry entry, the same as serialize wrote. The
            // registry must have its null entries at the same positions at load time, or the
            // stream falls out of step.
            for (int i15 = 0; i15 < l; i15++) {
                if (ItemInfo.entries[i15] != null) {
                    ItemInfo.entries[i15].groupKey = in.readShort();
                }
            }
        } else if (name.equals("RMS_SJL_PUB_HD22")) {
            CGame.sharedValue = in.readInt();
            // These flag arrays have no length in the stream. Their current sizes decide how many
            // values are read, so they must match the sizes at save time.
            for (int i16 = 0; i16 < CGame.achievements[0].length; i16++) {
                CGame.achievements[0][i16] = in.readBoolean();
            }
            for (int i17 = 0; i17 < CGame.achievements[1].length; i17++) {
                CGame.achievements[1][i17] = in.readBoolean();
            }
            for (int i18 = 0; i18 < CGame.achievements[2].length; i18++) {
                CGame.achievements[2][i18] = in.readBoolean();
            }
            // The trial mark of any record read stays: no load takes it back.
            CGame.gameVars[52] |= in.readShort();
            for (int i19 = 0; i19 < CGame.slotOccupied.length; i19++) {
                CGame.slotOccupied[i19] = in.readBoolean();
            }
            for (int i20 = 0; i20 < slotValues.length; i20++) {
                slotValues[i20] = in.readInt();
            }
            // The warehouse tables hold only this record's items, not those of other slots.
            MainMenu.stackedItems.clear();
            MainMenu.itemsById.clear();
            int ida = in.readInt();
            if (ida > 0) {
                for (int i21 = 0; i21 < ida; i21++) {
                    Item cItem3 = new Item();
                    cItem3.properties = RandomUtil.readData(in);
                    MainMenu.stackedItems.put(new StringBuffer().append(cItem3.getKey()).append("").toString(), cItem3);
                }
            }
            ida = in.readInt();
            if (ida > 0) {
                for (int i22 = 0; i22 < ida; i22++) {
                    Item cItem4 = new Item();
                    cItem4.properties = RandomUtil.readData(in);
                    cItem4.baseStats = RandomUtil.readData(in);
                    cItem4.subStats = RandomUtil.readData(in);
                    cItem4.bonusStats = RandomUtil.readData(in);
                    cItem4.resistStats = RandomUtil.readData(in);
                    MainMenu.itemsById.put(new StringBuffer().append(cItem4.getKey()).append("").toString(), cItem4);
                }
            }
        } else if (!name.equals(activeStoreName)) {
            name.equals("RMS_SJL_CFG_HD22");
        }
        return true;
    }

    /**
     * RMS record ids start at 1, and setRecord needs the id to exist. Missing ids are filled with
     * 1-byte placeholder records first; for example, writing id 3 into an empty store adds records
     * 1, 2 and 3, then overwrites record 3. Returns false when opening or writing throws.
     */
    private static boolean writeRecord(String recordName, int recordId, byte[] byteOfData) {
        boolean written = false;
        RecordStore consoleOut = null;
        try {
            consoleOut = RecordStore.openRecordStore(recordName, true);
            if (consoleOut != null) {
                while (consoleOut.getNumRecords() < recordId) {
                    consoleOut.addRecord(new byte[]{0}, 0, 1);
                }
                consoleOut.setRecord(recordId, byteOfData, 0, byteOfData.length);
                consoleOut.closeRecordStore();
                written = true;
            }
        } catch (Exception e) {
            written = false;
            e.printStackTrace();
            try {
                consoleOut.closeRecordStore();
            } catch (Exception closing) {
            }
        }
        return written;
    }

    private static byte[] readRecord(String recordName, int recordId) {
        byte[] byteOfData = null;
        try {
            // Opening with create set to true makes an empty store when none exists. A record id
            // beyond the count yields null rather than an exception.
            RecordStore consoleOut = RecordStore.openRecordStore(recordName, true);
            if (consoleOut != null && consoleOut.getNumRecords() >= recordId) {
                byteOfData = consoleOut.getRecord(recordId);
            }
            consoleOut.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteOfData;
    }

    /**
     * Writes one store's payload, with the layout chosen by the store name. Each branch must stay
     * field-for-field in the same order and width as the matching branch of deserialize, because
     * nothing in the stream marks where a field starts. For a name with no branch it returns null.
     */
    private static byte[] serialize(String name, int id, ByteArrayOutputStream baos, DataOutputStream out) throws IOException {
        byte[] byteOfData = null;
        if (name.equals("RMS_SJL_ROL_HD22")) {
            // A null frameOffsets is saved as length 0 and loads back as an empty array, not null.
            if (CGame.player.frameOffsets == null) {
                out.writeInt(0);
            } else {
                out.writeInt(CGame.player.frameOffsets.length);
                for (int i = 0; i < CGame.player.frameOffsets.length; i++) {
                    out.writeShort(CGame.player.frameOffsets[i]);
                }
            }
            // Written without a count; the reader expects exactly 6 shorts.
            short[] uState = CGame.player.actionCodes2;
            for (int i2 = 0; i2 < uState.length; i2++) {
                out.writeShort(uState[i2]);
            }
            int[][] bToken = CGame.player.slotOwners;
            for (int i3 = 0; i3 < 5; i3++) {
                int[] attrs = bToken[i3];
                out.writeInt(attrs.length);
                for (int i4 = 0; i4 < attrs.length; i4++) {
                    out.writeInt(attrs[i4]);
                }
            }
            out.writeInt(BattleUnit.bestLevel);
            out.writeInt(BattleUnit.unitCount);
            out.writeShort(CGame.sceneId);
            out.writeInt(CGame.player.chargeProgress);
            out.writeInt(CGame.player.triggerThreshold);
            out.writeInt(CGame.player.elapsedMs);
            // attrs[8] and attrs[9] are written here and again inside the full attrs array below.
            // The reader puts these two into CGame.loadedAttr8 and loadedAttr9.
            out.writeShort(CGame.player.attrs[8]);
            out.writeShort(CGame.player.attrs[9]);

            out.writeInt(CGame.player.motion.length);
            for (int i5 = 0; i5 < CGame.player.motion.length; i5++) {
                out.writeShort(CGame.player.motion[i5]);
            }
            Enumeration sD = CGame.player.petsById.keys();
            out.writeInt(CGame.player.petsById.size());
            while (sD.hasMoreElements()) {
                Item cItem = (Item) CGame.player.petsById.get(sD.nextElement());
                RandomUtil.writeData(cItem.properties, out);
                RandomUtil.writeData(cItem.baseStats, out);
                // A missing sub-array is written as a single short 0. The stream stays in step
                // only if readData accepts that as an empty value.
                if (cItem.subStats != null) {
                    RandomUtil.writeData(cItem.subStats, out);
                } else {
                    out.writeShort(0);
                }
                if (cItem.bonusStats != null) {
                    RandomUtil.writeData(cItem.bonusStats, out);
                } else {
                    out.writeShort(0);
                }
                if (cItem.resistStats != null) {
                    RandomUtil.writeData(cItem.resistStats, out);
                } else {
                    out.writeShort(0);
                }
            }

            Enumeration sDd = CGame.player.inventory.keys();
            out.writeInt(CGame.player.inventory.size());
            while (sDd.hasMoreElements()) {
                Item cItem2 = (Item) CGame.player.inventory.get(sDd.nextElement());
                RandomUtil.writeData(cItem2.properties, out);
            }

            // skills.length is also the bound for baseStats, so baseStats must have at least as
            // many entries as skills.
            out.writeInt(CGame.player.skills.length);
            for (int i6 = 0; i6 < CGame.player.skills.length; i6++) {
                out.writeShort(CGame.player.baseStats[i6]);
                UpgradeItem newss = CGame.player.skills[i6];
                out.writeShort(newss.getTypeIndex());
                out.writeShort(newss.getLevel());
                out.writeBoolean(newss.isLearned());
                out.writeShort(newss.getPendingCost());
                out.writeShort(newss.getBonusValue());
                out.writeShort(newss.getCooldown());
            }
            out.writeInt(CGame.player.attrs.length);
            for (int i7 = 0; i7 < CGame.player.attrs.length; i7++) {
                out.writeShort(CGame.player.attrs[i7]);
            }
            out.writeInt(CGame.player.derivedStats.length);
            for (int i8 = 0; i8 < CGame.player.derivedStats.length; i8++) {
                out.writeShort(CGame.player.derivedStats[i8]);
            }
            out.writeInt(CGame.player.statBonus.length);
            for (int i9 = 0; i9 < CGame.player.statBonus.length; i9++) {
                out.writeShort(CGame.player.statBonus[i9]);
            }
            // The keys enumeration is taken before speedMult is written. Only storage's count and
            // entries follow it, so the speedMult field sits between statBonus and the companion
            // list.
            Enumeration plyrs = CGame.player.storage.keys();

            out.writeInt(CGame.player.speedMult);

            out.writeInt(CGame.player.storage.size());
            while (plyrs.hasMoreElements()) {
                String key = (String) plyrs.nextElement();
                Companion cUnit = (Companion) CGame.player.storage.get(key);
                out.writeInt(Integer.parseInt(key));
                RandomUtil.writeData(cUnit.attrs, out);
                RandomUtil.writeData(cUnit.motion, out);
                out.writeInt(cUnit.flags.length);
                for (int i10 = 0; i10 < cUnit.flags.length; i10++) {
                    out.writeBoolean(cUnit.flags[i10]);
                }
            }
            if (CGame.player.linkedUnit != null) {
                out.writeInt(CGame.player.linkedUnit.id);
            } else {
                out.writeInt(0);
            }

            // No count is written. The reader fills the existing comboKeys array, so its length
            // must be the same on both sides.
            for (int i11 = 0; i11 < CGame.player.comboKeys.length; i11++) {
                RandomUtil.writeData(CGame.player.comboKeys[i11], out);
            }
            out.writeBoolean(CGame.progressFlag);
            out.writeByte(Achievements.stage);
            if (name.equals("RMS_SJL_ROL_HD22")) {
                out.writeInt(CGame.money);
                for (int i12 = 0; i12 < CGame.progressGrid.length; i12++) {
                    for (int d = 0; d < CGame.progressGrid[i12].length; d++) {
                        out.writeBoolean(CGame.progressGrid[i12][d]);
                    }
                }
            }
            // read back into savedCounterB and savedCounterA
            out.writeShort(CGame.player.motion[2]);
            out.writeShort(CGame.player.motion[4]);
            byteOfData = baos.toByteArray();
        } else if (name.equals("RMS_SJL_SEN_HD22")) {
            out.writeByte(CGame.sessionMode);
            out.writeInt(CGame.resumeIndex);
            // The count is fixed at 100, so globalVars must hold at least 100 entries when saving.
            // On loading, the stored count decides how many entries are filled.
            out.writeInt(100);
            for (int i13 = 0; i13 < 100; i13++) {
                out.writeShort(CGame.gameVars[i13]);
            }
            out.writeInt(ItemInfo.entries.length);
            for (int i14 = 0; i14 < ItemInfo.entries.length; i14++) {
                if (ItemInfo.entries[i14] != null) {
                    out.writeShort(ItemInfo.entries[i14].groupKey);
                }
            }
            // Saving the session also puts the live player object, not a copy, into the slot
            // cache.
            saveSlots[id - 1] = CGame.player;
            slotLabels[id - 1] = classLabel(CGame.player);
            byteOfData = baos.toByteArray();
        } else if (name.equals("RMS_SJL_PUB_HD22")) {
            out.writeInt(CGame.sharedValue);
            for (int i15 = 0; i15 < CGame.achievements[0].length; i15++) {
                out.writeBoolean(CGame.achievements[0][i15]);
            }
            for (int i16 = 0; i16 < CGame.achievements[1].length; i16++) {
                out.writeBoolean(CGame.achievements[1][i16]);
            }
            for (int i17 = 0; i17 < CGame.achievements[2].length; i17++) {
                out.writeBoolean(CGame.achievements[2][i17]);
            }
            // Only globalVars[52] goes into the shared record; the rest of globalVars is stored
            // per session.
            out.writeShort(CGame.gameVars[52]);
            for (int i18 = 0; i18 < CGame.slotOccupied.length; i18++) {
                out.writeBoolean(CGame.slotOccupied[i18]);
            }
            for (int i19 = 0; i19 < slotValues.length; i19++) {
                out.writeInt(slotValues[i19]);
            }
            Enumeration sD = MainMenu.stackedItems.keys();
            out.writeInt(MainMenu.stackedItems.size());
            while (sD.hasMoreElements()) {
                RandomUtil.writeData(((Item) MainMenu.stackedItems.get(sD.nextElement())).properties, out);
            }
            Enumeration sD2 = MainMenu.itemsById.keys();
            out.writeInt(MainMenu.itemsById.size());
            while (sD2.hasMoreElements()) {
                Item cItem = (Item) MainMenu.itemsById.get(sD2.nextElement());
                RandomUtil.writeData(cItem.properties, out);
                RandomUtil.writeData(cItem.baseStats, out);
                if (cItem.subStats != null) {
                    RandomUtil.writeData(cItem.subStats, out);
                } else {
                    out.writeShort(0);
                }
                if (cItem.bonusStats != null) {
                    RandomUtil.writeData(cItem.bonusStats, out);
                } else {
                    out.writeShort(0);
                }
                if (cItem.resistStats != null) {
                    RandomUtil.writeData(cItem.resistStats, out);
                } else {
                    out.writeShort(0);
                }
            }
            byteOfData = baos.toByteArray();
        } else if (name.equals("RMS_SJL_CFG_HD22")) {
            // The config store gets an empty payload. Written through writeRecord, that is a
            // 0-byte record, which loadRecord treats as no data.
            byteOfData = baos.toByteArray();
        } else {
            name.equals(activeStoreName);
            byteOfData = null;
        }
        return byteOfData;
    }

    /**
     * A missing record, or one of a single byte, counts as no save. This matches the 1-byte
     * placeholders that writeRecord pads with and that clearRecord writes, so cleared and padded
     * slots read as empty.
     */
    public static boolean loadRecord(String name, int dex) {
        boolean loaded = true;
        try {
            byte[] data = readRecord(name, dex);
            if (data == null || data.length <= 1) {
                loaded = false;
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                deserialize(name, dex, in);
                in.close();
            }
        } catch (Exception e) {
            loaded = false;
            e.printStackTrace();
        }
        return loaded;
    }
}
