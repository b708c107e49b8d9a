/*
 * Loads the native library "now" once, when the class is initialized, and exposes three key
 * getters through a lazily created instance that is not synchronized. Native byte results are
 * decoded as UTF-8.
 */
package com.ralvolin.rtt.util;

import java.io.UnsupportedEncodingException;

public class NowJNI {

	private static NowJNI jni;

	static {
		System.loadLibrary("now");
	}

	private native String getDKey();

	private native byte[] getDbKey(String mykey);

	private native byte[] getCKey(String key);

	private static NowJNI getInstance() {
		if (jni == null) {
			jni = new NowJNI();
		}
		return jni;
	}

	public static String getDevKey() {
		return getInstance().getDKey();
	}

	public static String getDatabaseKey(String mykey) {
		byte[] key = getInstance().getDbKey(mykey);
		return getUTFString(key);
	}

	public static String getClientKey(String key) {
		byte[] value = getInstance().getCKey(key);
		return getUTFString(value);
	}

	/**
	 * Returns null if the UTF-8 charset lookup throws.
	 */
	private static String getUTFString(byte[] value) {
		String message = null;
		try {
			message = new String(value, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return message;
	}

}
