package game;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's device, set up once per test JVM as org.microemu.app.Headless does. */
final class Emulator implements EmulatorContext {
    /**
     * Set by the first startGame only; every test class in the JVM shares this one device and
     * game.
     */
    private static Emulator instance;
    /** The URLs the MIDlet asked the device to open (MIDlet.platformRequest), in order. */
    static final List requestedUrls = Collections.synchronizedList(new ArrayList());
    /** The vibrations (ms) the MIDlet asked the device for (Display.vibrate), in order. */
    static final List vibrations = Collections.synchronizedList(new ArrayList());
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private final Common common = new Common(this);

    /** Starts game.CMIDlet at 400x240 with records in memory; the game's classes stay the test's own. */
    static void startGame() {
        startGame("memory");
    }

    /** The same with records in rms: "memory" (this JVM's only) or "file" (under user.home, kept between runs). */
    static synchronized void startGame(String rms) {
        // A later call, even with another rms mode, starts nothing and keeps the first game.
        if (instance != null) {
            return;
        }
        instance = new Emulator();
        List args = new ArrayList();
        // "--appclassloader system" loads the MIDlet with the test's class loader, so the static
        // fields the tests read are the ones the game writes.
        String[] a = { "--rms", rms, "--appclassloader", "system", "--resizableDevice", "400", "240", "game.CMIDlet" };
        for (int i = 0; i < a.length; i++) {
            args.add(a[i]);
        }
        // Device.class makes MicroEmulator build the device below, so vibrate calls are recorded.
        instance.common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
        instance.common.initMIDlet(true);
    }

    /** MicroEmulator's J2SE device, recording the vibrations it is asked for (it has no motor). */
    public static final class Device extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations.add(Integer.valueOf(duration));
            // false tells the MIDlet that the device cannot vibrate.
            return false;
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to 30 s for the game's own loop to bring about what the check asks. */
    static void waitFor(String what, Check check) throws Exception {
        // Polled every 20 ms; an exception from holds() ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A key press and release on the game's canvas, as the device sends them, then two frames' time. */
    static void press(int keyCode) throws InterruptedException {
        CGame.instance.keyPressed(keyCode);
        // The key stays down 120 ms so that the game's loop sees it before the release.
        Thread.sleep(120);
        CGame.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }
    /**
     * Resources come from the running MIDlet's class, so its jar paths resolve.
     */
    public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
    /**
     * Under MIDP, false means the MIDlet need not exit before the request is served.
     */
    public boolean platformRequest(String url) { requestedUrls.add(url); return false; }
}
