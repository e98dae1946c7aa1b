import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import teldetec.microedition.lcdui.MIDhack;

/**
 * The MIDlet. Its settings are app properties of the JAD: GC7Man-Server (the socket URL of the
 * game server), GC7Man-Role (the player's role id), GC7Man-SmsContent and GC7Man-SmsNumber (the
 * recharge message).
 */
public final class GC7Man extends MIDhack {
	public static Connection connection = new Connection();
	public static Hud messageBar = new Hud();
	public static Vector announcements = new Vector();
	public static Vector visibleRoles = new Vector();
	public static ObjectCache roleRequests = new ObjectCache();
	public static String smsContent;
	public static String smsNumber;
	private MidiPlayer tune = new MidiPlayer();

	protected void startapp() {
		// Game.chat is null only before the first start. A resume after pauseApp skips setup and
		// only shows the screen again and replays the tune.
		if (Game.chat == null) {
			smsContent = getAppProperty("GC7Man-SmsContent");
			smsNumber = getAppProperty("GC7Man-SmsNumber");
			// A missing or non-numeric role id throws here and stops the start.
			Game.player = new Role(Integer.parseInt(getAppProperty("GC7Man-Role")), 1);
			try {
				Game.currentMap = MapData.load("/map.txt");
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
			EntityManager.setTileIndex(Role.localState, Game.currentMap.startTile, (byte) 2, Game.currentMap);
			EntityManager.targetX = Role.localState.posX;
			EntityManager.targetY = Role.localState.posY;
			Game.focus = Role.localState;
			// The tick thread starts before connecting, so the map runs even if the server can't
			// be reached.
			new Thread(new Game()).start();
			try {
				connection.open(getAppProperty("GC7Man-Server"));
				Game.player.getStats();
			} catch (IOException e) {
				messageBar.show("无法连接服务器", 0xFF0000);
			}
		}
		MIDhack.dis.setCurrent(Game.chat);
		tune.play(1);
	}

	protected void pauseApp() {
		tune.stop();
	}

	protected void destroyApp(boolean unconditional) {
		tune.stop();
		connection.close();
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	public static void showHint(int id) {
		messageBar.show("提示 " + id, 0xFFFF00);
	}

	/**
	 * Shows text in a box over the game screen until the next key.
	 */
	public static void showDialog(int id, int type, String text, int timeout) {
		Game.dialog = text;
	}
}
