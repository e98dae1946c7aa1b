/*
 * Base MIDlet that publishes itself and its Display in statics, and holds the script and settings
 * Canvaz and Config share. The constructor loads them through Rms records "azll" slot 0 and
 * "zfzdr" slot 1; startApp runs the subclass's startapp, then saves both.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/*
 * [ MIDlet+ ] + 优化 获取Display.getDisplay(this) 同上 获取MIDletInstance
 */
public abstract class MIDhack extends MIDlet {
	// Display
	public static Display dis;

	// MIDlet 实例
	public static MIDhack zfzdr;

	// 脚本
	static String Script;

	// 设置键
	static String Config_val;

	// 运行/录制键
	static String Run_val;

	// 脚本循环间隔(ms)
	static String Script_time;

	// 屏蔽按键
	static boolean shield;

	// 录制/回放，true为回放
	static boolean RunRec;

	// 循环时间或次数
	static String DoTime;

	// 循环模式
	static int WX_YX;

	public MIDhack() {
		zfzdr = this;
		dis = Display.getDisplay(this);
		new Rms().Read("azll", 0);
		/* 获取保存内容 */
		new Rms().Read("zfzdr", 1);
	}

	protected void startApp() throws MIDletStateChangeException {
		startapp();

		// Saving follows startapp, so whatever startapp changes in these statics is stored too.
		new Rms().Save("azll", 0);
		new Rms().Save("zfzdr", 1);
	}

	protected abstract void startapp();
}
