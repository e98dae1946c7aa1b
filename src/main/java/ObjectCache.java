import java.util.Hashtable;

/**
 * A least-recently-used cache. The ring holds one node per key, oldest first; each node's data is
 * {key, value}, so a null value can be stored.
 */
public final class ObjectCache {
	private final int capacity;
	private final Hashtable nodes = new Hashtable();
	private final LinkedRing order = new LinkedRing();

	public ObjectCache() {
		this(64);
	}

	public ObjectCache(int capacity) {
		this.capacity = capacity;
	}

	public final Object get(Object key) {
		LinkedNode node = (LinkedNode) nodes.get(key);
		if (node == null) {
			return null;
		}
		// Moves the node to the newest end of the ring.
		node.remove();
		order.addNode(node);
		return ((Object[]) node.data)[1];
	}

	/**
	 * Once more than capacity keys are held, the least recently used one is dropped.
	 */
	public final void put(Object key, Object value) {
		LinkedNode node = (LinkedNode) nodes.get(key);
		// Replacing a key's value makes it newest and never evicts.
		if (node != null) {
			node.remove();
			((Object[]) node.data)[1] = value;
			order.addNode(node);
			return;
		}
		nodes.put(key, order.add(new Object[] { key, value }));
		// With capacity 64, the 65th distinct key evicts the oldest one.
		if (nodes.size() > capacity) {
			LinkedNode oldest = order.peekFirst();
			oldest.remove();
			nodes.remove(((Object[]) oldest.data)[0]);
		}
	}
}
