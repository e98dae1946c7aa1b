/**
 * Circular doubly linked list built around a sentinel head that points to itself when the list is
 * empty. add and addNode insert just before the sentinel, at the tail; peekFirst returns null
 * instead of the sentinel; clear removes nodes from the front until none remain.
 */
public final class LinkedRing {
	public LinkedNode head;

	public LinkedRing() {
		head = new LinkedNode("head", null, null);
		head.prev = head.next = head;
	}

	public final LinkedNode peekFirst() {
		LinkedNode first = this.head.next;

		if (first == head) {
			return null;
		}
		return first;
	}

	public final LinkedNode addNode(LinkedNode node) {

		node.prev = head.prev;
		node.next = head;
		node.next.prev = node;
		node.prev.next = node;
		return node;
	}

	public final LinkedNode add(Object data) {
		LinkedNode node;

		(node = new LinkedNode(data, head.prev, head)).next.prev = node;

		node.prev.next = node;
		return node;
	}

	public final void clear() {
		LinkedNode node;

		while ((node = peekFirst()) != null) {
			node.remove();
		}
		head.prev = head.next = head;
	}
}
