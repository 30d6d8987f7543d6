/*
 * Loads the native library RT_Row at class initialisation, sets libararyExist to show whether that
 * worked, and declares one native method that returns a table row as an Object.
 */
package jni;

import cn.sg.common.ImdgLogger;

public class ReadTableRowJNI {
	public static boolean libararyExist;

	static {
		try {
			System.loadLibrary("RT_Row");
			libararyExist = true;
		} catch (UnsatisfiedLinkError ex) {
			ImdgLogger.info(ex.getStackTrace());
			libararyExist = false;
		}
	}

	public static native Object readTableRow(String folderPath, String tablePrefix, String day, String tableId,
			String pointId, String col, String cond);
	
}
