/*
 * Checks where Opcodes.emitOpcode puts its records for each mode and partner setting, and how
 * consumeAll counts a limit down and resets it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OpcodesTest {
	@Test
	public void emitRoutesByModeAndPartner() {
		FrameState fs = new FrameState();
		fs.mode = 0;
		Opcodes.emitOpcode(fs, 1, 2);
		// Opcode 1 has stack delta 0: eight partHeaderB records, one partHeaderC, then marker and header.
		assertEquals(9, fs.partQueue.size());
		assertEquals(11 + 2, ((byte[]) fs.partQueue.elementAt(0))[1]);
		// The ninth record, the partHeaderC one, carries 14 plus the operand 2.
		assertEquals(14, ((byte[]) fs.partQueue.elementAt(8))[1] - 2);
		assertEquals(2, fs.tagQueue.size());
		assertEquals(-1, ((byte[]) fs.tagQueue.elementAt(0))[4]);
		assertEquals(Opcodes.lengthS[1] + 2, ((byte[]) fs.tagQueue.elementAt(1))[1]);

		FrameState other = new FrameState();
		other.mode = 1;
		// Mode 1 without a partner writes one part record and no tag; with a partner it also adds
		// a tag and one record to the partner's partnerQueue.
		Opcodes.emitOpcode(other, 2, 0);
		assertEquals(1, other.partQueue.size());
		assertEquals(0, other.tagQueue.size());

		FrameState partner = new FrameState();
		other.partner = partner;
		Opcodes.emitOpcode(other, 2, 0);
		assertEquals(1, other.tagQueue.size());
		assertEquals(1, partner.partnerQueue.size());

		other.mode = 2;
		Opcodes.emitOpcode(other, 6, 0);
		assertEquals(2, other.partQueue.size());
		assertEquals(1, other.idleQueue.size());

		// Opcode 95 in mode 2 adds no idle record.
		Opcodes.emitOpcode(other, 95, 0);
		assertEquals(1, other.idleQueue.size());
	}

	@Test
	public void consumeAllCountsDownAndResets() {
		int[] counter = (int[]) Opcodes.limitTable[7][1];
		int[] resting = (int[]) Opcodes.limitTable[8][1];
		counter[0] = 300;
		Opcodes.consumeAll(120);
		assertEquals(180, counter[0]);
		assertEquals(5000, resting[0]);
		// Spending the last 180 of the 300 resets the counter to 30000, while entry 8 stays at
		// 5000.
		Opcodes.consumeAll(180);
		assertEquals(30000, counter[0]);
	}
}
