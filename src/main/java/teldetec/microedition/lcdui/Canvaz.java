package teldetec.microedition.lcdui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * [ Canvas+ ] + 按键 录制/回放
 */
public abstract class Canvaz extends GameCanvas {
	/* 录制操作 */
	private StringBuffer sbr = new StringBuffer();

	private long PressedTime = 0;

	private long ReleasedTime = 0;

	/* 脚本循环间隔定时器 */
	static Timer doWorkTimer = null;

	/* 时间模式定时器 */
	static Timer WatchTimer = null;

	static Displayable Loaddisable;

	// 获取真实屏幕大小
	static int screenW = 0;// 宽

	static int screenH = 0;// 高

	// Set on the event thread, read by the playback and timer threads.
	volatile boolean runORstop = false;

	int Times;

	// Each pass of playback takes a new number; a thread whose number is no longer the newest stops.
	volatile int Pass;

	protected Canvaz() {
		super(false);
		CanvasPlusInit();
	}

	protected Canvaz(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		CanvasPlusInit();
	}

	/**
	 * Full-screen mode runs before the size is read, so the cached size is the full-screen size.
	 */
	private void CanvasPlusInit() {
		this.setFullScreenMode(true);
		updateScreen(super.getWidth(), super.getHeight());
	}

	// update屏幕尺寸
	public void updateScreen(int _w, int _h) {
		screenW = _w;
		if (_h > screenH) {
			screenH = _h;
		}
	}

