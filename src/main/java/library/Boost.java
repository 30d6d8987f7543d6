package library;

import cn.sg.common.ImdgLogger;

/**
 * JNI binding for libjboost, which compresses preset maps and tables; backBoost restores them.
 * libararyExist tells whether the library loaded.
 */
public class Boost {
	public static boolean libararyExist;

	static {
		try {
			System.loadLibrary("jboost");
			libararyExist = true;
		} catch (UnsatisfiedLinkError ex) {
			ImdgLogger.info(ex.getStackTrace());
			libararyExist = false;
		}
	}

	public static native byte[] boost(byte[] data);

	public static native byte[] boostTable(byte[] data);

	public static native byte[] backBoost(byte[] data);
}
