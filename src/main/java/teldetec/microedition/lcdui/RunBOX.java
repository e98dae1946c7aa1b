/*
 * Shows an editable text screen for the shared script string as soon as it is built. Its commands
 * return to the configuration screen, open a FileBrowser in mode 1 or 2, load or save the script
 * in the "zfzdr" record store through Rms, or clear the text.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class RunBOX extends TextBox implements CommandListener{
	
	    // 界面自用
		private final Command cmdOK = new Command("确定", Command.OK, 1);
	    private final Command txtREAD = new Command("导入TXT", Command.SCREEN, 1);
	    private final Command txtWRITE = new Command("导出TXT", Command.SCREEN, 2);
	    private final Command rmsREAD = new Command("导入RMS", Command.SCREEN, 3);
	    private final Command rmsWRITE = new Command("导出RMS", Command.SCREEN, 4);
	    private final Command cmdCLEAN = new Command("清空输入", Command.BACK, 1);
	    
	     
	    public RunBOX(){
	        // 8888 is the maximum size. Under MIDP, a starting script longer than that makes this
	        // constructor throw IllegalArgumentException.
	        super ("脚本", MIDhack.Script, 8888, TextField.ANY );
	        this.addCommand(cmdOK);
	        this.addCommand(txtREAD);
	        this.addCommand(txtWRITE);
	        this.addCommand(rmsREAD);
	        this.addCommand(rmsWRITE);
	        this.addCommand(cmdCLEAN);
	        this.setCommandListener(this);
	        MIDhack.dis.setCurrent(this);
	    }
	    
	    public void commandAction(Command c, Displayable d){
	    	    // The current text is copied before any branch runs, so saving to the record store
	    	    // and opening a FileBrowser both see unsaved edits.
	    	    MIDhack.Script = this.getString();
		    	if (c == cmdOK){
		    		MIDhack.dis.setCurrent(Config.Configdisable);
		    		// The static reference is cleared after use, so the returned-to screen is not
		    		// kept alive by it.
		    		Config.Configdisable=null;
		        }else if (c == txtREAD){
		        	new FileBrowser(MIDhack.dis, MIDhack.zfzdr,1);
		        }else if (c == txtWRITE){
		        	new FileBrowser(MIDhack.dis, MIDhack.zfzdr,2);		        	
		        }else if (c == rmsREAD){
		        	Rms rms = new Rms();
		        	// This overwrites the text copied above with the stored script, or with "" if
		        	// the store is empty, and the next line displays it.
		        	rms.Read("zfzdr",1);
		        	this.setString(MIDhack.Script);
		        }else if (c == rmsWRITE){
		        	Rms rms = new Rms();
		        	rms.Save("zfzdr",1);
		        }else if (c == cmdCLEAN){
		        	this.setString("");
		        }
		    	System.gc();
	    }
	    
 

}
