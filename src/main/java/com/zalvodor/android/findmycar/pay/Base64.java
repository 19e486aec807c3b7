package com.zalvodor.android.findmycar.pay;

/**
 * Base64 for the photo lines of the backup, handed on to the platform's Base64.
 */
public class Base64 {

	/** One line, without line breaks. */
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