	// 重载
	protected void keyPressed(int keyCode) {
		Pressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		Released(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		KeyRepeated(keyCode);
	}

	/** 副键 */

	/* 按键事件 */
	protected void KeyPressed(int keyCode) {
	}

	protected void KeyReleased(int keyCode) {
	}

	protected void KeyRepeated(int keyCode) {
	}

	// 获取设备动作值
	public int getGameAction(int keyCode) {
		return super.getGameAction(keyCode);
	}

	// 获取设备定义的对应的键
	public int getKeyCode(int gameAction) {
		return super.getKeyCode(gameAction);
	}

	// 键值-键名
	public String getKeyName(int keyCode) {
		return super.getKeyName(keyCode);
	}

	/**
	 * Returns the cached static size, not the canvas's own size; before a size is cached (while
	 * GameCanvas builds its buffer), the canvas's own.
	 */
	public int getWidth() {
		return screenW != 0 ? screenW : super.getWidth();
	}

	public int getHeight() {
		return screenH != 0 ? screenH : super.getHeight();
	}

	/** 副键结束 */

	// 界面大小改变
	protected void sizeChanged(int w, int h) {
		updateScreen(w, h);
	}

	// 按键按下事件
	protected void Pressed(int keyCode) {
		// Key settings are parsed on every press, so a non-numeric setting makes parseInt throw
		// here.
		if (keyCode == Integer.parseInt(MIDhack.Config_val)) {// 设置事件
			runORstop = false;
			// The screen shown now is saved so the OK command in Config can return to it.
			Loaddisable = MIDhack.dis.getCurrent();
			// Config shows itself; showing it a second time would hide it again in the host.
			new Config();
		} else if (keyCode == Integer.parseInt(MIDhack.Run_val)) {// 启动事件
			// In record mode a recording starts on the first toggle, and nothing is written until
			// the first key.
			runORstop = !runORstop;// 启动/停止 切换
			// A start or a stop ends the timers of the run before it, so none of them stops or
			// continues the next run.
			if (WatchTimer != null) {
				WatchTimer.cancel();
			}
			if (doWorkTimer != null) {
				doWorkTimer.cancel();
			}

			if (MIDhack.RunRec && runORstop) {
				dowork();
				switch (MIDhack.WX_YX) {
				case 1:
					WatchTime();
					break;
				case 2:
					Times = 0;
					break;
				}
			} else if (!runORstop && !MIDhack.RunRec) {// 停止录制
				// Stopping a recording appends the gap since the last release, ending the script,
				// e.g. "50@120|300,52@80|500".
				PressedTime = System.currentTimeMillis();
				sbr.append(PressedTime - ReleasedTime);
				MIDhack.Script = sbr.toString();

				sbr = new StringBuffer();
				once = true;
				System.gc();
			}
		} else {
			// With shielding on, real presses are not sent to the game during playback. Only
			// played-back keys reach it.
			if ((MIDhack.shield && runORstop && MIDhack.RunRec)) {
			} else {
				KeyPressed(keyCode);
			}

			/* 录制操作 */// 录制停止后 ！ 录制开始 || 第一次进入
			if (!MIDhack.RunRec && runORstop) {
				PressedTime = System.currentTimeMillis();

				// The first key has no earlier release to measure a gap from, so no gap is
				// written.
				if (once) {
					once = false;
				} else {
					sbr.append(PressedTime - ReleasedTime);
					sbr.append(",");
				}
			}
		}
	}

	/**
	 * It is set again when a recording stops, so the next recording also starts without a leading
	 * gap.
	 */
	private boolean once = true;

	// 按键释放事件
	protected void Released(int keyCode) {
		// The Run and Config keys are neither recorded nor passed to the game.
		if (keyCode == Integer.parseInt(MIDhack.Run_val)
				|| keyCode == Integer.parseInt(MIDhack.Config_val)) {
		} else {
			/* 录制模式 */
			if (!MIDhack.RunRec && runORstop) {
				ReleasedTime = System.currentTimeMillis();
				// Each release writes "key@hold|". The next press adds "gap,". For example, key 50
				// held 120 ms and then a 300 ms pause gives "50@120|300,".
				sbr.append(keyCode);
				sbr.append("@");
				sbr.append(ReleasedTime - PressedTime);
				sbr.append("|");
			}
			KeyReleased(keyCode);
		}
	}

	/**
	 * Time mode clears the run flag after DoTime seconds. Playback stops at the next key boundary.
	 */
	private void WatchTime() {
		WatchTimer = new Timer();
		WatchTimer.schedule(new TimerTask() {
			public void run() {
				runORstop = false;
				if (WatchTimer != null) {
					WatchTimer.cancel();
					WatchTimer = null;
				}
				System.gc();
			}
		}, Integer.parseInt(MIDhack.DoTime) * 1000);
	}

	final void dowork() {
		final int pass = ++Pass;
		// Playback sleeps, so it runs on its own thread and not in the key event callback.
		new Thread() {
			public void run() {
				/* 转换为分割数组 */
				String[] keyANDtime = new Rms().split(MIDhack.Script, ",");
				int leng = keyANDtime.length;
				for (int j = 0; j < leng; j++) {
					// Every entry must hold "@" plus a hold and a gap separated by "|". Otherwise
					// the indexing fails.
					String[] keyval = new Rms().split(keyANDtime[j], "@");
					String[] delayval = new Rms().split(keyval[1], "|");
					try {
						KeyPressed(Integer.parseInt(keyval[0]));

						Thread.sleep(Integer.parseInt(delayval[0]));

						KeyReleased(Integer.parseInt(keyval[0]));

						Thread.sleep(Integer.parseInt(delayval[1]));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The run flag is checked only after each key's hold and gap have passed; a
					// newer pass, started by a restart meanwhile, ends this one too.
					if (!runORstop || pass != Pass) {
						break;
					}
				}
				// A pass that a restart has replaced neither counts nor schedules another.
				if (pass != Pass) {
					return;
				}

				// In count mode, one full pass of the script counts as one loop.
				if (MIDhack.WX_YX == 2) {
					Times++;
					if (Times >= Integer.parseInt(MIDhack.DoTime)) {
						runORstop = false;
					}
				}

				// The one-shot timer waits Script_time ms and then starts the next pass only if
				// still running.
				doWorkTimer = new Timer();
				doWorkTimer.schedule(new TimerTask() {
					public void run() {
						if (runORstop) {
							dowork();
						}
						if (doWorkTimer != null) {
							doWorkTimer.cancel();
							doWorkTimer = null;
						}
					}
				}, Integer.parseInt(MIDhack.Script_time));
				System.gc();
			}
		}.start();
	}

}
