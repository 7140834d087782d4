/*
 * Runs the in-game shop for 14 items. It loads price and message tables from a bundled data file,
 * restores and saves player progress in a record store, and applies the effect of each item. The
 * constructor must run first, because it fills the static tables that the other static methods
 * read. A purchase enters through onItemSelected and goes either to tryBuy or to a direct coin
 * payment. It then reaches applyItemEffect on success or cancelBuy on shortfall, and saveRecord
 * persists the result. The UI flags set along the way are drawn by paintTip.
 */
package game;

import com.letang.framework.plugin.cz.LTCharge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.PlatformInfo;

public class Shop {
    /**
     * Read as the last int of the data file; applyChannel uses it to pick how each content string
     * is prefixed.
     */
    private static  int CHANNEL_FLAG;
    public static LTCharge charge;
    private static MIDlet m_midlet;
    private static PlatformInfo s_platform;
    
    // 计费参数
    private static int[] s_price;
    private static String[] s_number;
    /**
     * One [count, unit] pair per text entry, filled by formatTexts; sized from the fee count in
     * loadConfig, so it has as many rows as s_fees.
     */
    private static int[][] s_fee;
    /**
     * Jagged three-level table whose row, column and cell counts each come from the data file just
     * before their values.
     */
    private static int[][][] s_result;
    private static String s_width;
    private static int[] s_fees;
    private static String[] s_password;
    private static String s_height;
    private static int[] s_doIndex;
    /**
     * One entry per password entry, produced by xorDecode from the number and password at the same
     * index.
     */
    private static String[] s_decodedNumber;
    private static String[] s_chanel;
    /**
     * Per-item gate read in onItemSelected with the item index, so it needs at least as many
     * entries as there are items selected.
     */
    private static boolean[] s_boolValid;
    /**
     * Content strings that applyChannel may prefix in place, depending on CHANNEL_FLAG and
     * s_bCustomFlag.
     */
    private static String[] s_contents;
    private static String[] s_services;
    private static String[] s_strUpdate;
    /**
     * Template strings whose 'S', 'N' and 'P' characters formatTexts replaces with digits.
     */
    private static String[] s_texts;
    /**
     * Any entry starting with '#' is stored as null by loadConfig; openRecommend reads only index
     * 1.
     */
    private static String[] s_strRecommand;
    private static String[] s_successInfo;
    private static String PATH_DATA = "/bin/l1.bin";
    
    // 业务状态标志
    private static boolean s_bCustomFlag = false;
    /**
     * Saved and restored as a short in the record store, between the coin count and the item
     * flags.
     */
    public static short level = 0;
    /**
     * Indexed by item number; the true entries (0, 3, 6, 7, 8, 11) go straight to tryBuy, and the
     * rest may be paid from coins on frame 35.
     */
    public static final boolean[] s_isDirectPurchase = new boolean[]{
        true, false, false, true, false, false, true, true, true, false, false, true, false, false
    };
    
    // 物品购买状态
    private static byte s_selectedItem = 0; // 当前选中的商品索引
    /**
     * One flag per item index 0 to 13, set on purchase and saved in the record store in this
     * order.
     */
    public static boolean[] s_isItemBought = new boolean[14]; // 购买状态标记
    
    // 物品等级数组
    private static byte[] s_itemLevel = new byte[14];
    
    // 存储相关常量
    private static String RECORD_STORE_NAME = "SJL_FEE_HD2";
    
    /**
     * Restored and saved with the record; no method here changes it.
     */
    private static int extraPoints = 0; // 额外点数
    
    // 插槽系统
    public static boolean[] giftClaimed = new boolean[6]; // 插槽状态
    /**
     * Six costs, the same count as the six giftClaimed flags; only giftClaimed is saved in the
     * record.
     */
    public static byte[] slotCosts = new byte[]{4, 10, 20, 30, 40, 50};
    
    // 购买项目状态
    private static boolean[] itemUnlocked = new boolean[14]; 
    
    // UI提示状态标记
    public static boolean showBuyService = false;
    /**
     * This flag and the three UI flags around it are set by the purchase paths. paintTip only
     * reads them and draws the first one that is true, in the order showBuyService, showNeedMore,
     * showBuyConsumption, showNeedConsumption.
     */
    public static boolean showNeedMore = false;
    public static boolean showBuyConsumption = false;
    public static boolean showNeedConsumption = false;
    
