import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that travels over the Connection: request writes it, a reply is read back into it.
 */
public interface Syncable {
	/**
	 * cmd picks the layout. readState declares no IOException, so it handles read failures itself.
	 */
	void writeState(int cmd, DataOutputStream out) throws IOException;

	void readState(int cmd, DataInputStream in);
}
