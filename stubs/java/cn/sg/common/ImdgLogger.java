package cn.sg.common;

import java.util.Arrays;

/**
 * Stand-in for the platform's logger: one line on standard output. The folder of the data files
 * is named by the system property imdg.dir, by default src/main/conf under the working folder.
 */
public class ImdgLogger {

	public static void info(Object msg) {
		System.out.println(msg instanceof Object[] ? Arrays.toString((Object[]) msg) : msg);
	}

	public static String getDir() {
		return System.getProperty("imdg.dir", "src/main/conf");
	}
}
