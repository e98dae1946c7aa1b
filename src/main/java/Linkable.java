/**
 * Marks an element of a linked structure.
 */
public interface Linkable {
}
