package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The device strings that the billing texts carry: platform, model, IMEI, IMSI and the MIDlet's
 * version. A value the phone does not give is "".
 */
public final class PlatformInfo {
    private static String platform = "";

    private static String model = "";

    private static String imei = "";

    private static String imsi = "";

    private static String version = "";

    private static int mode;

    /**
     * Reads the strings once. Mode 1 (custom) means the phone names no platform, so there are no
     * device strings to send.
     */
    public PlatformInfo(MIDlet midlet) {
        // The fields are static, so each construction overwrites them for every reader.
        String value = System.getProperty("microedition.platform");
        // Only the platform property decides the mode; IMEI, IMSI and version are read either way.
        mode = value == null ? 1 : 0;
        if (value != null) {
            platform = value;
            int index = value.indexOf('/');
            // The model is the text before the first '/', so "ABC/1.0" gives "ABC". A value with
            // no '/', or one starting with '/', is kept whole.
            model = index > 0 ? value.substring(0, index) : value;
        }
        // Order matters here: the first key the phone answers is the one used.
        imei = readProperty(new String[] {"com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei", "phone.imei"});
        imsi = readProperty(new String[] {"com.nokia.mid.imsi", "com.sonyericsson.imsi", "com.samsung.imsi", "phone.imsi"});
        value = midlet.getAppProperty("MIDlet-Version");
        // An undefined attribute leaves the version as "".
        version = value == null ? "" : value;
    }

    // the first of the vendor properties that the phone gives
    private static String readProperty(String[] names) {
        for (int i = 0; i < names.length; i++) {
            String value = System.getProperty(names[i]);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    public static int getMode() {
        return mode;
    }

    public static String getPlatform() {
        return platform;
    }

    public static String getModel() {
        return model;
    }

    public static String getImei() {
        return imei;
    }

    public static String getImsi() {
        return imsi;
    }

    public static String getVersion() {
        return version;
    }
}
