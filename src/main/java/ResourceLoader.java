import java.io.InputStream;

public final class ResourceLoader {
	/**
	 * Opens a resource of the jar, or returns null when there is none.
	 */
	public static InputStream getStream(String path) {
		// This class is in the default package, so a name without a leading slash resolves from
		// the jar root.
		return ResourceLoader.class.getResourceAsStream(path);
	}
}
