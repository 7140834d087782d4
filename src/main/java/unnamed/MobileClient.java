/*
 * Connects a host MIDlet to the sync screen. The constructor loads key/value settings from record
 * 1 of an RMS store, builds the user-agent and screen and font size strings, and creates the
 * MainScreen worker wired to the listener. Callers then drive the worker through request,
 * startSync, submitScore and onResult. onResult first checks codes 17 and 18 against the cached
 * settings and, when they pass, answers the listener without showing the worker; otherwise
 * showWorker makes the worker current and starts its thread and connection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MobileClient {

    // RMS 数据存储
    private static RecordStore recordStore = null;
    /**
     * Set to true by showWorker when the worker is made current; nothing here resets it, and as a
     * static field it is shared by every instance.
     */
    public static boolean workerShown = false;
    // 事件监听器
    private GameListener eventSink;

    /**
     * String keys mapped to string values read from the record store; underscore keys such as
     * _uid, _sid and the _vertify* counters drive validateCode and isAuthenticated.
     */
    public Hashtable settings;
    // 工作线程对象
    private BaseCanvas worker;

    public MIDlet midlet;
    public Display display;
    // 初始画面
    public Displayable initialScreen;
    // 连接结果代码
    public int resultCode;

    public final int leftSoftKey;
    public int marginRight;
    public final int rightSoftKey;
    public int marginBottom;
    public int screenHeight, screenWidth;
    /**
     * Each holds "widthXheight" in pixels for the system font at that size, measured on one CJK
     * character.
     */
    private String largeFontSize, mediumFontSize, smallFontSize;
    private String screenSize;
    public boolean hasPointer;
    public String serverName;
    public int sentinel;
    // 客户端标识
    private String userAgent;

    public MobileClient(MIDlet midlet, Display display, Displayable initialScreen, GameListener eventSink, int screenWidth, int screenHeight, int leftSoftKey, int rightSoftKey, int marginRight,
            int marginBottom, String serverName) {
        settings = loadSettings();
        if (settings == null) {
            settings = new Hashtable();
        }
        String brand = System.getProperty("microedition.platform");
        // Cuts the platform string at the first slash, e.g. "Nokia6300/1.0" becomes "Nokia6300".
        int index = brand.indexOf('/');
        if (index > 0) {
            brand = brand.substring(0, index);
        }
        // The user agent is "SN2010-" plus the platform prefix plus "/4", so platform "ABC/1.0"
        // yields "SN2010-ABC/4". A platform with no slash (index -1) or one that starts with a
        // slash (index 0) is kept whole.
        StringBuffer sb = new StringBuffer("SN2010");
        sb.append("-").append(brand).append("/").append(4);
        this.userAgent = sb.toString();
        this.display = display;
        this.initialScreen = initialScreen;
        this.midlet = midlet;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.sentinel = 888888;
        this.serverName = serverName;

        // 屏幕尺寸及各字号字符尺寸，格式为 宽X高
        screenSize = new StringBuffer(String.valueOf(this.screenWidth)).append("X").append(this.screenHeight).toString();
        Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Glyph width by font line height, so a 16-pixel glyph on an 18-pixel line gives "16X18".
        largeFontSize = new StringBuffer(String.valueOf(largeFont.stringWidth("国"))).append("X").append(largeFont.getHeight()).toString();
        Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        mediumFontSize = new StringBuffer(String.valueOf(mediumFont.stringWidth("国"))).append("X").append(mediumFont.getHeight()).toString();
        Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFontSize = new StringBuffer(String.valueOf(smallFont.stringWidth("国"))).append("X").append(smallFont.getHeight()).toString();

        this.eventSink = eventSink;
        this.worker = null;
        // The worker is always a MainScreen, which makes the casts in getMainScreen, onResult and
        // submitScore valid.
        this.worker = new MainScreen(this);
        this.worker.setProgressListener(this.eventSink);
    }

    // 返回 -1 表示无需切换到 Worker，直接通知监听器
    private int validateCode(final int paramarg) {
        int arg = paramarg;
        String uid;
        String sid;

        // Returns -1 when the code can be answered from cached settings, otherwise the code
        // itself. For 17, both _uid and _sid must be non-empty. For 18, a stored verification is
        // reused a limited number of times within a short window. Every other code maps to -1.
        switch (arg) {
        case 17:
            uid = (String) settings.get("_uid");
            sid = (String) settings.get("_sid");
            if (uid != null && uid.length() != 0 && sid != null && sid.length() != 0) {
                arg = -1;
            }
            break;
        case 18:
            uid = (String) settings.get("_vertifyUser");
            sid = (String) settings.get("_vertifyValue");
            String lastvTime = (String) settings.get("_lastvTime");
            String vCInterval = (String) settings.get("_vCInterval");
            String vTInterval = (String) settings.get("_vTInterval");
            // With the defaults _vCInterval 5 and _vTInterval 3, values 0 through 4 pass the count
            // check, and each pass stores value+1. A sixth attempt, at value 5, falls through to
            // the worker.
            if (uid != null && Integer.parseInt(uid) != 0) {
                int value = Integer.parseInt(sid);
                if (value < Integer.parseInt(vCInterval)) {
                    Calendar cal = Calendar.getInstance();
                    // Today as a YYYYMMDD integer; subtracting the stored _lastvTime gives the day
                    // gap when both fall in the same month, and a stored day later than today
                    // gives a negative gap that the diff >= 0 test rejects.
                    int date = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
                    int diff = date - Integer.parseInt(lastvTime);
                    if (diff < Integer.parseInt(vTInterval) && diff >= 0) {
                        value++;
                        settings.put("_vertifyValue", String.valueOf(value));
                        arg = -1;
                    }
                }
            }
            break;
        default:
            arg = -1;
        }
        return arg;
    }

    /**
     * Puts back the two-byte big-endian length prefix that readUTF expects in front of the raw
     * bytes, so an unprefixed field decodes as modified UTF-8. Any failure, including the null
     * array readBytes returns for a zero length, yields "".
     */
    private static String decodeString(byte[] data, int length) {
        DataInputStream dataIn = null;
        ByteArrayInputStream byteIn = null;
        String result = "";
        try {
            byte[] buffer = new byte[2 + length];
            buffer[0] = ((byte) (length >> 8));
            buffer[1] = ((byte) length);
            System.arraycopy(data, 0, buffer, 2, length);
            byteIn = new ByteArrayInputStream(buffer);
            dataIn = new DataInputStream(byteIn);
            result = dataIn.readUTF();
            dataIn.close();
            byteIn.close();
        } catch (IOException ex) {
        } catch (Exception ex) {
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException ignored) {
                }
            }
            if (byteIn != null) {
                try {
                    byteIn.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the defaults (5, 3, 0, 0 for the verification entries) when record 1 is empty or
     * unreadable; otherwise it parses the stored entries.
     */
    private Hashtable loadSettings() {
        Hashtable table = new Hashtable();
        byte[] record = loadRecord();
        if (record == null) {
            table.put("_vCInterval", "5");
            table.put("_vTInterval", "3");
            table.put("_vertifyValue", "0");
            table.put("_lastvTime", "0");
        } else {
            try {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                // Layout: a short entry count, then per entry a one-byte key length, the key
                // bytes, a short value length and the value bytes. A read error ends the loop
                // silently, keeping the entries read so far without adding defaults.
                int count = dataIn.readShort();
                int i = 0;
                while (i < count) {
                    int length = dataIn.readByte();
                    String key = decodeString(readBytes(length, dataIn), length);
                    length = dataIn.readShort();
                    String value = decodeString(readBytes(length, dataIn), length);
                    table.put(key, value);
                    i++;
                }
            } catch (Exception e) {
            }
            // A stored non-empty _server replaces the static HttpRequest.serviceBaseUrl for the
            // whole program.
            String server = (String) table.get("_server");
            if ((server != null) && (server.length() > 0)) {
                HttpRequest.serviceBaseUrl = server;
            }
        }
        return table;
    }

    /**
     * Opens the "mboxclient" store once, creating it if absent, and caches it in the static field
     * for later calls.
     */
    private static RecordStore getRecordStore() throws RecordStoreException {
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("mboxclient", true);
            byte[] empty = new byte[0];
            // Adds the empty record 1 only to a store that has none, so the store does not
            // hold more than one record.
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(empty, 0, 0);
        }
        return recordStore;
    }

    /**
     * 切换到 Worker 画面并启动其线程
     */
    private void showWorker() {
        // The check on the current screen keeps a repeat call from starting another thread while
        // the worker is already on display.
        if (display.getCurrent() != this.worker) {
            workerShown = true;
            if (worker.hasParent) {
                worker.onConfirm();
            }
            this.display.setCurrent(this.worker);
            // A new Thread is created on each entry; running is set before start(), so it is
            // already true when the thread begins.
            this.worker.thread = new Thread(this.worker);
            this.worker.running = true;
            this.worker.thread.start();
            this.worker.syncManager.startConnection();
        }
    }

    /**
     * Overwrites record 1 in full; errors are printed and otherwise dropped.
     */
    public static void saveRecord(byte[] data) {
        try {
            getRecordStore().setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] loadRecord() {
        byte[] record = null;
        try {
            record = getRecordStore().getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (record != null) {
            // An empty record, as added on first open, is reported as null so that loadSettings
            // applies its defaults.
            record = record.length == 0 ? null : record;
        }
        return record;
    }

    /**
     * Reads exactly length bytes one at a time; a length of zero or less returns null, and a
     * stream that ends early leaves the rest of the buffer as zeros.
     */
    private static byte[] readBytes(int length, DataInputStream in) {
        byte[] buffer = null;
        if ((length > 0) && (in != null)) {
            try {
                buffer = new byte[length];
                int i = 0;
                while (i < length) {
                    buffer[i] = in.readByte();
                    i++;
                }
            } catch (IOException ignored) {
            }
        }
        return buffer;
    }

    public final int startSync() {
        this.worker.onKeyAction(2);
        return 1;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final MainScreen getMainScreen() {
        return (MainScreen) this.worker;
    }

    public final ResultInfo getLastResult() {
        return this.worker.syncManager.getCurrentUser();
    }

    public final BaseCanvas getWorker() {
        return this.worker;
    }

    public final void request(int requestType) {
        // After a background answer the connection still counts as running (only the shown
        // screen's tick ends it) and ApiClient stops the queue: it starts after the request, as in
        // MainScreen.showResult.
        this.worker.syncManager.request(requestType);
        this.worker.syncManager.startConnection();
    }

    /**
     * Codes 17 and 18 that validateCode clears go straight to the listener with an empty Response:
     * type 1 for 17, and type 2 for 18 after the worker is cancelled. Any other case shows the
     * worker and records the code. Type 2 then takes key action 0, while other types display the
     * code before key action 1.
     */
    public final void onResult(int type, int code) {
        // 校验应答结果代码
        switch (code) {
        case 17:
            code = validateCode(code);
            if (code == -1) {
                this.eventSink.onResponse(1, new Response(0, 0, null));
                return;
            }
            break;
        case 18:
            code = validateCode(code);
            if (code == -1) {
                this.worker.onCancel();
                this.eventSink.onResponse(2, new Response(0, 0, null));
                return;
            }
            break;
        default:
            break;
        }

        // 切换到 Worker
        showWorker();

        // 保存应答结果代码
        this.resultCode = code;

        // 处理应答
        if (type == 2) {
            this.worker.onKeyAction(0);
        } else {
            ((MainScreen) this.worker).showResult(code);
            this.worker.onKeyAction(1);
        }
    }

    // 状态显示，并准备真正的访问资源
    public final void submitScore(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue, String extInfo) {
        // showWorker runs first, so the status text and key action apply to the screen now on
        // display, and the score is queued only after the worker's thread and connection have
        // started.
        showWorker();
        ((MainScreen) this.worker).setStatus("正在连接中...请稍后!");
        this.worker.onKeyAction(1);
        this.worker.syncManager.submitScore(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
    }

    /**
     * Only _uid is checked, unlike validateCode for code 17, which also needs a non-empty _sid.
     */
    public final boolean isAuthenticated() {
        return (this.settings.get("_uid") != null) && (this.settings.get("_uid").toString().length() > 0);
    }

    public final String getScreenSize() {
        return screenSize;
    }

    public final String getLargeFontSize() {
        return largeFontSize;
    }

    public final String getMediumFontSize() {
        return mediumFontSize;
    }

    public final String getSmallFontSize() {
        return smallFontSize;
    }

}
