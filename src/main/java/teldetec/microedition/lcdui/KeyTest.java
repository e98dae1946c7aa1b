/*
 * Shows the code of each pressed key on a blue screen sized from Canvaz's cached dimensions.
 * Pressing -7 waits 1.5 s on a new thread, then makes current the screen Config saved in
 * Configdisable and clears it.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KeyTest extends Canvas {
	String str = "";
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	// Set by the first -7, so that one thread alone returns to Config.
	private boolean leaving;

	protected void paint(Graphics g) {
		g.setColor(0X0000FF);
		g.fillRect(0, 0, Canvaz.screenW, Canvaz.screenH);
		g.setColor(0);
		// The y value is half the height minus one font height, so the text sits just above the
		// middle.
		g.drawString("该键值为：" + str, Canvaz.screenW / 2, Canvaz.screenH / 2
				- font.getHeight(), Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int code) {
		str = String.valueOf(code);
		repaint();
		// The -7 code is still shown first; later presses during the delay start no second thread.
		if (code == -7 && !leaving) {
			leaving = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
					}
					MIDhack.dis.setCurrent(Config.Configdisable);
					Config.Configdisable = null;
				}
			}).start();
		}
	}
}
