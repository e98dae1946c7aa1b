/*
 * Checks how Announcement handles command 76. On reading it takes a short id, a byte count, then
 * one int and one UTF text per entry, and lists itself in GC7Man.announcements. On writing it
 * sends the id, the number of positive counts, then just those counts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class AnnouncementTest {
	@Before
	public void setUp() {
		World.fresh(10, 10, new int[0]);
	}

	@Test
	public void readListsAndWriteSendsPositiveCounts() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(7);
		out.writeByte(3);
		for (int i = 0; i < 3; i++) {
			out.writeInt(i + 1);
			out.writeUTF("q" + i);
		}
		Announcement a = new Announcement();
		a.readState(76, World.in(bytes));
		assertSame(a, GC7Man.announcements.elementAt(0));
		assertEquals("q2", a.texts[2]);

		a.counts[0] = 4;
		a.counts[2] = 9;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		a.writeState(76, new DataOutputStream(written));
		DataInputStream in = World.in(written);
		assertEquals(7, in.readShort());
		// Of the counts 4, 0 and 9 only two are positive, so the count byte is 2 and 4 then 9
		// follow, with nothing after.
		assertEquals(2, in.readByte());
		assertEquals(4, in.readInt());
		assertEquals(9, in.readInt());
		assertEquals(-1, in.read());
	}

	@Test
	public void emptyAnnouncementIsNotListed() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(7);
		out.writeByte(0);
		new Announcement().readState(76, World.in(bytes));
		// A body with zero entries leaves the announcement list empty.
		assertEquals(0, GC7Man.announcements.size());
	}
}
