import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * What the game screen shows over the map: name labels, popups, the chat box, and, as
 * GC7Man.messageBar, a one-line message.
 */
public final class Hud {
	/**
	 * 0 names of the selected entity only, 1 with titles, 2 all names and HP bars, 3 with intros.
	 */
	public static int labelMode = 2;
	public static boolean rescanPending;
	public static Vector popups = new Vector();
	public static Vector chatBox = new Vector();
	static Hashtable images = new Hashtable();
	/**
	 * Images 0 to 7 of /ui/ are loaded when the class loads. MapObject puts 8 to 11 in the same
	 * table.
	 */
	public static Image shadow = Util.loadCachedImage(0, images, "/ui/");
	public static Image nameIcon = Util.loadCachedImage(1, images, "/ui/");
	public static Image nameIconAlt = Util.loadCachedImage(2, images, "/ui/");
	/**
	 * Digit strips: ten digits and a minus sign each.
	 */
	public static Image missImage = Util.loadCachedImage(3, images, "/ui/");
	public static Image hitSmall = Util.loadCachedImage(4, images, "/ui/");
	public static Image hitLarge = Util.loadCachedImage(5, images, "/ui/");
	public static Image critSmall = Util.loadCachedImage(6, images, "/ui/");
	public static Image critLarge = Util.loadCachedImage(7, images, "/ui/");

	public String text = "";
	public int color;
	public long shownAt;

	/**
	 * Replaces any shown message and restarts its 3-second display.
	 */
	public void show(String text, int color) {
		this.text = text;
		this.color = color;
		shownAt = System.currentTimeMillis();
	}
}
