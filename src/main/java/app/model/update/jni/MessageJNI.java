/*
 * Declares the native message bus calls, which are implemented in the jrte library that the static
 * block loads when the class is first initialized. A missing library throws UnsatisfiedLinkError.
 */
package app.model.update.jni;

import cn.vellavo.adapter.bus.Message;

public class MessageJNI {
	static {
		System.loadLibrary("jrte");
	}

	public static native int messageSend(Message msg, int channel);

	public static native int messageInit(String ctxt, String app, String proc);

	public static native int messageReceive(Message msg);

	public static native int messageSubscribe(short channel, String ctxt);

	public static native int messageUnSubscribe(short channel, String ctxt);

	public static native int messageExit(int ctxt);
}
