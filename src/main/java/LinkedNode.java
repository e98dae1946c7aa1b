/**
 * A node of a LinkedRing.
 */
public final class LinkedNode implements Linkable {
	public Object data;
	public LinkedNode prev;
	public LinkedNode next;

	public LinkedNode(Object data, LinkedNode prev, LinkedNode next) {
		this.data = data;
		this.prev = prev;
		this.next = next;
	}

	/**
	 * Unlinks the node from its ring; a node that is not linked is left alone.
	 */
	public final void remove() {
		// A null next marks an unlinked node, so calling remove twice is harmless.
		if (next == null) {
			return;
		}
		next.prev = prev;
		prev.next = next;
		next = null;
		prev = null;
	}
}
