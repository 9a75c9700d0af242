/*
 * Static logging helper that sends each message to the Android log when the debug flag is set, and
 * appends it with a timestamp to a text file when the write flag is set. The two flags are
 * independent, so a message can go to either target, both or neither. Both flags start false, so
 * nothing is emitted until setDebug or setWriteLog turns one on.
 */
package com.rscja.team.qcom.utility;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.utility.FileUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtility_qcom{
	
	private static boolean debug = false;
	private static boolean isWriteLog = false;
	
	/**
	 * Default log file at the external storage root; only the three-argument setWriteLog replaces
	 * it, and only when the target folder exists or can be created.
	 */
	static File pathFile =  new File(Environment.getExternalStorageDirectory() +File.separator+"DeviceAPI_Log.txt");
	
	private static String logPrefix = "DeviceAPI_";
	/**
	 * Prefixes the caller's tag and cuts the result to 23 characters, e.g. tag "UHFReaderThread"
	 * gives "DeviceAPI_UHFReaderThre"; a null or empty tag yields the bare prefix, and the logged
	 * message still carries the full tag.
	 */
	private static String getTAG(String TAG) {
		String tag = (TAG != null && TAG.length()>0)?logPrefix + TAG:logPrefix;
		return tag.length()>23?tag.substring(0,23):tag;
	}
	private static String getDateTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}
	
	public static boolean isDebug() {
		return debug;
	}
	
	public static void myLogDebug(String tag,String msg){
		if(debug)
			Log.d(getTAG(tag), tag+"==>"+msg);
		
		if(isWriteLog)
			writeLog(tag, msg);
	}
	
	public static void myLogErr(String tag,String msg){
		if(debug)
			Log.e(getTAG(tag), tag+"==>"+msg);
		
		if(isWriteLog)
			writeLog(tag, msg);
	}
	
	public static void myLogInfo(String tag,String msg){
		if(debug)
			Log.i(getTAG(tag), tag+"==>"+msg);
		
		if(isWriteLog)
			writeLog(tag, msg);
	}
	
	public static void myLogV(String tag,String msg){
		if(debug)
			Log.v(getTAG(tag), tag+"==>"+msg);
		
		if(isWriteLog)
			writeLog(tag, msg);
	}
	
	public static void setDebug(boolean debug) {
		LogUtility_qcom.debug = debug;
	}
	
	public static void setWriteLog(boolean isWriteLog) {
		LogUtility_qcom.isWriteLog = isWriteLog;
	}
	
	public static void setWriteLog(boolean isWriteLog, String savepath, String savefilename) {
		LogUtility_qcom.isWriteLog = isWriteLog;

		// An empty path or file name only changes the flag and keeps whatever file is already in
		// use.
		if(!TextUtils.isEmpty(savepath) && !TextUtils.isEmpty(savefilename)) {
			File pathFolder = new File(savepath);
			if(!pathFolder.exists())
				pathFolder.mkdirs();

			// Checked again because mkdirs can fail; in that case the previous file stays the
			// target.
			if(pathFolder.exists())
				pathFile = new File(pathFolder+File.separator+savefilename);
		}
	}
	
	private static void writeLog(String tag,String msg){
		// The class lock makes each timestamped line a single write, so lines from concurrent
		// callers do not interleave in the file.
		synchronized (LogUtility_qcom.class) {
    		String dateTime = getDateTime();
    		//log to file
    		FileUtility.WriteFile(pathFile,(dateTime+"   "+tag+"==>"+msg+"\n").getBytes(),true);
    	}
	}
	
}
