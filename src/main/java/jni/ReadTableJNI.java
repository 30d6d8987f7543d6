/*
 * Loads the native library RT once at class initialisation, records in libararyExist whether that
 * worked, and declares two static native table-read methods that it backs.
 */
package jni;

import cn.sg.common.ImdgLogger;

public class ReadTableJNI {
	public static boolean libararyExist;
	
    static {    
    		try {
    			System.loadLibrary("RT");
    			libararyExist=true;
    		}catch(UnsatisfiedLinkError ex) {
    			ImdgLogger.info(ex.getStackTrace());
    			libararyExist=false;
    		}
    }
    public static native String readTable(String instanceid, String db,  String tableName, String rowKeys);
	public static native Object readTableN(String instanceid, String tableName, String rowKeys,String objName, String cols);
	
}
