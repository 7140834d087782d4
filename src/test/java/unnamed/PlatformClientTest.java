package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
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

import server.PlatformServer;

/**
 * These tests set the JVM-wide http proxy properties, read static fields
 * (MobileClient.workerShown, MainScreen.focusIndex) and share one MIDlet per JVM, so they must not
 * run concurrently in one JVM.
 */
public class PlatformClientTest {

    /** The upload job: the client's own classes post to the stand-in, whose answer reaches the listener. */
    @Test
    public void uploadReachesStandInAndItsAnswerReachesListener() throws Exception {
        // serve() comes first so the proxy properties are set before the client opens any
        // connection.
        PlatformServer server = serve();
        Displayable shown = null;
        try {
            MIDlet midlet = Device.midlet();
            // Kept so that stop() can put this screen back for the next test.
            shown = Display.getDisplay(midlet).getCurrent();
            final CountDownLatch done = new CountDownLatch(1);
            // The listener may run on another thread. Writing before countDown and reading after
            // await makes these writes visible here.
            final Object[] got = new Object[2];
            GameListener listener = new GameListener() {
                public void onResponse(int type, Response response) {
                    got[0] = Integer.valueOf(type);
                    got[1] = response;
                    done.countDown();
                }
            };
            Form game = new Form("game");
            // The arguments ServerClient.init passes (key codes, the two header ids, server name).
            MobileClient client = new MobileClient(midlet, Display.getDisplay(midlet), game, listener, 400, 240, -6, -7, 104, 140, " ");
            client.submitScore(1234, "", 0, 0, "", "9|1|2|", "");

            // await returns false on timeout rather than throwing, hence the assertTrue.
            assertTrue("no answer reached the listener", done.await(20, TimeUnit.SECONDS));
            // 3 is the id of the return record the server writes for invoke/uploadData.m.
            assertEquals(3, ((Integer) got[0]).intValue());
            Response response = (Response) got[1];
            assertEquals(0, response.getCode());
            // No score was uploaded before this one, and rank counts only higher scores, so 1234
            // ranks 1.
            assertEquals("上传成功, 积分1234, 排名第1名", response.getMessage());
            // getUploads hands back a copy taken after the answer was built.
            List<PlatformServer.Upload> uploads = server.getUploads();
            assertEquals(1, uploads.size());
            assertEquals(1234, uploads.get(0).score);
            assertEquals("9|1|2|", uploads.get(0).dataValue);
            // The return record closed the platform screen.
            assertFalse(MobileClient.workerShown);
        } finally {
            // This is in finally so the proxy properties are cleared even when an assertion fails.
            // Otherwise later tests in this JVM would send to a stopped port.
            stop(server, shown);
        }
    }

    /** The platform home: a page from the stand-in is laid out, a link is followed, back returns to the game; a login shows its result. */
    @Test
    public void homePageLinkBackAndLogin() throws Exception {
        final PlatformServer server = serve();
        Displayable shown = null;
        try {
            MIDlet midlet = Device.midlet();
            shown = Display.getDisplay(midlet).getCurrent();
            Form game = new Form("game");
            // -6 and -7 are the codes these tests press to follow a link and to go back.
            MobileClient client = new MobileClient(midlet, Display.getDisplay(midlet), game, (type, response) -> { }, 400, 240, -6, -7, 104, 140, " ");
            final MainScreen screen = client.getMainScreen();
            // The screen's own repaint thread handles the keys and the progress bar.
            client.onResult(1, 10);
            // This is polled because the answer is handled on the client's own threads, not this
            // one.
            waitFor(() -> screen.syncManager.responded && screen.syncManager.state == 0);
            // index.m: a text, a line, two links on their own rows, a text.
            assertEquals("index.m", server.getCommands().get(0));
            // index.m answers with seven records. The two br records make no item, which leaves
            // five.
            assertEquals(5, screen.items.size());
            assertEquals(0, MainScreen.focusIndex);

            screen.keyPressed(-6);
            // The command count is awaited too: the flags still hold from the home page until the
            // new request starts, so they alone would pass at once.
            waitFor(() -> server.getCommands().size() == 2 && screen.syncManager.responded && screen.syncManager.state == 0);
            assertEquals("scoreTop.m", server.getCommands().get(1));
            // With no uploads, scoreTop.m answers with a title, two partlines and the back link:
            // four records, four items.
            assertEquals(4, screen.items.size());

            // Back shows the kept home page without asking the server again; back again leaves.
            screen.keyPressed(-7);
            waitFor(() -> screen.items.size() == 5);
            screen.keyPressed(-7);
            waitFor(() -> !MobileClient.workerShown);
            // There are still two commands, so the back steps fetched nothing.
            assertEquals(2, server.getCommands().size());

            // From the home page again: its second link (the login form), a QQ number typed on the
            // keypad, the form's button. The answer's result shows, not "busy", and the home page follows.
            client.onResult(1, 10);
            waitFor(() -> server.getCommands().size() == 3 && screen.syncManager.responded && screen.syncManager.state == 0);
            key(screen, -2);
            key(screen, -6);
            waitFor(() -> server.getCommands().size() == 4 && screen.syncManager.responded && screen.syncManager.state == 0);
            // 49 to 51 are MIDP's KEY_NUM1 to KEY_NUM3, which type the 123 checked below. -2 and
            // -6 then reach and press the form's button.
            for (int code : new int[] { 49, 50, 51, -2, -6 }) {
                key(screen, code);
            }
            waitFor(() -> server.getCommands().size() == 6 && screen.syncManager.responded && screen.syncManager.state == 0);
            // login.m's answer is followed by a fresh index.m request, the sixth command.
            assertEquals("[index.m, scoreTop.m, index.m, loginInput.m, login.m, index.m]", server.getCommands().toString());
            assertEquals("123", client.settings.get("_uid"));
            // This is read by reflection, so the test depends on the private field's name and on
            // its String[] type.
            Field message = BaseCanvas.class.getDeclaredField("messageLines");
            message.setAccessible(true);
            // The first line holds the msg of login.m's return record.
            assertEquals("登录成功", ((String[]) message.get(screen))[0]);
        } finally {
            stop(server, shown);
        }
    }

