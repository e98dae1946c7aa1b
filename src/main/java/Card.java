/*
 * Keeps the shared list of cards, where two cards are equal when their cardId matches, so lookups
 * use a probe that holds only the id. activate requests command 0x6C, and readState decodes the
 * reply into one card, sets its timers and may place it on the shortcut bar; command 0x6B rebuilds
 * the whole list. On the shortcut bar a card's id is 1000 plus cardId and its icon is 300 plus
 * cardId.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Card implements Syncable {
	public static byte selectedSlot;
	public byte kind;
	public byte level;
	public short cost;
	public String description;
	public byte count;
	public static Vector cards=new Vector();
	public byte cardId;
	public byte inPlay;
	public byte slot;
	public int  value;
	public String name;
	public static boolean activated;
	public Object payload;

	/**
	 * At least one cultivation point is required; the flag set here lets fillSlot place the card
	 * once the 0x6C reply is read.
	 */
	public final void activate() {
		if (Role.cultivation < 1) {
			GC7Man.messageBar.show("修为不够！", 0xFF0000);
		} else {
			activated = true;
			GC7Man.connection.request(this, 0x6C);
		}
	}

	/**
	 * Acts only while the card is in play and an activation is pending; a card already on row 1 or
	 * 2 changes nothing, and otherwise the card takes the first free cell, row by row.
	 */
	private void fillSlot() {
		if ((inPlay != 0) && activated) {
			int freeSlots[][] = new int[2][9];
			int freeFound = 0;
			for (int row = 1; row < 3; row++) {
				for (int col = 0; col < 9; col++) {
					if (ShortcutBar.slotIds[row][col] == (1000 + cardId)) {
						return;
					}
					if (ShortcutBar.slotIds[row][col] == -1) {
						freeSlots[row - 1][col] = -1;
						freeFound = 1;
					}
				}
			}
			// With no free cell in rows 1 and 2, the hint says so and the activation ends.
			if (freeFound == 0) {
				GC7Man.showHint(6 + Game.player.getStats().tier);
				activated = false;
				return;
			}
			for (int row = 0; row < 2; row++) {
				for (int col = 0; col < 9; col++) {
					if (freeSlots[row][col] == -1) {
						ShortcutBar.slotLabels[row + 1][col] = new StringBuffer().append("<图标").append((300 + cardId)).append(">").append(name).toString();
						ShortcutBar.slotIcons[row + 1][col] = (300 + cardId);
						ShortcutBar.slotIds[row + 1][col] = (1000 + cardId);
						return;
					}
				}
			}
		}
	}

	/**
	 * Places each in-play card that is not yet on the bar into the free cells of all three rows,
	 * in list order and row-major cell order; cards beyond the free cells stay off the bar.
	 */
	public static void refreshSlots() {
		int freeSlots[][] = new int[3][9];
		Vector v = new Vector();
		int freeFound = 0;
		for (int idx = 0; idx < cards.size(); idx++) {
			Card c;
			if (((c = (Card) cards.elementAt(idx)).inPlay) != 0) {
				v.addElement(c);
			}
		}
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				if (ShortcutBar.slotIds[row][col] >= 1000) {
					int index;
					Card c;
					(c = new Card()).cardId = (byte) (ShortcutBar.slotIds[row][col] - 1000);
					if ((index = v.indexOf(c)) != -1) {
						v.removeElementAt(index);
					}
				} else if (ShortcutBar.slotIds[row][col] == -1) {
					freeSlots[row][col] = -1;
					freeFound = 1;
				}
			}
		}
		if (freeFound == 0) {
			return;
		}
		int next = 0;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				if (freeSlots[row][col] == -1) {
					if (next < v.size()) {
						Card c;
						c = (Card) v.elementAt(next);
						ShortcutBar.slotLabels[row][col] = new StringBuffer().append("<图标").append((300 + c.cardId)).append(">").append(c.name).toString();
						ShortcutBar.slotIcons[row][col] = (300 + c.cardId);
						ShortcutBar.slotIds[row][col] = (1000 + c.cardId);
					}
					next++;
				}
			}
		}
	}

	/**
	 * Command 0x6C sends just the card id; any negative command sends payload, which must then be
	 * a byte array, after a two-byte length.
	 */
	public final void writeState(int cmd, DataOutputStream io) throws IOException {
		if (cmd == 0x6C) {
			io.writeByte(cardId);
		} else if (cmd < 0) {
			byte data[] = (byte[]) payload;
			io.writeShort(data.length);
			io.write(data, 0, data.length);
		}
	}

	public final void readState(int cmd, DataInputStream in) {
		try {
			if (cmd == 0x6B) {
				cards.removeAllElements();
				int total = in.read();
				for (int i = 0; i < total; i++) {
					Card c = new Card();
					// Each entry begins with its own command byte and is decoded by this same
					// method, so a 0x6C entry fills the card's fields.
					c.readState(in.read(), in);
					c.count = in.readByte();
					c.level = in.readByte();
					// low nibble holds the kind, high nibble the level plus one
					c.kind = (byte) (c.level & 15);
					// For example, 0x23 gives kind 3 and level 1.
					c.level = (byte) ((c.level >> 4) - 1);
					int index = cards.indexOf(c);
					if (index != -1) {
						cards.setElementAt(c, index);
					} else {
						cards.addElement(c);
					}
				}
			} else if (cmd == 0x6C) {
				cardId = in.readByte();
				// A wire value of 1 becomes 0, the only value the slot code treats as out of play.
				inPlay = (byte) (in.readByte() - 1);
				cost = in.readShort();
				slot = in.readByte();
				value = in.readInt();
				if ((cardId > 0) && (cardId < Opcodes.cardTable.length)) {
					int timers[] = (int[]) Opcodes.cardTable[cardId][1];
					int time;

					// The value counts seconds and fills both timer entries in milliseconds: 3
					// gives 3000, and 0 gives 500.
					if (value == 0) {
						time = 500;
					} else {
						time = value * 1000;
					}

					timers[1] = time;
					timers[0] = time;
				}

				name = GC7Man.readString(in);
				description = GC7Man.readString(in);
				// When a card with this id is already listed, the earlier object stays in the list
				// and this one is not added.
				if (cards.indexOf(this) == -1) {
					cards.addElement(this);
				}
				fillSlot();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static Card findCard(byte id) {
		Card c;
		(c = new Card()).cardId = id;
		int index = cards.indexOf(c);
		if (index != -1) {
			return ((Card) cards.elementAt(index));
		}
		return null;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof Card) {
			return (((Card) obj).cardId == cardId);
		}
		return false;
	}

	// Rethrows checked exceptions without declaring them.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
