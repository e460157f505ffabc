/*
 * Computes the MD5 digest of a string's default-charset bytes and returns it as lowercase
 * hexadecimal text.
 */
package com.dallevel.jztopup.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WebUtils {

	public final static String md5(String s)
            throws NoSuchAlgorithmException {
		String output = "";
	    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    byte[] data = md5.digest(s.getBytes());
	    for (byte b : data) {
	      String temp = Integer.toHexString(b & 0xff);
	      // Pads single-digit bytes, e.g. 0x0a becomes "0a", so the result is always 32
	      // characters.
	      if (temp.length() == 1)
	        temp = 0 + temp;
	      output += temp;
	    }
		return output;
	}
}
