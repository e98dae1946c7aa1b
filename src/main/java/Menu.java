/*
 * Builds the soft-key menu and its sub-screens as lists and forms, each shown through show so that
 * it gets the back command and the one shared listener. commandAction tells screens apart by
 * comparing the displayable with the stored fields, so a screen is handled only while it is the
 * one last built into its field. toGame returns to the game screen and clears profileRole.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import teldetec.microedition.lcdui.MIDhack;

/**
 * The menu the left soft key opens: cards, announcements, the target's profile (the player's own
 * without a role target) and the SMS recharge.
 */
public final class Menu implements CommandListener {
	private static final Command BACK = new Command("返回", Command.BACK, 1);
	private static final Command OK = new Command("确定", Command.OK, 1);
	private static final Menu listener = new Menu();
	/**
	 * Non-null only while a profile form is up; Connection compares each role it reads under
	 * command 6 against it to redraw the form.
	 */
	static Role profileRole;
	private static List main;
	private static List cardList;
	private static List announcementList;
	private static Form answer;
	private static Announcement answering;

	/**
	 * The list is rebuilt on each call; its entry order is the index order commandAction switches
	 * on.
	 */
	public static void openPrompt(int cmd) {
		main = new List("菜单", List.IMPLICIT, new String[] { "卡片", "公告", "查看资料", "充值", "返回游戏" }, null);
		show(main);
	}

	public static void openDialog(int cmd) {
		GC7Man.showDialog(cmd, 0, String.valueOf(cmd), -1);
	}

	private static void show(Displayable d) {
		d.addCommand(BACK);
		d.setCommandListener(listener);
		MIDhack.dis.setCurrent(d);
	}

	/**
	 * Shows the role's profile; Connection shows it again when the role's command 6 arrives.
	 */
	static void showProfile(Role role) {
		// Set before the form is built, so a later command 6 reply for this same role renders it
		// again.
		profileRole = role;
		Form form = new Form(role.nickname);
		form.append("称号：" + role.title + "\n");
		form.append("HP：" + role.curHp + "/" + role.maxHp + "\n");
		form.append("MP：" + role.curMp + "/" + role.maxMp + "\n");
		// Without stats the skill line and remark stay out; with them exactly eight skill ids are
		// read.
		if (role.stats != null) {
			StringBuffer skills = new StringBuffer("技能：");
			for (int i = 0; i < 8; i++) {
				skills.append(role.stats.skillIds[i]).append(' ');
			}
			form.append(skills.toString() + "\n");
			form.append(role.stats.remark + "\n");
		}
		form.append(role.intro);
		show(form);
	}

	private static void toGame() {
		// Clearing it stops later role updates from reopening a profile over the game.
		profileRole = null;
		MIDhack.dis.setCurrent(Game.chat);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == BACK) {
			toGame();
		} else if (d == main) {
			switch (main.getSelectedIndex()) {
			case 0:
				cardList = new List("卡片", List.IMPLICIT);
				for (int i = 0; i < Card.cards.size(); i++) {
					Card card = (Card) Card.cards.elementAt(i);
					cardList.append(card.name + " x" + card.count, null);
				}
				show(cardList);
				break;
			case 1:
				announcementList = new List("公告", List.IMPLICIT);
				for (int i = 0; i < GC7Man.announcements.size(); i++) {
					Announcement a = (Announcement) GC7Man.announcements.elementAt(i);
					announcementList.append(a.texts[0], null);
				}
				show(announcementList);
				break;
			case 2:
				FrameState target = Role.localState.target;
				// Only a role target (type 0) has a profile here; a minion, an object or no target
				// falls back to the player's own id.
				showProfile(Role.loadRole(target != null && target.entityType == 0 ? target.entityId : Game.player.roleId));
				break;
			case 3:
				toGame();
				MidiPlayer.sendSms(GC7Man.smsContent, GC7Man.smsNumber);
				break;
			default:
				toGame();
			}
		} else if (d == cardList && cardList.size() > 0) {
			// The size check keeps an empty list, which has no selection, from indexing
			// Card.cards; the index matches only while Card.cards is in the order the list was
			// built from.
			toGame();
			((Card) Card.cards.elementAt(cardList.getSelectedIndex())).activate();
		} else if (d == announcementList && announcementList.size() > 0) {
			// The chosen announcement is kept in answering for the OK step below.
			answering = (Announcement) GC7Man.announcements.elementAt(announcementList.getSelectedIndex());
			answer = new Form("公告");
			for (int i = 0; i < answering.texts.length; i++) {
				// Each text labels one numeric field of up to six digits, starting at 0.
				answer.append(new TextField(answering.texts[i], "0", 6, TextField.NUMERIC));
			}
			answer.addCommand(OK);
			show(answer);
		} else if (d == answer && c == OK) {
			for (int i = 0; i < answering.counts.length; i++) {
				String count = ((TextField) answer.get(i)).getString();
				// Fields are read back by position, so counts must be no longer than texts; fields
				// "3" and "" give counts 3 and 0.
				answering.counts[i] = count.length() == 0 ? 0 : Integer.parseInt(count);
			}
			// request queues only commands 6 and 0x6C, so a reply under 76 is read into a new
			// Announcement, not this one.
			GC7Man.connection.request(answering, 76);
			toGame();
		}
	}
}
