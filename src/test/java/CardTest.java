/*
 * Feeds Card a card list in the layout of command 0x6B and checks the parsed cards, the timing
 * table and how in-play cards fill the shortcut bar. It then checks that activation is refused
 * without cultivation.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class CardTest {
	@Before
	public void setUp() {
		World.fresh(10, 10, new int[0]);
	}

	/**
	 * One card body: an id byte, an in-play byte, a kind short, a zero byte, a seconds int, then
	 * the name and description texts.
	 */
	static void writeCard(DataOutputStream out, int id, int inPlayWire, int seconds) throws IOException {
		out.writeByte(id);
		out.writeByte(inPlayWire);
		out.writeShort(5);
		out.writeByte(0);
		out.writeInt(seconds);
		out.writeUTF("card" + id);
		out.writeUTF("about");
	}

	@Test
	public void cardListFillsTheShortcutBar() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);
		// In-play bytes per card: card 1 gets 2, which the test expects to read as level 2 and in
		// play; card 3 gets 0, expected as inPlay -1.
		int[] wire = { 2, 1, 0 };
		for (int id = 1; id <= 3; id++) {
			out.writeByte(0x6C);
			writeCard(out, id, wire[id - 1], id);
			out.writeByte(id);
			out.writeByte(0x35);
		}
		ShortcutBar.slotIds[0][0] = 1003;
		new Card().readState(0x6B, World.in(bytes));
		Card.refreshSlots();

		assertEquals(3, Card.cards.size());
		Card first = Card.findCard((byte) 1);
		assertEquals("card1", first.name);
		assertEquals(1, first.count);
		assertEquals(5, first.kind);
		assertEquals(2, first.level);
		assertEquals(1, first.inPlay);
		assertEquals(-1, Card.findCard((byte) 3).inPlay);
		// Card 2, sent with 2 seconds, leaves 2000 in its cardTable entry.
		assertEquals(2000, ((int[]) Opcodes.cardTable[2][1])[0]);
		// Card 3 already stands in cell 0; card 1 takes the first free cell, card 2 is not in play.
		assertEquals(1003, ShortcutBar.slotIds[0][0]);
		assertEquals(1001, ShortcutBar.slotIds[0][1]);
		assertEquals(301, ShortcutBar.slotIcons[0][1]);
		// The label puts the icon tag, with the icon number 301, in front of the card name.
		assertEquals("<图标301>card1", ShortcutBar.slotLabels[0][1]);
		assertEquals(-1, ShortcutBar.slotIds[0][2]);
	}

	@Test
	public void activationNeedsCultivation() {
		Card card = new Card();
		card.cardId = 2;
		card.activate();
		assertFalse(Card.activated);
		assertEquals("修为不够！", GC7Man.messageBar.text);
	}
}
