/**
 * Loads the native library "jman" after printing the library search path, calls the native init
 * with fixed arguments, and on success keeps running in an endless sleep loop.
 */
public class ProcInvJNI {
	static {
		System.out.println(System.getProperty("java.library.path"));
		System.loadLibrary("jman");
	}

	public static native int proc_init(String sProcFile, String sPlan, String sTable);

	public static native int proc_exit(int ret);

	public static void main(String[] args) {
		int ret = proc_init("realtime", "public", "test_proc_init4");
		if (ret < 0) {
			System.out.println("fail\n");
			return;
		}

		while (true) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