    static {
        // 文本数组（商品名称）
        String[] shopTexts = new String[]{
            "Game stage", "Buy Gold", "Buy Level", "Double EXP", 
            "Chest Orb", "Essence Orb", "Activate Eve", "Activate Ella",
            "Break level's limitation", "Buy Suits", "Chest of Suits", "Activate Warehouse",
            "Survive", "Reset points"
        };
        
        String[] dialogLabels = new String[]{
            "\u786e\u8ba4", "\u8fd4\u56de", "\u91cd\u8bd5", "\u8fd4\u56de"
        };
    }
    
    // 构造函数
    public Shop(MIDlet midlet) {
        m_midlet = midlet;
        // The PlatformInfo instance is created before getMode is read on the next line.
        s_platform = new PlatformInfo(m_midlet);
        s_bCustomFlag = (PlatformInfo.getMode() == 1);
        // loadConfig must come before applyChannel and formatTexts, since both read the arrays it
        // allocates. s_bCustomFlag must already be set, because both methods branch on it.
        loadConfig();
        applyChannel();
        // Restores progress over the field defaults; if no store exists yet, the defaults stay.
        loadRecord();
        charge = LTCharge.getInstance();
        formatTexts();
    }
    
    // 字符串解密函数
    private static final String xorDecode(String src, String keyStr) {
        byte[] dst = src.getBytes();
        byte[] key = keyStr.getBytes();
        for (int i = 0; i < dst.length; i++) {
            for (int j = 0; j < key.length; j++) {
                dst[i] = (byte) (key[j] ^ dst[i]);
            }
        }
        return new String(dst);
    }
    
