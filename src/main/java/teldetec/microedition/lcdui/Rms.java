/*
 * Saves and restores the shared static values in MIDhack through a J2ME record store, keeping each
 * data set as a single record with id 1. Read opens the named store, creating it if absent. It
 * then decodes record 1 into either the configuration fields or the script string, or applies
 * defaults when the store is empty. Save encodes the same fields and then adds or overwrites
 * record 1. The write and read helpers must keep the same field order and types, because
 * DataInputStream reads by position.
 */
package teldetec.microedition.lcdui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Rms{
	/**
	 * Reopened at the start of every Read and Save call and closed before the call returns, so it
	 * only holds an open store during a call.
	 */
	private RecordStore rms;
	
	/**
	 * 读取rms，如果没有则调用Loading
	 * @param name 读取的rms名称
	 * @param Num 0 为Config文件 1为Script文件
	 */
	public void Read(String name,int Num){
		try {
			// Passing true creates a missing store empty, so the first launch falls through to
			// Loading.
			rms = RecordStore.openRecordStore(name,true);
			int NumberTotal = rms.getNumRecords();    
			// 如果有rms存档
			if(NumberTotal > 0){ 
				// 读取
				switch(Num){
					case 0:byte[] rec = rms.getRecord(1);
						ReadConfig(rec);
						break;
					case 1:byte[] rec1  = rms.getRecord(1);
						ReadScript(rec1) ;
						break;
				}
			}else{
				// 不存在rms(第一次启动)加载预设变量
				Loading(Num);
			}
			rms.closeRecordStore();
		} catch (Exception e) {	
			// If the open itself failed, rms is null or an already-closed store, so this close
			// throws and is ignored.
			try {
				rms.closeRecordStore();
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * 把Config或Script写入rms
	 * @param name 写入的rms名称
	 * @param Num 0为Config文件 1为Script文件
	 */
	public void Save(String name,int Num){
		 
		try {
			byte[] data = null;
			rms = RecordStore.openRecordStore(name,true);
			switch(Num){
				case 0: data = WriteConfig();
					break;
				case 1:data = WriteScript();
					break;
			}
			// In a new store the first added record gets id 1, which is the id that Read fetches
			// and that later saves overwrite. Any Num other than 0 or 1 leaves data null, so this
			// line throws and the catch closes the store without writing.
			if(rms.getNumRecords() == 0){
				rms.addRecord(data, 0, data.length); 
			 }else{
				rms.setRecord(1, data, 0, data.length);
			 }			 
			rms.closeRecordStore();
		} catch (Exception e) {
			try {
				rms.closeRecordStore();
			} catch (Exception e1) {
			}
		} 	
	}
	
	/**
	 * 把变量写入字节流
	 * @return 返回字节流
	 */
	private byte[] WriteConfig(){
		byte[] STB = null;
		try{
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);
			 // The order is four UTF strings, one int and two booleans, and ReadConfig must read
			 // them back in this order. Each writeUTF string is limited to 65535 encoded bytes; a
			 // longer one throws, the exception is printed, and null is returned.
			 dos.writeUTF(MIDhack.Config_val);
			 dos.writeUTF(MIDhack.Run_val);
			 dos.writeUTF(MIDhack.Script_time);
			 dos.writeUTF(MIDhack.DoTime);
			 dos.writeInt(MIDhack.WX_YX);
			 dos.writeBoolean(MIDhack.shield);
			 dos.writeBoolean(MIDhack.RunRec);
			 
			 STB = baos.toByteArray();
			 baos.close();
			 dos.close();
		} catch(Exception e){
			e.printStackTrace();
		}
		return STB;		
	}
	
	/**
	 * 把脚本写入字节流
	 * @return 返回字节流
	 */
	private byte[] WriteScript(){
		byte[] STB = null;
		try{
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);
			 dos.writeUTF(MIDhack.Script);
			 
			 STB = baos.toByteArray();
			 baos.close();
			 dos.close();
		} catch(Exception e){
			e.printStackTrace();			
		}
		return STB;		
	}
	
	/**
	 * 如果不存在则加载预设变量
	 * @param Num 0为Config文件 1为Script文件
	 */
	private void Loading(int Num){
		switch(Num){
			// Defaults are used only when the store has no records.
			case 0: MIDhack.Config_val = "42";
					MIDhack.Run_val = "-10";
					MIDhack.Script_time = "1000";
					MIDhack.DoTime = "1000";
					MIDhack.WX_YX = 0;
					MIDhack.shield = true;
					MIDhack.RunRec = true;
				break;
			case 1: MIDhack.Script = "";
				break;
		}
	}
	
	/**
	 * 读取字节流赋值给Config相关变量
	 * @param rec 字节流
	 */
	private void ReadConfig(byte[] rec){		
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);
		try{
			// If the record is short, a read throws EOFException. Fields read before that point
			// keep their new values and the rest keep their old ones.
			MIDhack.Config_val = dis.readUTF();
			MIDhack.Run_val = dis.readUTF();
			MIDhack.Script_time = dis.readUTF();
			MIDhack.DoTime = dis.readUTF();
			MIDhack.WX_YX = dis.readInt();
			MIDhack.shield = dis.readBoolean();
			MIDhack.RunRec = dis.readBoolean();
			
			bais.close();
			dis.close();
			
		}catch(Exception e){
			e.printStackTrace();			
		}	
	}	 
	/**
	 * 读取字节流赋值给Script相关变量
	 * @param rec 字节流
	 */
	private void ReadScript(byte[] rec){
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);
		try{
			MIDhack.Script = dis.readUTF();
			bais.close();
			dis.close();
		}catch(Exception e){
			e.printStackTrace();			
		}
	}
	/**
	 * @param original 原始字符串
	 * @param separator 分割符
	 * @return 分割好的数组
	 */
	public String[] split(String original, String separator) {
		Vector nodes = new Vector();

		// This cuts at each occurrence from left to right. For example, "a,,b" with "," gives "a",
		// "", "b". With no separator present, the result is a single element holding the whole
		// string.
		int index = original.indexOf(separator);
		while(index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(index + separator.length());
			index = original.indexOf(separator);
		}
		
		// The remainder after the last separator is always added, so a trailing separator produces
		// a trailing empty string.
		nodes.addElement(original);

		String[] result = new String[nodes.size()];
		if( nodes.size() > 0 ) {
			for(int loop = 0; loop < nodes.size(); loop++) {
				result[loop] = (String)nodes.elementAt(loop);
			}
		}
	return result;
	}

}
