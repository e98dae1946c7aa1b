import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MidiPlayer {

	private Player player = null;

	/**
	 * If a player already exists, mid is ignored. Another tune plays only after the old player is
	 * released.
	 */
	private void loadMidi(int mid) {
		InputStream is = ResourceLoader.getStream("/" + mid + ".mid");
		try {
			if (this.player == null) {
				this.player = Manager.createPlayer(is, "audio/midi");
				this.player.realize();
				this.player.prefetch();
				// Repeats the tune 16777215 times.
				this.player.setLoopCount(16777215);
			}
		} catch (MediaException e) {
			e.printStackTrace();
			// A player that could not be realized or prefetched is dropped, so the next call loads
			// the tune again.
			if (this.player != null) {
				release();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// A missing tune gives a null stream, and the resulting exception is caught here.
				is.close();
			} catch (Exception e) {
			}
		}

	}

	public final void play(int mid) {
		loadMidi(mid);
		try {
			if (this.player == null) {
				return;
			}
			// A tune that is already started is not restarted.
			if (this.player.getState() == Player.PREFETCHED) {
				this.player.start();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void restartMidi(int mid) {
		stop();
		play(mid);
	}

	public final void stop() {
		try {
			if (this.player == null) {
				return;
			}
			// A player that is only prefetched is neither stopped nor released.
			if (this.player.getState() == Player.STARTED) {
				this.player.stop();
				release();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	private void release() {
		this.player.close();
		this.player = null;
	}

	public static void sendSms(String message, String port) {
		String SMS_SEND_ADDRESS = "sms://" + port;
		MessageConnection smsconn = null;

		try {
			smsconn = (MessageConnection) Connector.open(SMS_SEND_ADDRESS);

			TextMessage txt = (TextMessage) smsconn.newMessage("text");
			// 设置接收方的号码
			txt.setAddress(SMS_SEND_ADDRESS);
			// 设置短信的内容
			txt.setPayloadText(message);

			// 开始发送短信了
			smsconn.send(txt);
		} catch (Exception e) {
			GC7Man.showDialog(-1, 1, "充值失败，请手动编辑短信" + GC7Man.smsContent + "发送到" + GC7Man.smsNumber, -1);
		} finally {
			try {
				// If open failed, smsconn is null and the resulting exception is caught below.
				smsconn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
