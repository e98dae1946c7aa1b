import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The frames of one sprite: a strip of square cells, as high as the image.
 */
public final class SpriteSet {
	public static Hashtable moCache = new Hashtable();
	public static Hashtable skCache = new Hashtable();
	public static Hashtable gbCache = new Hashtable();
	public Image image;
	public int size;
	public int count;

	/**
	 * Loads dir + id + ".png" once per cache; null when there is no such image.
	 */
	public static SpriteSet load(String dir, int id, Hashtable cache) {
		// The key is the id alone, so each dir needs its own cache.
		SpriteSet set = (SpriteSet) cache.get(new Integer(id));
		if (set == null) {
			// The image cache given here is new on each load, so only cache keeps the result.
			Image image = Util.loadCachedImage(id, new Hashtable(), dir);
			if (image == null) {
				return null;
			}
			set = new SpriteSet();
			set.image = image;
			set.size = image.getHeight();
			// A 96 by 32 image holds 3 cells of 32. The count is at least 1, so drawing never
			// takes % 0.
			set.count = Math.max(1, image.getWidth() / set.size);
			cache.put(new Integer(id), set);
		}
		return set;
	}
}
