import java.util.Hashtable;

/**
 * Maps an entity id (Integer) to its FrameState.
 */
public final class IdMap extends Hashtable {
}
