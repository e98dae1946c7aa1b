/*
 * Settings form that edits the key codes, loop interval, blocking and play/record switches and
 * loop mode kept in MIDhack's statics. The constructor fills every field from those statics and
 * makes the form current itself. Any command first copies all fields back; OK then returns to the
 * screen Canvaz saved in Loaddisable and saves through Rms, while the edit and test commands open
 * RunBOX or KeyTest after noting in Configdisable where to return. Changing the loop choice
 * relabels the last text field.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Config extends Form implements CommandListener,
ItemCommandListener, ItemStateListener {
    private TextField tfdWT = new TextField("设置键",
	    MIDhack.Config_val, 5, TextField.NUMERIC);
    private TextField tfdRD = new TextField("运行/录制键",
	    MIDhack.Run_val, 5, TextField.NUMERIC);
    private TextField tfdTime = new TextField("",
	    MIDhack.Script_time, 10, TextField.NUMERIC);
    private TextField tfdDOTimes = new TextField("",
	    MIDhack.DoTime, 10, TextField.NUMERIC);
    private ChoiceGroup Choiceshield = new ChoiceGroup("高级设置",
	    ChoiceGroup.MULTIPLE,
	    new String[] { "运行屏蔽按键", "运行(不选中为录制)" }, null);
    private ChoiceGroup ChoiceOther = new ChoiceGroup("其他设置",
	    ChoiceGroup.EXCLUSIVE);
    private StringItem itemRUN = new StringItem(null, "脚本编辑",
	    Item.BUTTON);
    private StringItem itemTest = new StringItem(null, "键值测试",
	    Item.BUTTON);
    private final Command cmdOK = new Command("确定", Command.SCREEN, 0);
    private final Command cmdRUN = new Command("脚本编辑", Command.OK, 0);
    private final Command cmdTest = new Command("键值测试", Command.OK, 0);
    static Displayable Configdisable;

    public Config() {
	super("系统设置");
	ChoiceOther.append("无限循环", null);
	ChoiceOther.append("时间循环", null);
	ChoiceOther.append("次数循环", null);

	this.append(tfdWT);
	this.append(tfdRD);
	this.append("脚本循环间隔(ms)");
	this.append(tfdTime);
	this.append(Choiceshield);
	// Choice index 0 holds shield and index 1 holds RunRec; commandAction reads them back by the
	// same indexes.
	Choiceshield.setSelectedIndex(0, MIDhack.shield);
	Choiceshield.setSelectedIndex(1, MIDhack.RunRec);
	this.append(itemRUN);
	this.append(itemTest);
	this.append(ChoiceOther);
	// WX_YX indexes the three options in append order: 0 endless, 1 timed in seconds, 2 counted,
	// the same values Canvaz switches on.
	ChoiceOther.setSelectedIndex(MIDhack.WX_YX, true);
	this.append(tfdDOTimes);
	SetLabel(MIDhack.WX_YX);

	this.addCommand(cmdOK);
	itemRUN.setDefaultCommand(cmdRUN);
	itemTest.setDefaultCommand(cmdTest);
	// The host cannot focus a button item, so the form carries its commands too.
	this.addCommand(cmdRUN);
	this.addCommand(cmdTest);
	this.setCommandListener(this);
	itemRUN.setItemCommandListener(this);
	itemTest.setItemCommandListener(this);
	this.setItemStateListener(this);
	MIDhack.dis.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
	// Fields are copied back before the command is checked, so the edit and test commands also
	// commit changes; values stay strings that Canvaz parses with Integer.parseInt.
	MIDhack.Config_val = tfdWT.getString();
	MIDhack.Run_val = tfdRD.getString();
	MIDhack.Script_time = tfdTime.getString();
	MIDhack.shield = Choiceshield.isSelected(0);
	MIDhack.RunRec = Choiceshield.isSelected(1);
	MIDhack.DoTime = tfdDOTimes.getString();
	MIDhack.WX_YX = ChoiceOther.getSelectedIndex();

	if (c == cmdOK) {
	    // Loaddisable is the screen that was current when the settings key was pressed, and it is
	    // cleared once used.
	    MIDhack.dis.setCurrent(Canvaz.Loaddisable);
	    Canvaz.Loaddisable = null;
	    new Rms().Save("azll", 0);
	} else if (c == cmdRUN || c == cmdTest) {
	    // Reuses the item handler with the button matching the command, so menu and button open
	    // the same screen.
	    commandAction(c, c == cmdRUN ? itemRUN : itemTest);
	    // Chosen from the host's command menu, the form itself is not the current screen.
	    Configdisable = this;
	}
    }

    public void commandAction(Command c, Item item) {
	if (item == itemRUN) {
	    // KeyTest makes this saved screen current again after its exit key, then clears it.
	    Configdisable = MIDhack.dis.getCurrent();
	    new RunBOX();
	} else if (item == itemTest) {
	    Configdisable = MIDhack.dis.getCurrent();
	    MIDhack.dis.setCurrent(new KeyTest());
	}
    }

    public void itemStateChanged(Item item) {
	if (item == ChoiceOther) {
	    // Only the loop-mode choice changes the prompt of the count field.
	    SetLabel(ChoiceOther.getSelectedIndex());
	}
    }

    private void SetLabel(int Num) {
	switch (Num) {
	case 0:
	    tfdDOTimes.setLabel("无限循环（不填）");
	    break;
	case 1:
	    tfdDOTimes.setLabel("循环时间（秒）");
	    break;
	case 2:
	    tfdDOTimes.setLabel("循环次数");
	    break;
	}
    }
}