    /** The stand-in on loopback; the code's URLs name placeholder hosts, and the proxy setting sends them to it. */
    public static PlatformServer serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        PlatformServer server = PlatformServer.start(0);
        // These are the standard java.net proxy properties: every http URL, whatever its host,
        // goes to this loopback port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    public static void stop(PlatformServer server, Displayable shown) {
        // shown is null when nothing was current at the start, and then nothing is restored.
        if (shown != null) {
            Display.getDisplay(Device.midlet()).setCurrent(shown);
        }
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A key on the platform screen, then time for its repaint thread to take it (it takes one a paint). */
    private static void key(MainScreen screen, int code) throws InterruptedException {
        screen.keyPressed(code);
        // 300 ms is assumed to be long enough for at least one paint.
        Thread.sleep(300);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This makes at most 200 polls of 50 ms, about 10 s. The final check turns a timeout into
        // a failed assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A malformed answer: broken records are skipped, whole ones kept, and nothing throws. */
    @Test
    public void parserSkipsMalformedRecords() {
        RecordParser parser = new RecordParser();
        parser.parse("junk <cache name=\"_uid\" value=\"a&amp;b&quot;\"/> <return id=\"3\" code=0/><=\"x\"/>"
                + "<struct id=\"8\" uid=\"u1/><br/><return id=\"3\" msg=\"ok");
        assertEquals(2, parser.getRecordCount());
        Record cache = parser.getRecord(0);
        assertEquals("cache", cache.type);
        assertEquals(2, cache.fields.size());
        // Fields keep their order, name then value. The &amp; and &quot; in a value are decoded.
        assertEquals("a&b\"", ((StringPair) cache.fields.elementAt(1)).getValue());
        // A value without its closing quote, and a bad tag, drop their records.
        assertEquals("br", parser.getRecord(1).type);
        parser.parse("<html><body>502 Bad Gateway</body></html>");
        assertEquals(2, parser.getRecordCount());
        // A count of 0 shows that each parse starts afresh and that a record without its closing
        // /> is dropped.
        parser.parse("<return id=\"3\" code=\"0\" msg=\"ok\"");
        assertEquals(0, parser.getRecordCount());
    }

    /** A message's right soft key is labelled with what it does (closes the message), and back again once it is closed. */
    @Test
    public void withAMessageTheRightSoftKeyShowsWhatItDoes() throws Exception {
        final PlatformServer server = serve();
        Displayable shown = null;
        try {
            MIDlet midlet = Device.midlet();
            shown = Display.getDisplay(midlet).getCurrent();
            MobileClient client = new MobileClient(midlet, Display.getDisplay(midlet), new Form("game"), (type, response) -> { }, 400, 240, -6, -7, 104, 140, " ");
            final MainScreen screen = client.getMainScreen();
            // The login form, a QQ number, the form's button: the login's result shows as a message.
            client.onResult(1, 17);
            waitFor(() -> server.getCommands().size() == 1 && screen.syncManager.responded && screen.syncManager.state == 0);
            for (int code : new int[] { 49, -2, -6 }) {
                key(screen, code);
            }
            waitFor(() -> server.getCommands().size() == 3 && screen.syncManager.responded && screen.syncManager.state == 0);
            // paint runs on this thread here, so it shows the screen's state at this moment.
            assertEquals("[否, 否, 否]", rightEdgeTexts(screen));
            key(screen, -7);
            // There is no waitFor here: key()'s 300 ms sleep is all the time the close gets.
            assertEquals("[返回, 返回, 返回]", rightEdgeTexts(screen));
        } finally {
            stop(server, shown);
        }
    }

    /** What the platform screen's paint draws at its right edge: the right soft key's label, with its shadow. */
    private static String rightEdgeTexts(MainScreen screen) {
        final List<String> texts = new ArrayList<String>();
        screen.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                // Every right-anchored string is kept, so any other text drawn with Graphics.RIGHT
                // would land in the list too.
                if ((anchor & Graphics.RIGHT) != 0) {
                    texts.add(s);
                }
            }
            // the rest draws nothing here
            public void setColor(int rgb) { }
            public void setFont(Font font) { }
            public void setClip(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void fillRect(int x, int y, int w, int h) { }
        });
        return texts.toString();
    }

    /** A client given no server name: its page, a link to a path under four characters and its upload all reach the stand-in. */
    @Test
    public void withoutAServerNameAShortLinkAndAnUploadAreAnswered() throws Exception {
        final PlatformServer server = serve();
        Displayable shown = null;
        try {
            MIDlet midlet = Device.midlet();
            shown = Display.getDisplay(midlet).getCurrent();
            // This passes null as the server name, where the other tests pass " ".
            MobileClient client = new MobileClient(midlet, Display.getDisplay(midlet), new Form("game"), (type, response) -> { }, 400, 240, -6, -7, 104, 140, null);
            final MainScreen screen = client.getMainScreen();
            client.onResult(1, 10);
            waitFor(() -> server.getCommands().size() == 1 && screen.syncManager.responded && screen.syncManager.state == 0);
            // A link followed as MainScreen.follow sends it.
            Request link = new Request();
            link.url = "a.m";
            screen.syncManager.send(link, null);
            screen.syncManager.startConnection();
            waitFor(() -> server.getCommands().size() == 2 && screen.syncManager.responded && screen.syncManager.state == 0);
            assertEquals("[index.m, a.m]", server.getCommands().toString());
            // a.m is no command the server knows, so it answers with the index page: five items
            // again.
            assertEquals(5, screen.items.size());
            client.submitScore(77, "", 0, 0, "", "9|1|2|", "");
            // This is polled on the server side, since this client's listener ignores its answers.
            waitFor(() -> server.getUploads().size() == 1);
            assertEquals(77, server.getUploads().get(0).score);
        } finally {
            stop(server, shown);
        }
    }

    /** A text field's keypad (format 0, as MainScreen.Field makes it), its pending letter ticking once a paint. */
    @Test
    public void wordsTypedOnTheKeypadKeepTheirLettersInOrder() {
        T9Input input = new T9Input(0, 12, null);
        // '2' is a; taken when its time runs out, and '3' pressed on the next tick is a new letter, d.
        input.onKey(50, Canvas.UP);
        ticks(input, 15);
        assertEquals("a", input.getText());
        input.onKey(51, 0);
        ticks(input, 16);
        assertEquals("ad", input.getText());
        // e pending ('3' twice), '#' twice (ABC, then 123), '5': the digit follows the letter.
        for (int code : new int[] { 51, 51, 35, 35 }) {
            input.onKey(code, 0);
        }
        input.onKey(53, Canvas.FIRE);
        ticks(input, 16);
        assertEquals("ade5", input.getText());
        // '#' (abc), g pending ('4'), left (the screen's -503) deletes the pending g.
        input.onKey(35, 0);
        input.onKey(52, Canvas.LEFT);
        input.onKey(-503, Canvas.LEFT);
        ticks(input, 16);
        assertEquals("ade5", input.getText());
    }

    /**
     * The test calls tick() itself in place of the repaint thread, so timing is counted in ticks,
     * not milliseconds.
     */
    private static void ticks(T9Input input, int n) {
        for (int i = 0; i < n; i++) {
            input.tick();
        }
    }

    /** MicroEmulator's device, set up once per JVM as org.microemu.app.Headless does. */
    static final class Device implements EmulatorContext {
        /**
         * This is guarded by the synchronized midlet(), which sets it at most once.
         */
        private static Device context;
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        /** The running MIDlet (the game's, when a game test started it), else a Host started here. */
        static synchronized MIDlet midlet() {
            // Only the first call made with no MIDlet running starts one. Later calls, and runs
            // where a game test already started its MIDlet, return the running MIDlet.
            if (context == null && MIDletBridge.getCurrentMIDlet() == null) {
                context = new Device();
                List<String> args = new ArrayList<String>();
                // --rms memory keeps record stores off the disk. 400 and 240 match the figures
                // passed to every MobileClient.
                String[] a = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "400", "240", Host.class.getName() };
                for (String s : a) {
                    args.add(s);
                }
                Common common = new Common(context);
                common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
                common.initMIDlet(true);
            }
            return MIDletBridge.getCurrentMIDlet();
        }

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
        /**
         * Every platformRequest is refused.
         */
        public boolean platformRequest(String url) { return false; }
    }

    /** The MIDlet that holds the client, in place of the game's. */
    public static final class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
