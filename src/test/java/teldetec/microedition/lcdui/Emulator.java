/*
 * Starts MicroEmulator's default device once per JVM with no window and with record stores held in
 * memory, so that LCDUI, fonts and RMS calls in the tests find a device. Later calls return at
 * once, so every test setup can call start.
 */
package teldetec.microedition.lcdui;

import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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
 * Sets up MicroEmulator's default device without a window, with storage in memory, so that
 * images, fonts, canvases and record stores work in the tests.
 */
public final class Emulator {
	/**
	 * Set on the first call, it keeps Common.initParams from running twice when setUp methods and
	 * Phone.start call start repeatedly.
	 */
	private static boolean started;

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		// The context gives MicroEmulator a display component with no UI, plus J2SE input, display
		// and font implementations, so nothing opens on screen.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Resources are looked up on the test classpath through Emulator's class loader, so a
			// name without a leading slash resolves against this package.
			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			// Returning false refuses every platform request, so tests never hand a URL to the
			// host.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		ArrayList args = new ArrayList();
		// The "--rms memory" option keeps record stores in memory for the life of the JVM, so
		// stored settings survive a simulated restart but not a new test run.
		args.add("--rms");
		args.add("memory");
		new Common(context).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}
}
