/*
 * Turns bytes into lowercase hex text, two digits a byte, and parses such text back into bytes.
 */
package com.brilatia.utility;

/**
 * Converts bytes to and from text of two hexadecimal digits a byte.
 */
public class Hex
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String toString(byte[] data)
	{
		StringBuffer text = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			// The shift keeps the sign, so the mask is needed: byte 0xA5 (-91) gives digits 10 and
			// 5, "a5".
			text.append(DIGITS[(data[i] >> 4) & 0x0f]);
			text.append(DIGITS[data[i] & 0x0f]);
		}
		return text.toString();
	}

	public static byte[] fromString(String text)
	{
		// A text of odd length loses its last character; parseInt accepts both letter cases.
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte)Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
