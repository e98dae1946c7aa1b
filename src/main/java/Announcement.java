/*
 * Decodes server announcements and encodes their counters. For command 76, readState reads a type,
 * a one-byte entry count and that many id and text pairs, then time-stamps the object and appends
 * it to the shared announcement list; a count of zero or the end of the stream adds nothing.
 * writeState sends the type, the number of positive counts, and then only those counts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Announcement implements Syncable {

	public long timestamp;
	public short type;
	public int[] ids;
	public String[] texts;
	public byte flags;
	public int[] counts;

	public final void writeState(int cmd, DataOutputStream out) throws IOException {
		int len = 0;
		for (int i = 0; i < this.counts.length; i++) {
			if (this.counts[i] > 0) {
				len++;
			}
		}
		out.writeShort(this.type);
		out.writeByte(len);
		for (int i = 0; i < this.counts.length; i++) {
			if (this.counts[i] > 0) {
				out.writeInt(this.counts[i]);
			}
		}
	}

	public final void readState(int cmd, DataInputStream in) {
		try {
			int size;
			if (cmd == 76) {
				this.type = in.readShort();
				if ((size = in.read()) > 0) {
					this.ids = new int[size];
					this.texts = new String[size];
					this.counts = new int[size];
					for (int i = 0; i < size; i++) {
						this.ids[i] = in.readInt();
						this.texts[i] = GC7Man.readString(in);
					}
					this.timestamp = System.currentTimeMillis();
					GC7Man.announcements.addElement(this);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
