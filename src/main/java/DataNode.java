/**
 * Linkable list node that carries a byte array and its next link.
 */
public final class DataNode implements Linkable {
	public Linkable next;

	public byte[] bytes;
}
