/*
 * Boots the MIDlet once inside MicroEmulator without a window and hands its GameScreen to tests,
 * which then call tick and paint themselves. CONTEXT supplies the display, input and font
 * services, resource loading and a platformRequest that records URLs. start() builds the emulator
 * from CONTEXT on its first call, screen() stops the game loop, and paint() renders one frame into
 * a fresh 240 by 320 image.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts NET_Lizard once per JVM in MicroEmulator's headless device, wired as
 * org.microemu.app.Headless does, with in-memory record stores and NET_Lizard.jad's properties.
 */
public final class EmuHarness {

    /** URLs handed to platformRequest; with throwOnRequest set, the request throws instead. */
    static final List<String> platformRequests = new ArrayList<String>();
    /**
     * Read by CONTEXT.platformRequest; tests set it around a press and reset it in a finally block
     * so that later requests succeed.
     */
    static boolean throwOnRequest;
    /**
     * Keeps the emulator from being initialised more than once; start is synchronized so that two
     * callers cannot both initialise it.
     */
    private static boolean started;

    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Resources resolve through the class of whichever MIDlet MIDletBridge reports as
            // current.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        // The URL is recorded before the optional throw, so failed requests are listed too.
        public boolean platformRequest(String url) {
            platformRequests.add(url);
            if (throwOnRequest) {
                throw new IllegalStateException("no browser");
            }
            // In MIDP, false tells the MIDlet it need not exit before the request is served.
            return false;
        }
    };

    static synchronized NET_Lizard start() {
        if (!started) {
            // Selects in-memory record stores, the system class loader, a resizable 240 by 320
            // device, the NET_Lizard MIDlet class and the properties from NET_Lizard.jad.
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "NET_Lizard", "--propertiesjad", "NET_Lizard.jad"));
            Common common = new Common(CONTEXT);
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            common.initMIDlet(true);
            started = true;
        }
        // Later calls skip the setup and return the same static instance.
        return NET_Lizard.instance;
    }

    /**
     * The running MIDlet's canvas, with its loop stopped so a test drives tick and paint itself.
     */
    static GameScreen screen() throws InterruptedException {
        GameScreen screen = start().screen;
        // Clearing running stops the game's loop; the 150 ms sleep gives the loop time to see the
        // flag before a test drives the screen.
        screen.running = false;
        Thread.sleep(150);
        return screen;
    }

    static Image paint(GameScreen screen) {
        // Each call creates a new image, so no pixels carry over from an earlier frame.
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        return image;
    }
}