    // 存储管理功能
    public static void saveRecord() {
        RecordStore rs = null;
        
        try {
            // Opening without create fails when the store is missing, leaving rs null for the
            // create branch below.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
        } catch (Exception e) {}
        
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
                // A one-byte placeholder is added so that record id 1 exists; the setRecord call
                // below always overwrites record 1.
                byte[] data = {0};
                rs.addRecord(data, 0, data.length);
            } catch (Exception e) {}
        }
        
        // If both opens failed, rs is still null, the setRecord call throws into the outer catch,
        // and nothing is written.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // 写入失败时仍保存已写入的数据
            try {
                // Record layout is 28 level flags, 2 class flags, coins (int), level (short), 14
                // bought flags, 14 item levels, extraPoints (int), 14 unlock flags and 6 gift
                // flags. That makes 88 bytes, and loadRecord must read it in exactly this order.
                for (int i = 0; i < 28; i++) {
                    dos.writeBoolean(FrameMenu.levelUnlocked[i]);
                }
                
                for (int i = 0; i < 2; i++) {
                    dos.writeBoolean(FrameMenu.classUnlocked[i]);
                }
                
                dos.writeInt(FrameMenu.coins);
                dos.writeShort(level);
                
                for (int i = 0; i < 14; i++) {
                    dos.writeBoolean(s_isItemBought[i]);
                }
                
                for (int i = 0; i < 14; i++) {
                    dos.writeByte(s_itemLevel[i]);
                }
                
                dos.writeInt(extraPoints);
                
                for (int i = 0; i < 14; i++) {
                    dos.writeBoolean(itemUnlocked[i]);
                }
                
                for (int i = 0; i < 6; i++) {
                    dos.writeBoolean(giftClaimed[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            dos.close();
            byte[] recordData = baos.toByteArray();
            rs.setRecord(1, recordData, 0, recordData.length);
            rs.closeRecordStore();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 选择商品
    public static void onItemSelected(byte index) {
        // The index is used unchecked against s_boolValid, s_isDirectPurchase and s_itemLevel, so
        // it must be in range for all three.
        s_selectedItem = index;
        KeyInput.reset();
        KeyInput.keyState = 0;
        
        if (s_boolValid[s_selectedItem] && s_boolValid[s_selectedItem]) {
            if (s_isDirectPurchase[s_selectedItem]) {
                CGame.setState((byte) 19);
                tryBuy();
            } else {
                // Non-direct items have their stored level reset to 0 before being paid for.
                s_itemLevel[s_selectedItem] = 0;
                CGame.setState((byte) 19);
                
                // On frame 35 the price is buyCosts[currentIndex], paid from coins here. Any other
                // frame goes through tryBuy, which charges levelCounts[shopCursor] instead.
                if (FrameMenu.currentFrame == 35) {
                    if (FrameMenu.coins >= FrameMenu.buyCosts[FrameMenu.currentIndex]) {
                        FrameMenu.coins -= FrameMenu.buyCosts[FrameMenu.currentIndex];
                        s_isItemBought[s_selectedItem] = true;
                        showBuyConsumption = true;
                        applyItemEffect();
                        saveRecord();
                    } else {
                        showNeedConsumption = true;
                        cancelBuy();
                    }
                } else {
                    tryBuy();
                }
                // Music is stopped only on this non-direct path, after either outcome.
                Music.stopAll();
            }
        }
    }
    
    // 退出时保存计费记录
    public static void close() {
        saveRecord();
    }
    
    // 打开推荐游戏
    public static void openRecommend(int index) {
        try {
            // Index 1 is used regardless of the index argument. A too-short array throws into the
            // empty catch, so nothing happens.
            if (s_strRecommand != null && s_strRecommand[1] != null && 
                !s_strRecommand[1].startsWith("#")) {
                MIDlet midletInstance = CMIDlet.instance;
                midletInstance.platformRequest(s_strRecommand[1]);
            }
        } catch (Exception e) {}
    }
    
    // 绘制提示信息
    public static void paintTip(Graphics g) {
        // Two branches show fixed text while the other two append buyCosts[currentIndex]. Each
        // branch first paints frame page 38 (bought) or 39 (not enough), then draws its labels and
        // the gem image.
        if (showBuyService) {
            FrameMenu.paintPage(g, 38);
            UiManager.drawLabel(g, "Function to buy：", 38, 3, 20, 0xFFFFFF, -1, 0);
            UiManager.drawLabel(g, "Function had buy consumption 5 ", 38, 4, 20, 0xFFFFFF, -1, 0);
            g.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
        } else if (showNeedMore) {
            FrameMenu.paintPage(g, 39);
            UiManager.drawLabel(g, "Function to buy：", 39, 4, 20, 0xFFFFFF, -1, 0);
            UiManager.drawLabel(g, "Function had buy need 5 ", 39, 5, 20, 0xFFFFFF, -1, 0);
            g.drawImage(MainMenu.gemSelectedImage, 270, 92, 0);
        } else if (showBuyConsumption) {
            FrameMenu.paintPage(g, 38);
            UiManager.drawLabel(g, "Function to buy：", 38, 3, 20, 0xFFFFFF, -1, 0);
            UiManager.drawLabel(g, "Function had buy consumption" + 
                FrameMenu.buyCosts[FrameMenu.currentIndex], 38, 4, 20, 0xFFFFFF, -1, 0);
            g.drawImage(MainMenu.gemSelectedImage, 160, 116, 0);
        } else if (showNeedConsumption) {
            FrameMenu.paintPage(g, 39);
            UiManager.drawLabel(g, "Function to buy：", 39, 4, 20, 0xFFFFFF, -1, 0);
            UiManager.drawLabel(g, "Function had buy consumption" + 
                FrameMenu.buyCosts[FrameMenu.currentIndex], 39, 5, 20, 0xFFFFFF, -1, 0);
            g.drawImage(MainMenu.gemSelectedImage, 270, 92, 0);
        }
    }
    
    // 内部工具方法
    
    private static void loadRecord() {
        RecordStore rs = null;
        
        try {
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
        } catch (Exception e) {}
        
        // With no existing store nothing is read, and every field keeps its initial value.
        if (rs != null) {
            try {
                byte[] data = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                
                // Reads the same 88-byte layout saveRecord writes. If a read fails partway, fields
                // read so far keep their new values, later ones keep their old ones, and the
                // exception is ignored.
                for (int i = 0; i < 28; i++) {
                    FrameMenu.levelUnlocked[i] = dis.readBoolean();
                }
                
                for (int i = 0; i < 2; i++) {
                    FrameMenu.classUnlocked[i] = dis.readBoolean();
                }
                
                FrameMenu.coins = dis.readInt();
                level = dis.readShort();
                
                for (int i = 0; i < 14; i++) {
                    s_isItemBought[i] = dis.readBoolean();
                }
                
                for (int i = 0; i < 14; i++) {
                    s_itemLevel[i] = dis.readByte();
                }
                
                extraPoints = dis.readInt();
                
                for (int i = 0; i < 14; i++) {
                    itemUnlocked[i] = dis.readBoolean();
                }
                
                for (int i = 0; i < 6; i++) {
                    giftClaimed[i] = dis.readBoolean();
                }
                
                dis.close();
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }
    
    public static void refresh(int value) {
        int index = Math.abs(value);
        KeyInput.reset();
    }

    // 应用渠道配置
    private static void applyChannel() {
        switch (CHANNEL_FLAG) {
            case 0: // 特殊渠道处理
                // With the custom flag set, channel 0 leaves the contents unchanged.
                if (!s_bCustomFlag) {
                    int i = 0;
                    while (i < s_contents.length) {
                        // Prefix is s_chanel[0] followed directly by platform, model, IMEI, IMSI
                        // and version from PlatformInfo, each followed by a space, then the
                        // original content.
                        s_contents[i] = s_chanel[0] + 
                            PlatformInfo.getPlatform() + " " + 
                            PlatformInfo.getModel() + " " + 
                            PlatformInfo.getImei() + " " + 
                            PlatformInfo.getImsi() + " " + 
                            PlatformInfo.getVersion() + " " + 
                            s_contents[i];
                        System.out.println("strContents[" + i + "] " + s_contents[i]);
                        i++;
                    }
                }
                break;
            default: // 默认渠道处理
                // Channel 3 leaves contents unchanged; every other non-zero channel prefixes only
                // s_chanel[0]. Example: channel 2 turns content X into s_chanel[0] + X.
                if (CHANNEL_FLAG == 3) {
                    // 保持原样
                } else {
                    int i = 0;
                    while (i < s_contents.length) {
                        s_contents[i] = s_chanel[0] + s_contents[i];
                        System.out.println("strContents[" + i + "] " + s_contents[i]);
                        i++;
                    }
                }
                break;
        }
    }
    
    // 格式化文本
    private static void formatTexts() {
        // The whole pass is skipped when the first price is zero or negative, leaving the
        // templates and s_fee untouched. It also loops over s_texts while indexing s_fees and
        // s_fee, so there must be at least as many fees as texts.
        if (s_price[0] > 0) {
            int i = 0;
            while (i < s_texts.length) {
                if (!s_bCustomFlag) {
                    // Only the first character of the number is used, and replace swaps every 'S'
                    // in the string. Example: a fee of 15 puts '1' in place of each 'S'.
                    char c = ("" + s_fees[i]).charAt(0);
                    s_texts[i] = s_texts[i].replace('S', c);
                    
                    // A fee below the unit price counts as one unit of the fee itself. Example:
                    // price 2 and fee 1 give N = 1 and P = 1.
                    if (s_fees[i] < s_price[0]) {
                        int digit = 1;
                        c = ("" + digit).charAt(0);
                        s_texts[i] = s_texts[i].replace('N', c);
                        s_fee[i][0] = digit;
                    } else {
                        // Otherwise the count is fee divided by price, truncated. Example: price 2
                        // and fee 6 give N = 3 and P = 2, so s_fee[i] becomes {3, 2}.
                        int digit = s_fees[i] / s_price[0];
                        c = ("" + digit).charAt(0);
                        s_texts[i] = s_texts[i].replace('N', c);
                        s_fee[i][0] = digit;
                    }
                    
                    int value = (s_fees[i] < s_price[0]) ? s_fees[i] : s_price[0];
                    c = ("" + value).charAt(0);
                    s_texts[i] = s_texts[i].replace('P', c);
                    s_fee[i][1] = value;
                    
                    s_texts[i] = s_texts[i] + s_services[0];
                    System.out.println("texts[" + i + "]=" + s_texts[i]);
                } else {
                    // In custom mode the count is always 1 and the unit is the whole fee, so fee 6
                    // gives s_fee[i] = {1, 6}.
                    char c = ("" + s_fees[i]).charAt(0);
                    s_texts[i] = s_texts[i].replace('S', c);
                    
                    int ratio = 1;
                    c = ("" + ratio).charAt(0);
                    s_texts[i] = s_texts[i].replace('N', c);
                    s_fee[i][0] = ratio;
                    
                    c = ("" + s_fees[i]).charAt(0);
                    s_texts[i] = s_texts[i].replace('P', c);
                    s_fee[i][1] = s_fees[i];
                    
                    s_texts[i] = s_texts[i] + s_services[0];
                    System.out.println("texts[" + i + "]=" + s_texts[i]);
                }
                i++;
            }
        }
    }
    
    // 加载配置文件
    private static void loadConfig() {
        // The file is a sequence of sections, each an int count followed by that many values, read
        // in a fixed order. Any exception stops loading there, leaving later arrays null and
        // CHANNEL_FLAG at 0.
        DataInputStream dis = new DataInputStream(RandomUtil.openStream(PATH_DATA));
        
        try {
            // 读取基础配置
            s_width = dis.readUTF();
            s_height = dis.readUTF();
            dis.readUTF(); // 未使用
            
            // 设置屏幕尺寸
            ServerClient.panelWidth = Integer.parseInt(s_width);
            ServerClient.panelHeight = Integer.parseInt(s_height);
            
            // 读取号码信息
            int count = dis.readInt();
            System.out.println("number len =" + count);
            s_number = new String[count];
            for (int i = 0; i < count; i++) {
                s_number[i] = dis.readUTF();
                System.out.println("number=" + s_number[i]);
            }
            
            // 读取密码并解密号码
            count = dis.readInt();
            System.out.println("password len =" + count);
            s_password = new String[count];
            s_decodedNumber = new String[count];
            // The loop runs over the password count but also indexes s_number, so the file must
            // not hold more passwords than numbers.
            for (int i = 0; i < count; i++) {
                s_password[i] = dis.readUTF();
                System.out.println("password[" + i + "] loaded");
                s_decodedNumber[i] = xorDecode(s_number[i], s_password[i]);
                System.out.println("number[" + i + "]=" + s_decodedNumber[i]);
            }
            
            // 读取频道信息
            count = dis.readInt();
            System.out.println("chanel len =" + count);
            s_chanel = new String[count];
            for (int i = 0; i < count; i++) {
                s_chanel[i] = dis.readUTF();
                System.out.println("chanel=" + s_chanel[i]);
            }
            
            // 读取内容信息
            count = dis.readInt();
            s_contents = new String[count];
            System.out.println("contents len =" + count);
            for (int i = 0; i < count; i++) {
                s_contents[i] = dis.readUTF();
                System.out.println("contents[" + i + "]=" + s_contents[i]);
            }
            
            // 读取价格信息
            count = dis.readInt();
            s_price = new int[count];
            System.out.println("price len =" + count);
            for (int i = 0; i < count; i++) {
                s_price[i] = dis.readInt();
                System.out.println("price[" + i + "]" + " = " + s_price[i] + " ");
            }
            
            // 读取费用信息
            count = dis.readInt();
            s_fees = new int[count];
            // Each fee gets a two-slot row that formatTexts later fills with a count and a unit.
            s_fee = new int[s_fees.length][2];
            System.out.println("fee len =" + count);
            for (int i = 0; i < count; i++) {
                s_fees[i] = dis.readInt();
                System.out.println("fee[" + i + "]" + " = " + s_fees[i] + " ");
            }
            
            // 读取索引信息
            count = dis.readInt();
            s_doIndex = new int[count];
            System.out.println("doIndex len =" + count);
            for (int i = 0; i < count; i++) {
                s_doIndex[i] = dis.readInt();
                System.out.println("doIndex[" + i + "]" + " = " + s_doIndex[i] + " ");
            }
            
            // 读取验证信息
            count = dis.readInt();
            s_boolValid = new boolean[count];
            System.out.println("boolValid len = " + count);
            for (int i = 0; i < count; i++) {
                s_boolValid[i] = dis.readBoolean();
                System.out.println("VALID[" + i + "]=" + s_boolValid[i]);
            }
            
            // 读取结果信息
            count = dis.readInt();
            s_result = new int[count][][];
            System.out.println("RESULT len =" + count);
            for (int i = 0; i < count; i++) {
                // Each row and each cell array has its own length prefix, so rows may differ in
                // size.
                int subCount = dis.readInt();
                s_result[i] = new int[subCount][];
                for (int j = 0; j < s_result[i].length; j++) {
                    int subSubCount = dis.readInt();
                    s_result[i][j] = new int[subSubCount];
                    for (int k = 0; k < s_result[i][j].length; k++) {
                        s_result[i][j][k] = dis.readInt();
                        System.out.print("RESULT[" + i + "]" + "[" + j + "]" + "[" + k + "] =" + s_result[i][j][k]);
                    }
                }
                System.out.println();
            }
            
            // 读取服务信息
            count = dis.readInt();
            s_services = new String[count];
            System.out.println("strServices len =" + count);
            for (int i = 0; i < count; i++) {
                s_services[i] = dis.readUTF();
                System.out.println("strServices[" + i + "]=" + s_services[i]);
            }
            
            // 读取更新信息
            count = dis.readInt();
            s_strUpdate = new String[count];
            System.out.println("strUpdate len =" + count);
            for (int i = 0; i < count; i++) {
                s_strUpdate[i] = dis.readUTF();
                System.out.println("strUpdate[" + i + "]=" + s_strUpdate[i]);
            }
            
            // 读取文本信息
            count = dis.readInt();
            s_texts = new String[count];
            System.out.println("texts len =" + count);
            for (int i = 0; i < count; i++) {
                s_texts[i] = dis.readUTF();
                System.out.println("strTexts[" + i + "]=" + s_texts[i]);
            }
            
            // 读取成功信息
            count = dis.readInt();
            s_successInfo = new String[count];
            System.out.println("successInfo len =" + count);
            for (int i = 0; i < count; i++) {
                s_successInfo[i] = dis.readUTF();
                System.out.println("successInfo[" + i + "]=" + s_successInfo[i]);
            }
            
            // 读取推荐信息
            count = dis.readInt();
            s_strRecommand = new String[count];
            System.out.println("strRecommand len =" + count);
            for (int i = 0; i < count; i++) {
                s_strRecommand[i] = dis.readUTF();
                System.out.println("strRecommand[" + i + "]=" + s_strRecommand[i]);
                // Entries beginning with '#' are replaced by null after being printed.
                if (s_strRecommand[i].charAt(0) == '#') {
                    s_strRecommand[i] = null;
                }
            }
            
            // 渠道标志
            CHANNEL_FLAG = dis.readInt();
            System.out.println("CHANNEL_FLAG=======" + CHANNEL_FLAG);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 尝试购买
    private static void tryBuy() {
        // The price is levelCounts indexed by the menu cursor, not by the selected item. On
        // success coins drop by that amount before the effect is applied and saved.
        if (FrameMenu.coins >= FrameMenu.levelCounts[FrameMenu.shopCursor]) {
            FrameMenu.coins -= FrameMenu.levelCounts[FrameMenu.shopCursor];
            s_isItemBought[s_selectedItem] = true;
            showBuyService = true;
            applyItemEffect();
            saveRecord();
        } else {
            // On a shortfall nothing is deducted; cancelBuy restores the game state for the
            // selected item.
            showNeedMore = true;
            cancelBuy();
        }
    }
    
    // 应用物品效果
    private static void applyItemEffect() {
        // Cases that return early skip the KeyInput.reset at the end. Cases 9 and 10 reset inside
        // their own branch instead.
        switch (s_selectedItem) {
            case 0: // 游戏关卡
                s_isItemBought[s_selectedItem] = true;
                CGame.gameVars[49] = 1;
                // Item 0 sets game variable 49 to 1 and goes back to the previous game state.
                CGame.setState(CGame.lastState);
                return;
            
            case 1: // 购买金币
                // Adds 80000 gold each time it is bought.
                CGame.player.addGold(80000);
                break;
            
            case 2: // 购买等级
                CGame.player.levelUp(5);
                // When the purchase came from the box-stone flow, the flag is cleared and the
                // previous state restored without playing the overlay effect.
                if (FrameMenu.boxStoneFlag) {
                    FrameMenu.boxStoneFlag = false;
                    CGame.setState(CGame.lastState);
                    return;
                }
                SpriteEffect.addTargetedOverlay((byte)0, CGame.effectSprite, (short)40, 200, 120, null, (byte)1);
                break;
            
            case 3: // 双倍经验
                if (!s_isItemBought[s_selectedItem]) {
                    s_isItemBought[s_selectedItem] = true;
                }
                break;
            
            case 4: // 宝箱球
            case 5: // 精华球
                // Item 4 creates id 39 and item 5 creates id 38, each added with a count of 5.
                int itemId = (s_selectedItem == 4) ? 39 : -1;
                if (s_selectedItem == 5) {
                    itemId = 38;
                }
                
                Item item = Item.create((short)0, (short)itemId, new int[]{0, 0, 0});
                CGame.player.addItem(item, 5, false);
                
                if (FrameMenu.boxStoneFlag) {
                    FrameMenu.boxStoneFlag = false;
                    CGame.setState(CGame.lastState);
                    return;
                }
                break;
            
            case 6: // 激活Eve
                // gameVars[45] records both companions: Eve alone moves 0 to 1 and Ella alone
                // moves 0 to 2, and buying the other one of the pair moves it to 3. Any other
                // value is left unchanged.
                if (CGame.gameVars[45] == 0) {
                    CGame.gameVars[45] = 1;
                } else if (CGame.gameVars[45] == 2) {
                    CGame.gameVars[45] = 3;
                }
                
                // When returnToMenuFlag is set, state 8 is entered and the flag cleared before
                // lastState is applied.
                if (CGame.returnToMenuFlag) {
                    CGame.setState((byte) 8);
                    CGame.returnToMenuFlag = false;
                }
                CGame.setState(CGame.lastState);
                return;
            
            case 7: // 激活Ella
                if (CGame.gameVars[45] == 0) {
                    CGame.gameVars[45] = 2;
                } else if (CGame.gameVars[45] == 1) {
                    CGame.gameVars[45] = 3;
                }
                
                if (CGame.returnToMenuFlag) {
                    CGame.setState((byte) 8);
                    CGame.returnToMenuFlag = false;
                }
                CGame.setState(CGame.lastState);
                return;
            
            case 8: // 突破等级上限
                s_isItemBought[s_selectedItem] = true;
                break;
            
            case 9:  // 购买服装
            case 10: // 套装宝箱
                switch (FrameMenu.currentIndex) {
                    // Indexes 0 to 5 each grant four pieces with consecutive ids starting at
                    // buffer[currentIndex]; a buffer value of 20 gives ids 20, 21, 22 and 23. Each
                    // piece gets property 13 set to 1 before it is equipped.
                    case 0: case 1: case 2: case 3:
                    case 4: case 5:
                        Item[] equipment = new Item[4];
                        equipment[0] = Item.create((short) 1, (short) FrameMenu.buffer[FrameMenu.currentIndex], new int[]{0, 0, 0});
                        equipment[1] = Item.create((short) 1, (short) (FrameMenu.buffer[FrameMenu.currentIndex] + 1), new int[]{0, 0, 0});
                        equipment[2] = Item.create((short) 1, (short) (FrameMenu.buffer[FrameMenu.currentIndex] + 2), new int[]{0, 0, 0});
                        equipment[3] = Item.create((short) 1, (short) (FrameMenu.buffer[FrameMenu.currentIndex] + 3), new int[]{0, 0, 0});
                        
                        for (int i = 0; i < equipment.length; i++) {
                            equipment[i].properties[13] = 1;
                            CGame.player.addEquipment(equipment[i], false, null);
                        }
                        break;
                    
                    case 6:
                        // Index 6 grants one item type, added with a count of 5. Any other index
                        // grants nothing but still returns to frame 35.
                        Item specialItem = Item.create((short) 0, (short) FrameMenu.buffer[FrameMenu.currentIndex], new int[]{0, 0, 0});
                        CGame.player.addItem(specialItem, 5, false);
                        break;
                }
            
                CGame.setState((byte) 17);
                FrameMenu.setFrame(35);
                KeyInput.reset();
                return;
            
            case 11: // 激活仓库
                s_isItemBought[s_selectedItem] = true;
                if (CGame.returnToMenuFlag) {
                    CGame.setState((byte) 8);
                    CGame.returnToMenuFlag = false;
                }
                return;
            
            case 12: // 生存
                // Revives the player: copies motion[3] into motion[2] and motion[5] into
                // motion[4], sets cooldown 120 and flag 8192, clears flags 16 and 8, adds 10000
                // gold, then enters game state 4.
                CGame.player.cooldown = 120;
                CGame.player.setFlag(8192);
                CGame.player.clearFlag(16);
                CGame.player.clearFlag(8);
                CGame.player.motion[2] = CGame.player.motion[3];
                CGame.player.motion[4] = CGame.player.motion[5];
                CGame.player.addGold(10000);
                CGame.player.setState((short) 0);
                CGame.setState((byte) 4);
                return;
            
            case 13: // 重置点数
                // 各项属性点重置为10，差值返还到可分配点数
                int deltaDefense = CGame.players[0].motion[34] - 10;
                CGame.players[0].motion[34] = 10;
                CGame.players[0].motion[6] -= deltaDefense;
                CGame.players[0].motion[38] += deltaDefense;
                
                int deltaIntelligence = CGame.players[0].motion[35] - 10;
                CGame.players[0].motion[35] = 10;
                // Derived values shrink with integer division. Example: an intelligence delta of 6
                // lowers [7] by 3 and [39] by 2 (the count starts at 10: [39] rose at 12 and 16).
                CGame.players[0].motion[7] -= deltaIntelligence / 2;
                CGame.players[0].motion[39] -= (deltaIntelligence + 2) / 4;
                CGame.players[0].motion[38] += deltaIntelligence;
                
                int deltaStrength = CGame.players[0].motion[36] - 10;
                CGame.players[0].motion[36] = 10;
                // Each strength point above 10 removes 5 from both motion[3] and motion[5].
                // Example: a delta of 4 lowers each by 20.
                CGame.players[0].motion[3] -= deltaStrength * 5;
                CGame.players[0].motion[5] -= deltaStrength * 5;
                CGame.players[0].motion[38] += deltaStrength;
                
                int deltaAgility = CGame.players[0].motion[37] - 10;
                CGame.players[0].motion[37] = 10;
                // Agility lowers motion[8] by one per five points, truncated, so a delta of 7
                // lowers it by 1.
                CGame.players[0].motion[8] -= deltaAgility / 5;
                CGame.players[0].motion[38] += deltaAgility;
                
                UpgradeItem[] upgrades = CGame.player.skills;
                for (int i = 0; i < upgrades.length; i++) {
                    // Every learned skill is refunded and unlearned, and its cost is added to
                    // motion[11]. Null slots and unlearned skills are skipped.
                    if (upgrades[i] != null && upgrades[i].isLearned()) {
                        upgrades[i].refund();
                        upgrades[i].unlearn();
                        CGame.players[0].motion[11] += upgrades[i].getCost();
                    }
                }
                break;
        }
        
        KeyInput.reset();
    }
    
    // 取消购买
    private static void cancelBuy() {
        // Items 1, 3, 8 and 13 have no case here, so for them a shortfall only resets the keys.
        KeyInput.reset();
        
        switch (s_selectedItem) {
            case 0:
                CGame.setState(CGame.lastState);
                break;
            
            case 2:
                if (FrameMenu.boxStoneFlag) {
                    FrameMenu.boxStoneFlag = false;
                    CGame.setState(CGame.lastState);
                }
                break;
            
            case 4:
                if (FrameMenu.boxStoneFlag) {
                    FrameMenu.boxStoneFlag = false;
                    CGame.setState(CGame.lastState);
                }
                break;
            
            case 5:
                // Only item 5 sets upgradePromptOpen when a purchase started from the box-stone
                // flow is cancelled.
                if (FrameMenu.boxStoneFlag) {
                    // Only item 5 sets upgradePromptOpen when a purchase started from the box-stone flow
                    // is cancelled.
                    FrameMenu.upgradePromptOpen = true;
                    FrameMenu.boxStoneFlag = false;
                    CGame.setState(CGame.lastState);
                }
                break;
            
            case 6:
            case 7:
                if (CGame.returnToMenuFlag) {
                    CGame.setState((byte) 8);
                    CGame.returnToMenuFlag = false;
                }
                CGame.setState(CGame.lastState);
                break;
            
            case 9:
            case 10:
                CGame.setState((byte) 17);
                FrameMenu.setFrame(35);
                break;
            
            case 11:
                if (CGame.returnToMenuFlag) {
                    CGame.setState((byte) 8);
                    CGame.returnToMenuFlag = false;
                }
                break;
            
            case 12:
                // In challenge mode a failed revive goes to state 78; otherwise it opens frame 31
                // in state 17.
                if (CGame.challengeMode) {
                    CGame.setState((byte)78);
                } else {
                    CGame.setState((byte) 17);
                    FrameMenu.setFrame(31);
                }
                break;
        }
    }
}
